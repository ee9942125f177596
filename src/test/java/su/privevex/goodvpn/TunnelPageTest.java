/*
 * Drives the tunnel settings page: install registers apps the picker can list and pickApps opens
 * its dialog. The tests check that only enabled apps are listed with label and package, that a
 * saved mode, app list and filter come back when the page reopens, that Save needs a change and
 * leaving unsaved asks, that the aktivist key gets fixed options and cannot save, that saving
 * while connected reconnects with the new rule seen in ShadowVpnBuilder.disallowed, and that an
 * uninstalled choice stops a connect. After each test the tunnel is disconnected and awaited until
 * idle or in error.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import su.privevex.goodvpn.host.ShadowVpnBuilder;

public class TunnelPageTest extends AppTest {
    @After
    public void endSession() {
        // A connected tunnel would otherwise outlive the test; await delivers the disconnect.
        TunnelService.disconnect(app);
        await(() -> TunnelTest.state().equals("idle") || TunnelTest.state().equals("error"));
    }

    /** Installs an app with a launcher activity, as the picker finds them. */
    void install(String id, String label, boolean enabled) {
        // The same ApplicationInfo, with its label and enabled flag, is shared by the installed
        // package and its launcher activity.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = id;
        info.nonLocalizedLabel = label;
        info.enabled = enabled;
        PackageInfo installed = new PackageInfo();
        installed.packageName = id;
        installed.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = id;
        launcher.activityInfo.name = id + ".Main";
        launcher.activityInfo.applicationInfo = info;
        // The launcher entry is matched to the MAIN and LAUNCHER intent, so a query for launchable
        // apps returns it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    AlertDialog pickApps() {
        // Clearing the latest dialog makes await wait for the picker rather than return on an
        // older dialog.
        ShadowDialog.reset();
        tap("Выбрать приложения");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void chosenAppsAndFilterAreSavedAndShownAgain() {
        install("org.zeta.notes", "Zeta", true);
        install("com.alpha.maps", "Alpha", true);
        install("com.off.app", "Off", false);
        signIn("GOOD-PERSONAL-1", false);
        tap("Туннель");
        tap("Только выбранные");
        AlertDialog dialog = pickApps();
        // The disabled app is left out and Alpha comes before Zeta although installed after it;
        // each item is the label, a line break and the package.
        assertEquals(Arrays.asList("Alpha\ncom.alpha.maps", "Zeta\norg.zeta.notes"),
                Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString)
                        .collect(Collectors.toList()));
        // Item 1 is Zeta, the one app chosen.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The first CheckBox on the page is the filter option; unchecking it is saved as
        // filterEnabled false.
        first(CheckBox.class).setChecked(false);
        tap("Сохранить");
        assertTrue(shows("Настройки туннеля сохранены."));
        RouteSettings stored = RouteSettings.read(app);
        assertEquals("only", stored.mode);
        assertEquals(Collections.singleton("org.zeta.notes"), stored.packages);
        assertFalse(RouteSettings.filterEnabled(app));
        tap("Назад");
        tap("Туннель");
        assertTrue(((RadioButton) find(activity, "Только выбранные")).isChecked());
        assertTrue(shows("Выбрано приложений: 1"));
        assertFalse(first(CheckBox.class).isChecked());
        // Nothing changed since the page loaded, so Save stays disabled.
        assertFalse(find(activity, "Сохранить").isEnabled());
        // The saved "only" list becomes an IncludedApplications rule.
        assertEquals("IncludedApplications = org.zeta.notes", RouteSettings.interfaceRule(app, "personal"));
    }

    @Test
    public void saveNeedsAChangeAndLeavingUnsavedAsks() {
        signIn("GOOD-PERSONAL-1", false);
        tap("Туннель");
        assertFalse(find(activity, "Сохранить").isEnabled());
        tap("Только выбранные");
        // An "only" mode with no apps shows a hint and cannot be saved, while "except" with no
        // apps can.
        assertTrue(shows("Выберите хотя бы одно приложение для туннеля."));
        assertFalse(find(activity, "Сохранить").isEnabled());
        tap("Кроме выбранных");
        assertTrue(find(activity, "Сохранить").isEnabled());
        tap("Назад");
        // The negative answer stays on the page with the change kept; the positive one leaves and
        // stores nothing.
        answer("Выйти без сохранения?", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shows("Кроме выбранных"));
        tap("Назад");
        answer("Выйти без сохранения?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows("Подключить"));
        assertEquals("all", RouteSettings.read(app).mode);
    }

    @Test
    public void aktivistKeySeesDiscordAndTheFilterOnly() {
        signIn("GOOD-AKTIVIST-1", false);
        tap("Туннель");
        assertTrue(shows("Маршрутизация Discord"));
        // The aktivist page has no option for all apps but keeps the filter.
        assertFalse(shows("Все приложения"));
        assertTrue(shows("Антиреклама"));
        try {
            // Calling save directly is refused by role, with IllegalStateException rather than the
            // argument errors.
            RouteSettings.save(app, "all", Collections.emptySet());
            fail();
        } catch (IllegalStateException error) {
            assertEquals("Этот ключ не разрешает изменять маршрутизацию.", error.getMessage());
        }
    }

    @Test
    public void savingWhileConnectedReconnectsWithTheNewRule() {
        install("com.alpha.maps", "Alpha", true);
        signIn("GOOD-PERSONAL-1", false);
        tap("Подключить");
        consent(true);
        await(() -> TunnelTest.state().equals("connected"));
        // Before the change only the app's own package is kept out of the tunnel.
        assertEquals(Collections.singletonList(app.getPackageName()), ShadowVpnBuilder.disallowed);
        tap("Туннель");
        tap("Кроме выбранных");
        AlertDialog apps = pickApps();
        shadowOf(apps).clickOnItem(0);
        apps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tap("Сохранить");
        answer("Переподключить туннель?", AlertDialog.BUTTON_POSITIVE);
        // Seeing disconnecting first shows a real reconnect rather than the old connection staying
        // up.
        await(() -> TunnelTest.state().equals("disconnecting"));
        await(() -> TunnelTest.state().equals("connected"));
        // After the reconnect the chosen app is kept out too, ahead of the app's own package.
        assertEquals(Arrays.asList("com.alpha.maps", app.getPackageName()), ShadowVpnBuilder.disallowed);
    }

    @Test
    public void uninstalledChoiceStopsTheConnect() {
        signIn("GOOD-PERSONAL-1", false);
        // save takes the uninstalled name, so the failure shows only when connecting builds the
        // rule.
        RouteSettings.save(app, "only", new LinkedHashSet<>(Collections.singleton("com.gone.app")));
        tap("Подключить");
        consent(true);
        await(() -> TunnelTest.state().equals("error") && shows(
                "Одно из выбранных приложений недоступно. Обновите список в разделе «Туннель»."));
    }
}
