/*
 * Gives the SmartConnect disconnect event its object identifier, built under the Group identifier.
 */
package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal Event generated when SmartConnect disconnects
 *
 */
public class SmartConnectDisconnected {
    private static final String kUniqueOid = "15";
    /**
     * Appends a dot and this suffix to Group.kOid, giving the group identifier followed by ".15".
     */
    public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
