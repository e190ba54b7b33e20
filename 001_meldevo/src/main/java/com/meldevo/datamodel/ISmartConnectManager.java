/*
 * Drives a SmartConnect connection: an asynchronous connect using a token, periodic data sending,
 * status reporting and initialisation, and deletion or shutdown of the connection and its
 * persisted data.
 */
package com.meldevo.datamodel;

public interface ISmartConnectManager {

    /**
     * According to the notes below, the frequencies are in seconds: 300 is five minutes, 120 is
     * two minutes and 3600 is one hour.
     */
    public static final int DEFAULT_INITIAL_DELAY = 30;
    /** 5 minutes */
    public static final int DEFAULT_SENDING_FREQUENCY = 300;
    /** 2 minutes */
    public static final int HIGH_SENDING_FREQUENCY = 120;
    /** 1 hour */
    public static final int FAILURE_SENDING_FREQUENCY = 3600;

    ConnectionStatus getConnectionStatus();

    boolean startConnectToSmartConnectAsync(String token);

    void startSendingData();

    void startSendingData(int initialDelay);

    void startSendingData(int initialDelay, int sendingFrequency);

    boolean isCurrentSendDataTaskCount(long testCount);

    void deleteConnection();

    void cleanupPersistedData();

    /**
     * Cancel any current scheduled tasks for this connection.
     */
    void shutdown();

    ConnectionStatus initialiseState();
}
