/*
 * Callback contract for endpoint updates: one method receives a change with its type and target,
 * the other a deletion with its target.
 */
package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

public interface EndpointChangeListener
    {
        public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget);

        public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget);
    }
