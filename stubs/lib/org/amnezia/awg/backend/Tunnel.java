/*
 * Stand-in for AmneziaWG's tunnel library (not served): what a backend asks of the tunnel it runs.
 */
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    Boolean isIpv4ResolutionPreferred();

    Boolean isMetered();

    void onStateChange(State state);
}
