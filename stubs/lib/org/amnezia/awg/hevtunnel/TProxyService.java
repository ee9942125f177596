/*
 * Plain stand-in for the native tun-to-SOCKS tunnel (hev-socks5-tunnel, not served): it checks
 * that it is given a readable config file and an open descriptor, and records that it runs.
 */
package org.amnezia.awg.hevtunnel;

import java.io.File;

public final class TProxyService {
    private static boolean running;

    private TProxyService() {}

    public static synchronized void TProxyStartService(String configPath, int fd) {
        if (!new File(configPath).canRead() || fd < 0) {
            throw new IllegalArgumentException("The tunnel needs its config and descriptor");
        }
        running = true;
    }

    public static synchronized void TProxyStopService() {
        running = false;
    }

    public static synchronized boolean isRunning() {
        return running;
    }
}
