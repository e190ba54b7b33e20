package com.meldevo.m11.ds.services.dataLoggingGroup;

import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Provides access to an ILogger object. Keeps track of what it has
 * read in so far, and allows for access to data in either the
 * normal ascending order or the reverse (descending) order.
 *
 */
public class FileLogAccessor implements ILogAccessor, Serializable {

    /*
     * Flag to determine which way the logger's data will be accessed.
     * true means starting with oldest record, false means starting with
     * newest record.
     *
     */
    private boolean theOrderIsAscending = true;

    /*
     * Total number of entries that this class will request that the ILogger
     * make available for consumption.
     *
     */
    private int theTotalElements = 0;

    /*
     * Counter variable for keeping track of current logger element.
     *
     */
    private int theCurrentElemPtr = 0;

    /*
     * Reference to the ILogger that this class will be reading from.
     *
     */
    private ILogger theLogger = null;

    /**
     * Constructor. Uses the given logger and takes its current size
     * as the number of elements available for reading.
     *
     * @param theLogger the ILogger object passed
     */
    public FileLogAccessor( ILogger theLogger) {
        this.theLogger = theLogger;
        theTotalElements = this.theLogger.size();
        theCurrentElemPtr = 0;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor#getNext()
     */
    public Object getNext() throws NoSuchElementException, IOException {
        if (theOrderIsAscending) {
            return getNextElement();
        }
        else {
            return getPreviousElement();
        }
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor#reverseOrder()
     */
    public void reverseOrder() {
        if ( theOrderIsAscending ) {
            theOrderIsAscending = false;
            if ( theCurrentElemPtr > 0 ) {
                theCurrentElemPtr--;
            }
            else {
                theCurrentElemPtr = theTotalElements;
            }
        }
        else {
            theOrderIsAscending = true;
            if ( theCurrentElemPtr < theTotalElements ) {
                theCurrentElemPtr++;
            }
            else {
                theCurrentElemPtr = 0;
            }
        }
    }

    /*
     * Returns true if elements are read in ascending order.
     */
    public boolean isAscendingOrder() {
        return theOrderIsAscending;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor#getSize()
     */
    public int getSize() {
        return theTotalElements;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor#getAll()
     */
    public Vector getAll() throws IOException {
        Vector theVector = new Vector();
        for (int i = 0; i < getSize(); i++) {
            theVector.add(theLogger.getElementAt(i));
        }
        return theVector;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor#goBottom()
     */
    public void goBottom() {
        theCurrentElemPtr = theTotalElements;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor#goTop()
     */
    public void goTop() {
        theCurrentElemPtr = 0;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor#hasMoreElements()
     */
    public boolean hasMoreElements() {
        boolean hasMoreElements = false;

        if (theOrderIsAscending) {
            if (theCurrentElemPtr < theTotalElements) {
                hasMoreElements = true;
            }
        }
        else { //descending
            if (theCurrentElemPtr > 0) {
                hasMoreElements = true;
            }
        }
        return hasMoreElements;
    }
    
    private Object getNextElement() throws NoSuchElementException, IOException {
        Object elem = null;
        if (theCurrentElemPtr < theTotalElements) {
            elem = theLogger.getElementAt(theCurrentElemPtr);
            theCurrentElemPtr++;
            return elem;
        }
        else {
            throw new NoSuchElementException("End of elements");
        }
    }

    private Object getPreviousElement() throws NoSuchElementException, IOException {
        Object elem = null;
        if (theCurrentElemPtr > 0) {
            elem = theLogger.getElementAt(--theCurrentElemPtr);
            return elem;
        }
        else {
            throw new NoSuchElementException("No previous element");
        }
    }
    
}
