package com.meldevo.m11.arch.storage;

/**
 * Raised when an entry of the permanent storage cannot be read or written.
 */
public class StorageEntryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public StorageEntryException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
