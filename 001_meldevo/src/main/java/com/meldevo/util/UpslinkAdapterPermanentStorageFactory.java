package com.meldevo.util;

import java.io.File;

/**
 * Hands out the one permanent storage of the application: m11.cfg in the working directory.
 */
public enum UpslinkAdapterPermanentStorageFactory {
    INSTANCE;

    private static final String STORAGE_FILE = "m11.cfg";

    private UpslinkAdapterPermanentStorage theStorage = null;

    public synchronized UpslinkAdapterPermanentStorage get() {
        if (theStorage == null) {
            theStorage = new UpslinkAdapterPermanentStorage(new File(STORAGE_FILE));
        }
        return theStorage;
    }
}
