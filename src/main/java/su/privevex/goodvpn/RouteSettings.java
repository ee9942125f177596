/*
 * Holds the per-app tunnel routing choice and turns it into the application line of the tunnel
 * config. Mode "all" routes every app, "only" routes just the listed packages, and "except" routes
 * everything but them. Personal keys store their choice in the "goodvpn_app_routes" preferences
 * through save, which checks the application's catalog role. interfaceRule picks the settings by
 * role: a fixed Discord-only rule for "aktivist", the stored settings for "personal". It then
 * checks each package is installed and enabled. applications lists launchable apps for choosing.
 */
package su.privevex.goodvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RouteSettings {
    static final String DISCORD = "com.discord";
    final String mode;
    final Set<String> packages;

    private RouteSettings(String mode, Set<String> packages) {
        // Every instance, stored or built in code, is limited to these three modes. A stored
        // unknown mode makes read throw.
        if (!"all".equals(mode) && !"only".equals(mode) && !"except".equals(mode)) {
            throw new IllegalArgumentException("Выберите режим туннеля.");
        }
        this.mode = mode;
        // The incoming set is copied into an insertion-ordered set and wrapped read-only. This
        // means later changes to a set returned by SharedPreferences or passed by a caller cannot
        // alter these settings.
        this.packages = Collections.unmodifiableSet(new LinkedHashSet<>(packages));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("goodvpn_app_routes", Context.MODE_PRIVATE);
    }

    static boolean filterEnabled(Context context) {
        // The ad filter counts as on until setFilter stores false.
        return preferences(context).getBoolean("filter_ads", true);
    }

    static void setFilter(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("filter_ads", enabled).apply();
    }

    static synchronized RouteSettings read(Context context) {
        SharedPreferences prefs = preferences(context);
        return new RouteSettings(prefs.getString("mode", "all"),
                prefs.getStringSet("packages", Collections.emptySet()));
    }

    static synchronized void save(Context context, String mode, Set<String> packages) {
        MasterApi.Catalog catalog = ((GoodVpnApp) context.getApplicationContext()).catalog;
        // Only a loaded catalog whose role is "personal" may change routing. A null catalog is
        // refused the same way as any other role.
        if (catalog == null || !"personal".equals(catalog.role)) {
            throw new IllegalStateException("Этот ключ не разрешает изменять маршрутизацию.");
        }
        // Building the object first checks the mode. The empty check below uses the caller's set,
        // which holds the same items as the copy.
        RouteSettings settings = new RouteSettings(mode, packages);
        if ("only".equals(mode) && packages.isEmpty()) {
            throw new IllegalArgumentException("Выберите хотя бы одно приложение.");
        }
        for (String packageName : settings.packages) {
            // Each name must have package-name shape, and this app's own package may not be
            // listed. The whole save is refused on the first bad entry, so nothing partial is
            // stored.
            if (!validId(packageName) || packageName.equals(context.getPackageName())) {
                throw new IllegalArgumentException("В списке есть недоступное приложение.");
            }
        }
        // apply writes in the background. A read in the same process sees the new values at once.
        preferences(context).edit()
                .putString("mode", mode)
                .putStringSet("packages", settings.packages)
                .apply();
    }

    static List<App> applications(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, App> apps = new HashMap<>();
        // An app with several launcher activities appears once, because later hits on a package
        // already seen are skipped. Disabled apps and this app are left out. An empty label falls
        // back to the package name.
        for (ResolveInfo resolved : manager.queryIntentActivities(launcher, 0)) {
            ApplicationInfo info = resolved.activityInfo.applicationInfo;
            if (!info.enabled || context.getPackageName().equals(info.packageName)
                    || apps.containsKey(info.packageName)) {
                continue;
            }
            CharSequence label = info.loadLabel(manager);
            apps.put(info.packageName, new App(info.packageName,
                    TextUtils.isEmpty(label) ? info.packageName : label.toString()));
        }
        List<App> result = new ArrayList<>(apps.values());
        Collator collator = Collator.getInstance();
        // Labels are compared with the locale's collator. Equal labels fall back to package-name
        // order, so the list order is stable.
        result.sort((a, b) -> {
            int byName = collator.compare(a.label, b.label);
            return byName != 0 ? byName : a.id.compareTo(b.id);
        });
        return result;
    }

    static String interfaceRule(Context context, String role) {
        RouteSettings settings;
        if ("aktivist".equals(role)) {
            // Any other stored settings are ignored for this role, which always routes only
            // Discord.
            settings = new RouteSettings("only", Collections.singleton(DISCORD));
        } else if ("personal".equals(role)) {
            settings = read(context);
        } else {
            throw new IllegalStateException("Неизвестный тип ключа.");
        }
        boolean only = "only".equals(settings.mode);
        Set<String> applications = new LinkedHashSet<>();
        if (!"all".equals(settings.mode)) {
            for (String packageName : settings.packages) {
                if (!validId(packageName) || packageName.equals(context.getPackageName())) {
                    throw new IllegalStateException("Проверьте список приложений туннеля.");
                }
                try {
                    // A disabled app is handled like a missing one by throwing
                    // NameNotFoundException into the same catch, so both give the same message.
                    if (!context.getPackageManager().getApplicationInfo(packageName, 0).enabled) {
                        throw new PackageManager.NameNotFoundException();
                    }
                } catch (PackageManager.NameNotFoundException missing) {
                    throw new IllegalStateException("aktivist".equals(role)
                            ? "Установите и включите Discord, чтобы подключить этот профиль."
                            : "Одно из выбранных приложений недоступно. Обновите список в разделе «Туннель».");
                }
                applications.add(packageName);
            }
        }
        // "only" with no packages is rejected because the rule would have nothing to include.
        if (only && applications.isEmpty()) {
            throw new IllegalStateException("Выберите хотя бы одно приложение в разделе «Туннель».");
        }
        // For "all" and "except", this app's own package is always excluded. For example, "except"
        // with {a.b} gives "ExcludedApplications = a.b, <own package>", and "all" gives
        // "ExcludedApplications = <own package>".
        if (!only) applications.add(context.getPackageName());
        return (only ? "IncludedApplications = " : "ExcludedApplications = ") +
                TextUtils.join(", ", applications);
    }

    /**
     * Accepts dot-separated segments that each start with a letter, up to 255 characters. So
     * "com.discord" passes, while "1app", "a..b" and "a." fail.
     */
    private static boolean validId(String value) {
        return value != null && value.length() <= 255 &&
                value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*");
    }

    static final class App {
        final String id;
        final String label;

        App(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
