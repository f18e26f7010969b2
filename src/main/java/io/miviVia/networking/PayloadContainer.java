/*
 * Wraps either a decoded payload together with its JSON text, or a tag-switch packet with an
 * optional session. isPayload and isTagSwitchPacket tell these two forms apart. isReplaceableBy
 * decides whether a newer payload makes the held one redundant. It first requires the same
 * command, then compares an identity field chosen for that command.
 */
package io.miviVia.networking;

import io.miviVia.content.HyperContent;

public final class PayloadContainer {
  public Payload payload;
  public String payloadString;
  public String payloadFileName;
  public Packet tagSwitchPacket;
  public MiviViaSession miviViaSession;

  PayloadContainer(Payload payload, String payloadString) {
    this.payload = payload;
    this.payloadString = payloadString;
  }

  /**
   * Constructor for tagSwitchPacket
   *
   * @param tagSwitchPacket the packet to set the tag switch
   */
  PayloadContainer(Packet tagSwitchPacket) {
    this.tagSwitchPacket = tagSwitchPacket;
  }

  /**
   * Constructor for tagSwitchPacket
   *
   * @param tagSwitchPacket the packet to set the tag switch
   * @param miviViaSession session of the request to set the tag switch
   */
  PayloadContainer(Packet tagSwitchPacket, MiviViaSession miviViaSession) {
    this.miviViaSession = miviViaSession;
    this.tagSwitchPacket = tagSwitchPacket;
  }

  public boolean isPayload() {
    return payload != null;
  }

  public boolean isTagSwitchPacket() {
    return tagSwitchPacket != null;
  }

  /**
   * @param payload the new payload
   */
  boolean isReplaceableBy(Payload payload) {
    // A null argument, or a different command, returns false. The held payload must be non-null:
    // on a tag-switch container it is null, and getCommand would throw NullPointerException.
    if (payload != null && this.payload.getCommand().equals(payload.getCommand())) {
      switch (this.payload.getCommand()) {
        case updateTransferStatus: {
          // Transfer status updates replace each other only for the same root chunk ID.
          return this.payload.getRootChunkID().equals(payload.getRootChunkID());
        }
        // For these commands the same command alone is enough, so a newer one always supersedes
        // the held one.
        case putEndpoint:
        case putEndpointHyperContent:
        case putRecoveryPassword: {
          return true;
        }
        case putSignet: {
          if (this.payload.getSignet().getAlias().equals(payload.getSignet().getAlias())) {
            return true;
          }
          break;
        }
        case assistRequest:
        case cancelAssistRequest:
        // All three must match: the endpoint ID, the origin ID and the assistance type.
        case assist: {
          if (this.payload.getEndpointID().equals(payload.getEndpointID()) &&
            this.payload.getOriginID().equals(payload.getOriginID()) &&
            this.payload.getAssistanceType().equals(payload.getAssistanceType())) {
            return true;
          }
          break;
        }
        case acceptConversation:
        case rejectConversation:
        case putConversationHyperContent: {
          if (this.payload.getConversationID().equals(payload.getConversationID())) {
            return true;
          }
          break;
        }
        case inviteToJoinConversation:
        case putConversation: {
          if (this.payload.getConversation().equals(payload.getConversation())) {
            return true;
          }
          break;
        }
        case putMessage: {
          if (this.payload.getMessage().equals(payload.getMessage())) {
            return true;
          }
          break;
        }
        case getMessage:
        case addMessageViewer:
        case deleteMessageViewer:
        case putMessageHyperContent: {
          if (this.payload.getMessageID().equals(payload.getMessageID())) {
            // With matching message IDs, only the hyper content of the held payload is checked.
            // The new payload's content is not looked at.
            HyperContent hyperContent;
            if ((hyperContent = this.payload.getHyperContent()) != null) {
              return !hyperContent.isRTSControl(); // replaceable if not an RTS_Control
            } else {
              return true; // no attachment - replaceable
            }
          }
          break;
        }
      }
    }
    return false;
  }
}
