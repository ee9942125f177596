/*
 * One static owner slot, guarded by the class lock, where acquire fails while held and release
 * clears it only for the current holder.
 */
package su.privevex.goodvpn;

/** Process-wide exclusive ownership between the "vpn" and "direct" modes. */
final class Modes {
    private static String owner;

    private Modes() {}

    static synchronized boolean acquire(String mode) {
        if (!"vpn".equals(mode) && !"direct".equals(mode)) {
            throw new IllegalArgumentException();
        }
        if (owner != null) return false;
        owner = mode;
        return true;
    }

    static synchronized void release(String mode) {
        if (mode.equals(owner)) owner = null;
    }
}
