/*
 * Sends one system notification through the node and checks which registered listeners are called
 * and how often.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.notification.Notification;
import io.miviVia.vortex.agents.Reason;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class NotificationTest {

	@Test
	void aSystemNotificationReachesEveryListenerEvenPastOneThatFails() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final EndpointID origin = new EndpointID();
		final Notification notification = Notification.sentinelAbandonedConnection(Reason.zombie);
		final List<Notification> received = new CopyOnWriteArrayList<>();
		final List<EndpointID> origins = new CopyOnWriteArrayList<>();
		// Registered first, so its exception must not stop delivery to the listener after it.
		final SystemNotificationListener failing = (endpointID, n) -> { throw new IllegalStateException("listener fault"); };
		final SystemNotificationListener listening = (endpointID, n) -> { origins.add(endpointID); received.add(n); };
		miviVia.addSystemNotificationListener(failing);
		// Added twice but expected to run once: one notification gives one entry.
		miviVia.addSystemNotificationListener(listening);
		miviVia.addSystemNotificationListener(listening);
		try {
			miviVia.sendSystemNotification(origin, notification);
			assertEquals(1, received.size());
			assertSame(notification, received.get(0));
			assertEquals(List.of(origin), origins);
		} finally {
			miviVia.removeSystemNotificationListener(failing);
			miviVia.removeSystemNotificationListener(listening);
		}
		// After removal, a second send reaches neither listener, so the count stays at one.
		miviVia.sendSystemNotification(origin, notification);
		assertEquals(1, received.size());
		assertTrue(received.get(0).whenNotificationCreated > 0);
	}
}
