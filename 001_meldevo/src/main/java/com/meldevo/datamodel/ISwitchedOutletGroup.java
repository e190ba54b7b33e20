package com.meldevo.datamodel;

/**
 * A group of switched outlets, with the commands that can be sent to such a group.
 */
public interface ISwitchedOutletGroup
{
    enum OutletGroupCommand
    {
    }

    enum OutletGroup
    {
    }
}
