/*
 * Checks how TunnelProfile.fromEnrollment turns a master enrollment JSON into an AmneziaWG Config.
 * Each case copies one valid enrollment, changes one field, and then either expects the exact
 * refusal message or reads back the DNS servers and allowed IPs. The filter flag is the last
 * argument, and it decides whether private DNS servers are replaced with public ones.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelProfileTest {
    /**
     * Passed unchanged as the rule argument of every fromEnrollment call in this class.
     */
    private static final String RULE = "ExcludedApplications = su.privevex.goodvpn";

    /**
     * Builds a fresh object on each call, so a case can mutate its copy without affecting the next
     * case. Unchanged, it passes: with the filter on it gives the single DNS server 10.8.0.1.
     */
    private static JSONObject enrollment() throws Exception {
        return new JSONObject("{\"address\":\"10.8.0.7/32\",\"connection\":{\"location\":\"NL-AMS\",\"peer\":{"
                + "\"type\":\"wireguard\",\"server\":\"203.0.113.5\",\"port\":51820,"
                + "\"public-key\":\"HIgo9xNzJMWLKASShiTqIybxZ0U3wGLiUeJ1PKf8ykw=\","
                + "\"amnezia-wg-option\":{\"version\":2,\"Jc\":4,\"jmin\":40,\"h1\":\"\"},"
                + "\"dns\":[\"10.8.0.1\"]}}}");
    }

    private static JSONObject peer(JSONObject data) throws Exception {
        return data.getJSONObject("connection").getJSONObject("peer");
    }

    /**
     * The expected location is fixed at NL-AMS, so an enrollment naming another location is
     * refused. Each call also uses a newly generated key pair.
     */
    private static Config profile(JSONObject data, boolean filter) throws Exception {
        return TunnelProfile.fromEnrollment(data, "NL-AMS", new KeyPair(), RULE, filter);
    }

    /**
     * Always runs with the filter on. fail() throws AssertionError, which is an Error and not an
     * Exception, so a profile that is wrongly accepted escapes the catch and fails the test
     * instead of being compared as a message.
     */
    private static void refused(JSONObject data, String message) {
        try {
            profile(data, true);
            fail(data.toString());
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    /**
     * Turns the resolved InetAddress objects into text, so they can be compared with plain string
     * lists in order.
     */
    private static List<String> dns(Config config) {
        return config.getInterface().getDnsServers().stream().map(InetAddress::getHostAddress)
                .collect(Collectors.toList());
    }

    /**
     * Each of the three deviations gets the same message ("Incompatible server profile."): a
     * location other than the one requested, a peer type other than wireguard, and AmneziaWG
     * option version 1 instead of 2.
     */
    @Test
    public void incompatibleProfilesAreRefused() throws Exception {
        JSONObject other = enrollment();
        other.getJSONObject("connection").put("location", "DE-FRA");
        refused(other, "Несовместимый профиль сервера.");
        JSONObject type = enrollment();
        peer(type).put("type", "openvpn");
        refused(type, "Несовместимый профиль сервера.");
        JSONObject version = enrollment();
        peer(version).getJSONObject("amnezia-wg-option").put("version", 1);
        refused(version, "Несовместимый профиль сервера.");
    }

    @Test
    public void badAddressesAndEndpointsAreRefused() throws Exception {
        // All five must be refused as an invalid device address: the unspecified address, a
        // multicast address, an octet above 255, an octet with a leading zero, and a missing last
        // octet.
        for (String address : new String[] {"0.0.0.0", "224.0.0.1", "10.8.0.256", "10.08.0.1", "10.8.0."}) {
            JSONObject data = enrollment().put("address", address);
            refused(data, "Некорректный адрес устройства.");
        }
        JSONObject name = enrollment();
        // Only a literal IP address is accepted as the endpoint, so a host name is refused.
        peer(name).put("server", "vpn.example");
        refused(name, "Некорректный адрес сервера.");
        JSONObject port = enrollment();
        // 65536 is one above the largest TCP/UDP port.
        peer(port).put("port", 65536);
        refused(port, "Некорректный адрес сервера.");
    }

    @Test
    public void optionsMustBeKnownAndSingleLine() throws Exception {
        JSONObject unknown = enrollment();
        // An option key the client does not know gets its own message ("Update the client for this
        // server.") rather than the invalid-parameters one.
        peer(unknown).getJSONObject("amnezia-wg-option").put("x1", 5);
        refused(unknown, "Обновите клиент для этого сервера.");
        JSONObject split = enrollment();
        // A value that breaks onto a second line, which here looks like another config line, is
        // refused as invalid parameters.
        peer(split).getJSONObject("amnezia-wg-option").put("i1", "a\nPrivateKey = x");
        refused(split, "Некорректные параметры сервера.");
        JSONObject nested = enrollment();
        // Option values must be scalars, so an array is refused.
        peer(nested).getJSONObject("amnezia-wg-option").put("s1", new JSONArray());
        refused(nested, "Некорректные параметры сервера.");
    }

    @Test
    public void networkListsAreCheckedAndKept() throws Exception {
        JSONObject data = enrollment();
        peer(data).put("dns", new JSONArray().put("10.8.0.1").put("10.8.0.2"))
                .put("allowed-ips", new JSONArray().put("0.0.0.0/1").put("128.0.0.0/1"));
        Config config = profile(data, false);
        // A list of several addresses is never swapped for the public pair.
        assertEquals(Arrays.asList("10.8.0.1", "10.8.0.2"), dns(config));
        assertEquals(Arrays.asList("0.0.0.0/1", "128.0.0.0/1"), config.getPeers().get(0).getAllowedIps());
        JSONObject bad = enrollment();
        // An entry without a prefix length is refused as an invalid network profile.
        peer(bad).put("allowed-ips", new JSONArray().put("0.0.0.0"));
        refused(bad, "Некорректный сетевой профиль.");
        JSONObject none = enrollment();
        peer(none).remove("dns");
        assertEquals(Arrays.asList("1.1.1.1", "1.0.0.1"), dns(profile(none, true)));
    }

    @Test
    public void privateDnsIsSwappedOnlyWithTheFilterOff() throws Exception {
        assertEquals(Arrays.asList("10.8.0.1"), dns(profile(enrollment(), true)));
        assertEquals(Arrays.asList("1.1.1.1", "8.8.8.8"), dns(profile(enrollment(), false)));
        for (String address : new String[] {"172.16.0.1", "192.168.1.1"}) {
            JSONObject data = enrollment();
            peer(data).put("dns", new JSONArray().put(address));
            assertEquals(Arrays.asList("1.1.1.1", "8.8.8.8"), dns(profile(data, false)));
        }
        JSONObject outside = enrollment();
        peer(outside).put("dns", new JSONArray().put("172.32.0.1"));
        assertEquals(Arrays.asList("172.32.0.1"), dns(profile(outside, false)));
    }
}
