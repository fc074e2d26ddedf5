/*
 * Wraps one id string with no checks, so null or empty values are kept as given and toString
 * returns them unchanged.
 */
package com.fitnessmobileapps.fma.core.domain;

/**
 * Immutable client id. toString gives the bare value, as it is written into a request.
 */
public class SubscriberClientId {
    private final String value;

    public SubscriberClientId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
