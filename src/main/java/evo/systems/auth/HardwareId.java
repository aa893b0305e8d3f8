/*
 * A stable id of this machine: the SHA-256, in hex, of the operating system, architecture, user,
 * processor count, host name and the hardware addresses of the network interfaces. It is computed
 * once on a background thread (network lookups can be slow); get returns null until it is ready.
 */
package evo.systems.auth;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HardwareId {
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private static volatile String id;

    private HardwareId() {
    }

    public static String get() {
        return id;
    }

    /** Starts the computation once; later calls do nothing. */
    public static void computeAsync() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> id = compute(), "evo-hwid");
        thread.setDaemon(true);
        thread.start();
    }

    private static String compute() {
        StringBuilder source = new StringBuilder()
                .append(System.getProperty("os.name")).append('|')
                .append(System.getProperty("os.arch")).append('|')
                .append(System.getProperty("user.name")).append('|')
                .append(Runtime.getRuntime().availableProcessors());
        try {
            source.append('|').append(InetAddress.getLocalHost().getHostName());
        } catch (Exception ignored) {
            // no host name: the rest still identifies the machine
        }
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = network.getHardwareAddress();
                if (address != null && !network.isVirtual()) addresses.add(HexFormat.of().formatHex(address));
            }
        } catch (Exception ignored) {
            // no interfaces readable
        }
        // Sorted, so the id doesn't depend on the order the system lists interfaces in.
        Collections.sort(addresses);
        addresses.forEach(address -> source.append('|').append(address));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            return null;
        }
    }
}
