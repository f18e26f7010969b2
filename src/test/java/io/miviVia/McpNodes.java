package io.miviVia;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.json.JSONArray;
import io.miviVia.subscription.SubscriptionManager;

/** Stands in for the replicators that report to the MCP the nodes that connect to them. */
final class McpNodes {
	private McpNodes() {}

	/** A new thing node with the given e-mail address. */
	static Endpoint thing(String emailAddress) {
		// The endpoint is read back from its own JSON with a signed form of the address put in, so
		// the address is part of the endpoint.
		final Endpoint endpoint = Endpoint.fromJSON(new Endpoint(EndpointType.thing).toJSON()
				.put("J", new JSONArray().put(new SignedEmailAddress(emailAddress).toJSON())));
		endpoint.getSignet().setAlias(MiviVia.getSystemCurrentTimeMillis());    // the time its keys were made
		return endpoint;
	}

	/** The endpoint connects to the MCP through the replicator replicatorID, as the replicator reports it. */
	static Endpoint connect(EndpointID replicatorID, Endpoint endpoint) {
		// Reports the connection as that replicator would, so the MCP's subscription records learn
		// of the endpoint.
		SubscriptionManager.getInstance().handleEndpointConnected(replicatorID, endpoint);
		return endpoint;
	}

	static Endpoint connect(EndpointID replicatorID, String emailAddress) {
		return connect(replicatorID, thing(emailAddress));
	}
}
