package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal Event generated when SmartConnect provisioning failed
 *
 */
public class SmartConnectProvisioningFailure {
    private static final String kUniqueOid = "18";
    public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
