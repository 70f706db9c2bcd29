/*
 * Runs on its own thread. run fetches two documents from one base address, and elements pulls each
 * client or server tag's attributes out with two regular expressions. run then fills the
 * coordinates and the two index-keyed maps, with no locking. A caller should read them only once
 * isFinished returns true: the volatile write of finished comes after every other write and so
 * publishes them. If a step throws, run stops there and the maps keep whatever was already put in
 * them.
 */
package com.telrania.freevpn.networkmanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the client's location and the speed-test server list from the speed-test service, whose
 * base address is the setting speedtest.url. mapKey holds each server's upload address by index,
 * mapValue its [lat, lon, name, country, sponsor, id, host]. A failed fetch never finishes.
 */
public class GetSpeedTestHostsHandler extends Thread {

    /**
     * Matches an opening or self-closing client or server tag. The name must be followed by
     * whitespace, so a tag such as <servers> is skipped. Group 2 holds the raw attribute text up
     * to the first >.
     */
    private static final Pattern ELEMENT = Pattern.compile("<(client|server)\\s([^>]*)>");
    /**
     * Only double-quoted name="value" pairs are read. Single-quoted or unquoted values are
     * ignored, and entities such as &amp; are kept as written.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    HashMap<Integer, String> mapKey = new HashMap<>();
    HashMap<Integer, List<String>> mapValue = new HashMap<>();
    private double selfLat = 0.0;
    private double selfLon = 0.0;
    private volatile boolean finished = false;

    public HashMap<Integer, String> getMapKey() {
        return mapKey;
    }

    public HashMap<Integer, List<String>> getMapValue() {
        return mapValue;
    }

    public double getSelfLat() {
        return selfLat;
    }

    public double getSelfLon() {
        return selfLon;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        String base = System.getProperty("speedtest.url", "https://www.speedtest.net/");
        try {
            for (Map<String, String> client : elements(fetch(base + "speedtest-config.php"), "client")) {
                // parseDouble throws on a missing or malformed lat, and that ends run before
                // finished is set. When there are several client tags, the last one wins.
                selfLat = Double.parseDouble(client.get("lat"));
                selfLon = Double.parseDouble(client.get("lon"));
            }
            int index = 0;
            for (Map<String, String> server : elements(fetch(base + "speedtest-servers-static.php"), "server")) {
                // A server without a url attribute still gets an index, with null as its address.
                // The list below likewise keeps null for any missing attribute.
                mapKey.put(index, server.get("url"));
                mapValue.put(index, Arrays.asList(server.get("lat"), server.get("lon"), server.get("name"),
                        server.get("country"), server.get("sponsor"), server.get("id"), server.get("host")));
                index++;
            }
            finished = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static List<Map<String, String>> elements(String xml, String name) {
        List<Map<String, String>> elements = new ArrayList<>();
        Matcher element = ELEMENT.matcher(xml);
        while (element.find()) {
            if (element.group(1).equals(name)) {
                Map<String, String> attributes = new HashMap<>();
                Matcher attribute = ATTRIBUTE.matcher(element.group(2));
                while (attribute.find()) {
                    // A repeated attribute name keeps its last value.
                    attributes.put(attribute.group(1), attribute.group(2));
                }
                elements.add(attributes);
            }
        }
        return elements;
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // For an HTTP error status getInputStream throws IOException, which run catches.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The whole body is
            // buffered before it is decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
