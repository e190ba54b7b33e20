package com.meldevo.m11.arch.datasource;

/**
 * Something that is handed the data source it works against.
 */
public interface IDataConsumer
{
    void setDataSource(IDataSource dataSource);
}
