/*
 * Runs only when the system property test.role is mcp, and checks two paths through listeners
 * added to a running node. In the first, an e-mail handed to the Transporter for a connected
 * federation must reach the SendEmailListener, and the value that listener returns must be
 * recorded as the emailSent token count of the federation's address. In the second, a web hook the
 * node calls must reach the ProcessWebHookListener with the node's own federation ID. Each test
 * removes its listener in finally so that it does not hear later tests.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.networking.ProcessWebHookListener;
import io.miviVia.networking.SendEmailListener;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.TokenType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** The MCP sends the e-mails and calls the web hooks of the nodes, through its application's listeners, and counts their tokens. */
@EnabledIfSystemProperty(named = "test.role", matches = "mcp")
class EmailAndWebHookMcpTest {

	@Test
	void sendsTheEmailsOfAFederationThroughItsListenersAndCountsThem() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String emailAddress = UUID.randomUUID() + "@example.org";
		final FederationID federationID = McpNodes.connect(new EndpointID(), emailAddress).getFederationID();
		final EmailDescriptor email = new EmailDescriptor();
		email.subjectLine = "hello";
		email.toField.add("someone@example.org");
		final List<EmailDescriptor> sent = new CopyOnWriteArrayList<>();
		// The listener keeps only this federation's e-mails, so others never land in sent. Its
		// return value of 2 is what later comes back as the emailSent count 2.0.
		final SendEmailListener listener = (fromFederationID, emailDescriptor) -> {
			if (fromFederationID.equals(federationID))
				sent.add(emailDescriptor);
			return 2;
		};
		miviVia.addSendEmailListener(listener);
		try {
			// a replicator hands the MCP an e-mail of the federation
			Transporter.getInstance().handleSendEmail(federationID, email);
			// Token counts appear asynchronously, so the test waits until the address has an entry
			// before comparing.
			assertTrue(TestNode.eventually(() -> miviVia.getTokenCounts(Set.of(emailAddress)).containsKey(emailAddress)));
			assertEquals(List.of(email), sent);
			assertEquals(Map.of(TokenType.emailSent, 2D), miviVia.getTokenCounts(Set.of(emailAddress)).get(emailAddress));
		} finally {
			miviVia.removeSendEmailListener(listener);
		}
	}

	@Test
	void callsItsOwnWebHooksThroughItsListeners() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final WebHookDescriptor webHook = new WebHookDescriptor().setMethod(WebHookDescriptor.Method.get).setURI("http://127.0.0.1:9/hook");
		final List<String> called = new CopyOnWriteArrayList<>();
		final ProcessWebHookListener listener = (federationID, webHookDescriptor) -> {
			// The listener must receive the very descriptor object passed to callWebHook, not a
			// copy.
			assertSame(webHook, webHookDescriptor);
			called.add(federationID.toString());
		};
		miviVia.addProcessWebHookListener(listener);
		try {
			miviVia.callWebHook(webHook);
			assertTrue(TestNode.eventually(() -> !called.isEmpty()));
			assertEquals(List.of(miviVia.getMyFederationID().toString()), called);
		} finally {
			miviVia.removeProcessWebHookListener(listener);
		}
	}
}
