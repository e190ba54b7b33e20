package com.meldevo.util;

/**
 * The default logger of SecurityProvider: it logs nothing.
 */
public class SecureStorageEmptyLogger implements ISecureStorageLogger {

    @Override
    public void logDebug(String message) {
    }

    @Override
    public void logInfo(String message) {
    }

    @Override
    public void logError(String message) {
    }
}
