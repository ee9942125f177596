/*
 * Stand-in for AmneziaWG's tunnel library (not served): the latest handshake of each peer.
 */
package org.amnezia.awg.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.amnezia.awg.crypto.Key;

/**
 * Only each peer's latest handshake is kept here; the library's per-peer statistics also count
 * bytes.
 */
public final class Statistics {
    private final Map<Key, PeerStats> peers = new LinkedHashMap<>();

    void add(Key key, long latestHandshakeEpochMillis) {
        peers.put(key, new PeerStats(latestHandshakeEpochMillis));
    }

    public Set<Key> peers() {
        return peers.keySet();
    }

    public PeerStats peer(Key key) {
        return peers.get(key);
    }

    public static final class PeerStats {
        private final long latestHandshake;

        PeerStats(long latestHandshake) {
            this.latestHandshake = latestHandshake;
        }

        public long latestHandshakeEpochMillis() {
            return latestHandshake;
        }
    }
}
