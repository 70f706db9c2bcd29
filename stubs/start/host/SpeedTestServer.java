// Small working replacement for the speed-test service (outside, not reachable here): the JDK's
// HttpServer on 127.0.0.1, on a free port. It serves the client's location and the server list
// from stubs/speedtest.xml, test images random<N>x<N>.jpg of N*N*2 bytes, and an upload.php that
// reads and counts what it receives. setting() points the app's setting speedtest.url at it.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SpeedTestServer implements AutoCloseable {
    private static final Pattern IMAGE = Pattern.compile("/speedtest/random(\\d+)x(\\d+)\\.jpg");

    private final HttpServer server;
    private final String data;
    private final byte[] noise = new byte[65536];
    /** Bytes received by upload.php. */
    public final AtomicLong uploaded = new AtomicLong();

    public SpeedTestServer(String dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        data = Files.readString(Paths.get(dataFile)).replace("{port}", String.valueOf(server.getAddress().getPort()));
        new Random(1).nextBytes(noise);
        server.createContext("/speedtest-config.php", exchange -> sendText(exchange, lines("<client")));
        server.createContext("/speedtest-servers-static.php", exchange -> sendText(exchange, lines("<server")));
        server.createContext("/speedtest/", this::speedtest);
        server.start();
    }

    public static SpeedTestServer start() throws IOException {
        SpeedTestServer server = new SpeedTestServer("stubs/speedtest.xml");
        System.setProperty("speedtest.url", server.baseUrl());
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private String lines(String element) {
        return "<settings>\n" + data.lines().filter(line -> line.trim().startsWith(element))
                .collect(Collectors.joining("\n")) + "\n</settings>\n";
    }

    private void speedtest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher image = IMAGE.matcher(path);
        if (path.equals("/speedtest/upload.php")) {
            long count = 0;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    count += n;
                }
            }
            uploaded.addAndGet(count);
            sendText(exchange, "size=" + count);
        } else if (image.matches()) {
            // The body is not a JPEG image, as the speed-test service sends, but 2*N*N bytes of
            // seeded noise written in 65536-byte slices; random350x350.jpg gives 2*350*350 =
            // 245000 bytes, which is three full slices (196608) and a last one of 48392.
            long size = 2L * Long.parseLong(image.group(1)) * Long.parseLong(image.group(2));
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                for (long left = size; left > 0; left -= noise.length) {
                    out.write(noise, 0, (int) Math.min(left, noise.length));
                }
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
