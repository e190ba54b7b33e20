package com.meldevo.m11.arch.component;

import java.io.Serializable;

/**
 * Names a component; permanent storage keeps each component's entries under this name.
 */
public class ComponentID implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String theName;

    public ComponentID(String aName)
    {
        theName = aName;
    }

    @Override
    public String toString()
    {
        return theName;
    }
}
