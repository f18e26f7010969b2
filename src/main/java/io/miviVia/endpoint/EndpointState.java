package io.miviVia.endpoint;

public enum EndpointState
    {
        /**
         * First constant, so its ordinal is zero. Append new states at the end.
         */
        normal,
        adding, //initial setup state
        deleting, //endpoint initiated the delete
        zeroizing, //node zeroized the endpoint
        quarantine,
    }
