/*
 * Immutable value holding a continent code, country, city and coordinates, all set once by the
 * constructor.
 */
package com.talvovia.cms7.targeting.geo;

public class Location {

    private final String continentCode;
    private final String city;
    private final String country;

    private final double latitude;
    private final double longitude;

    /**
     * Country comes before city here, unlike the field order, so callers must pass arguments in
     * this order.
     */
    public Location(String continentCode, String country, String city, double latitude, double longitude) {
        this.continentCode = continentCode;
        this.city = city;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getContinentCode() {
        return continentCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
