/*
 * Runs the VPN as a foreground service. The static methods connect, applyRoutes and disconnect
 * update the shared Snapshot under the STATE lock and start the service with a generation number,
 * and the service ignores any intent whose generation is stale. On the worker thread, openTunnel
 * enrolls a key with the API, brings up a GoBackend tunnel and schedules monitor every two
 * seconds. Every stop path goes through requestStop, which closes the interface on the teardown
 * thread. onDestroy then runs finishSession, which releases any lease and then either reconnects
 * for new routes or settles on idle or error.
 */
package su.privevex.goodvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.amnezia.awg.backend.AbstractBackend;
import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.NoopTunnelActionHandler;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

/** Foreground VPN service using amneziawg-android's native tunnel backend. */
public final class TunnelService extends AbstractBackend.VpnService implements Tunnel {
    private static final String CONNECT = "su.privevex.goodvpn.CONNECT";
    private static final String STOP = "su.privevex.goodvpn.STOP";
    private static final String CHANNEL = "goodvpn_connection";
    private static final int NOTICE = 401;
    /**
     * Guards changes to current and restartForRoutes together, and the generation increment in
     * startLocked.
     */
    private static final Object STATE = new Object();
    /**
     * Read without the lock through snapshot(), so each change replaces the whole object rather
     * than editing fields.
     */
    private static volatile Snapshot current = new Snapshot("idle", "", "", 0);
    private static volatile TunnelService activeService;
    /**
     * Incremented by every start. An instance owns the shared state only while its session equals
     * this value, so superseded intents and instances leave it alone.
     */
    private static volatile long generation;
    /**
     * Set by applyRoutes so that finishSession reconnects instead of going idle. Any explicit
     * disconnect, notification stop or revoke of the current session clears it.
     */
    private static boolean restartForRoutes;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs openTunnel, monitor and finally finishSession one at a time, so they share the session
     * fields without extra locking.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate thread so a blocking native close cannot stall the monitor or the main thread.
     */
    private final ExecutorService teardown = Executors.newSingleThreadExecutor();
    /**
     * Orders native backend calls against each other and against onDestroy setting destroyed, so
     * no setState or getStatistics call starts after destruction.
     */
    private final Object nativeLock = new Object();
    private MasterApi api;
    private GoBackend backend;
    private String location = "", lease, publicKey = "";
    private volatile String finalError = "";
    /**
     * session is 0 until a CONNECT intent is accepted. The three times are elapsedRealtime
     * milliseconds.
     */
    private long session, lastAuth, established, nextAuth;
    private volatile boolean stopping, destroyed;

    public static final class Snapshot {
        public final String state, server, error;
        public final long started;

        Snapshot(String state, String server, String error, long started) {
            this.state = state;
            this.server = server;
            this.error = error;
            this.started = started;
        }
    }

    public static Snapshot snapshot() {
        return current;
    }

    /** Start a connection to the location unless a session is already in progress. */
    public static void connect(Context context, String location) {
        synchronized (STATE) {
            // Only idle or error may start a session. Calls during connecting, connected or
            // disconnecting are ignored.
            if (!current.state.equals("idle") && !current.state.equals("error")) return;
            // The acquired mode is released in startLocked if the start fails, or in finishSession
            // when no reconnect follows.
            if (!Modes.acquire("vpn")) {
                current = new Snapshot("error", location,
                        "Сначала отключите режим без ВПН.", 0);
                return;
            }
            startLocked(context, location);
        }
    }

    /**
     * The caller must hold STATE. The new generation travels in the intent so onStartCommand can
     * reject any earlier start.
     */
    private static void startLocked(Context context, String location) {
        long value = ++generation;
        current = new Snapshot("connecting", location, "", 0);
        Intent intent = new Intent(context, TunnelService.class)
                .setAction(CONNECT)
                .putExtra("server", location)
                .putExtra("generation", value);
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException error) {
            Modes.release("vpn");
            current = new Snapshot("error", location,
                    "Не удалось запустить службу ВПН.", 0);
        }
    }

    /** Reconnect the active tunnel so that changed route settings take effect. */
    public static void applyRoutes(Context context) {
        TunnelService service;
        synchronized (STATE) {
            service = activeService;
            GoodVpnApp application = (GoodVpnApp) context.getApplicationContext();
            // Only an established tunnel whose service still uses the application's current API
            // object is restarted. Otherwise the call does nothing.
            if (!current.state.equals("connected") || service == null
                    || application.catalog == null || application.api != service.api) return;
            restartForRoutes = true;
            current = new Snapshot("disconnecting", current.server, "", 0);
        }
        // finishSession later sees restartForRoutes and calls startLocked with the same location.
        service.main.post(() -> service.requestStop(""));
    }

    public static void disconnect(Context context) {
        TunnelService service;
        synchronized (STATE) {
            // Cleared first so that a pending route restart cannot reconnect after a disconnect.
            restartForRoutes = false;
            if (!current.state.equals("connected") && !current.state.equals("connecting")) return;
            current = new Snapshot("disconnecting", current.server, "", 0);
            service = activeService;
        }
        if (service != null) {
            service.main.post(() -> {
                // Rechecked on the main thread because a newer session may have started between
                // posting and running.
                if (service.session == generation) service.requestStop("");
            });
        }
    }

    @Override public String getName() { return "GoodVPN"; }
    @Override public Boolean isIpv4ResolutionPreferred() { return true; }
    @Override public Boolean isMetered() { return false; }

    @Override
    public void onStateChange(Tunnel.State state) {
        // A DOWN state while not stopping means the tunnel was closed from outside, so it ends the
        // session with an error.
        if (state == Tunnel.State.DOWN && !stopping && !destroyed) {
            main.post(() -> requestStop("Системный ВПН был отключён."));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        activeService = this;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Подключение ВПН", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent carries no generation, so the instance stops instead of guessing a
        // session.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        long requested = intent.getLongExtra("generation", 0);
        if (STOP.equals(intent.getAction())) {
            // A notification stop counts only with this session's generation. An instance without
            // a session just stops, and a stop meant for another session is ignored.
            if (session != 0 && requested == session) {
                synchronized (STATE) { restartForRoutes = false; }
                requestStop("");
            } else if (session == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Example: generation is 5 and a queued intent carries 4. The intent is dropped, and the
        // instance stops only if it has no session yet.
        if (!CONNECT.equals(intent.getAction()) || requested == 0 || requested != generation) {
            if (session == 0) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // One instance serves at most one session.
        if (session != 0) return START_NOT_STICKY;
        session = requested;
        location = intent.getStringExtra("server");
        try {
            startForeground(NOTICE, notification("Подключаемся…"));
            // The service enters the foreground before the slow network work starts on worker.
            worker.execute(this::openTunnel);
        } catch (RuntimeException error) {
            requestStop("Не удалось запустить службу ВПН.");
        }
        return START_NOT_STICKY;
    }

    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 1 keeps this PendingIntent separate from the content intent.
        // FLAG_UPDATE_CURRENT refreshes its generation extra whenever the notification is rebuilt.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, TunnelService.class).setAction(STOP)
                        .putExtra("generation", session),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        return builder.setSmallIcon(R.drawable.claws).setContentTitle("Хороший ВПН")
                .setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(open).addAction(new Notification.Action.Builder(null,
                        "Отключить", stop).build()).build();
    }

    /**
     * True once this instance should stop working: it is destroyed or stopping, a newer generation
     * exists, or the shared state has already moved to disconnecting.
     */
    private boolean cancelled() {
        return destroyed || stopping || session != generation
                || current.state.equals("disconnecting");
    }

    private void openTunnel() {
        try {
            if (cancelled()) {
                requestStop("");
                return;
            }
            GoodVpnApp application = (GoodVpnApp) getApplication();
            api = application.api;
            MasterApi.Catalog catalog = application.catalog;
            if (api == null || catalog == null || !catalog.locations.containsKey(location)) {
                requestStop("Войдите снова и выберите доступную локацию.");
                return;
            }
            // A non-null result means VPN permission has not been granted, and a service cannot
            // show the consent dialog itself.
            if (VpnService.prepare(this) != null) {
                requestStop("Разрешите VPN-подключение в системном окне Android.");
                return;
            }
            String applicationRule;
            try {
                // The rule's exception message becomes the final error text in the Snapshot.
                applicationRule = RouteSettings.interfaceRule(this, catalog.role);
            } catch (IllegalArgumentException | IllegalStateException error) {
                requestStop(error.getMessage());
                return;
            }

            boolean activist = "aktivist".equals(catalog.role);
            // The aktivist role gets a fresh random key pair and a lease that must keep being
            // renewed. Other roles derive the key pair from the personalKey bytes and register.
            KeyPair keyPair = activist ? new KeyPair()
                    : new KeyPair(Key.fromBytes(api.personalKey(location)));
            publicKey = keyPair.getPublicKey().toBase64();
            JSONObject enrollment;
            if (activist) {
                lease = newLease();
                enrollment = api.acquire(location, publicKey, lease);
            } else {
                enrollment = api.register(location, publicKey);
            }
            Config config = TunnelProfile.fromEnrollment(enrollment, location,
                    keyPair, applicationRule, RouteSettings.filterEnabled(this));
            // Enrollment may take long, so the session is checked again before the native tunnel
            // is created.
            if (cancelled()) {
                requestStop("");
                return;
            }
            GoBackend newBackend = new GoBackend(getApplicationContext(), new NoopTunnelActionHandler());
            // backend is assigned under nativeLock, so closeInterface sees either no backend or
            // one whose UP call has finished.
            synchronized (nativeLock) {
                if (cancelled()) {
                    requestStop("");
                    return;
                }
                backend = newBackend;
                if (newBackend.setState(this, Tunnel.State.UP, config) != Tunnel.State.UP) {
                    throw new IOException("VPN interface unavailable");
                }
            }
            // established starts the 45 second handshake deadline. The first access check comes 7
            // seconds later with a lease and 45 seconds later without one.
            lastAuth = established = SystemClock.elapsedRealtime();
            nextAuth = lastAuth + (activist ? 7000 : 45000);
            worker.scheduleWithFixedDelay(this::monitor, 0, 2, TimeUnit.SECONDS);
        } catch (MasterApi.Failure error) {
            requestStop(error.getMessage());
        } catch (Exception | LinkageError error) {
            requestStop("Не удалось подключиться. Проверьте сеть и повторите попытку.");
        }
    }

    private void monitor() {
        if (cancelled()) return;
        try {
            long now = SystemClock.elapsedRealtime();
            if (now >= nextAuth) validateAccess(now);
            long handshake = 0;
            synchronized (nativeLock) {
                if (cancelled()) return;
                Statistics statistics = backend.getStatistics(this);
                for (Key key : statistics.peers()) {
                    Statistics.PeerStats peer = statistics.peer(key);
                    // The newest handshake across all peers decides. A value of 0 means no peer
                    // has completed one.
                    handshake = Math.max(handshake, peer.latestHandshakeEpochMillis());
                }
            }
            // A handshake counts if it is less than 210 seconds old. For example, with a handshake
            // 2 seconds ago the state becomes connected, and started is set to now. Without a
            // handshake, the session ends once 45 seconds have passed since the tunnel came up.
            if (handshake > 0 && System.currentTimeMillis() - handshake < 210000) {
                synchronized (STATE) {
                    // Only the step from connecting to connected happens here, so later handshakes
                    // do not rebuild the snapshot or the notification.
                    if (!cancelled() && current.state.equals("connecting")) {
                        current = new Snapshot("connected", location, "", now);
                        getSystemService(NotificationManager.class).notify(NOTICE,
                                notification("ВПН подключён"));
                    }
                }
            } else if (now - established > 45000) {
                requestStop("Сервер не подтвердил соединение. Проверьте сеть или выберите другую локацию.");
            }
        } catch (MasterApi.Failure error) {
            requestStop(error.getMessage());
        } catch (Exception | LinkageError error) {
            requestStop("Потеряно соединение с сервером ВПН.");
        }
    }

    /**
     * Renews the lease, or, without one, checks that the location is still listed, then schedules
     * the next check.
     */
    private void validateAccess(long now) throws IOException {
        try {
            if (lease != null) api.renew(location, publicKey, lease);
            else if (!api.locations().locations.containsKey(location)) {
                requestStop("Доступ к этой локации закрыт.");
                return;
            }
            lastAuth = SystemClock.elapsedRealtime();
            nextAuth = lastAuth + (lease == null ? 45000 : 7000);
        } catch (IOException error) {
            // Statuses below 500 other than 429 are final, so 403 ends the session at once. A 503,
            // a 429 or a plain IOException is retried 4 seconds later until the last success is
            // over 25 seconds old with a lease, or over 120 seconds without one.
            boolean permanent = error instanceof MasterApi.Failure
                    && ((MasterApi.Failure) error).status < 500
                    && ((MasterApi.Failure) error).status != 429;
            if (permanent || SystemClock.elapsedRealtime() - lastAuth
                    > (lease == null ? 120000 : 25000)) throw error;
            nextAuth = now + 4000;
        }
    }

    private static String newLease() {
        // The 32 random bytes become 64 lowercase hex digits, high nibble first, so a byte 0xA7
        // becomes a7.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder output = new StringBuilder(64);
        for (byte b : bytes) {
            output.append(Character.forDigit((b & 0xff) >>> 4, 16));
            output.append(Character.forDigit(b & 0x0f, 16));
        }
        return output.toString();
    }

    @Override
    public void onRevoke() {
        synchronized (STATE) {
            // Revoking the current session cancels any pending route restart.
            if (session == generation) restartForRoutes = false;
        }
        main.post(() -> requestStop("Разрешение Android на ВПН отозвано."));
    }

    /**
     * Synchronized together with the stopping flag, so only the first caller proceeds and only its
     * error text is kept.
     */
    private synchronized void requestStop(String error) {
        if (stopping || destroyed) return;
        stopping = true;
        finalError = error;
        synchronized (STATE) {
            // A superseded instance stops without touching the shared snapshot.
            if (session == generation) {
                current = new Snapshot("disconnecting", location, "", 0);
            }
        }
        teardown.execute(this::closeInterface);
    }

    private void closeInterface() {
        synchronized (nativeLock) {
            if (destroyed) return;
            try {
                // If the backend does not reach DOWN, the close is retried each second through the
                // main thread. stopSelf runs only after a successful close or once the service is
                // destroyed.
                if (backend != null && backend.setState(this, Tunnel.State.DOWN, null)
                        != Tunnel.State.DOWN) {
                    throw new IllegalStateException("Backend did not close the interface");
                }
            } catch (Exception | LinkageError ignored) {
                main.postDelayed(this::retryCloseInterface, 1000);
                return;
            }
        }
        main.post(() -> {
            if (destroyed) return;
            // Stopping lets the system call onDestroy, which settles the shared state.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    private void retryCloseInterface() {
        if (!destroyed) teardown.execute(this::closeInterface);
    }

    private void finishSession() {
        // A failed lease release is ignored, and the lease is dropped either way.
        if (lease != null && api != null) {
            try { api.release(location, publicKey, lease); }
            catch (IOException ignored) {}
            lease = null;
        }
        synchronized (STATE) {
            if (session != 0 && session == generation) {
                GoodVpnApp application = (GoodVpnApp) getApplication();
                // A reconnect needs a pending route request, no error text, the same API object
                // and a loaded catalog. startLocked then bumps generation and starts again with
                // the same location.
                boolean recover = restartForRoutes && finalError.isEmpty()
                        && application.api == api && application.catalog != null;
                restartForRoutes = false;
                if (recover) {
                    startLocked(application, location);
                } else {
                    Modes.release("vpn");
                    // An empty error settles on idle, and any text settles on error.
                    current = new Snapshot(finalError.isEmpty() ? "idle" : "error",
                            location, finalError, 0);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        stopping = true;
        if (activeService == this) activeService = null;
        // destroyed is set under nativeLock, so a native call already running finishes before
        // super.onDestroy, and no new one starts afterwards.
        synchronized (nativeLock) {
            destroyed = true;
            super.onDestroy();
        }
        synchronized (STATE) {
            if (session != 0 && session == generation) {
                current = new Snapshot("disconnecting", location, "", 0);
            }
        }
        // Queued before shutdown, so it still runs after tasks already queued, and the network
        // release stays off the main thread.
        worker.execute(this::finishSession);
        worker.shutdown();
        teardown.shutdown();
    }
}
