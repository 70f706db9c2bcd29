package com.telrania.freevpn.networkmanager;

import java.io.IOException;

/**
 * The part that HttpDownloadTest and HttpUploadTest share: it moves test data round after round
 * until 32 MB or 3 seconds are used up, and keeps the rate in Mbit/s, while it runs and at the end.
 */
abstract class HttpTransferTest extends Thread {

    private static final long MAX_BYTES = 32L * 1024 * 1024;
    private static final long MAX_NANOS = 3_000_000_000L;

    final String baseUrl;
    private long bytes = 0;
    private long start;
    private volatile double instantRate = 0;
    private volatile double finalRate = 0;
    private volatile boolean finished = false;

    HttpTransferTest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Moves one round of test data, reporting each part through moved. */
    abstract void transfer(int round) throws IOException;

    void moved(int count) {
        bytes += count;
        double seconds = (System.nanoTime() - start) / 1e9;
        if (seconds > 0) {
            instantRate = bytes * 8 / 1e6 / seconds;
        }
    }

    double getInstantRate() {
        return instantRate;
    }

    double getFinalRate() {
        return finalRate;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        start = System.nanoTime();
        try {
            for (int round = 0; bytes < MAX_BYTES && System.nanoTime() - start < MAX_NANOS; round++) {
                transfer(round);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finalRate = instantRate;
        finished = true;
    }
}
