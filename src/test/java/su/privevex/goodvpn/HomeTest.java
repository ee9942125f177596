/*
 * Checks the location chooser on the home screen: after sign-in it lists every location, and
 * picking the second entry stores "DE-FRA" as app.selected and shows its name and city on the
 * page.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {
    @Test
    public void chooserListsEveryLocationAndShowsThePick() {
        signIn("GOOD-PERSONAL-1", false);
        // Clearing the latest dialog makes await wait for the chooser rather than return on an
        // earlier dialog.
        ShadowDialog.reset();
        tap("Выбрать локацию");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(3, items.length);
        // Each entry is the flag, four spaces and the name with the city.
        assertEquals("🇩🇪    Германия · Франкфурт", items[1].toString());
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals("DE-FRA", app.selected);
        assertTrue(shows("Германия"));
        assertTrue(shows("Франкфурт"));
    }
}
