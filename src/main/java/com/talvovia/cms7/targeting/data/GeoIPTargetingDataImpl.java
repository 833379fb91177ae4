/*
 * Holds the location found for a visitor, city, country, continent and coordinates, as plain
 * mutable properties under the collector id given to the base class. Jackson builds it through the
 * annotated constructor from the "collectorId" property and fills the other values through the
 * setters.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GeoIPTargetingDataImpl extends AbstractTargetingData implements GeoIPTargetingData {

    private String city;
    private String country;
    private String continent;
    /**
     * Latitude and longitude are primitive doubles, so they read 0 until they are set, never null.
     */
    private double latitude;
    private double longitude;

    /**
     * The creator only needs the collector id; every other value starts unset and is filled
     * through its setter.
     */
    @JsonCreator
    public GeoIPTargetingDataImpl(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void setCity(final String city) {
        this.city = city;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public void setCountry(final String country) {
        this.country = country;
    }

    @Override
    public String getContinent() {
        return continent;
    }

    @Override
    public void setContinent(final String continent) {
        this.continent = continent;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }
}
