/*
 * Covers PrivateStore: a remembered code is kept encrypted in the "access" preferences under
 * "remembered", and a stored value that no longer decrypts makes savedCode throw once, after which
 * it reads as null. personalKey must give the same bytes for the same code and location, different
 * bytes when the split between them moves, and carry the X25519 clamping bits.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class PrivateStoreTest extends AppTest {
    @Test
    public void tamperedStoredCodeIsClearedAndReportedOnce() throws IOException {
        PrivateStore.remember(app, "GOOD-PERSONAL-1");
        SharedPreferences prefs = app.getSharedPreferences("access", 0);
        String stored = prefs.getString("remembered", "");
        // A whole character inside the ciphertext, so no Base64 padding bit is all that changes.
        int at = stored.indexOf(':') + 2;
        prefs.edit().putString("remembered", stored.substring(0, at)
                + (stored.charAt(at) == 'A' ? 'B' : 'A') + stored.substring(at + 1)).commit();
        try {
            PrivateStore.savedCode(app);
            fail();
        } catch (IOException error) {
            assertEquals("Сохранённый ключ недоступен. Введите его заново.", error.getMessage());
        }
        // The failed read cleared the entry, so the second read finds nothing and reports no
        // error.
        assertNull(PrivateStore.savedCode(app));
    }

    @Test
    public void personalKeyRepeatsForTheSamePairOnly() throws IOException {
        byte[] key = PrivateStore.personalKey("GOOD-PERSONAL-1", "NL-AMS");
        assertArrayEquals(key, PrivateStore.personalKey("GOOD-PERSONAL-1", "NL-AMS"));
        // Both pairs join to the same text, so the key must depend on where the code ends and the
        // location begins.
        assertFalse(Arrays.equals(key, PrivateStore.personalKey("GOOD-PERSONAL-1N", "L-AMS")));
        // The lowest three bits of the first byte are clear, and the top two bits of byte 31 read
        // 01.
        assertEquals(0, key[0] & 7);
        assertEquals(0x40, key[31] & 0xc0);
    }
}
