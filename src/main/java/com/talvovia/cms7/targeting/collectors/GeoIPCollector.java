/*
 * Resolves a visitor's geographic location once per visit and keeps it as targeting data. On a new
 * visit the location comes from GeoIPService, using the request's farthest remote address. On
 * later requests in the same visit it is rebuilt from the previously stored targeting data, so no
 * new lookup happens. GeoIPTargetingRequestData carries continent, country, city and coordinates
 * from getTargetingRequestData to updateTargetingData, which copies them onto new or existing
 * GeoIPTargetingDataImpl.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.GeoIPTargetingDataImpl;
import com.talvovia.cms7.targeting.geo.GeoIPService;
import com.talvovia.cms7.targeting.geo.Location;

import java.io.Serializable;

import javax.jcr.Node;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.site.HstServices;
import org.hippoecm.hst.util.HstRequestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoIPCollector extends AbstractCollector<GeoIPTargetingDataImpl, GeoIPCollector.GeoIPTargetingRequestData> implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(GeoIPCollector.class);

    /**
     * Id this collector must be configured with; the node-based constructor checks the given id
     * against it through assertEqualIds.
     */
    public static final String ID = "geo";
    /**
     * When this is null, a new visit produces no request data, because the lookup branch is
     * skipped and the method falls through to return null.
     */
    private final GeoIPService geoIPService;

    /**
     * Fetches the service from the HST component manager by the service interface's class name.
     */
    public GeoIPCollector(final String id, final Node node) {
        super(id);
        assertEqualIds(ID, id, GeoIPCollector.class.getSimpleName(), node);
        geoIPService = HstServices.getComponentManager().getComponent(GeoIPService.class.getName(), "com.talvovia.cms7.targeting");
    }

    /**
     * Takes the service directly and uses ID as the id, so neither the component manager lookup
     * nor the id check runs.
     */
    GeoIPCollector(GeoIPService geoIPService) {
        super(ID);
        this.geoIPService = geoIPService;
    }

    @Override
    public GeoIPTargetingRequestData getTargetingRequestData(final HttpServletRequest request, boolean newVisitor, boolean newVisit, GeoIPTargetingDataImpl previousTargetingData) {
        // Within a visit the stored values are reused, so the geo lookup runs only on the visit's
        // first request; with nothing stored there is nothing to rebuild and null is returned.
        if (!newVisit) {
            if (previousTargetingData == null) {
                return null;
            }
            // The stored continent was filled from getContinentCode, so passing it back here
            // round-trips the continent code into the rebuilt Location.
            Location location = new Location(
                    previousTargetingData.getContinent(),
                    previousTargetingData.getCountry(),
                    previousTargetingData.getCity(),
                    previousTargetingData.getLatitude(),
                    previousTargetingData.getLongitude());
            return new GeoIPTargetingRequestData(location);
        } else {
            if (geoIPService != null) {
                // Uses the address reported as farthest from the server, so a proxy in front of
                // the site is not taken as the visitor.
                String ip = HstRequestUtils.getFarthestRemoteAddr(request);
                // The lookup may give null; the request data constructor then records empty
                // strings and 0,0 coordinates.
                Location location = geoIPService.getLocation(ip);
                return new GeoIPTargetingRequestData(location);
            }
        }
        return null;
    }

    @Override
    public GeoIPTargetingDataImpl updateTargetingData(GeoIPTargetingDataImpl targetingData, GeoIPTargetingRequestData requestData) {
        // Every field is overwritten on each call, so no value from an earlier location survives a
        // new one.
        if (targetingData == null) {
            targetingData = new GeoIPTargetingDataImpl(getId());
        }
        targetingData.setCity(requestData.getCity());
        targetingData.setCountry(requestData.getCountry());
        targetingData.setContinent(requestData.getContinent());
        targetingData.setLatitude(requestData.getLatitude());
        targetingData.setLongitude(requestData.getLongitude());
        return targetingData;
    }


    /**
     * Holds a latitude/longitude pair as a nested object next to the flat coordinate fields of the
     * request data.
     */
    public static class GeoLocation {
        private double lat;
        private double lon;

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }
    }

    /**
     * Flat location fields plus a nested GeoLocation. The nested copy is set only in the
     * constructor, so later setLatitude or setLongitude calls leave it unchanged.
     */
    public static class GeoIPTargetingRequestData {

        private String continent;
        private String country;
        private String city;
        private double latitude;
        private double longitude;
        private GeoLocation location;
        

        /**
         * Delegates with null, giving empty strings and coordinates 0,0.
         */
        public GeoIPTargetingRequestData() {
            this(null);
        }

        /**
         * Example: for a null location this produces continent "", country "", city "", latitude
         * 0, longitude 0, and a GeoLocation at (0, 0).
         */
        public GeoIPTargetingRequestData(Location location) {
            if (location != null) {
                this.continent = location.getContinentCode();
                this.country = location.getCountry();
                this.city = location.getCity();
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
            } else {
                this.continent = "";
                this.country = "";
                this.city = "";
                this.latitude = 0;
                this.longitude = 0;
            }
            // Built after the branch so the nested coordinates match whichever branch filled the
            // flat fields.
            this.location = new GeoLocation();
            this.location.setLat(latitude);
            this.location.setLon(longitude);
        }

        public String getContinent() {
            return continent;
        }

        public void setContinent(String continent) {
            this.continent = continent;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCountry() {
            return country;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCity() {
            return this.city;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLatitude() {
            return this.latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLongitude() {
            return this.longitude;
        }
        public GeoLocation getLocation() {
            return location;
        }

        public void setLocation(GeoLocation location) {
            this.location = location;
        }
    }
   
}
