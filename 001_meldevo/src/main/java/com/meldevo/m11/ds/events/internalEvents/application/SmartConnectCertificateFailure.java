package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal Event generated when SmartConnect connection fails due to certificate failure/expiration
 *
 */
public class SmartConnectCertificateFailure {
    private static final String kUniqueOid = "17";
    public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
