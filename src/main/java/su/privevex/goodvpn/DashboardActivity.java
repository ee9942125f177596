/*
 * Runs the single screen of a VPN client: sign-in with an access code, a home page with tunnel
 * controls and a location picker, and two sub-pages for tunnel routing and for the on-device
 * bypass. All views are built in code and rebuilt from scratch whenever the page changes. The
 * shared application object holds the session (api, catalog, selected server). TunnelService and
 * DirectService are read through snapshots, both on user actions and by a 450 ms poll. Background
 * work runs on one worker thread and reports back through the main handler, where a generation
 * counter discards results from an earlier session or page. Both services need Android's VPN
 * consent, and notification permission on newer systems, before they start.
 */
package su.privevex.goodvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DashboardActivity extends Activity {
    /**
     * Request code for the VpnService consent activity, matched in onActivityResult.
     */
    private static final int VPN_PERMISSION = 11;
    /**
     * Request code for the notification permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_PERMISSION = 12;
    /**
     * Every background result, delayed check and the poll are posted here; onDestroy clears all of
     * them with one call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so the saved-code read, login, app listing and location refresh run
     * strictly one after another and never on the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private GoodVpnApp app;

    private Typeface regular;
    private Typeface bold;
    private FrameLayout root;
    private LinearLayout shell;
    private LinearLayout header;
    private LinearLayout column;
    private TextView statusLine;
    private TextView notice;
    private EditText code;
    private CheckBox remember;
    private Button submit;
    private CheckBox filterAds;
    private GuardianView artwork;
    /**
     * Token for async work; jobs capture it and drop their result if it has changed. It is bumped
     * when a sign-in starts, when the session is cleared and on destroy.
     */
    private int generation;
    /**
     * Server waiting for the VPN consent and notification steps; at most one of this and
     * pendingDirect is set at a time, and both survive recreation through the saved instance
     * state.
     */
    private String pendingServer;
    private boolean pendingDirect;
    /**
     * Guards against a second sign-in while one is running; the auto sign-in also checks it.
     */
    private boolean loginPending;
    /**
     * Set while a location refresh is running so repeated taps start only one request.
     */
    private boolean locationPending;
    private boolean resumed;
    /**
     * Tunnel state seen when home was last rendered; the poll rebuilds home when the live state
     * differs from this or from previousDirect.
     */
    private String previousState = "";
    private enum Page { HOME, TUNNEL, DIRECT }
    private Page page = Page.HOME;
    private String previousDirect = "";
    private RouteSettings savedRoutes;
    /**
     * Route mode and package set being edited on the tunnel page. They are compared with
     * savedRoutes to decide whether Save is enabled and whether leaving needs a confirmation.
     */
    private String draftMode;
    private final LinkedHashSet<String> draftPackages = new LinkedHashSet<>();
    /**
     * Token for the app-picker load; every page change bumps it so a late list never opens a
     * dialog on another page.
     */
    private int pickerRequest;
    /**
     * Set after the user confirms sign-out while a service runs; the poll clears the session once
     * both services report idle.
     */
    private boolean exitPending;
    private TextView sectionStatus;
    private TextView modeDetail;
    private ProgressBar directProgress;
    private Button appPicker;
    private Button saveRoutes;
    private Button directButton;
    /**
     * elapsedRealtime deadline in ms for switching from the tunnel to the bypass; 0 means no
     * switch is waiting.
     */
    private long switchDeadline;
    /**
     * Unregisters the API 33+ back callback; non-null only while a section page is shown.
     */
    private Runnable removeSectionBack;

    /**
     * Opaque ARGB colours shared by all pages.
     */
    private static final int ACCENT = 0xffc5a6ff;
    private static final int INK = 0xff201532;
    private static final int PANEL = 0xff241c32;
    private static final int PAPER = 0xfff6f3ff;
    private static final int BG = 0xff13101d;
    private static final int EDGE = 0xff483a59;
    private static final int MUTED = 0xffc7bbd9;

    @Override
    public void onCreate(Bundle state) {
        // Order matters: the app reference, fonts and root must exist before any page is built.
        super.onCreate(state);
        app = (GoodVpnApp) getApplication();
        app.openedMain = true;
        regular = Typeface.createFromAsset(getAssets(), "CodecPro-Regular.ttf");
        bold = Typeface.createFromAsset(getAssets(), "CodecPro-Bold.ttf");
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // On API 30+ the window draws edge to edge and the root pads itself by the system bars,
        // display cutout and keyboard, so inputs stay above the soft keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        } else {
            // Older systems let the framework apply the system-bar insets instead.
            root.setFitsSystemWindows(true);
        }
        setContentView(root);
        // Pending requests are restored only while the session still exists; if the process was
        // recreated without it, the request is dropped and the user starts again from sign-in.
        if (state != null && app.api != null) {
            pendingServer = state.getString("pending-server");
            pendingDirect = state.getBoolean("pending-direct");
        }
        showInitial();
    }

    /**
     * Chooses the first page: a live session goes to home, or to the bypass page when a bypass
     * consent is still outstanding; otherwise it shows sign-in and tries the stored code.
     */
    private void showInitial() {
        if (isFinishing() || isDestroyed()) return;
        if (app.api != null && app.catalog != null) {
            if (pendingDirect) {
                renderBypass();
            } else {
                home();
            }
            return;
        }
        loginPage();
        // Captures the generation so a manual sign-in started meanwhile makes this read's result
        // obsolete.
        int request = generation;
        io.execute(() -> {
            String saved;
            try {
                saved = PrivateStore.savedCode(this);
            } catch (IOException caught) {
                main.post(() -> {
                    if (request == generation) alert(caught.getMessage());
                });
                return;
            }
            main.post(() -> {
                // Auto sign-in runs only when a stored code exists, the field is still empty and
                // no sign-in is already running; typing first wins.
                if (request != generation || saved == null || code == null
                        || code.length() > 0 || loginPending) return;
                code.setText(saved);
                remember.setChecked(true);
                signIn();
            });
        });
    }

    // Polls both services while the activity is visible and refreshes the current page.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The chain stops itself once paused; onResume starts a fresh one.
            if (!resumed) return;
            if (app.api != null) {
                TunnelService.Snapshot status = TunnelService.snapshot();
                DirectService.Snapshot direct = DirectService.snapshot();
                // Sign-out waits until both services are idle before clearing the session; until
                // then the current page keeps refreshing.
                if (exitPending && !working(status.state) && !directWorking(direct.state)) {
                    exitPending = false;
                    clearSession();
                } else if (page == Page.DIRECT) {
                    updateDirectStatus(status, direct);
                } else if (page == Page.TUNNEL) {
                    updateTunnelStatus(status);
                } else if (!status.state.equals(previousState)
                        || !direct.state.equals(previousDirect)) {
                    home();
                } else if ("connected".equals(status.state) && statusLine != null) {
                    setTextIfChanged(statusLine, connectionTime(status.started));
                }
            }
            // Re-posts itself, so one tick keeps a 450 ms loop alive while the activity is
            // resumed.
            main.postDelayed(this, 450);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting keeps exactly one poll chain running when the activity resumes
        // more than once.
        main.removeCallbacks(tick);
        main.post(tick);
        // If a bypass consent is still pending 1.8 s after resuming and the window has focus (no
        // consent dialog on top), the request is treated as unanswered and reset so the user can
        // try again.
        if (pendingDirect) {
            main.postDelayed(() -> {
                if (resumed && pendingDirect && hasWindowFocus()) {
                    pendingDirect = false;
                    alert("Android не подтвердил разрешение. Повторите проверку.");
                }
            }, 1800);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        main.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes every in-flight worker result drop itself before touching
        // views.
        generation++;
        if (removeSectionBack != null) {
            removeSectionBack.run();
            removeSectionBack = null;
        }
        main.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the running job and discards queued ones; their results would be
        // ignored anyway.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("pending-server", pendingServer);
        state.putBoolean("pending-direct", pendingDirect);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only when the shared artwork is attached to a page column; its height is recalculated
        // from the new screen size.
        if (artwork != null && artwork.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) artwork.getLayoutParams();
            params.height = dp(heroHeight());
            artwork.setLayoutParams(params);
        }
    }

    private int dp(float value) {
        // Converts dp to pixels and rounds; for example 16 dp at density 2.625 gives 42 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded rectangle; radius is in dp, and a stroke of 0 means no border, otherwise a 1 dp
     * border in that colour.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private Drawable touch(Drawable content) {
        // Wraps a background in a ripple tinted with translucent accent colour for touch feedback.
        return new RippleDrawable(ColorStateList.valueOf(0x33c6a6ff), content, null);
    }

    /**
     * Centered label in sp size; strong picks the bold font. Font padding is off so stacked texts
     * align tightly.
     */
    private TextView text(String value, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(strong ? bold : regular);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Primary buttons are accent pills with ink text; secondary ones are bordered panels with
     * light text. Icon 0 means none; the drawable is mutated before tinting so the tint does not
     * spread to other uses of the same resource.
     */
    private Button button(String label, boolean primary, int icon, View.OnClickListener action) {
        Button control = new Button(this);
        control.setAllCaps(false);
        control.setText(label);
        control.setTextSize(16);
        control.setTypeface(bold);
        control.setGravity(Gravity.CENTER);
        control.setTextColor(primary ? INK : PAPER);
        control.setBackground(touch(shape(primary ? ACCENT : PANEL,
                primary ? 0 : EDGE, primary ? 32 : 17)));
        control.setPadding(dp(16), dp(7), dp(16), dp(7));
        control.setMinHeight(dp(48));
        control.setMinimumHeight(dp(48));
        if (icon != 0) {
            Drawable drawable = getDrawable(icon).mutate();
            drawable.setTint(primary ? INK : ACCENT);
            control.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            control.setCompoundDrawablePadding(dp(6));
        }
        control.setOnClickListener(action);
        return control;
    }

    private ImageButton iconButton(String description, int icon, View.OnClickListener action) {
        ImageButton control = new ImageButton(this);
        control.setContentDescription(description);
        control.setImageResource(icon);
        control.setBackground(touch(shape(PANEL, EDGE, 13)));
        control.setPadding(dp(11), dp(11), dp(11), dp(11));
        control.setOnClickListener(action);
        return control;
    }

    /**
     * Adds a full-width child. Non-negative heights are dp, while negative ones are passed through
     * so MATCH_PARENT and WRAP_CONTENT keep their meaning. The top margin is in dp.
     */
    private void put(LinearLayout parent, View child, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height >= 0 ? dp(height) : height);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    /**
     * Clears the root and builds the common frame: header, a scroll area filling the rest, and a
     * centered column that each page fills. withHeader selects sign-out instead of support in the
     * header.
     */
    private void resetPage(boolean withHeader) {
        // The same GuardianView is reused across pages, and a view can have only one parent, so it
        // must be detached from the old column first.
        if (artwork != null && artwork.getParent() instanceof LinearLayout) {
            ((LinearLayout) artwork.getParent()).removeView(artwork);
        }
        root.removeAllViews();
        // Dropping references to the old page's views lets later callbacks (alert, the poll) see
        // null instead of writing into detached views.
        statusLine = null;
        code = null;
        notice = null;
        remember = null;
        submit = null;

        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xff241a35, 0xff1a1428, 0xff100d18}));
        root.addView(shell, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(8), dp(16), dp(6));
        put(shell, header, 62, 0);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.claws);
        header.addView(brand, dp(29), dp(29));
        TextView name = text("Хороший ВПН", 20, PAPER, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        name.setPadding(dp(9), 0, 0, 0);
        header.addView(name, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The header action depends on the page: signed-in pages offer sign-out, the sign-in page
        // offers support.
        header.addView(iconButton(withHeader ? "Выйти из профиля" : "Поддержка",
                withHeader ? R.drawable.ic_door : R.drawable.ic_chat,
                view -> { if (withHeader) logout(); else support(); }), dp(46), dp(46));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Weight 1 with zero height makes the scroll take all height left under the fixed 62 dp
        // header.
        shell.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout frame = new FrameLayout(this);
        scroll.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        Motion.enter(column);
        column.setPadding(dp(22), dp(6), dp(22), dp(24));
        frame.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // A local copy keeps the listener tied to this page's column even after the column field
        // is replaced.
        LinearLayout content = column;
        // Caps the content width on wide screens.
        frame.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Example: a 1000 px frame at density 2 gives min(1000, 1120) = 1000 px, while at
            // density 1 the column is capped at 560 px. Only changed widths trigger a new layout
            // pass.
            int width = Math.min(right - left, dp(560));
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) content.getLayoutParams();
            if (width > 0 && params.width != width) {
                params.width = width;
                content.setLayoutParams(params);
            }
        });
    }

    /**
     * Hero height in dp: 35% of screen height or 74% of width, whichever is smaller, kept within
     * 142–310. Example: 800×400 dp gives min(280, 296) = 280; 400×300 dp gives 140, raised to 142.
     */
    private int heroHeight() {
        int height = getResources().getConfiguration().screenHeightDp;
        int width = getResources().getConfiguration().screenWidthDp;
        int fromHeight = (int) (height * 0.35);
        int fromWidth = (int) (width * 0.74);
        return Math.max(142, Math.min(310, Math.min(fromHeight, fromWidth)));
    }

    private void hero(int art) {
        // Created once and reused on later pages, only its artwork changes.
        if (artwork == null) artwork = new GuardianView(this);
        artwork.setArtwork(art);
        put(column, artwork, heroHeight(), 0);
    }

    /**
     * Message area for the current page; hidden until alert gives it text. Its polite live region
     * lets accessibility services announce new messages.
     */
    private void noticeBox() {
        notice = text("", 14, 0xffffceda, false);
        notice.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        notice.setPadding(dp(14), dp(12), dp(14), dp(12));
        notice.setBackground(shape(0xff3f263a, 0xff74425e, 13));
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        put(column, notice, ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        notice.setVisibility(View.GONE);
    }

    /**
     * Shows an error-styled message, or hides the box for null or empty text. Colours are reset
     * each time because applyRoutes recolours the box green after a success. Does nothing on pages
     * without a notice box.
     */
    private void alert(String value) {
        if (notice == null) return;
        notice.setTextColor(0xffffceda);
        notice.setBackground(shape(0xff3f263a, 0xff74425e, 13));
        notice.setText(value);
        notice.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        if (notice.getVisibility() == View.VISIBLE) {
            View shown = notice;
            // After layout, scrolls the message into view, unless the page was rebuilt in between
            // (notice replaced) or it is not on screen.
            shown.post(() -> {
                if (shown == notice && shown.isShown()) {
                    Rect area = new Rect();
                    shown.getDrawingRect(area);
                    shown.requestRectangleOnScreen(area, false);
                }
            });
        }
    }

    private void loginPage() {
        page = Page.HOME;
        // Invalidates any app-list load still running for a previous page.
        pickerRequest++;
        // The sign-in page has no section to leave, so the API 33+ back callback is dropped and
        // back behaves normally.
        if (removeSectionBack != null) {
            removeSectionBack.run();
            removeSectionBack = null;
        }
        resetPage(false);
        hero(R.drawable.welcome);
        put(column, text("Вход в ВПН", 31, PAPER, true),
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        TextView label = text("Код доступа", 14, MUTED, false);
        label.setGravity(Gravity.START);
        put(column, label, ViewGroup.LayoutParams.WRAP_CONTENT, 19);

        LinearLayout field = new LinearLayout(this);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setBackground(shape(PANEL, EDGE, 15));
        field.setPadding(dp(12), 0, dp(4), 0);
        put(column, field, 52, 6);
        code = new EditText(this);
        // Saving is off so the typed code is not kept in the view's saved state.
        code.setSaveEnabled(false);
        code.setSingleLine(true);
        code.setTextSize(17);
        code.setTextColor(PAPER);
        code.setHintTextColor(0xff9f90b0);
        code.setHint("Введите ключ");
        // Password input without suggestions, capped at 512 characters, with autofill off on API
        // 26+.
        code.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setTransformationMethod(PasswordTransformationMethod.getInstance());
        code.setTypeface(regular);
        code.setBackground(null);
        code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(512)});
        code.setImeOptions(EditorInfo.IME_ACTION_GO);
        if (Build.VERSION.SDK_INT >= 26) {
            code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        code.setContentDescription("Код доступа");
        field.addView(code, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ImageButton reveal = iconButton("Показать ключ", R.drawable.ic_eye, view -> {
            // Switching the transformation method resets the selection, so the cursor is restored
            // and clamped to the text length.
            int cursor = code.getSelectionEnd();
            boolean hidden = code.getTransformationMethod() != null;
            code.setTransformationMethod(hidden
                    ? null : PasswordTransformationMethod.getInstance());
            code.setSelection(Math.max(0, Math.min(code.length(), cursor)));
            view.setContentDescription(hidden ? "Скрыть ключ" : "Показать ключ");
        });
        reveal.setBackground(touch(shape(0, 0, 12)));
        field.addView(reveal, dp(44), dp(44));

        remember = new CheckBox(this);
        remember.setText("Автовход");
        remember.setTextColor(PAPER);
        remember.setTypeface(regular);
        remember.setButtonTintList(ColorStateList.valueOf(ACCENT));
        put(column, remember, 46, 3);

        submit = button("Войти", true, 0, view -> signIn());
        put(column, submit, 54, 0);
        // The keyboard's Go action submits, the same as the button.
        code.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_GO) return false;
            signIn();
            return true;
        });
        noticeBox();
        Button details = button("Данные входа", false, 0, view -> new AlertDialog.Builder(this)
                .setTitle("Данные входа")
                .setMessage("Мастер сохраняет время и результат входа, IP, ID установки, версию GoodVPN и сведения о системе Android. Для действующего ключа виден его ID. Администратор использует эти данные для проверки доступа и блокировок.")
                .setPositiveButton("Понятно", null).show());
        details.setTextSize(13);
        details.setTextColor(MUTED);
        details.setBackground(touch(shape(0, 0, 12)));
        put(column, details, 46, 3);
        // Focus goes to the column so the code field is not focused and the keyboard does not open
        // on its own.
        column.setFocusableInTouchMode(true);
        column.requestFocus();
    }

    /**
     * Validates the code, then logs in on the worker. On success it stores or clears the
     * remembered code and installs the session; on failure it re-enables the button and shows the
     * message.
     */
    private void signIn() {
        if (loginPending || code == null) return;
        String licence = code.getText().toString().trim();
        // The checkbox and text are read on the UI thread before the worker starts, because views
        // must not be touched from the worker.
        boolean saveCode = remember.isChecked();
        if (licence.isEmpty()) {
            alert("Введите ключ доступа.");
            code.requestFocus();
            return;
        }
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(code.getWindowToken(), 0);
        // A new generation makes any older auto sign-in or stored-code result stale.
        int request = ++generation;
        loginPending = true;
        submit.setEnabled(false);
        submit.setText("Проверяем ключ…");
        alert("");
        io.execute(() -> {
            try {
                MasterApi api = new MasterApi(this, licence);
                MasterApi.Catalog catalog = api.login();
                String storageError = "";
                // When Remember is unchecked, null is passed to PrivateStore.remember.
                try {
                    PrivateStore.remember(this, saveCode ? licence : null);
                } catch (IOException caught) {
                    // A storage failure does not fail the login; its message is shown after home
                    // is built.
                    storageError = caught.getMessage();
                }
                String finalStorageError = storageError;
                main.post(() -> {
                    if (request != generation) return;
                    loginPending = false;
                    app.api = api;
                    app.catalog = catalog;
                    // Each new login starts from the catalog's default server.
                    app.selected = catalog.defaultServer;
                    home();
                    if (!finalStorageError.isEmpty()) alert(finalStorageError);
                });
            } catch (IOException caught) {
                main.post(() -> {
                    if (request != generation) return;
                    loginPending = false;
                    submit.setEnabled(true);
                    submit.setText("Войти");
                    alert(caught.getMessage());
                });
            }
        });
    }

    /**
     * True while the tunnel occupies the VPN slot, including its transitions; idle and error
     * states return false.
     */
    private static boolean working(String state) {
        return "connecting".equals(state) || "connected".equals(state) || "disconnecting".equals(state);
    }

    /**
     * Bypass counterpart of working(): checking, active and stopping count as running.
     */
    private static boolean directWorking(String state) {
        return "checking".equals(state) || "active".equals(state) || "stopping".equals(state);
    }

    private String connectionTime(long started) {
        // Elapsed time since started, clamped at 0. Example: 3725 s gives 01:02:05; hours keep
        // growing past 99.
        long seconds = Math.max(0, (SystemClock.elapsedRealtime() - started) / 1000);
        return String.format(Locale.ROOT, "ВПН подключён  ·  %02d:%02d:%02d",
                seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Rebuilds home from fresh snapshots. The bypass takes priority over tunnel states in the
     * title, status and main button. The chooser is locked while the tunnel is up or changing, and
     * an error is shown, tunnel first.
     */
    private void home() {
        // Without a session home is impossible, so this falls back to sign-in.
        if (app.api == null || app.catalog == null) {
            loginPage();
            return;
        }
        page = Page.HOME;
        pickerRequest++;
        if (removeSectionBack != null) {
            removeSectionBack.run();
            removeSectionBack = null;
        }
        // Section-page views are forgotten so updates meant for a section cannot reach detached
        // views.
        appPicker = null;
        saveRoutes = null;
        directButton = null;
        sectionStatus = null;
        modeDetail = null;
        TunnelService.Snapshot status = TunnelService.snapshot();
        // Recorded so the poll can spot the next state change and rebuild.
        previousState = status.state;
        DirectService.Snapshot direct = DirectService.snapshot();
        previousDirect = direct.state;
        boolean connected = "connected".equals(status.state);
        boolean changing = "connecting".equals(status.state)
                || "disconnecting".equals(status.state);
        // While the tunnel runs, the selection follows its actual server if that server is in the
        // catalog.
        if (working(status.state) && app.catalog.locations.containsKey(status.server)) {
            app.selected = status.server;
        }
        resetPage(true);
        hero(connected ? R.drawable.guardian : R.drawable.offline);
        put(column, text(directWorking(direct.state) ? "Обход без ВПН"
                        : connected ? "aktivist".equals(app.catalog.role)
                            ? "Discord подключён" : "Вы под защитой"
                        : "connecting".equals(status.state) ? "Подключаем ВПН"
                        : "disconnecting".equals(status.state) ? "Отключаем ВПН"
                        : "Подключите ВПН",
                        31, PAPER, true), ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        statusLine = text(directWorking(direct.state) ? directStatus(direct)
                        : connected ? connectionTime(status.started)
                        : "connecting".equals(status.state) ? "Устанавливаем соединение"
                        : "disconnecting".equals(status.state) ? "Завершаем подключение"
                        : "ВПН отключён", 15, MUTED, false);
        put(column, statusLine, ViewGroup.LayoutParams.WRAP_CONTENT, 8);

        Button action = button(directWorking(direct.state) ? "Управлять обходом"
                : "connecting".equals(status.state) ? "Отмена"
                : connected ? "Отключить"
                : "disconnecting".equals(status.state) ? "Отключаем…"
                : "Подключить", true, R.drawable.ic_power, view -> {
            // Fresh snapshots are read on click because this page can be up to one poll interval
            // out of date.
            DirectService.Snapshot current = DirectService.snapshot();
            if (directWorking(current.state)) {
                renderBypass();
                return;
            }
            if (working(TunnelService.snapshot().state)) TunnelService.disconnect(this);
            else requestConnect();
        });
        // Stays disabled while disconnecting; connecting can be cancelled with the same button.
        action.setEnabled(!"disconnecting".equals(status.state));
        put(column, action, 55, 18);

        MasterApi.Location current = app.catalog.locations.get(app.selected);
        LinearLayout chooser = new LinearLayout(this);
        chooser.setGravity(Gravity.CENTER_VERTICAL);
        chooser.setPadding(dp(16), dp(7), dp(16), dp(7));
        chooser.setBackground(touch(shape(PANEL, EDGE, 18)));
        // Location cannot change while the tunnel is connected or changing; chooseLocation repeats
        // the check.
        chooser.setEnabled(!changing && !connected);
        chooser.setOnClickListener(view -> chooseLocation());
        chooser.setContentDescription("Выбрать локацию");
        // current is null when the selected id is missing from the catalog, and a placeholder is
        // shown.
        TextView flag = text(current == null ? "◎" : flag(current.country), 29, PAPER, false);
        chooser.addView(flag, dp(40), ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        labels.setPadding(dp(12), 0, dp(6), 0);
        chooser.addView(labels, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView name = text(current == null ? "Выберите локацию" : current.name,
                17, PAPER, true);
        name.setGravity(Gravity.START);
        labels.addView(name);
        TextView city = text(current == null ? "" : current.city, 14, MUTED, false);
        city.setGravity(Gravity.START);
        labels.addView(city);
        chooser.addView(text("›", 24, MUTED, false));
        put(column, chooser, 72, 17);

        LinearLayout sections = new LinearLayout(this);
        put(column, sections, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
        sections.addView(sectionButton("Туннель", R.drawable.ic_tunnel, view -> renderTunnel()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Local layout params for the second section button.
        LinearLayout.LayoutParams directParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        directParams.leftMargin = dp(8);
        sections.addView(sectionButton("Обход без ВПН", R.drawable.ic_direct,
                view -> renderBypass()), directParams);

        Button support = button("Поддержка", false, R.drawable.ic_chat, view -> support());
        support.setBackground(touch(shape(0, 0, 12)));
        put(column, support, 48, 3);
        noticeBox();
        // A tunnel error wins; a bypass error is shown only while the tunnel is not running.
        if ("error".equals(status.state)) {
            alert(status.error);
        } else if ("error".equals(direct.state) && !working(status.state)) {
            alert(direct.error);
        }
    }

    private Button sectionButton(String label, int icon, View.OnClickListener action) {
        // Secondary button restyled with its icon above the label.
        Button control = button(label, false, 0, action);
        control.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        control.setCompoundDrawablePadding(dp(6));
        control.setTextSize(15);
        control.setPadding(dp(4), dp(12), dp(4), dp(12));
        return control;
    }

    /**
     * Starts a section page: sets the page, rebuilds the frame, adds back, icon, title and a live
     * status line. Callers fill in the cards below.
     */
    private void sectionHeader(Page value, String title, int icon) {
        page = value;
        resetPage(true);
        // On API 33+ a back callback is registered once per visit; returning to home or sign-in,
        // or destroying the activity, unregisters it.
        if (Build.VERSION.SDK_INT >= 33 && removeSectionBack == null) {
            OnBackInvokedCallback callback = () -> leaveSection();
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            dispatcher.registerOnBackInvokedCallback(0, callback);
            removeSectionBack = () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
        Button back = button("Назад", false, R.drawable.ic_back, view -> leaveSection());
        back.setBackground(touch(shape(0, 0, 12)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        layout.gravity = Gravity.START;
        column.addView(back, layout);
        ImageView art = new ImageView(this);
        art.setImageResource(icon);
        LinearLayout.LayoutParams artLayout = new LinearLayout.LayoutParams(dp(42), dp(42));
        artLayout.topMargin = dp(16);
        column.addView(art, artLayout);
        put(column, text(title, 31, PAPER, true), ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        sectionStatus = text("", 15, MUTED, false);
        sectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        put(column, sectionStatus, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
    }

    private void leaveSection() {
        // Leaving cancels any pending tunnel-to-bypass switch.
        switchDeadline = 0;
        // Unsaved tunnel edits need confirmation; otherwise home is shown at once.
        if (page == Page.TUNNEL && routesChanged()) {
            new AlertDialog.Builder(this)
                    .setTitle("Выйти без сохранения?")
                    .setMessage("Выбранные настройки туннеля ещё не применены.")
                    .setNegativeButton("Остаться", null)
                    .setPositiveButton("Выйти", (dialog, value) -> home()).show();
            return;
        }
        home();
    }

    @Override
    public void onBackPressed() {
        // Before API 33 the system back key is caught here on section pages; newer systems use the
        // registered callback.
        if (Build.VERSION.SDK_INT < 33 && page != Page.HOME) {
            leaveSection();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Bordered card added to the column with a heading; callers add the body.
     */
    private LinearLayout sectionCard(String title) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        box.setBackground(shape(PANEL, EDGE, 19));
        put(column, box, ViewGroup.LayoutParams.WRAP_CONTENT, 22);
        TextView heading = text(title, 19, PAPER, true);
        heading.setGravity(Gravity.START);
        put(box, heading, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        return box;
    }

    private TextView cardBody(LinearLayout box, String body) {
        TextView view = text(body, 15, MUTED, false);
        view.setGravity(Gravity.START);
        view.setLineSpacing(dp(2), 1);
        put(box, view, ViewGroup.LayoutParams.WRAP_CONTENT, 9);
        return view;
    }

    /**
     * Tunnel page: route mode and app list (unless the role is "aktivist"), the DNS filter switch
     * and Save. Edits stay in drafts until applyRoutes stores them.
     */
    private void renderTunnel() {
        sectionHeader(Page.TUNNEL, "Туннель", R.drawable.ic_tunnel);
        // For role "aktivist" no route choices are offered and savedRoutes stays null.
        // routesChanged, the Save rule and applyRoutes then deal only with the filter.
        boolean discordOnly = "aktivist".equals(app.catalog.role);
        LinearLayout routeBox = sectionCard(discordOnly
                ? "Маршрутизация Discord" : "Приложения в туннеле");
        savedRoutes = null;
        appPicker = null;
        saveRoutes = null;
        modeDetail = null;
        if (discordOnly) {
            cardBody(routeBox, "Через ВПН подключается только Discord. Остальные приложения используют обычное соединение.");
        } else {
            // Drafts start as a copy of the stored settings, so leaving without saving discards
            // them.
            savedRoutes = RouteSettings.read(this);
            draftMode = savedRoutes.mode;
            draftPackages.clear();
            draftPackages.addAll(savedRoutes.packages);
            RadioGroup choices = new RadioGroup(this);
            choices.setOrientation(LinearLayout.VERTICAL);
            put(routeBox, choices, ViewGroup.LayoutParams.WRAP_CONTENT, 8);
            String[] modes = {"all", "only", "except"};
            String[] labels = {"Все приложения", "Только выбранные", "Кроме выбранных"};
            for (int index = 0; index < modes.length; index++) {
                RadioButton option = new RadioButton(this);
                option.setText(labels[index]);
                option.setTag(modes[index]);
                // RadioGroup tracks checked buttons by id, so each option gets a unique generated
                // one.
                option.setId(View.generateViewId());
                option.setTextColor(PAPER);
                option.setTypeface(regular);
                option.setTextSize(16);
                option.setMinHeight(dp(48));
                option.setButtonTintList(ColorStateList.valueOf(ACCENT));
                choices.addView(option);
                // The stored mode is checked before the listener is attached, so building the page
                // triggers no change callback.
                if (modes[index].equals(draftMode)) choices.check(option.getId());
            }
            modeDetail = cardBody(routeBox, "");
            appPicker = button("Выбрать приложения", false, 0, view -> chooseApps());
            put(routeBox, appPicker, ViewGroup.LayoutParams.WRAP_CONTENT, 12);
            choices.setOnCheckedChangeListener((group, value) -> {
                RadioButton selected = group.findViewById(value);
                if (selected == null) return;
                draftMode = (String) selected.getTag();
                alert("");
                updateRouteChoices();
            });
            updateRouteChoices();
        }

        LinearLayout dns = sectionCard("Фильтр DNS");
        filterAds = new CheckBox(this);
        filterAds.setText("Антиреклама");
        filterAds.setTextColor(PAPER);
        filterAds.setTypeface(regular);
        filterAds.setTextSize(16);
        filterAds.setMinHeight(dp(48));
        filterAds.setButtonTintList(ColorStateList.valueOf(ACCENT));
        filterAds.setChecked(RouteSettings.filterEnabled(this));
        put(dns, filterAds, ViewGroup.LayoutParams.WRAP_CONTENT, 4);
        cardBody(dns, "Блокирует рекламные домены и трекеры для приложений в туннеле. Приложения со своим DNS могут пропускать рекламу.");
        // Toggling the filter only re-checks whether Save should be enabled; nothing is stored
        // yet.
        filterAds.setOnCheckedChangeListener((view, checked) ->
                updateTunnelStatus(TunnelService.snapshot()));

        saveRoutes = button("Сохранить", true, 0, view -> confirmRoutes());
        put(column, saveRoutes, 53, 18);
        noticeBox();
        updateTunnelStatus(TunnelService.snapshot());
    }

    /**
     * True when the filter box differs from the stored flag, or when routes are editable and the
     * draft mode or package set differs. Set equality ignores order.
     */
    private boolean routesChanged() {
        if (filterAds != null && filterAds.isChecked() != RouteSettings.filterEnabled(this)) {
            return true;
        }
        return savedRoutes != null && (!savedRoutes.mode.equals(draftMode)
                || !savedRoutes.packages.equals(draftPackages));
    }

    /**
     * Needs modeDetail and appPicker, so it runs only when route choices were built. The picker is
     * hidden for mode "all", and its label shows how many apps are picked.
     */
    private void updateRouteChoices() {
        boolean all = "all".equals(draftMode);
        modeDetail.setText(all
                ? "Приложения используют выбранный сервер ВПН."
                : "only".equals(draftMode)
                ? draftPackages.isEmpty()
                    ? "Выберите хотя бы одно приложение для туннеля."
                    : "Через ВПН идут только отмеченные приложения."
                : "Отмеченные приложения подключаются напрямую.");
        appPicker.setVisibility(all ? View.GONE : View.VISIBLE);
        appPicker.setText(draftPackages.isEmpty() ? "Выбрать приложения"
                : "Выбрано приложений: " + draftPackages.size());
        updateTunnelStatus(TunnelService.snapshot());
    }

    /**
     * Skips identical text so the 450 ms poll does not cause a relayout or re-announce live
     * regions.
     */
    private static void setTextIfChanged(TextView view, String value) {
        if (!value.contentEquals(view.getText())) {
            view.setText(value);
        }
    }

    /**
     * Shows the tunnel state on the section line, an error showing its own message. Save is
     * enabled only with unsaved changes, no transition in progress, and at least one app when the
     * mode is "only".
     */
    private void updateTunnelStatus(TunnelService.Snapshot status) {
        String sectionText;
        switch (status.state) {
            case "connecting":
                sectionText = "Подключаем туннель…";
                break;
            case "disconnecting":
                sectionText = "Отключаем туннель…";
                break;
            case "connected":
                sectionText = "Туннель подключён";
                break;
            case "error":
                sectionText = status.error;
                break;
            default:
                sectionText = "Туннель отключён";
                break;
        }
        setTextIfChanged(sectionStatus, sectionText);
        if (saveRoutes != null) {
            saveRoutes.setEnabled(routesChanged()
                    && !"connecting".equals(status.state)
                    && !"disconnecting".equals(status.state)
                    && (savedRoutes == null || !"only".equals(draftMode) || !draftPackages.isEmpty()));
        }
    }

    private void chooseApps() {
        // Both tokens are captured; the result is used only if no page change or new session
        // happened and the tunnel page is still showing.
        int request = ++pickerRequest;
        int requestGeneration = generation;
        // Disabled until the list arrives, which also prevents parallel loads.
        appPicker.setEnabled(false);
        io.execute(() -> {
            List<RouteSettings.App> apps;
            try {
                apps = RouteSettings.applications(this);
            } catch (RuntimeException caught) {
                main.post(() -> {
                    if (request != pickerRequest || requestGeneration != generation
                            || page != Page.TUNNEL || appPicker == null) return;
                    appPicker.setEnabled(true);
                    alert("Не удалось получить список приложений.");
                });
                return;
            }
            main.post(() -> {
                if (request != pickerRequest || requestGeneration != generation
                        || page != Page.TUNNEL || appPicker == null) return;
                appPicker.setEnabled(true);
                if (apps.isEmpty()) {
                    alert("Не удалось найти приложения с экраном запуска.");
                    return;
                }
                String[] labels = new String[apps.size()];
                boolean[] checked = new boolean[apps.size()];
                // Choices go into a copy; Cancel drops it, and only Done replaces the draft set.
                LinkedHashSet<String> temporary = new LinkedHashSet<>();
                for (int index = 0; index < apps.size(); index++) {
                    RouteSettings.App item = apps.get(index);
                    // Label above id, so apps with the same label can be told apart.
                    labels[index] = item.label + "\n" + item.id;
                    checked[index] = draftPackages.contains(item.id);
                    if (checked[index]) temporary.add(item.id);
                }
                new AlertDialog.Builder(this)
                        .setTitle("Приложения")
                        .setMultiChoiceItems(labels, checked, (dialog, value, selected) -> {
                            String id = apps.get(value).id;
                            if (selected) {
                                temporary.add(id);
                            } else {
                                temporary.remove(id);
                            }
                        })
                        .setPositiveButton("Готово", (dialog, value) -> {
                            draftPackages.clear();
                            draftPackages.addAll(temporary);
                            updateRouteChoices();
                        })
                        .setNegativeButton("Отмена", null).show();
            });
        });
    }

    private void confirmRoutes() {
        // A connected tunnel must briefly reconnect to apply settings, so the user confirms first;
        // otherwise settings are applied directly.
        if ("connected".equals(TunnelService.snapshot().state)) {
            new AlertDialog.Builder(this)
                    .setTitle("Переподключить туннель?")
                    .setMessage("Чтобы применить настройки, GoodVPN ненадолго отключит туннель.")
                    .setPositiveButton("Применить", (dialog, value) -> applyRoutes())
                    .setNegativeButton("Отмена", null).show();
        } else {
            applyRoutes();
        }
    }

    /**
     * Refused during a transition. Otherwise it stores routes (if editable) and the filter,
     * re-reads what was stored, applies it to a connected tunnel and shows a green confirmation.
     * Validation errors from RouteSettings are shown as their messages.
     */
    private void applyRoutes() {
        TunnelService.Snapshot status = TunnelService.snapshot();
        if ("connecting".equals(status.state) || "disconnecting".equals(status.state)) {
            alert("Дождитесь завершения подключения.");
            return;
        }
        try {
            if (savedRoutes != null) {
                RouteSettings.save(this, draftMode, draftPackages);
                // Re-read after saving so later change checks compare with what is actually
                // stored.
                savedRoutes = RouteSettings.read(this);
            }
            RouteSettings.setFilter(this, filterAds.isChecked());
            if ("connected".equals(status.state)) TunnelService.applyRoutes(this);
            if (savedRoutes != null) {
                updateRouteChoices();
            } else {
                updateTunnelStatus(TunnelService.snapshot());
            }
            alert("Настройки туннеля сохранены.");
            // Must follow alert, since alert resets the box to error colours.
            notice.setTextColor(0xffc7eed8);
            notice.setBackground(shape(0xff20362d, 0xff365747, 13));
        } catch (IllegalArgumentException | IllegalStateException caught) {
            alert(caught.getMessage());
        }
    }

    /**
     * Short label for each bypass state; unknown states read as off.
     */
    private static String directStatus(DirectService.Snapshot status) {
        switch (status.state) {
            case "checking": return "Проверяем подключение…";
            case "active": return "Обход включён";
            case "stopping": return "Отключаем обход…";
            case "error": return "Не удалось включить обход";
            default: return "Обход отключён";
        }
    }

    /**
     * Bypass page with a progress bar and one button. The button cancels a pending tunnel switch,
     * stops a checking or active bypass, or starts a new check.
     */
    private void renderBypass() {
        sectionHeader(Page.DIRECT, "Обход без ВПН", R.drawable.ic_direct);
        LinearLayout box = sectionCard("Прямое подключение");
        cardBody(box, "Общие правила для Discord и YouTube действуют во всех приложениях. Трафик обрабатывается на устройстве, ваш IP сохраняется.");
        modeDetail = cardBody(box, "");
        modeDetail.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        directProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        directProgress.setIndeterminate(true);
        directProgress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        put(box, directProgress, 8, 12);
        directButton = button("Проверить и включить", true, R.drawable.ic_power, view -> {
            DirectService.Snapshot status = DirectService.snapshot();
            if (switchDeadline != 0) {
                switchDeadline = 0;
                alert("Проверка отменена.");
            } else if ("checking".equals(status.state) || "active".equals(status.state)) {
                DirectService.stop(this);
            } else {
                requestDirect();
            }
            // Redrawn at once instead of waiting for the next poll.
            updateDirectStatus(TunnelService.snapshot(), DirectService.snapshot());
        });
        put(column, directButton, 55, 18);
        noticeBox();
        updateDirectStatus(TunnelService.snapshot(), DirectService.snapshot());
    }

    private void updateDirectStatus(TunnelService.Snapshot vpn, DirectService.Snapshot status) {
        boolean vpnBusy = working(vpn.state);
        // After the tunnel was asked to stop, retry the bypass once it is down or give up on timeout.
        if (switchDeadline != 0) {
            if (SystemClock.elapsedRealtime() >= switchDeadline) {
                switchDeadline = 0;
                alert("ВПН ещё не отключился. Дождитесь отключения и повторите проверку.");
            } else if (!vpnBusy && resumed) {
                switchDeadline = 0;
                requestDirect();
                return;
            }
        }

        String sectionText = directStatus(status);
        String detailText;
        String buttonText = "Отменить проверку";
        switch (status.state) {
            case "active":
                detailText = status.detail;
                buttonText = "Отключить обход";
                break;
            case "checking":
                detailText = status.detail;
                break;
            case "stopping":
                buttonText = "Отключаем…";
                detailText = "Завершаем локальное подключение.";
                break;
            // For idle and error states the text depends on priority: consent pending, then tunnel
            // switch pending, then tunnel running, then ready (with the error text if the last
            // attempt failed).
            default:
                if (pendingDirect) {
                    buttonText = "Ожидаем разрешение…";
                    sectionText = "Разрешение Android";
                    detailText = "Подтвердите локальное подключение в окне Android.";
                } else if (switchDeadline != 0) {
                    sectionText = "Отключаем ВПН…";
                    detailText = "После отключения проверим доступ.";
                } else if (vpnBusy) {
                    buttonText = "Перейти к обходу";
                    detailText = "Сейчас работает ВПН. Для проверки потребуется его отключить.";
                } else {
                    buttonText = "Проверить и включить";
                    detailText = "error".equals(status.state) ? status.error
                            : "Android может запросить разрешение на локальное ВПН-подключение. Удалённый сервер не используется.";
                }
                break;
        }

        setTextIfChanged(sectionStatus, sectionText);
        setTextIfChanged(modeDetail, detailText);
        setTextIfChanged(directButton, buttonText);
        boolean stopping = "stopping".equals(status.state);
        // Progress shows for any wait: consent, tunnel switch, stopping or checking.
        directProgress.setVisibility(pendingDirect || switchDeadline != 0 || stopping
                || "checking".equals(status.state) ? View.VISIBLE : View.GONE);
        // Disabled only while stopping or while consent is pending; a tunnel switch can still be
        // cancelled. Dimmed to 60% when disabled.
        directButton.setEnabled(!stopping && !pendingDirect);
        directButton.setAlpha(directButton.isEnabled() ? 1 : .6f);
    }

    // Builds the flag emoji from the two-letter country code using regional indicator symbols.
    private String flag(String country) {
        // Expects two uppercase ASCII letters; each maps to its regional indicator. Example: "DE"
        // gives 0x1F1E6+3 and 0x1F1E6+4.
        return new String(Character.toChars(0x1f1e6 + country.charAt(0)
                - 'A')) + new String(Character.toChars(0x1f1e6
                + country.charAt(1) - 'A'));
    }

    /**
     * Refreshes the catalog on the worker, then opens a single-choice dialog. Ignored while a
     * refresh is running or the tunnel is up.
     */
    private void chooseLocation() {
        if (locationPending || app.api == null || working(TunnelService.snapshot().state)) return;
        int requestGeneration = generation;
        // Captured so the worker uses this session's client even if the field changes later.
        MasterApi api = app.api;
        locationPending = true;
        io.execute(() -> {
            try {
                MasterApi.Catalog fresh = api.locations();
                main.post(() -> {
                    if (requestGeneration != generation) return;
                    locationPending = false;
                    // The pending flag is cleared first; if the tunnel started while loading, no
                    // dialog opens.
                    if (working(TunnelService.snapshot().state)) return;
                    app.catalog = fresh;
                    // The selection is kept if the fresh catalog still has it, otherwise the
                    // default server is used.
                    if (!app.catalog.locations.containsKey(app.selected)) {
                        app.selected = fresh.defaultServer;
                    }
                    ArrayList<MasterApi.Location> locations =
                            new ArrayList<>(app.catalog.locations.values());
                    String[] labels = new String[locations.size()];
                    // Stays 0 when the current id is not found, so the first location is marked.
                    int active = 0;
                    for (int index = 0; index < locations.size(); index++) {
                        MasterApi.Location item = locations.get(index);
                        labels[index] = flag(item.country) + "    "
                                + item.name + " · " + item.city;
                        if (item.id.equals(app.selected)) active = index;
                    }
                    new AlertDialog.Builder(this).setTitle("Локация")
                            .setSingleChoiceItems(labels, active, (dialog, value) -> {
                                // Picking rebuilds home so the chooser shows the new location.
                                app.selected = locations.get(value).id;
                                dialog.dismiss();
                                home();
                            }).setNegativeButton("Закрыть", null).show();
                });
            } catch (IOException caught) {
                main.post(() -> {
                    if (requestGeneration != generation) return;
                    locationPending = false;
                    alert(caught.getMessage());
                });
            }
        });
    }

    private void requestConnect() {
        // Only one consent flow at a time, and only with a session and a selected server.
        if (app.api == null || app.selected == null || pendingServer != null || pendingDirect) return;
        if (directWorking(DirectService.snapshot().state)) {
            alert("Сначала отключите обход без ВПН.");
            return;
        }
        pendingServer = app.selected;
        requestVpnConsent();
    }

    /**
     * Starts a bypass check. A running tunnel is first confirmed and disconnected, with a 20 s
     * deadline after which updateDirectStatus retries or gives up; otherwise it asks for VPN
     * consent.
     */
    private void requestDirect() {
        if (app.api == null) {
            alert("Войдите в GoodVPN заново.");
            return;
        }
        if (pendingDirect || pendingServer != null) {
            alert("Завершите запрос разрешения Android.");
            return;
        }
        if (directWorking(DirectService.snapshot().state)) return;
        alert("");
        if (working(TunnelService.snapshot().state)) {
            new AlertDialog.Builder(this)
                    .setTitle("Отключить ВПН?")
                    .setMessage("Для проверки GoodVPN отключит текущий туннель. Сайты будут видеть ваш обычный IP.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Отключить и проверить", (dialog, value) -> {
                        // The dialog can outlive the page or session, so both are checked again
                        // before acting.
                        if (page != Page.DIRECT || app.api == null) return;
                        switchDeadline = SystemClock.elapsedRealtime() + 20_000;
                        TunnelService.disconnect(this);
                        updateDirectStatus(TunnelService.snapshot(), DirectService.snapshot());
                    }).show();
            return;
        }
        pendingDirect = true;
        updateDirectStatus(TunnelService.snapshot(), DirectService.snapshot());
        requestVpnConsent();
    }

    private void requestVpnConsent() {
        try {
            // prepare returns null when consent was already given, and the flow continues without
            // the system dialog.
            Intent consent = VpnService.prepare(this);
            if (consent != null) startActivityForResult(consent, VPN_PERMISSION);
            else afterConsent();
        } catch (RuntimeException caught) {
            // Any failure clears both pending requests so new attempts are not blocked.
            pendingServer = null;
            pendingDirect = false;
            alert("Android не разрешил запуск подключения.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != VPN_PERMISSION) return;
        if (result == Activity.RESULT_OK) {
            afterConsent();
        } else {
            // Denial or dismissal of the consent screen cancels whichever request was waiting.
            pendingServer = null;
            pendingDirect = false;
            alert("Подключение отменено.");
        }
    }

    /**
     * On API 33+ notification permission is asked once; the "asked-notifications" flag stops later
     * prompts. Either way the selected service then starts.
     */
    private void afterConsent() {
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (!preferences.getBoolean("asked-notifications", false)) {
                preferences.edit().putBoolean("asked-notifications", true).apply();
                requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION);
                return;
            }
        }
        startSelectedService();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // Continues whether or not notifications were granted.
        if (request == NOTIFICATION_PERMISSION) startSelectedService();
    }

    /**
     * Starts whatever the consent was for. A bypass request is handled first; otherwise the
     * pending server is taken, so a repeat call does nothing. Each path checks the session and
     * that the other service is off.
     */
    private void startSelectedService() {
        if (pendingDirect) {
            pendingDirect = false;
            if (app.api == null) {
                alert("Войдите в GoodVPN заново.");
                return;
            }
            if (working(TunnelService.snapshot().state)) {
                alert("Сначала отключите ВПН.");
                return;
            }
            try {
                DirectService.start(this);
                // On the bypass page only the status is redrawn; elsewhere home is rebuilt.
                if (page == Page.DIRECT) {
                    updateDirectStatus(TunnelService.snapshot(), DirectService.snapshot());
                } else {
                    home();
                }
            } catch (RuntimeException caught) {
                alert("Не удалось запустить локальное подключение.");
            }
            return;
        }
        String server = pendingServer;
        pendingServer = null;
        // The server must still be in the current catalog, since the catalog may have been
        // refreshed while consent was shown.
        if (server == null || app.api == null || !app.catalog.locations.containsKey(server)) return;
        if (directWorking(DirectService.snapshot().state)) {
            alert("Сначала отключите обход без ВПН.");
            return;
        }
        try {
            TunnelService.connect(this, server);
            home();
        } catch (RuntimeException caught) {
            alert("Не удалось запустить службу ВПН.");
        }
    }

    /**
     * Signs out at once when both services are idle. Otherwise, after confirmation, it stops them
     * and sets exitPending so the poll finishes sign-out once both are idle.
     */
    private void logout() {
        boolean vpnWorking = working(TunnelService.snapshot().state);
        boolean bypassWorking = directWorking(DirectService.snapshot().state);
        if (!vpnWorking && !bypassWorking) {
            clearSession();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(bypassWorking ? "Отключить обход и выйти?" : "Отключить ВПН и выйти?")
                .setPositiveButton("Отключить и выйти", (dialog, value) -> {
                    exitPending = true;
                    if (vpnWorking) TunnelService.disconnect(this);
                    if (bypassWorking) DirectService.stop(this);
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Clears the stored code first; if that fails the session stays and the error is shown.
     * Otherwise tokens are bumped so in-flight work is dropped, all session state is cleared, and
     * sign-in is shown.
     */
    private void clearSession() {
        try {
            PrivateStore.remember(this, null);
        } catch (IOException caught) {
            alert(caught.getMessage());
            return;
        }
        generation++;
        pickerRequest++;
        pendingServer = null;
        loginPending = false;
        locationPending = false;
        pendingDirect = false;
        savedRoutes = null;
        draftPackages.clear();
        directButton = null;
        appPicker = null;
        saveRoutes = null;
        modeDetail = null;
        sectionStatus = null;
        app.api = null;
        app.catalog = null;
        app.selected = null;
        loginPage();
    }

    /**
     * Opens the support chat link with ACTION_VIEW; when no app can handle it, the contact handle
     * is shown in the notice box.
     */
    private void support() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://t.me/support_contact")));
        } catch (ActivityNotFoundException caught) {
            alert("Поддержка в Telegram: @support_contact");
        }
    }
}
