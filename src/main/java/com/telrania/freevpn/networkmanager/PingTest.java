/*
 * Runs count timed isReachable probes on its own thread. Each answered probe's time is published
 * at once through a volatile field, and the average at the end, with finished set last.
 */
package com.telrania.freevpn.networkmanager;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Measures count round trips to host, timing InetAddress.isReachable. Rates are in milliseconds:
 * the latest round trip while it runs, and the average of those that answered.
 */
public class PingTest extends Thread {

    private static final int TIMEOUT_MS = 2000;

    private final String host;
    private final int count;
    private volatile double instantRtt = 0;
    private volatile double avgRtt = 0;
    private volatile boolean finished = false;

    public PingTest(String host, int count) {
        this.host = host;
        this.count = count;
    }

    public double getInstantRtt() {
        return instantRtt;
    }

    public double getAvgRtt() {
        return avgRtt;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        double total = 0;
        int answered = 0;
        try {
            // A name that cannot be resolved throws before any probe, which leaves the average at
            // 0.
            InetAddress address = InetAddress.getByName(host);
            for (int i = 0; i < count; i++) {
                long start = System.nanoTime();
                // A probe that times out after 2 s is neither timed nor counted, and the latest
                // round trip keeps its old value.
                if (address.isReachable(TIMEOUT_MS)) {
                    instantRtt = (System.nanoTime() - start) / 1e6;
                    total += instantRtt;
                    answered++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only answered probes are averaged. If 10 ms and 30 ms answer out of three probes, the
        // average is 20; if none answer, or count is 0, it is 0.
        avgRtt = answered == 0 ? 0 : total / answered;
        finished = true;
    }
}
