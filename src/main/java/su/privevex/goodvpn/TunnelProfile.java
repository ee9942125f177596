package su.privevex.goodvpn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Interface;
import org.amnezia.awg.config.Peer;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;

final class TunnelProfile {
    private TunnelProfile() {}

    static Config fromEnrollment(JSONObject data, String location, KeyPair keys,
                                 String applicationRule, boolean systemFilter) throws Exception {
        JSONObject connection = data.getJSONObject("connection");
        JSONObject peerJson = connection.getJSONObject("peer");
        JSONObject obfuscation = peerJson.getJSONObject("amnezia-wg-option");
        if (!location.equals(connection.getString("location")) ||
                !"wireguard".equals(peerJson.getString("type")) ||
                obfuscation.getInt("version") != 2) {
            throw new IOException("Несовместимый профиль сервера.");
        }
        String address = data.getString("address");
        if (address.endsWith("/32")) address = address.substring(0, address.length() - 3);
        if (!ipv4(address) || address.equals("0.0.0.0") ||
                Integer.parseInt(address.split("\\.")[0]) >= 224) {
            throw new IOException("Некорректный адрес устройства.");
        }
        String endpoint = peerJson.getString("server");
        int port = peerJson.getInt("port");
        if (!ipv4(endpoint) || port < 1 || port > 65535) {
            throw new IOException("Некорректный адрес сервера.");
        }

        List<String> lines = new ArrayList<>();
        List<String> allowed = Arrays.asList("jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
                "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5");
        Iterator<String> names = obfuscation.keys();
        while (names.hasNext()) {
            String rawName = names.next();
            if (rawName.equals("version")) continue;
            String name = rawName.toLowerCase(Locale.ROOT);
            // Names are compared in lowercase, so "Jc" becomes "jc". Any unknown option rejects
            // the whole profile rather than being dropped.
            if (!allowed.contains(name)) throw new IOException("Обновите клиент для этого сервера.");
            Object value = obfuscation.get(rawName);
            if (!(value instanceof String) && !(value instanceof Number)) {
                throw new IOException("Некорректные параметры сервера.");
            }
            String textValue = value.toString();
            // Values become single config lines, so carriage return, line feed or NUL would break
            // the line format. The length is capped at 4096 characters.
            if (textValue.length() > 4096 || textValue.indexOf('\r') >= 0 ||
                    textValue.indexOf('\n') >= 0 || textValue.indexOf('\0') >= 0) {
                throw new IOException("Некорректные параметры сервера.");
            }
            // An empty value is omitted instead of writing "name = " with nothing after it.
            if (!textValue.isEmpty()) lines.add(name + " = " + textValue);
        }
        lines.add("Address = " + address + "/32");
        lines.add("PrivateKey = " + keys.getPrivateKey().toBase64());
        // MTU defaults to 1380 when the server gives none.
        lines.add("MTU = " + peerJson.optInt("mtu", 1380));
        String dns = validatedNetworks(peerJson.optJSONArray("dns"), "1.1.1.1, 1.0.0.1", false);
        // When the system filter is off, a private-range DNS address from the server is swapped
        // for the fixed public pair. A list of several addresses never matches, because ipv4
        // rejects the comma.
        if (!systemFilter && isFilterAddress(dns)) dns = "1.1.1.1, 8.8.8.8";
        lines.add("DNS = " + dns);
        lines.add(applicationRule);
        Interface vpnInterface = Interface.parse(lines);

        int keepAlive = peerJson.optInt("persistent-keepalive", 25);
        // A missing keepalive and an explicit 0 both become 25, so keepalive is never turned off.
        if (keepAlive == 0) keepAlive = 25;
        Peer peer = new Peer.Builder()
                .parsePublicKey(peerJson.getString("public-key"))
                .parseEndpoint(endpoint + ":" + port)
                .parseAllowedIPs(validatedNetworks(peerJson.optJSONArray("allowed-ips"), "0.0.0.0/0", true))
                .setPersistentKeepalive(keepAlive)
                .build();
        return new Config.Builder().setInterface(vpnInterface).addPeer(peer).build();
    }

    static boolean isFilterAddress(String value) {
        if (!ipv4(value)) return false;
        String[] parts = value.split("\\.");
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        return first == 10 || first == 172 && second >= 16 && second <= 31 ||
                first == 192 && second == 168;
    }

    private static boolean ipv4(String value) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
        // empty last part and fails. The pattern also rejects leading zeros like "01", and values
        // over 255 such as "256" are rejected.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    private static String validatedNetworks(JSONArray networks, String fallback, boolean cidr)
            throws Exception {
        if (networks == null || networks.length() == 0) return fallback;
        List<String> values = new ArrayList<>(networks.length());
        for (int index = 0; index < networks.length(); index++) {
            String value = networks.getString(index);
            if (!value.matches(cidr ? "[a-fA-F0-9:.]+/[0-9]{1,3}" : "[a-fA-F0-9:.]+")) {
                throw new IOException("Некорректный сетевой профиль.");
            }
            values.add(value);
        }
        return String.join(", ", values);
    }
}
