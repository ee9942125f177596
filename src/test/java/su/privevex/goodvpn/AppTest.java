/*
 * Base for the app's Robolectric tests: before each test it starts Host and takes the application,
 * then the helpers drive one DashboardActivity kept in the activity field, which find, shows, tap
 * and first all search. Everything runs on a paused main looper, so idle drains only what is
 * already due, while await alternates real sleeps with looper time until a condition holds.
 * Robolectric only records started services, so await also plays the system: it keeps one
 * controller per service class, numbers each start and destroys services that stopped themselves.
 * Call open or signIn before the screen helpers, since they read activity.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import su.privevex.goodvpn.host.Host;

/** Runs the app on Robolectric against the master stand-in, with helpers to look and tap. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The Robolectric application cast to the app's own class; tests read and reset its fields
     * such as api, catalog and selected.
     */
    GoodVpnApp app;
    /**
     * Set by open and reassigned by some tests; the view helpers search its window, and while it
     * is null a timeout message reads "no screen".
     */
    DashboardActivity activity;
    /**
     * One controller per service class name, so a later start intent for a running service reaches
     * the same instance; await removes an entry when it destroys that service, so the next start
     * builds a new one.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Last start id handed out; the pre-increment in await makes the first one 1 and each later
     * one unique within the test.
     */
    private int startId;

    @Before
    public void startHost() throws Exception {
        Host.start();
        app = (GoodVpnApp) RuntimeEnvironment.getApplication();
    }

    DashboardActivity open() {
        // setup drives create, start, resume and visible, so the window's views exist before idle
        // runs the work they posted.
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs only tasks already due on the paused main looper; delayed tasks wait until some
        // call moves its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the worker threads and the main looper run until the condition holds. Meanwhile it does
     * the system's part for services: it delivers each started intent, creating the service when
     * none runs, and destroys a service that stopped itself.
     */
    void await(BooleanSupplier condition) {
        // A wall-clock limit of 30 seconds; the condition is checked before each round, so one
        // that already holds returns without idling at all.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // The failure message lists every text on the current screen, which shows where the
            // flow stopped.
            if (System.currentTimeMillis() > deadline) fail("Timed out on " + texts(activity));
            try {
                // The real sleep gives worker threads time, and the 20 ms idleFor below then moves
                // the looper clock by the same amount so delayed posts come due.
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Stopped services are destroyed before new intents are read, so a start that follows
            // stopSelf builds a fresh service; removing through the iterator keeps the map walk
            // valid.
            for (Iterator<ServiceController<?>> iterator = services.values().iterator(); iterator.hasNext(); ) {
                ServiceController<?> service = iterator.next();
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    iterator.remove();
                }
            }
            // At most one started intent is delivered per round; any others wait for the following
            // 20 ms rounds, in the order they were sent.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                ServiceController<?> service = services.get(started.getComponent().getClassName());
                if (service == null) {
                    try {
                        // The class named by the intent's component is loaded and must be a
                        // Service; a missing class fails the test.
                        service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                                .asSubclass(Service.class), started).create();
                    } catch (ClassNotFoundException error) {
                        throw new AssertionError(error);
                    }
                    services.put(started.getComponent().getClassName(), service);
                }
                // The intent is attached before startCommand so onStartCommand gets this intent
                // rather than the one the service was built with, always with flags 0.
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
    }

    /** Idles for this long on the app's clock, letting the services' workers see it pass. */
    void pass(int seconds) {
        // Real time to wait, fixed at 2.5 seconds whatever seconds is.
        long end = System.currentTimeMillis() + 2500;
        // Moves the looper clock the whole amount at once, running everything due on the way;
        // pass(60) jumps 60 seconds, then await adds about another 2.5 s in 20 ms steps while
        // delivering any service starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        await(() -> System.currentTimeMillis() > end);
    }

    /** Answers Android's VPN consent screen, then its notification prompt. */
    void consent(boolean granted) {
        // The activity asked for consent with startActivityForResult; this is the intent it is
        // waiting on.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granted consent is also recorded so later VpnService.prepare calls return null, meaning
        // consent is already held; a refusal leaves the earlier prepare result.
        if (granted) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // The notification step runs only when the activity requested a permission; the grant is
        // applied to the app first so a check made inside the callback sees it, then the callback
        // is called directly because Robolectric shows no prompt.
        if (granted && shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        idle();
    }

    private static String texts(View view) {
        // Each TextView, buttons included, adds its text in brackets, and groups add their
        // children depth first, hidden views too; a title "A" above a button "B" gives "[A][B]".
        String result = view instanceof TextView ? "[" + ((TextView) view).getText() + "]" : "";
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                result += texts(((ViewGroup) view).getChildAt(index));
            }
        }
        return result;
    }

    static String texts(Activity activity) {
        // The null case covers a timeout before any screen was opened.
        return activity == null ? "no screen" : texts(activity.getWindow().getDecorView());
    }

    /** The first view in the tree, depth first, that passes the test. */
    private static View search(View view, Predicate<View> test) {
        // The root itself is tested first, and null comes back when no view passes.
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = search(((ViewGroup) view).getChildAt(index), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown view whose text or description is this. */
    static View find(Activity activity, String text) {
        // Only shown views match, meaning the view and every ancestor are visible and attached;
        // the text or content description must equal the given text exactly, not just contain it.
        return search(activity.getWindow().getDecorView(), view -> view.isShown()
                && (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))));
    }

    <T extends View> T first(Class<T> type) {
        // Unlike find, this does not require the view to be shown; with no match it returns null,
        // which cast lets through.
        return type.cast(search(activity.getWindow().getDecorView(), type::isInstance));
    }

    boolean shows(String text) {
        return find(activity, text) != null;
    }

    void tap(String text) {
        View view = find(activity, text);
        // Fails naming the missing text rather than with a null pointer.
        assertNotNull("No view shows " + text, view);
        // performClick runs the listener at once; idle then runs what the listener posted to the
        // main thread.
        view.performClick();
        idle();
    }

    /** The text of the notification with this id, or null while there is none. */
    String notice(int id) {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // The content text comes through the shadow and is turned into a String for comparison.
        return shown == null ? null : String.valueOf(shadowOf(shown).getContentText());
    }

    /** Checks that the open dialog asks this, then presses one of its buttons. */
    static void answer(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is used even if it is no longer showing, so the title check is what
        // ties it to the expected question.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // button is one of the AlertDialog.BUTTON_ constants, such as BUTTON_POSITIVE.
        dialog.getButton(button).performClick();
        idle();
    }

    void signIn(String code, boolean remember) {
        open();
        // The code goes into the first EditText on the screen.
        first(EditText.class).setText(code);
        // The auto sign-in option is toggled by a tap, so it is tapped only when remembering is
        // wanted.
        if (remember) tap("Автовход");
        tap("Войти");
        // app.api is set once the master accepts the code; a refused code leaves it null, so this
        // helper suits only codes meant to succeed.
        await(() -> app.api != null);
    }
}
