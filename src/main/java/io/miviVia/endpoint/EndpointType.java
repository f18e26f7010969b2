package io.miviVia.endpoint;

public enum EndpointType
    {
        /**
         * First constant, so its ordinal is zero. Append new types at the end.
         */
        unknown,
        human,
            /* An autonomic 'thing'. Not under human control. */
        thing,
            /* A node with limited capabilities to act on the network on behalf of another node. */
        replicator,
        mcp,
        directory,
        anonymous,
        outcast,
    }
