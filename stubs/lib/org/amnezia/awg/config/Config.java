/*
 * Stand-in for AmneziaWG's tunnel library (not served): an interface and its peers.
 */
package org.amnezia.awg.config;

import java.util.ArrayList;
import java.util.List;

public final class Config {
    private final Interface tunnelInterface;
    private final List<Peer> peers;

    private Config(Builder builder) {
        tunnelInterface = builder.tunnelInterface;
        peers = builder.peers;
    }

    public Interface getInterface() {
        return tunnelInterface;
    }

    /**
     * Returns the builder's own list, which stays changeable; the library hands back an
     * unmodifiable list.
     */
    public List<Peer> getPeers() {
        return peers;
    }

    public static final class Builder {
        private Interface tunnelInterface;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(Interface value) {
            tunnelInterface = value;
            return this;
        }

        public Builder addPeer(Peer peer) {
            peers.add(peer);
            return this;
        }

        public Config build() {
            if (tunnelInterface == null) throw new IllegalArgumentException("A config needs an interface");
            return new Config(this);
        }
    }
}
