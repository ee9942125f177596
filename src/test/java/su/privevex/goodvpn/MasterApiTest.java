/*
 * Tests how MasterApi.login turns the master's replies into errors: MasterServer.reply queues a
 * status and body for the next request, and loginFails expects an IOException from it. Known
 * failure statuses become MasterApi.Failure with their own message and status, while oversized or
 * malformed bodies and catalogs that break their checks are refused too, and a code with a space
 * is refused already by the constructor. The queued reply is cleared after each test.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import su.privevex.goodvpn.host.MasterServer;

public class MasterApiTest extends AppTest {
    /**
     * A minimal catalog that passes every check; the broken cases each change one part of it.
     */
    private static final String CATALOG = "{\"role\":\"personal\",\"profile\":\"p\",\"default_server\":\"NL-AMS\","
            + "\"locations\":{\"NL-AMS\":{\"name\":\"Нидерланды\",\"city\":\"Амстердам\",\"country\":\"NL\"}}}";

    @After
    public void noQueuedReply() {
        // Status 0 with a null body clears any queued reply so it cannot reach the next test.
        MasterServer.reply(0, null);
    }

    private IOException loginFails(int status, String body) throws IOException {
        MasterServer.reply(status, body);
        try {
            new MasterApi(app, "GOOD-PERSONAL-1").login();
        } catch (IOException error) {
            return error;
        }
        // A login that returns normally fails the test, naming the reply that let it through.
        throw new AssertionError("Login passed with " + status + " " + body);
    }

    @Test
    public void eachFailureStatusGivesItsMessage() throws IOException {
        // Rows are status, body and expected message; 403 depends on the body's error field, and
        // 302 and 503 both give the temporary outage message.
        String[][] cases = {
            {"401", "", "Неверный или отозванный ключ."},
            {"403", "{\"error\":\"other\"}", "Доступ к подключению отклонён."},
            {"403", "{\"error\":\"login_blocked\"}", "Вход с этой установки или IP заблокирован."},
            {"409", "", "Профиль занят другим подключением."},
            {"426", "", "Обновите приложение GoodVPN для Android."},
            {"429", "", "Слишком много попыток. Попробуйте позже."},
            {"302", "", "Сервис временно недоступен. Повторите попытку."},
            {"503", "", "Сервис временно недоступен. Повторите попытку."},
        };
        for (String[] item : cases) {
            IOException error = loginFails(Integer.parseInt(item[0]), item[1]);
            assertEquals(item[2], error.getMessage());
            // Every row must come back as a Failure carrying the same status.
            assertEquals(Integer.parseInt(item[0]), ((MasterApi.Failure) error).status);
        }
    }

    @Test
    public void oversizedOrMalformedRepliesAreRefused() throws IOException {
        StringBuilder padded = new StringBuilder(CATALOG);
        while (padded.length() <= 262144) padded.append("          ");
        assertFalse(loginFails(200, padded.toString()) instanceof MasterApi.Failure);
        // A body cut off inside the JSON gives the malformed reply message.
        assertEquals("Мастер вернул некорректный ответ.", loginFails(200, "{\"role\":").getMessage());
    }

    @Test
    public void catalogsThatBreakTheirChecksAreRefused() throws IOException {
        // Each variant breaks one rule: an unknown role, a default server missing from the
        // locations, a lower-case country, an id starting with a hyphen, a blank city and a
        // missing city.
        String[] broken = {
            CATALOG.replace("personal", "guest"),
            CATALOG.replace("\"default_server\":\"NL-AMS\"", "\"default_server\":\"DE-FRA\""),
            CATALOG.replace("\"country\":\"NL\"", "\"country\":\"nl\""),
            CATALOG.replace("NL-AMS", "-AMS"),
            CATALOG.replace("\"city\":\"Амстердам\"", "\"city\":\" \""),
            CATALOG.replace(",\"city\":\"Амстердам\"", ""),
        };
        for (String body : broken) {
            assertEquals(body, "Мастер вернул неполный список локаций.", loginFails(200, body).getMessage());
        }
        // The unchanged catalog passes, which shows each refusal came from its single change.
        MasterServer.reply(200, CATALOG);
        assertEquals("Нидерланды", new MasterApi(app, "GOOD-PERSONAL-1").login().locations.get("NL-AMS").name);
    }

    @Test
    public void codeMustBePrintableWithoutSpaces() {
        try {
            // The code is checked in the constructor, before any request; "two words" fails for
            // its space.
            new MasterApi(app, "two words");
            fail();
        } catch (IOException error) {
            assertEquals("Введите ключ доступа целиком.", error.getMessage());
        }
    }
}
