/*
 * Plain stand-in for AmneziaWG's native Go backend (not served). UP builds the interface from the
 * config through the tunnel's VpnService.Builder (addresses, DNS, MTU, routes from the allowed
 * IPs, included or excluded apps) and establishes it; no packets are carried, and from then on
 * every peer reports a handshake at the time it is asked. DOWN closes the interface.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Interface;
import org.amnezia.awg.config.Peer;

public final class GoBackend {
    private Config config;
    private ParcelFileDescriptor device;

    public GoBackend(Context context, NoopTunnelActionHandler handler) {
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config value)
            throws IOException {
        if (state == Tunnel.State.UP) {
            if (device != null) return Tunnel.State.UP;
            Interface settings = value.getInterface();
            AbstractBackend.VpnService.Builder builder = ((AbstractBackend.VpnService) tunnel).new Builder();
            builder.setSession(tunnel.getName()).setMtu(settings.getMtu() == 0 ? 1280 : settings.getMtu());
            for (String address : settings.getAddresses()) {
                String[] parts = address.split("/");
                builder.addAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
            }
            for (InetAddress server : settings.getDnsServers()) builder.addDnsServer(server);
            for (Peer peer : value.getPeers()) {
                for (String network : peer.getAllowedIps()) {
                    String[] parts = network.split("/");
                    builder.addRoute(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
                }
            }
            try {
                for (String name : settings.getIncludedApplications()) builder.addAllowedApplication(name);
                for (String name : settings.getExcludedApplications()) builder.addDisallowedApplication(name);
            } catch (PackageManager.NameNotFoundException error) {
                throw new IOException(error);
            }
            device = builder.establish();
            if (device == null) return Tunnel.State.DOWN;
            config = value;
            tunnel.onStateChange(Tunnel.State.UP);
            return Tunnel.State.UP;
        }
        if (device != null) {
            device.close();
            device = null;
            config = null;
            tunnel.onStateChange(Tunnel.State.DOWN);
        }
        return Tunnel.State.DOWN;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        if (config != null) {
            for (Peer peer : config.getPeers()) statistics.add(peer.getPublicKey(), System.currentTimeMillis());
        }
        return statistics;
    }
}
