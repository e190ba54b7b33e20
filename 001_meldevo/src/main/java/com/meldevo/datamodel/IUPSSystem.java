/*
 * Gets and sets the UPS system name and reports the name's maximum length.
 */
package com.meldevo.datamodel;

public interface IUPSSystem
{

    final String UPS_SYSTEM_KEY = "upsSystem";

    String getName();

    int getNameMax();

    void setName(String aName);

}
