/*
 * Stand-in for the whois front's IP location service. It reads its range table from the file
 * named by the system property ipservice.data, one IPv4 range a line: first address, last
 * address, location text, separated by white space.
 */
package cn.melneria.whoisfront.publisher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class IpService {

    private static IpService instance;

    private final List<long[]> ranges = new ArrayList<long[]>();
    private final List<String> locations = new ArrayList<String>();

    public static synchronized IpService getInstance() {
        if (instance == null) {
            instance = new IpService(System.getProperty("ipservice.data"));
        }
        return instance;
    }

    private IpService(String table) {
        if (table == null) {
            return;
        }
        try {
            for (String line : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 3);
                if (parts.length == 3) {
                    ranges.add(new long[] { toLong(parts[0]), toLong(parts[1]) });
                    locations.add(parts[2]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The location text of the range that holds ip, or defaultValue where none does. The table
     * keeps one text a range, which is returned whatever the level asked for.
     */
    public String getLocation(String ip, String defaultValue, int level) {
        long addr = toLong(ip);
        for (int i = 0; addr >= 0 && i < ranges.size(); i++) {
            if (addr >= ranges.get(i)[0] && addr <= ranges.get(i)[1]) {
                return locations.get(i);
            }
        }
        return defaultValue;
    }

    /**
     * The client's address: the first X-Forwarded-For entry, else the remote address.
     */
    public String getIP(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && forwarded.trim().length() > 0) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /** The IPv4 address as a number, -1 for any other text. */
    private static long toLong(String ip) {
        String[] parts = ip == null ? new String[0] : ip.trim().split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long addr = 0;
        try {
            for (String part : parts) {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return -1;
                }
                addr = addr * 256 + octet;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return addr;
    }
}
