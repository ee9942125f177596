/*
 * Stand-in for AmneziaWG's tunnel library (not served): the VpnService that a backend builds its
 * interface through.
 */
package org.amnezia.awg.backend;

public abstract class AbstractBackend {
    private AbstractBackend() {}

    public static class VpnService extends android.net.VpnService {
    }
}
