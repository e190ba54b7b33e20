package com.meldevo.m11.ds.services.picard;

/**
 * Describes one configured FlexEvent.
 */
public interface IFlexEventDescriptor
{
}
