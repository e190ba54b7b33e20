package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal Event generated when SmartConnect status becomes active
 *
 */
public class SmartConnectActive {
    private static final String kUniqueOid = "14";
    public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
