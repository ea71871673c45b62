/*
 * Access point subtype for a thermostat; both constructors just defer to AccessPoint.
 */
package com.galvarix.casa.models;

public class Thermostat extends AccessPoint
{
    public Thermostat(String SSID, String security, String BSSID, String password)
    {
        super(SSID, security, BSSID, password);
    }

    public Thermostat()
    {

    }
}
