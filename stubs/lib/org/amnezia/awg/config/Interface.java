/*
 * Stand-in for AmneziaWG's tunnel library (not served): the [Interface] part of a tunnel config,
 * read from "Name = value" lines. A line that is malformed, unknown or out of range is refused.
 * Addresses are checked as numbers, with no name lookup.
 */
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.amnezia.awg.crypto.Key;

public final class Interface {
    private static final List<String> OPTIONS = Arrays.asList("jc", "jmin", "jmax", "s1", "s2",
            "s3", "s4", "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5");

    private final List<String> addresses = new ArrayList<>();
    private final List<InetAddress> dnsServers = new ArrayList<>();
    private final List<String> includedApplications = new ArrayList<>();
    private final List<String> excludedApplications = new ArrayList<>();
    private Key privateKey;
    private int mtu;

    private Interface() {}

    /**
     * A bad line surfaces here as IllegalArgumentException, where the library's parse throws its
     * checked BadConfigException.
     */
    public static Interface parse(Iterable<? extends CharSequence> lines) {
        Interface result = new Interface();
        for (CharSequence raw : lines) {
            String line = raw.toString();
            int equals = line.indexOf('=');
            if (equals <= 0) throw new IllegalArgumentException("Not a config line: " + line);
            String name = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(equals + 1).trim();
            switch (name) {
                case "address":
                    for (String address : list(value)) result.addresses.add(network(address));
                    break;
                case "privatekey":
                    result.privateKey = Key.fromBase64(value);
                    break;
                case "mtu":
                    result.mtu = Integer.parseInt(value);
                    if (result.mtu < 576 || result.mtu > 65535) throw new IllegalArgumentException("MTU");
                    break;
                case "dns":
                    for (String server : list(value)) result.dnsServers.add(address(server));
                    break;
                case "includedapplications":
                    result.includedApplications.addAll(list(value));
                    break;
                case "excludedapplications":
                    result.excludedApplications.addAll(list(value));
                    break;
                default:
                    // Any other name is refused here, ListenPort included, although the library's
                    // parser accepts a ListenPort line.
                    if (!OPTIONS.contains(name)) throw new IllegalArgumentException("Unknown option " + name);
                    // The jc to s4 options are numbers; the h and i options are ranges or packets.
                    // The stand-in backend carries no packets, so they are only checked.
                    if (name.charAt(0) != 'h' && name.charAt(0) != 'i') Integer.parseInt(value);
            }
        }
        if (result.privateKey == null || result.addresses.isEmpty()) {
            throw new IllegalArgumentException("An interface needs a private key and an address");
        }
        if (!result.includedApplications.isEmpty() && !result.excludedApplications.isEmpty()) {
            throw new IllegalArgumentException("Included and excluded applications together");
        }
        return result;
    }

    static List<String> list(String value) {
        List<String> result = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) result.add(item.trim());
        }
        return result;
    }

    /**
     * Addresses are kept as address/prefix text in a list, where the library keeps parsed networks
     * in a set.
     */
    public List<String> getAddresses() {
        return addresses;
    }

    public List<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public List<String> getIncludedApplications() {
        return includedApplications;
    }

    public List<String> getExcludedApplications() {
        return excludedApplications;
    }

    /**
     * Returns 0 when no MTU line was read, where the library returns an empty Optional instead.
     */
    public int getMtu() {
        return mtu;
    }

    static InetAddress address(String value) {
        if (!value.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + value);
        }
        try {
            return InetAddress.getByName(value);
        } catch (UnknownHostException error) {
            throw new IllegalArgumentException("Not a numeric address: " + value);
        }
    }

    /** Returns the pair as given when the address and its prefix (0 to 32, or to 128) are valid. */
    static String network(String value) {
        int slash = value.indexOf('/');
        InetAddress address = address(slash < 0 ? value : value.substring(0, slash));
        int bits = address.getAddress().length * 8;
        int prefix = slash < 0 ? bits : Integer.parseInt(value.substring(slash + 1));
        if (prefix < 0 || prefix > bits) throw new IllegalArgumentException("Bad prefix: " + value);
        return address.getHostAddress() + "/" + prefix;
    }
}
