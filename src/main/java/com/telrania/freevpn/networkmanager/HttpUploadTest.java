/*
 * This is the upload side of the shared transfer loop. Each round opens one POST and streams a
 * fixed 1 MiB body made of a single random block. It then reads the reply to its end before
 * disconnecting.
 */
package com.telrania.freevpn.networkmanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * POSTs random bytes to upload.php under baseUrl, 1 MB a round.
 */
public class HttpUploadTest extends HttpTransferTest {

    private static final int ROUND_BYTES = 1024 * 1024;
    private static final int PART_BYTES = 16384;

    private final byte[] part = new byte[PART_BYTES];

    public HttpUploadTest(String baseUrl) {
        super(baseUrl);
        // The block is filled with random bytes once per test object and written again for every
        // part, so no random data is made during the timed rounds.
        new Random().nextBytes(part);
    }

    public double getInstantUploadRate() {
        return getInstantRate();
    }

    public double getFinalUploadRate() {
        return getFinalRate();
    }

    @Override
    void transfer(int round) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "upload.php").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // The declared length must equal what the loop writes. 1048576 / 16384 gives exactly 64
        // writes, so ROUND_BYTES has to stay a multiple of PART_BYTES.
        connection.setFixedLengthStreamingMode(ROUND_BYTES);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                for (int sent = 0; sent < ROUND_BYTES; sent += PART_BYTES) {
                    out.write(part);
                    // Bytes are counted when they are handed to the output stream, before the
                    // server answers.
                    moved(PART_BYTES);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                while (in.read() >= 0) {
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
