/*
 * Runs a local routing mode without a remote VPN server. The static start and stop methods hand a
 * numbered ticket to the service. On a worker thread the service starts an in-process ByeDpi SOCKS
 * proxy on a loopback port, probes Discord and YouTube through it, then establishes a VpnService
 * interface whose traffic TProxyService forwards to that proxy. Progress and errors are published
 * through the volatile Snapshot in current, which is written under LOCK. Every stop path goes
 * through finish, and the mode is released only after both its cleanup and onDestroy have run.
 */
package su.privevex.goodvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import io.github.syvavik.libbyedpi.ByeDpi;
import io.github.syvavik.libbyedpi.ByeDpiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.amnezia.awg.hevtunnel.TProxyService;

public final class DirectService extends VpnService {

    /**
     * Immutable status for the UI: state moves from idle or error to checking, active, stopping,
     * then back to idle or error; started holds a SystemClock.elapsedRealtime value only while
     * active and is 0 otherwise.
     */
    public static final  class Snapshot {

        public final String state, error, detail;
        public final long started;

        /**
         * Uses the error text as the detail, so an error snapshot carries its message in both
         * fields.
         */
        private Snapshot(final String state, final String error, final long started) {
            this(state, error, started, error);
        }

        private Snapshot(final String state, final String error, final long started, final String detail) {
            this.state = state;
            this.error = error;
            this.started = started;
            this.detail = detail;
        }
    }

    private static final class ProbeResult {
        final boolean ok;
        final String detail;

        ProbeResult(final boolean ok, final String detail) { this.ok = ok; this.detail = detail; }
    }

    /**
     * Holds the connection of one check so another thread can cut it; check writes connection
     * before reading cancelled and cancel writes cancelled before reading connection, both
     * volatile, so at least one side always sees the other.
     */
    private static final class Probe {
        private volatile HttpsURLConnection connection;
        private volatile boolean cancelled;

        boolean check(final String address, final int port) throws IOException {
            final var proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
            final var current = (HttpsURLConnection) new URL(address).openConnection(proxy);
            connection = current;
            try {
                if (cancelled) return false;
                current.setConnectTimeout(5000);
                current.setReadTimeout(5000);
                // Redirects are not followed, so a 3xx answer counts as failure just like 4xx or
                // 5xx.
                current.setInstanceFollowRedirects(false);
                current.setUseCaches(false);
                final int code = current.getResponseCode();
                return code >= 200 && code < 300;
            } finally {
                connection = null;
                current.disconnect();
            }
        }

        void cancel() {
            cancelled = true;
            final var current = connection;
            if (current != null) {
                // Disconnect runs on its own daemon thread so the caller, verify's finally block,
                // never waits on a connection that may be stuck.
                var thread = new Thread(() -> {
                    try { current.disconnect(); } catch (final RuntimeException ignored) {}
                }, "direct-cancel");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * SERVICES is passed unchanged as the value of both --hosts options in open.
     */
    private static final String CHANNEL = "goodvpn_direct", SERVICES =
        ":discord.com discord.gg discordapp.com discordapp.net discord.media discordcdn.com discordstatus.com discord.gift " +
        "youtube.com youtube-nocookie.com youtu.be googlevideo.com ytimg.com youtubei.googleapis.com " +
        "youtube.googleapis.com yt3.ggpht.com";
    private static final int NOTICE = 4172;
    /**
     * Must cover setup plus two probes of up to CHECK_SECONDS each (2 × 8 = 16 s); if the attempt
     * is still checking when it elapses, timeoutStart ends it.
     */
    private static final int START_TIMEOUT_MS = 26_000;
    private static final int CHECK_SECONDS = 8;

    private static final Object LOCK = new Object();
    /**
     * instance, ticket and current are written only under LOCK; current is volatile so snapshot
     * can read it without the lock.
     */
    private static DirectService instance;
    private static long ticket;
    private static volatile Snapshot current = new Snapshot("idle", "", 0);

    /**
     * Single thread: open, the watchdog and the cleanup queued by finish run one after another, so
     * cleanup never overlaps open and sees the fields open wrote.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::timeoutStart;

    /**
     * Ticket accepted by onStartCommand; 0 means this instance never took a session.
     */
    private long session;
    private ParcelFileDescriptor tun;
    private File config;
    private Future<?> opening;
    private volatile boolean closing;
    /**
     * startedTunnel and startedProxy tell cleanup what to undo; cleaned and destroyed must both be
     * set before releaseIfFinished publishes the final state.
     */
    private boolean startedTunnel, startedProxy, cleaned, destroyed;
    private String terminalError = "";

    public static Snapshot snapshot() { return current; }

    /**
     * Works only from idle or error, so a call while checking or active is ignored. The
     * incremented ticket ties the intent to this request, so a stale or repeated start intent is
     * refused in onStartCommand. If the service cannot be started, the mode is released and an
     * error snapshot is set.
     */
    public static void start(final Context context) {
        synchronized (LOCK) {
            if (!current.state.equals("idle") && !current.state.equals("error")) return;
            if (!Modes.acquire("direct")) {
                current = new Snapshot("error", "Сначала отключите ВПН.", 0);
                return;
            }
            current = new Snapshot("checking", "", 0, "Подготавливаем локальное подключение…");
            final var intent = new Intent(context, DirectService.class).setAction("start")
                .putExtra("ticket", ++ticket);
            try {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    context.startForegroundService(intent) : context.startService(intent)) == null)
                    throw new IllegalStateException("Service unavailable");
            } catch (final RuntimeException ignored) {
                Modes.release("direct");
                current = new Snapshot("error", "Не удалось запустить локальный режим.", 0);
            }
        }
    }

    /**
     * Marks stopping first, so an open in progress aborts at its next checkCancelled and
     * onStartCommand aborts if open has not begun; finish is called outside LOCK because it takes
     * the service's monitor and then LOCK, and holding LOCK first could deadlock.
     */
    public static void stop(final Context context) {
        DirectService service;
        synchronized (LOCK) {
            if (!current.state.equals("checking") && !current.state.equals("active")) return;
            current = new Snapshot("stopping", "", 0);
            service = instance;
        }
        if (service != null) service.finish("");
    }

    @Override public int onStartCommand(final Intent intent, final int flags, final int id) {
        // A stop from the notification carries the session it was built with, so one left over
        // from an older session cannot stop a newer one; a stop reaching a service with no session
        // just ends that start.
        if (intent != null && "stop".equals(intent.getAction())) {
            if (intent.getLongExtra("ticket", 0) == session) stop(this);
            if (session == 0) stopSelf(id);
            return START_NOT_STICKY;
        }
        synchronized (LOCK) {
            // Accepts only the newest ticket and only once per instance: if start issued ticket 3
            // and an intent with ticket 2 arrives, it is dropped and, with no session, the service
            // stops.
            if (intent == null || !"start".equals(intent.getAction()) ||
                intent.getLongExtra("ticket", -1) != ticket || session != 0) {
                if (session == 0) stopSelf(id);
                return START_NOT_STICKY;
            }
            session = ticket;
            instance = this;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final var notice = new NotificationChannel(CHANNEL, "Обход без ВПН",
                    NotificationManager.IMPORTANCE_LOW);
                notice.setShowBadge(false);
                getSystemService(NotificationManager.class).createNotificationChannel(notice);
            }
            startForeground(NOTICE, notification("Проверяем доступ…"));
            // This monitor is shared with finish and timeoutStart; a stop that arrived before the
            // session existed is caught here instead of open being submitted.
            synchronized (this) {
                if (current.state.equals("stopping")) finish("");
                else {
                    main.postDelayed(timeout, START_TIMEOUT_MS);
                    opening = worker.submit(this::open);
                }
            }
        } catch (final RuntimeException ignored) {
            finish("Не удалось запустить локальный режим.");
        }
        return START_NOT_STICKY;
    }

    private Notification notification(final String text) {
        final var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            new Notification.Builder(this, CHANNEL) : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        final var application = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (application != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 8, application,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        final var stop = new Intent(this, DirectService.class).setAction("stop")
            .putExtra("ticket", session);
        return builder.setSmallIcon(R.drawable.claws).setContentTitle("Обход без ВПН")
            .setContentText(text).setOnlyAlertOnce(true).setOngoing(true)
            .addAction(0, "Отключить", PendingIntent.getService(this, 9, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
    }

    /**
     * Synchronized with open's switch to active, so it either ends a still-checking attempt or
     * sees active and does nothing.
     */
    private synchronized void timeoutStart() {
        if ("checking".equals(current.state))
            finish("Время проверки истекло. Попробуйте ещё раз.");
    }

    /**
     * Check and write share LOCK, so a stopping state set by stop or finish is never overwritten
     * by a checking one.
     */
    private void progress(final String detail) throws IOException {
        synchronized (LOCK) {
            checkCancelled();
            current = new Snapshot("checking", "", 0, detail);
        }
    }

    private void open() {
        String error = "Не удалось запустить локальный режим.";
        try {
            checkCancelled();
            final var manager = getSystemService(ConnectivityManager.class);
            final var active = manager.getActiveNetwork();
            // error holds the message finish shows if a later step throws; it is replaced as setup
            // advances.
            if (active == null) { error = "Нет подключения к интернету."; throw new IOException(); }
            final var links = manager.getLinkProperties(active);
            // Pick a free loopback port for the local SOCKS proxy.
            final int port;
            // Port 0 lets the system choose; the socket is closed before the proxy is started on
            // the same number.
            try (var local = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = local.getLocalPort();
            }
            checkCancelled();
            final var proxy = ByeDpi.INSTANCE;
            // A failure to load the native library surfaces as a LinkageError, which the catch
            // below also handles.
            proxy.load(getApplicationInfo().nativeLibraryDir);
            proxy.assertReady();
            final var proxyConfig = new ByeDpiConfig(Arrays.asList("-i", "127.0.0.1", "-p",
                Integer.toString(port), "--hosts", SERVICES, "--disorder", "1", "--auto=torst",
                "--hosts", SERVICES, "--tlsrec", "1+s"));
            startedProxy = true;
            // runBlocking holds the worker thread until the suspending start call returns.
            BuildersKt.runBlocking(Dispatchers.getIO(), (scope, wait) -> proxy.start(proxyConfig, wait));
            progress("Проверяем Discord…");
            final var discord = verify("Discord", "https://discord.com/api/v10/gateway", port);
            progress(discord.detail + " Проверяем YouTube…");
            final var youtube = verify("YouTube", "https://www.youtube.com/generate_204", port);
            checkCancelled();
            final var all = discord.detail + " " + youtube.detail;
            // Routing is enabled if at least one service answered with a 2xx code; only when both
            // fail does the attempt end, with both details in the message.
            if (!discord.ok && !youtube.ok) {
                finish(all + " Повторите проверку.");
                return;
            }
            error = "Не удалось включить локальную маршрутизацию.";
            progress(all + " Включаем обход…");

            // Routes all IPv4 and IPv6 traffic into the interface; the two addresses are only the
            // interface's own.
            final var builder = new Builder().setSession("GoodVPN · Обход без ВПН").setMtu(1500)
                .addAddress("192.0.2.1", 32).addAddress("2001:db8::1", 128).addRoute("0.0.0.0", 0)
                .addRoute("::", 0);
            // Keeps this app's own sockets, including the in-process proxy's outgoing connections,
            // off the interface, so proxied traffic does not loop back into it.
            builder.addDisallowedApplication(getPackageName());
            // Copies the active network's DNS servers, skipping link-local and loopback ones.
            if (links != null) for (final var dns : links.getDnsServers())
                if (!dns.isLinkLocalAddress() && !dns.isLoopbackAddress()) builder.addDnsServer(dns);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
            config = File.createTempFile("direct-", ".yaml", getCacheDir());
            // Points the tunnel at the proxy's port, with the same MTU as the interface.
            final var yaml = "tunnel:\n  mtu: 1500\nsocks5:\n  address: 127.0.0.1\n  port: " + port +
                "\n  udp: udp\nmisc:\n  log-level: error\n";
            try (var output = new FileOutputStream(config)) {
                output.write(yaml.getBytes(StandardCharsets.US_ASCII));
            }
            checkCancelled();
            tun = builder.establish();
            if (tun == null) throw new IOException();
            checkCancelled();
            // The tunnel takes the interface descriptor; finish stops the tunnel before closing
            // that descriptor.
            TProxyService.TProxyStartService(config.getPath(), tun.getFd());
            startedTunnel = true;
            // Timeout removal and the switch to active share this monitor, so timeoutStart cannot
            // end the session in between; checkCancelled inside LOCK keeps a concurrent stop from
            // being replaced by active.
            synchronized (this) {
                main.removeCallbacks(timeout);
                synchronized (LOCK) {
                    checkCancelled();
                    current = new Snapshot("active", "", SystemClock.elapsedRealtime(), all);
                }
            }
            getSystemService(NotificationManager.class).notify(NOTICE,
                notification("Локальная маршрутизация включена"));
            // Shut down if the proxy stops running on its own.
            worker.scheduleWithFixedDelay(() -> {
                if (!closing && !(proxy.getState().getValue() instanceof ByeDpi.State.Running))
                    finish("Локальный режим остановился. Включите его снова.");
            }, 3, 3, TimeUnit.SECONDS);
        } catch (final Exception | LinkageError ignored) {
            // An abort caused by a stop passes an empty error, so the final state becomes idle
            // rather than error.
            finish(closing || current.state.equals("stopping") ? "" : error);
        }
    }

    /**
     * Throws so that open's single catch handles cancellation like any other failure.
     */
    private void checkCancelled() throws IOException {
        if (closing || current.state.equals("stopping")) throw new IOException();
    }

    /**
     * Runs the probe on its own daemon thread and waits at most CHECK_SECONDS; a probe that
     * throws, times out or gets a non-2xx code yields ok false with a matching detail.
     */
    private static ProbeResult verify(final String name, final String url, final int port) throws InterruptedException {
        final var probe = new Probe();
        final var attempt = new FutureTask<>(() -> probe.check(url, port));
        final var checker = new Thread(attempt, "direct-check");
        checker.setDaemon(true);
        checker.start();
        try {
            if (attempt.get(CHECK_SECONDS, TimeUnit.SECONDS))
                return new ProbeResult(true, name + " доступен.");
            return new ProbeResult(false, name + " недоступен.");
        } catch (final ExecutionException ignored) {
            return new ProbeResult(false, "Не удалось проверить " + name + ".");
        } catch (final TimeoutException ignored) {
            return new ProbeResult(false, name + " не ответил за " + CHECK_SECONDS + " с.");
        } finally {
            // cancel(true) returns true only if the attempt had not finished, for example after a
            // timeout, and only then is the probe's connection also cut.
            if (attempt.cancel(true)) probe.cancel();
        }
    }

    /**
     * Repeat calls do nothing once closing is set, and with session 0 there is nothing to clean.
     * Cancelling opening interrupts a running open, but the cleanup task still queues behind it on
     * the single worker thread.
     */
    private synchronized void finish(final String error) {
        if (closing || session == 0) return;
        closing = true;
        synchronized (LOCK) { current = new Snapshot("stopping", "", 0); }
        main.removeCallbacks(timeout);
        final var work = opening;
        if (work != null) work.cancel(true);
        worker.execute(() -> {
            try {
                // Stop order is the tunnel, then its descriptor and config file, then the proxy;
                // each step is attempted even if an earlier one throws.
                if (startedTunnel) TProxyService.TProxyStopService();
            } finally {
                try { if (tun != null) tun.close(); } catch (final IOException ignored) {}
                if (config != null) config.delete();
                try { if (startedProxy) BuildersKt.runBlocking(Dispatchers.getIO(), (scope, wait) -> ByeDpi.INSTANCE.stop(wait)); }
                catch (final Exception | LinkageError ignored) {}
                stopForeground(STOP_FOREGROUND_REMOVE);
                // Records the error for releaseIfFinished, which publishes it only once onDestroy
                // has also run.
                synchronized (LOCK) {
                    terminalError = error;
                    cleaned = true;
                    releaseIfFinished();
                }
                stopSelf();
                worker.shutdown();
            }
        });
    }

    /**
     * Called when the system takes the VPN away; ends the session without an error.
     */
    @Override public void onRevoke() { finish(""); }

    @Override public void onDestroy() {
        synchronized (LOCK) {
            destroyed = true;
            releaseIfFinished();
        }
        // With a session, finish runs the cleanup, which shuts the worker down itself; without
        // one, only the worker needs shutting down.
        if (session != 0) finish("");
        else worker.shutdown();
        super.onDestroy();
    }

    /**
     * Caller holds LOCK. The instance check keeps an old service from resetting the state of a
     * newer one; an empty terminalError yields idle, and any other text yields error with that
     * text.
     */
    private void releaseIfFinished() {
        if (!cleaned || !destroyed || instance != this) return;
        instance = null;
        current = new Snapshot(terminalError.isEmpty() ? "idle" : "error", terminalError, 0);
        Modes.release("direct");
    }
}
