/*
 * Exercises the direct bypass mode run by DirectService: most tests sign in, open the bypass page,
 * start the check and answer consent, then wait on the service's state string. The cases cover
 * activation with both or one reachable endpoint, stopping from the page, from the notification
 * action or when the ByeDpi proxy stops on its own, the hand-over from a connected tunnel, refused
 * consent, a held "vpn" mode and sign-out. After each test both MasterServer endpoints answer
 * again and both services are told to stop, then the test waits until they settle.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;

import io.github.syvavik.libbyedpi.ByeDpi;

import java.io.File;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.amnezia.awg.hevtunnel.TProxyService;
import org.junit.After;
import org.junit.Test;

import su.privevex.goodvpn.host.MasterServer;

public class BypassTest extends AppTest {
    @After
    public void endSession() {
        // MasterServer is switched through static calls, so a path turned off by a test would
        // otherwise stay off in the next one.
        MasterServer.serve("/api/v10/gateway", true);
        MasterServer.serve("/generate_204", true);
        DirectService.stop(app);
        TunnelService.disconnect(app);
        // Settled means a DirectService state not ending in "ing" and not active, and a tunnel
        // idle or in error; await delivers the stop intents meanwhile.
        await(() -> !DirectService.snapshot().state.endsWith("ing") && !state().equals("active")
                && (TunnelTest.state().equals("idle") || TunnelTest.state().equals("error")));
    }

    static String state() {
        return DirectService.snapshot().state;
    }

    /**
     * The common start: sign in with the personal code, open the bypass page, start the check and
     * grant consent.
     */
    void check() {
        signIn("GOOD-PERSONAL-1", false);
        tap("Обход без ВПН");
        tap("Проверить и включить");
        consent(true);
    }

    private File[] configs() {
        // While active the bypass keeps its configuration in the cache folder under the "direct-"
        // prefix; counting those files shows whether it was written and removed.
        return app.getCacheDir().listFiles((folder, name) -> name.startsWith("direct-"));
    }

    @Test
    public void checksBothServicesThenStops() {
        check();
        await(() -> state().equals("active") && shows("Discord доступен. YouTube доступен."));
        assertTrue(shows("Обход включён"));
        assertTrue(TProxyService.isRunning());
        // Exactly one configuration while active, together with a running TProxyService and
        // ByeDpi.
        assertEquals(1, configs().length);
        assertTrue(ByeDpi.INSTANCE.getState().getValue() instanceof ByeDpi.State.Running);
        tap("Отключить обход");
        await(() -> state().equals("idle"));
        assertFalse(TProxyService.isRunning());
        assertEquals(0, configs().length);
        assertTrue(ByeDpi.INSTANCE.getState().getValue() instanceof ByeDpi.State.Stopped);
        // Acquiring the "vpn" mode succeeds only once the bypass has let it go; releasing it at
        // once leaves the mode free for the next test.
        assertTrue(Modes.acquire("vpn"));
        Modes.release("vpn");
    }

    @Test
    public void notificationActionStopsTheBypass() throws Exception {
        check();
        // The notice is updated on the worker right after the state turns active.
        await(() -> "Локальная маршрутизация включена".equals(notice(4172)));
        // Sends the first action's PendingIntent, as tapping the notification button would.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4172).actions[0].actionIntent.send();
        await(() -> state().equals("idle"));
    }

    @Test
    public void oneAnswerIsEnoughAndNoneEndsTheCheck() {
        // With this endpoint unanswered, one reachable service is still enough to activate the
        // bypass.
        MasterServer.serve("/generate_204", false);
        check();
        await(() -> state().equals("active") && shows("Discord доступен. YouTube недоступен."));
        tap("Отключить обход");
        await(() -> state().equals("idle") && shows("Проверить и включить"));
        // Now both endpoints are silent, so the check ends in error with the retry text.
        MasterServer.serve("/api/v10/gateway", false);
        tap("Проверить и включить");
        await(() -> state().equals("error")
                && shows("Discord недоступен. YouTube недоступен. Повторите проверку."));
        assertTrue(Modes.acquire("vpn"));
        Modes.release("vpn");
    }

    @Test
    public void proxyStoppingByItselfEndsTheSession() throws Exception {
        check();
        await(() -> state().equals("active"));
        // Stops ByeDpi from outside the session; stop is a suspend function, so runBlocking on the
        // IO dispatcher supplies the continuation that Java must pass.
        BuildersKt.runBlocking(Dispatchers.getIO(), (scope, wait) -> ByeDpi.INSTANCE.stop(wait));
        await(() -> state().equals("error") && shows("Локальный режим остановился. Включите его снова."));
    }

    @Test
    public void connectedVpnIsSwitchedOffFirst() {
        signIn("GOOD-PERSONAL-1", false);
        tap("Подключить");
        consent(true);
        // A tunnel connected first must be switched off, which the app asks about in a dialog
        // before the bypass starts.
        await(() -> TunnelTest.state().equals("connected"));
        tap("Обход без ВПН");
        tap("Перейти к обходу");
        answer("Отключить ВПН?", AlertDialog.BUTTON_POSITIVE);
        await(() -> state().equals("active"));
        assertEquals("idle", TunnelTest.state());
    }

    @Test
    public void heldModeOrRefusedConsentStartsNothing() {
        signIn("GOOD-PERSONAL-1", false);
        tap("Обход без ВПН");
        tap("Проверить и включить");
        consent(false);
        assertTrue(shows("Подключение отменено."));
        // Refused consent shows its message, then the start button comes back enabled.
        await(() -> shows("Проверить и включить") && find(activity, "Проверить и включить").isEnabled());
        // Holding the "vpn" mode makes the next attempt end in error even with consent; finally
        // frees it whatever the asserts do.
        assertTrue(Modes.acquire("vpn"));
        try {
            tap("Проверить и включить");
            consent(true);
            assertTrue(shows("Сначала отключите ВПН."));
            assertEquals("error", state());
        } finally {
            Modes.release("vpn");
        }
    }

    @Test
    public void signOutWhileActiveAsksThenStops() {
        check();
        await(() -> state().equals("active"));
        tap("Выйти из профиля");
        // Signing out while active asks first, and confirming stops the bypass before the sign-in
        // screen returns.
        answer("Отключить обход и выйти?", AlertDialog.BUTTON_POSITIVE);
        await(() -> shows("Вход в ВПН"));
        assertEquals("idle", state());
    }
}
