package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal Event generated when SmartConnect has been deleted
 *
 */
public class SmartConnectDeleted {
    private static final String kUniqueOid = "20";
    public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
