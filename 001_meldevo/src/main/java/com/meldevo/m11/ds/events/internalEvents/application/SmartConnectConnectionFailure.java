package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal Event generated when SmartConnect failed to connect
 *
 */
public class SmartConnectConnectionFailure {
    private static final String kUniqueOid = "16";
    public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
