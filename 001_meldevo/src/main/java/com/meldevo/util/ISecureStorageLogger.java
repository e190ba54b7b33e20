package com.meldevo.util;

/**
 * Where SecurityProvider writes its log lines.
 */
public interface ISecureStorageLogger {

    void logDebug(String message);

    void logInfo(String message);

    void logError(String message);
}
