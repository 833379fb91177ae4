/*
 * Targeting data for a visitor's location: city, country and continent strings plus latitude and
 * longitude doubles, each readable and settable.
 */
package com.talvovia.cms7.targeting.data;

public interface GeoIPTargetingData extends TargetingData {


    String getCity();
    void setCity(final String city);

    String getCountry();
    void setCountry(final String country);

    String getContinent();
    void setContinent(String continent);

    double getLatitude();
    void setLatitude(double latitude);

    double getLongitude();
    void setLongitude(double longitude);

}
