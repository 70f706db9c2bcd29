/*
 * This is the download side of the shared transfer loop. Each round fetches one JPEG sized by the
 * round number and reports every chunk it reads through moved, so the base class keeps the running
 * rate.
 */
package com.telrania.freevpn.networkmanager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the test images random&lt;N&gt;x&lt;N&gt;.jpg under baseUrl, N growing round by round.
 */
public class HttpDownloadTest extends HttpTransferTest {

    private static final int[] SIZES = {350, 500, 750, 1000, 1500, 2000};

    public HttpDownloadTest(String baseUrl) {
        super(baseUrl);
    }

    public double getInstantDownloadRate() {
        return getInstantRate();
    }

    public double getFinalDownloadRate() {
        return getFinalRate();
    }

    @Override
    void transfer(int round) throws IOException {
        // Sizes cycle: round 0 asks for random350x350.jpg, round 5 for random2000x2000.jpg, and
        // round 6 starts again at 350.
        int size = SIZES[round % SIZES.length];
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "random" + size + "x" + size + ".jpg").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16384];
            // Chunks are only counted, never stored.
            for (int n; (n = in.read(buffer)) > 0; ) {
                moved(n);
            }
        } finally {
            connection.disconnect();
        }
    }
}
