package com.meldevo.m11.arch;

import java.io.Serializable;

/**
 * An object identifier in dotted form, such as "1.2.14". toString gives the dotted string back,
 * so a child identifier can be built as parent + "." + suffix.
 */
public class ObjectId implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String theOid;

    public ObjectId(String anOid)
    {
        theOid = anOid;
    }

    @Override
    public String toString()
    {
        return theOid;
    }
}
