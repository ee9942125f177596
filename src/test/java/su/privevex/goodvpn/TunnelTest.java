package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;

import org.amnezia.awg.crypto.KeyPair;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import su.privevex.goodvpn.host.MasterServer;
import su.privevex.goodvpn.host.ShadowVpnBuilder;

public class TunnelTest extends AppTest {
    @After
    public void endSession() {
        // A status of 0 is what MasterServer reads as "no reply queued", so this drops a reply
        // that a test queued but never used.
        MasterServer.reply(0, null);
        // Reopens the location that the dropped-location test closes, so later tests can list and
        // enroll it again.
        MasterServer.close("DE-FRA", false);
        TunnelService.disconnect(app);
        // Disconnecting can leave the session in either idle or error, so both count as settled
        // before the next test starts.
        await(() -> state().equals("idle") || state().equals("error"));
    }

    static String state() {
        return TunnelService.snapshot().state;
    }

    void connect() {
        tap("Подключить");
        // Consent is answered only when an activity was started for a result. When none is
        // pending, the tap connects without asking.
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) consent(true);
        await(() -> state().equals("connected") && shows("Отключить"));
    }

    /**
     * Registers an enabled package under RouteSettings.DISCORD with the shadow package manager,
     * which is the app the aktivist profile requires before it connects.
     */
    void installDiscord() {
        PackageInfo discord = new PackageInfo();
        discord.packageName = RouteSettings.DISCORD;
        discord.applicationInfo = new ApplicationInfo();
        discord.applicationInfo.packageName = RouteSettings.DISCORD;
        discord.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(discord);
    }

    @Test
    public void personalKeyConnectsAndDisconnects() {
        signIn("GOOD-PERSONAL-1", false);
        connect();
        assertTrue(shows("Вы под защитой"));
        assertEquals("NL-AMS", TunnelService.snapshot().server);
        // After 61 seconds the timer reads 00:01:01. Matching only up to "00:01:0" tolerates a few
        // extra seconds before the text is checked.
        pass(61);
        await(() -> texts(activity).contains("[ВПН подключён  ·  00:01:0"));
        await(() -> "ВПН подключён".equals(notice(401)));
        // ShadowVpnBuilder records the lists only at establish(), so this shows that the
        // established interface excluded exactly the app's own package.
        assertEquals(Collections.singletonList(app.getPackageName()), ShadowVpnBuilder.disallowed);
        tap("Отключить");
        await(() -> state().equals("idle") && shows("Подключите ВПН"));
        // The "direct" mode is free again once disconnected. It is released right away so it is
        // not held into the next test.
        assertTrue(Modes.acquire("direct"));
        Modes.release("direct");
    }

    @Test
    public void notificationActionDisconnects() throws Exception {
        signIn("GOOD-PERSONAL-1", false);
        connect();
        await(() -> "ВПН подключён".equals(notice(401)));
        // Fires the PendingIntent of the first action on notification 401, as the user's tap
        // would.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(401).actions[0].actionIntent.send();
        await(() -> state().equals("idle") && shows("Подключите ВПН"));
    }

    @Test
    public void staleStopInAFreshProcessLeavesConnectOpen() throws Exception {
        // A fresh process has started no session yet.
        Field generation = TunnelService.class.getDeclaredField("generation");
        generation.setAccessible(true);
        // Zeroing the static counter through reflection imitates a new process before the STOP
        // intent is delivered straight to a fresh service instance.
        generation.setLong(null, 0);
        Robolectric.buildService(TunnelService.class, new Intent(app, TunnelService.class)
                .setAction("su.privevex.goodvpn.STOP")).create().startCommand(0, 1).destroy();
        // The stale STOP must leave the session idle, and the connect that follows must still
        // succeed.
        assertEquals("idle", state());
        signIn("GOOD-PERSONAL-1", false);
        connect();
    }

    @Test
    public void aktivistKeyRoutesDiscordOnlyOnARenewedLease() throws IOException {
        signIn("GOOD-AKTIVIST-1", false);
        tap("Подключить");
        consent(true);
        // Without Discord installed, the aktivist profile stops in the error state with the
        // "install and enable Discord" message.
        await(() -> state().equals("error")
                && shows("Установите и включите Discord, чтобы подключить этот профиль."));
        installDiscord();
        connect();
        assertTrue(shows("Discord подключён"));
        // Only Discord is routed into the tunnel, unlike the personal profile, which excludes the
        // app itself instead.
        assertEquals(Collections.singletonList(RouteSettings.DISCORD), ShadowVpnBuilder.allowed);
        // The slot is leased: another installation's acquire is refused while it lives.
        String otherKey = new KeyPair().getPublicKey().toBase64();
        try {
            app.api.acquire("NL-AMS", otherKey, "other-lease");
            fail();
        } catch (MasterApi.Failure error) {
            assertEquals(409, error.status);
        }
        // The next call, the renewal 7 s on, is refused: the session ends with the master's message.
        MasterServer.reply(409, "");
        pass(7);
        await(() -> state().equals("error") && shows("Профиль занят другим подключением."));
        // Ending the session released the lease.
        app.api.acquire("NL-AMS", otherKey, "other-lease");
        app.api.release("NL-AMS", otherKey, "other-lease");
    }

    @Test
    public void droppedLocationEndsTheSessionAtTheNextCheck() {
        signIn("GOOD-PERSONAL-1", false);
        // Picks the second location before connecting, so closing it below affects the live
        // session.
        app.selected = "DE-FRA";
        connect();
        MasterServer.close("DE-FRA", true);
        // After 46 seconds the session must have made at least one location check.
        pass(46);
        await(() -> state().equals("error") && shows("Доступ к этой локации закрыт."));
    }

    @Test
    public void refusedConsentOrARunningBypassStartsNothing() {
        signIn("GOOD-PERSONAL-1", false);
        tap("Подключить");
        consent(false);
        assertTrue(shows("Подключение отменено."));
        // A refused consent must start no service at all.
        assertNull(shadowOf(app).peekNextStartedService());
        // With the "direct" mode held, a granted consent must still be refused with "first turn
        // off the mode without VPN". The finally block releases the mode even if an assertion
        // fails.
        assertTrue(Modes.acquire("direct"));
        try {
            tap("Подключить");
            consent(true);
            assertTrue(shows("Сначала отключите режим без ВПН."));
            assertNull(shadowOf(app).peekNextStartedService());
        } finally {
            Modes.release("direct");
        }
    }

    @Test
    public void signOutWhileConnectedAsksThenDisconnects() {
        signIn("GOOD-PERSONAL-1", false);
        connect();
        tap("Выйти из профиля");
        // Confirms the dialog's positive button, which both disconnects and signs out.
        answer("Отключить ВПН и выйти?", AlertDialog.BUTTON_POSITIVE);
        await(() -> shows("Вход в ВПН"));
        assertEquals("idle", state());
        // Signing out clears the API client, so no further master calls can be made with the old
        // code.
        assertNull(app.api);
    }
}
