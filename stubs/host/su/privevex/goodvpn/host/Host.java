/*
 * The parts of a device that Robolectric leaves out, set up once per JVM: the AndroidKeyStore
 * provider and the master stand-in.
 */
package su.privevex.goodvpn.host;

import java.security.Security;

public final class Host {
    private Host() {}

    public static void start() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
        MasterServer.start();
    }
}
