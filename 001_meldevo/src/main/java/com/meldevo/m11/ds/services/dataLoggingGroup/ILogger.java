package com.meldevo.m11.ds.services.dataLoggingGroup;

import java.io.IOException;

/**
 * A log of records that can be read by index, oldest first.
 */
public interface ILogger {

    int size();

    Object getElementAt(int index) throws IOException;
}
