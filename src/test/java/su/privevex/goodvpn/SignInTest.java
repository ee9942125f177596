/*
 * Drives the sign-in screen: a listed code opens the home screen at the default location, an empty
 * or unlisted code shows its message and leaves nothing signed in, the eye button toggles the
 * code's masking and the details button opens its dialog. With auto sign-in the code is stored
 * encrypted and used on the next start until sign-out clears it. The support button opens a
 * Telegram link, or shows the handle when no app can open it.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTest {
    @Test
    public void listedCodeOpensHomeWithTheDefaultLocation() throws Exception {
        signIn("GOOD-PERSONAL-1", false);
        assertTrue(shows("Подключите ВПН"));
        // The default location's flag, name and city show without any pick.
        assertTrue(shows("🇳🇱"));
        assertTrue(shows("Нидерланды"));
        assertTrue(shows("Амстердам"));
        // Without auto sign-in nothing is stored.
        assertNull(PrivateStore.savedCode(app));
    }

    @Test
    public void emptyAndUnlistedCodesShowTheirMessages() throws Exception {
        open();
        // An empty field is refused on the screen at once, so no await is needed.
        tap("Войти");
        assertTrue(shows("Введите ключ доступа."));
        first(EditText.class).setText("NOT-A-CODE");
        tap("Войти");
        await(() -> shows("Неверный или отозванный ключ."));
        // After the refusal the button is enabled again, nothing is signed in and nothing is
        // stored.
        assertTrue(find(activity, "Войти").isEnabled());
        assertNull(app.api);
        assertNull(PrivateStore.savedCode(app));
    }

    @Test
    public void eyeShowsAndHidesTheCodeAndDetailsOpenTheirDialog() {
        open();
        EditText field = first(EditText.class);
        // A transformation method masks the code; none means it is shown as plain text.
        assertNotNull(field.getTransformationMethod());
        tap("Показать ключ");
        assertNull(field.getTransformationMethod());
        tap("Скрыть ключ");
        assertNotNull(field.getTransformationMethod());
        tap("Данные входа");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Данные входа", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void rememberedCodeSignsInByItselfUntilSignOut() throws Exception {
        signIn("GOOD-PERSONAL-1", true);
        String stored = app.getSharedPreferences("access", 0).getString("remembered", "");
        // The stored value is not the plain code, yet savedCode reads it back.
        assertFalse(stored.contains("GOOD-PERSONAL-1"));
        assertEquals("GOOD-PERSONAL-1", PrivateStore.savedCode(app));
        // A fresh app state: the next start signs in by itself.
        app.api = null;
        app.catalog = null;
        open();
        await(() -> app.api != null && shows("Подключите ВПН"));
        tap("Выйти из профиля");
        assertTrue(shows("Вход в ВПН"));
        // Sign-out clears both the session and the stored code.
        assertNull(app.api);
        assertNull(PrivateStore.savedCode(app));
    }

    @Test
    public void supportOpensTelegramOrShowsTheHandle() {
        open();
        tap("Поддержка");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://t.me/support_contact", link.getDataString());
        // With activity checks on, Robolectric refuses to start an activity nothing resolves, so
        // the second tap takes the fallback and shows the handle on screen.
        shadowOf(app).checkActivities(true);
        tap("Поддержка");
        assertTrue(shows("Поддержка в Telegram: @support_contact"));
    }
}
