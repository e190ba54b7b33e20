package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.component.ComponentID;

/**
 * Storage of values that survive a restart, keyed by component and key.
 */
public interface IPermanentStorage
{
    /**
     * @return the stored value, or null when there is none
     */
    Object readData(ComponentID component, String key) throws StorageEntryException;

    void writeData(ComponentID component, String key, Object value) throws StorageEntryException;
}
