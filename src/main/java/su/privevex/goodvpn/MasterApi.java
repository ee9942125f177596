/*
 * Client for an HTTPS JSON service, authenticated by an access code the user enters. Every call is
 * a POST through post(), which sends the code as a bearer token with version and installation
 * headers and turns non-2xx statuses into Failure. Catalog and Location parse and strictly
 * validate the login and locations replies. provision covers register, acquire, renew and release,
 * using a server or profile, a public key and an optional lease. Every error reaches callers as an
 * IOException whose message is meant for display.
 */
package su.privevex.goodvpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class MasterApi {
    static final class Failure extends IOException {
        /**
         * The rejected response's HTTP status, letting callers tell, for example, 401 from 409.
         */
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Location {
        final String id;
        final String name;
        final String city;
        final String country;

        /**
         * A missing field makes getString throw, and values that fail the checks below are
         * rejected the same way, through JSONException.
         */
        Location(String id, JSONObject raw) throws JSONException {
            this.id = id;
            this.name = raw.getString("name");
            this.city = raw.getString("city");
            this.country = raw.getString("country");
            // The id must be 1 to 32 characters of uppercase letters, digits, _ or -, and must not
            // start with _ or -. Names and cities must be non-blank and at most 80 characters; the
            // country must be two uppercase letters.
            if (!id.matches("[A-Z0-9][A-Z0-9_-]{0,31}")
                    || name.trim().isEmpty() || name.length() > 80
                    || city.trim().isEmpty() || city.length() > 80
                    || !country.matches("[A-Z]{2}")) {
                throw new JSONException("location");
            }
        }
    }

    static final class Catalog {
        final String role;
        final String profile;
        final String defaultServer;
        /** Server ID → location metadata. */
        final LinkedHashMap<String, Location> locations = new LinkedHashMap<>();

        /**
         * The role must be personal or aktivist, there can be at most 512 locations, and the
         * default server must be one of them; catalog() turns any violation into an IOException.
         */
        Catalog(JSONObject raw) throws JSONException {
            role = raw.getString("role");
            profile = raw.getString("profile");
            defaultServer = raw.getString("default_server");
            JSONObject source = raw.getJSONObject("locations");
            if (source.length() > 512
                    || !("personal".equals(role) || "aktivist".equals(role))) {
                throw new JSONException("catalog");
            }
            // The map keeps the order in which the JSON keys iterate.
            for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
                String id = iterator.next();
                locations.put(id, new Location(id, source.getJSONObject(id)));
            }
            if (!locations.containsKey(defaultServer)) throw new JSONException("default");
        }
    }

    private final String code;
    private final String installation;
    private final String version;

    MasterApi(Context context, String input) throws IOException {
        code = input.trim();
        // After trimming, the code must be 1 to 512 printable ASCII characters with no spaces.
        if (!code.matches("[!-~]{1,512}")) {
            throw new IOException("Введите ключ доступа целиком.");
        }
        installation = PrivateStore.installation(context);
        try {
            version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Версия приложения недоступна.");
        }
    }

    Catalog login() throws IOException {
        return catalog("login");
    }

    Catalog locations() throws IOException {
        return catalog("locations");
    }

    /**
     * Both catalog actions send an empty JSON body.
     */
    private Catalog catalog(String action) throws IOException {
        try {
            return new Catalog(post(action, new JSONObject()));
        } catch (JSONException e) {
            throw new IOException("Мастер вернул неполный список локаций.");
        }
    }

    /**
     * Delegates to PrivateStore with the access code; no request is made.
     */
    byte[] personalKey(String profile) throws IOException {
        return PrivateStore.personalKey(code, profile);
    }

    JSONObject register(String profile, String publicKey) throws IOException {
        return provision("personal/register", profile, publicKey, null);
    }

    JSONObject acquire(String server, String publicKey, String previousLease)
        throws IOException {
        return provision("aktivist/acquire", server, publicKey, previousLease);
    }

    void renew(String server, String publicKey, String lease) throws IOException {
        provision("aktivist/renew", server, publicKey, lease);
    }

    void release(String server, String publicKey, String lease) throws IOException {
        provision("aktivist/release", server, publicKey, lease);
    }

    private JSONObject provision(String action, String server, String publicKey, String lease)
        throws IOException {
        try {
            JSONObject body = new JSONObject()
                .put("server", server)
                .put("public_key", publicKey);
            // The lease field is left out when null, as register always does.
            if (lease != null) body.put("lease", lease);
            return post(action, body);
        } catch (JSONException e) {
            throw new IOException("Параметры подключения некорректны.");
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. It fails before writing any chunk that would
     * take the total past limit bytes. A null stream yields "".
     */
    private static String body(InputStream value, int limit) throws IOException {
        if (value == null) return "";
        try (InputStream stream = value; ByteArrayOutputStream output =
                 new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (output.size() + read > limit) {
                    throw new IOException("Ответ мастера слишком велик.");
                }
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    private JSONObject post(String action, JSONObject body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.example/desktop/v1/" + action)
            .openConnection();
        try {
            // Redirects are not followed, so a 3xx falls into the failure branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + code);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-GoodVPN-Version", version);
            connection.setRequestProperty("X-GoodVPN-Device", installation);
            // Platform, OS build and architecture headers are sent only on login.
            if ("login".equals(action)) {
                connection.setRequestProperty("X-GoodVPN-Platform", "android");
                connection.setRequestProperty("X-GoodVPN-OS-Build",
                    Integer.toString(Build.VERSION.SDK_INT));
                // The primary ABI is mapped to a short name; any other ABI omits the header.
                String abi = Build.SUPPORTED_ABIS[0];
                String architecture = "arm64-v8a".equals(abi) ? "arm64"
                    : "armeabi-v7a".equals(abi) ? "arm"
                    : "x86_64".equals(abi) ? "x64"
                    : "x86".equals(abi) ? "x86" : "";
                if (!architecture.isEmpty()) {
                    connection.setRequestProperty("X-GoodVPN-Arch", architecture);
                }
            }
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends an exact Content-Length instead of buffering or chunking.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // This default covers every status not matched below, 3xx included.
                String message = "Сервис временно недоступен. Повторите попытку.";
                if (status == 401) message = "Неверный или отозванный ключ.";
                if (status == 403) {
                    message = "Доступ к подключению отклонён.";
                    // Only for 403 is up to 1024 bytes of the error body read; an error value of
                    // login_blocked selects a more specific message.
                    try {
                        JSONObject denial = new JSONObject(body(
                            connection.getErrorStream(), 1024));
                        if ("login_blocked".equals(denial.optString("error"))) {
                            message = "Вход с этой установки или IP заблокирован.";
                        }
                    } catch (JSONException | IOException ignored) {
                        // Keep the generic HTTP-status message.
                    }
                }
                if (status == 429) message = "Слишком много попыток. Попробуйте позже.";
                if (status == 426) message = "Обновите приложение GoodVPN для Android.";
                if (status == 409) message = "Профиль занят другим подключением.";
                throw new Failure(status, message);
            }
            // A success body is capped at 262144 bytes; an empty body becomes an empty object, so
            // calls whose result is ignored accept empty replies.
            String json = body(connection.getInputStream(), 262144);
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (Failure error) {
            // Rethrow unchanged so the HTTP status reaches the caller.
            throw error;
        } catch (JSONException error) {
            throw new IOException("Мастер вернул некорректный ответ.");
        } catch (IOException error) {
            throw new IOException("Нет ответа от мастера. "
                + "Проверьте подключение и повторите попытку.");
        } finally {
            // Runs on every path, releasing the connection.
            connection.disconnect();
        }
    }
}
