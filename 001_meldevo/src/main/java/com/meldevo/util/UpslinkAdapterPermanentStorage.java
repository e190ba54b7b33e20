package com.meldevo.util;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Permanent and secure storage in one file, such as m11.cfg, that holds one Java-serialized Map.
 * Each value is kept under "component.key". The file is read on each access and written on each
 * change, so other tools that edit it are seen at once.
 */
public class UpslinkAdapterPermanentStorage implements IPermanentStorage, ISecureStorage {

    private final File theFile;

    public UpslinkAdapterPermanentStorage(File aFile) {
        theFile = aFile;
    }

    @Override
    public synchronized Object readData(ComponentID component, String key) throws StorageEntryException {
        return load().get(component + "." + key);
    }

    @Override
    public synchronized void writeData(ComponentID component, String key, Object value) throws StorageEntryException {
        Map<String, Object> content = load();
        content.put(component + "." + key, value);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(theFile))) {
            out.writeObject(content);
        } catch (IOException e) {
            throw new StorageEntryException("Unable to write " + theFile, e);
        }
    }

    @Override
    public Object readData(String component, String key) {
        try {
            return readData(new ComponentID(component), key);
        } catch (StorageEntryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void writeData(String component, String key, Object value) {
        try {
            writeData(new ComponentID(component), key, value);
        } catch (StorageEntryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A file that does not exist yet holds an empty map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> load() throws StorageEntryException {
        if (!theFile.exists()) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(theFile))) {
            return (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new StorageEntryException("Unable to read " + theFile, e);
        }
    }
}
