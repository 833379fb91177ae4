/*
 * Looks up a Location for an IP address and reports service availability.
 */
package com.talvovia.cms7.targeting.geo;

public interface GeoIPService {

    Location getLocation(String ipAddress);

    boolean available();

}
