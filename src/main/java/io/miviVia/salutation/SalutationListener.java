package io.miviVia.salutation;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.TransactionID;
import io.miviVia.vortex.agents.Reason;

import java.util.List;

/**
 * Callbacks for the salutation flow. Only salutationRejected has a default, so implementors must
 * handle the other four.
 */
public interface SalutationListener {

    /**
     * An actor is seeking to establish a relationship with this endpoint.
     *
     * @param endpoint of the counterparty
     * @param conversationID uniquely identifies the peer to peer conversation
     * @param requestID correlation transactionID for this request
     */
    void requestRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID requestID);

    /**
     * A counter party has requested to become a member of a Federation. Requesting to join a Federation is up to
     * the counter party. This request does not carry with it any credentials to verify that the counterParty is who
     * it say it is, however, the FederationID determines if your endpoint is compatible. You may want to negotiate
     * policy terms and conditions with salutations from the counterparty in which case this is the place to do it.
     *
     * @param caller        endpoint requesting to join
     * @param transactionID correlation transactionID for this call. To complete the call, send a ReplyPacket with
     *                      the request's transactionID.
     */
    void requestToJoinFederation(Endpoint caller, TransactionID transactionID);

    /**
     * A salutation has requested to join your federation and a signet corresponding to this endpoint has been consolidated
     * with records about other signets in the replicator.
     *
     * @param federationName        of Federation Signet belongs to. This name was purely suggestive
     * @param replicatorEndpointID  tell who made this suggestion
     * @param salutation            sendSignets pertaining to relationship just established
     */
    void receiveSignet(String federationName, String replicatorEndpointID, Signet salutation);

    /**
     * Navigator is trying to find new endpoints to connect for your, your replicator and or a complicit in federation propagation.
     * Listen to this call back to decide if you want this endpoint introduced with list of FederationID's for federations of interest.
     *
     * @param newCounterParty a possible counter party you might want to know.
     * @param peerList list of peers that would be a good fit for this counterParty
     * @param federationIDs list of federations of interest that could accept this peer.
     */
    void requestIntroduction(Endpoint newCounterParty, List<Endpoint> peerList, List<FederationID> federationIDs);

    /**
     * Default is a no-op. The federation ID may be null. The peer-to-peer client sends the reasons
     * invalidEmail, outcast and zombie, or whatever reason a reject reply carries.
     */
    default void salutationRejected(FederationID counterPartyFederationID, EndpointID counterPartyID, Reason rejectionReason){}
}
