/*
 * Tests RouteSettings under the personal role set before each test: save refuses a bad mode, an
 * empty "only" list and package names it cannot accept, and stores nothing partial, while
 * interfaceRule builds the tunnel's application rule from the stored mode and the role. With
 * default settings the personal rule excludes the app's own package; an "only" list naming a
 * package that is not installed, the "aktivist" role here and an unknown role each throw
 * IllegalStateException with their own message.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;

public class RouteSettingsTest extends AppTest {
    @Before
    public void personalCatalog() throws Exception {
        // A personal catalog is set directly on the app, with no sign-in, so save runs under the
        // personal role.
        app.catalog = new MasterApi.Catalog(new JSONObject("{\"role\":\"personal\",\"profile\":\"p\","
                + "\"default_server\":\"NL-AMS\",\"locations\":{\"NL-AMS\":{\"name\":\"N\",\"city\":\"A\",\"country\":\"NL\"}}}"));
    }

    /**
     * Expects IllegalArgumentException with exactly this message; a save that returns normally
     * fails naming the mode and packages.
     */
    private void refused(String mode, Set<String> packages, String message) {
        try {
            RouteSettings.save(app, mode, packages);
            fail(mode + packages);
        } catch (IllegalArgumentException error) {
            assertEquals(message, error.getMessage());
        }
    }

    private static Set<String> set(String... names) {
        // LinkedHashSet keeps the given order.
        return new LinkedHashSet<>(Arrays.asList(names));
    }

    @Test
    public void saveChecksModeAndPackages() {
        refused("some", set(), "Выберите режим туннеля.");
        refused("only", set(), "Выберите хотя бы одно приложение.");
        // Names save refuses: one starting with a digit, one with an empty part between dots, one
        // ending in a dot and one with a space; the valid "com.ok" beside them does not help.
        for (String name : new String[] {"1app", "a..b", "a.", "a b"}) {
            refused("except", set("com.ok", name), "В списке есть недоступное приложение.");
        }
        // The app's own package is refused as well.
        refused("except", set(app.getPackageName()), "В списке есть недоступное приложение.");
        // Nothing partial was stored.
        assertEquals("all", RouteSettings.read(app).mode);
    }

    @Test
    public void interfaceRuleFollowsTheRole() {
        assertEquals("ExcludedApplications = " + app.getPackageName(), RouteSettings.interfaceRule(app, "personal"));
        // save accepts a package that is not installed; only interfaceRule, when it builds the
        // rule, finds it missing.
        RouteSettings.save(app, "only", set("com.gone"));
        try {
            RouteSettings.interfaceRule(app, "personal");
            fail();
        } catch (IllegalStateException error) {
            assertEquals("Одно из выбранных приложений недоступно. Обновите список в разделе «Туннель».",
                    error.getMessage());
        }
        try {
            RouteSettings.interfaceRule(app, "aktivist");
            fail();
        } catch (IllegalStateException error) {
            assertEquals("Установите и включите Discord, чтобы подключить этот профиль.", error.getMessage());
        }
        try {
            RouteSettings.interfaceRule(app, "guest");
            fail();
        } catch (IllegalStateException error) {
            assertEquals("Неизвестный тип ключа.", error.getMessage());
        }
    }
}
