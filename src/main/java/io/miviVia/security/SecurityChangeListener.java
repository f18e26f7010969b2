package io.miviVia.security;

public interface SecurityChangeListener {

    /** my password has expired and must be changed */
    void passwordExpired();
}
