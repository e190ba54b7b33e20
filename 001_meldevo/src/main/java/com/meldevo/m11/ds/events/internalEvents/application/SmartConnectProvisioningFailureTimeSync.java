package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal Event generated when SmartConnect provisioning failed due to time sync
 *
 */
public class SmartConnectProvisioningFailureTimeSync {
    private static final String kUniqueOid = "19";
    public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
