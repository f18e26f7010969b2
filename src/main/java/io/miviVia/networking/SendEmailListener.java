package io.miviVia.networking;

import io.miviVia.content.EmailDescriptor;
import io.miviVia.endpoint.FederationID;

/**
 * Called per e-mail to send. The meaning of the returned long is defined by the implementation.
 */
public interface SendEmailListener {
    /**
     * @param endpointID endpoint sending the e-mail
     * @param emailDescriptor descriptor used to send the e-mail
     */
    long sendEmail(FederationID endpointID, EmailDescriptor emailDescriptor);
}
