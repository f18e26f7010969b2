/*
 * Callback that receives a Notification paired with an EndpointID.
 */
package io.miviVia;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.notification.Notification;

public interface SystemNotificationListener {
    void systemNotification(EndpointID endpointID, Notification notification);
}
