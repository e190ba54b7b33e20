package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * The group of internal application events; each event's identifier extends this one.
 */
public class Group {
    public static final ObjectId kOid = new ObjectId ( "1.2" );
}
