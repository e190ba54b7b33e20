package com.meldevo.m11.arch.datasource;

/**
 * A source of data that data consumers and data models work against.
 */
public interface IDataSource
{
}
