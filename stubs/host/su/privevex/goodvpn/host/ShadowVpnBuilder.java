/*
 * What Robolectric lacks of android.net.VpnService.Builder: its String forms of addAddress,
 * addRoute and addDnsServer go to the InetAddress forms, the application calls are taken and
 * recorded, and establish() hands out a descriptor (on /dev/null) as the system's interface
 * would. The apps of the last established interface stay readable for tests.
 */
package su.privevex.goodvpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile List<String> allowed = new ArrayList<>();
    public static volatile List<String> disallowed = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    private final List<String> allowing = new ArrayList<>();
    private final List<String> disallowing = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) throws UnknownHostException {
        return real.addAddress(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) throws UnknownHostException {
        return real.addRoute(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String name) {
        allowing.add(name);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String name) {
        disallowing.add(name);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        allowed = new ArrayList<>(allowing);
        disallowed = new ArrayList<>(disallowing);
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
