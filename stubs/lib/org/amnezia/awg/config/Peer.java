/*
 * Stand-in for AmneziaWG's tunnel library (not served): a [Peer] with its public key, ip:port
 * endpoint, allowed networks and keepalive.
 */
package org.amnezia.awg.config;

import java.util.ArrayList;
import java.util.List;

import org.amnezia.awg.crypto.Key;

public final class Peer {
    private final Key publicKey;
    private final String endpoint;
    private final List<String> allowedIps;

    private Peer(Builder builder) {
        publicKey = builder.publicKey;
        endpoint = builder.endpoint;
        allowedIps = builder.allowedIps;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public List<String> getAllowedIps() {
        return allowedIps;
    }

    public static final class Builder {
        private Key publicKey;
        private String endpoint;
        private final List<String> allowedIps = new ArrayList<>();

        public Builder parsePublicKey(String value) {
            publicKey = Key.fromBase64(value);
            return this;
        }

        /**
         * Only numeric hosts pass this check, so a host name or a bracketed IPv6 endpoint is
         * refused; the library accepts both.
         */
        public Builder parseEndpoint(String value) {
            int colon = value.lastIndexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("Endpoint needs a port: " + value);
            Interface.address(value.substring(0, colon));
            int port = Integer.parseInt(value.substring(colon + 1));
            if (port < 1 || port > 65535) throw new IllegalArgumentException("Bad port: " + value);
            endpoint = value;
            return this;
        }

        public Builder parseAllowedIPs(String value) {
            for (String network : Interface.list(value)) allowedIps.add(Interface.network(network));
            return this;
        }

        /**
         * The value is only range-checked and then dropped, while the library's peer keeps it.
         */
        public Builder setPersistentKeepalive(int seconds) {
            if (seconds < 0 || seconds > 65535) throw new IllegalArgumentException("Keepalive");
            return this;
        }

        public Peer build() {
            if (publicKey == null) throw new IllegalArgumentException("A peer needs a public key");
            return new Peer(this);
        }
    }
}
