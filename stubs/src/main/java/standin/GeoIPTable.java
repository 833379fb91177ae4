// Stand-in for the host's geo-IP database: IPv4 ranges mapped to locations, read from a CSV table.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.talvovia.cms7.targeting.geo.GeoIPService;
import com.talvovia.cms7.targeting.geo.Location;

/**
 * Each line of the table is {@code cidr,continent,country,city,latitude,longitude}; lines starting
 * with '#' are comments. The first range that holds an address gives its location.
 */
public class GeoIPTable implements GeoIPService {

    private static final class Range {
        final long network;
        final long mask;
        final Location location;

        Range(final long network, final long mask, final Location location) {
            this.network = network;
            this.mask = mask;
            this.location = location;
        }
    }

    private final List<Range> ranges = new ArrayList<>();

    public GeoIPTable(final InputStream csv) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(csv, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                final String[] f = line.split(",", -1);
                final String[] cidr = f[0].split("/");
                final int bits = Integer.parseInt(cidr[1]);
                final long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
                ranges.add(new Range(toLong(cidr[0]) & mask, mask,
                        new Location(f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]))));
            }
        }
    }

    @Override
    public Location getLocation(final String ipAddress) {
        final long address = toLong(ipAddress);
        if (address < 0) {
            return null;
        }
        return ranges.stream().filter(r -> (address & r.mask) == r.network).map(r -> r.location).findFirst().orElse(null);
    }

    @Override
    public boolean available() {
        return !ranges.isEmpty();
    }

    /**
     * The address as a number, or -1 when it is no IPv4 address.
     */
    private static long toLong(final String ipAddress) {
        if (ipAddress == null) {
            return -1;
        }
        final String[] parts = ipAddress.trim().split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            try {
                final int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return -1;
                }
                value = (value << 8) | octet;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }
}
