package com.meldevo.util;

/**
 * Storage of secrets, keyed by component name and key.
 */
public interface ISecureStorage {

    /**
     * @return the stored value, or null when there is none
     */
    Object readData(String component, String key);

    void writeData(String component, String key, Object value);
}
