// Small working replacement for AndroidNetworkTools' SubnetDevices (outside code, not served
// here). It probes the 254 addresses of the local /24 and reports those that answer, with their
// MAC from /proc/net/arp where listed. The local address is the setting networktools.localAddress;
// its default, 127.0.0.1, keeps every probe on this machine. findDevices returns at once; the scan
// runs on a thread of its own, which calls onFinished at its end.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.subnet.Device;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SubnetDevices {
    private static final int TIMEOUT_MS = 500;
    private static final int THREADS = 32;
    private final String localAddress;

    private SubnetDevices(String localAddress) {
        this.localAddress = localAddress;
    }

    public static SubnetDevices fromLocalAddress() {
        return new SubnetDevices(System.getProperty("networktools.localAddress", "127.0.0.1"));
    }

    public SubnetDevices findDevices(OnSubnetDeviceFound listener) {
        new Thread(() -> scan(listener)).start();
        return this;
    }

    private void scan(OnSubnetDeviceFound listener) {
        String prefix = localAddress.substring(0, localAddress.lastIndexOf('.') + 1);
        Map<String, String> macs = readArp();
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        List<Future<Device>> probes = new ArrayList<>();
        for (int i = 1; i <= 254; i++) {
            String ip = prefix + i;
            probes.add(pool.submit(() -> {
                try {
                    InetAddress address = InetAddress.getByName(ip);
                    return address.isReachable(TIMEOUT_MS) ? new Device(ip, hostName(address), macs.get(ip)) : null;
                } catch (IOException e) {
                    return null;
                }
            }));
        }
        ArrayList<Device> found = new ArrayList<>();
        try {
            for (Future<Device> probe : probes) {
                Device device = probe.get();
                if (device != null) {
                    found.add(device);
                    listener.onDeviceFound(device);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } finally {
            pool.shutdownNow();
        }
        listener.onFinished(found);
    }

    /** The name /etc/hosts gives the address, else the address itself: no lookup leaves the machine. */
    private static String hostName(InetAddress address) {
        try {
            for (String line : Files.readAllLines(Paths.get("/etc/hosts"))) {
                String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
                if (fields.length > 1 && fields[0].equals(address.getHostAddress())) {
                    return fields[1];
                }
            }
        } catch (IOException ignored) {
        }
        return address.getHostAddress();
    }

    private static Map<String, String> readArp() {
        Map<String, String> macs = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/arp"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 3 && fields[3].contains(":")) {
                    macs.put(fields[0], fields[3]);
                }
            }
        } catch (IOException ignored) {
        }
        return macs;
    }

    public interface OnSubnetDeviceFound {
        void onDeviceFound(Device device);

        void onFinished(ArrayList<Device> devicesFound);
    }
}
