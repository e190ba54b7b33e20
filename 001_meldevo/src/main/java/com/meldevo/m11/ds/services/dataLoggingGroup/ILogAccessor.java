package com.meldevo.m11.ds.services.dataLoggingGroup;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Reads the records of a log in ascending or descending order.
 */
public interface ILogAccessor {

    Object getNext() throws NoSuchElementException, IOException;

    void reverseOrder();

    int getSize();

    Vector getAll() throws IOException;

    void goBottom();

    void goTop();

    boolean hasMoreElements();
}
