package com.meldevo.datamodel;

/**
 * Enum holding all available connection states.
 *
 */
public enum ConnectionStatus {
    /**
     * Each state from ACTIVE onward has a matching logSmartConnect method in IEventGenerator.
     */
    UNPROVISIONED,
    PENDING,
    ACTIVE,
    CONNECTION_FAILURE,
    CERTIFICATE_FAILURE,
    DISCONNECTED,
    PROVISIONING_FAILURE,
    PROVISIONING_FAILURE_TIMESYNC
}
