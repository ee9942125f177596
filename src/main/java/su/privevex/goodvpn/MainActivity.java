/*
 * Launcher entry that shows IntroView at most once per process and then hands off to
 * DashboardActivity. The hand-off is posted on the main looper for the intro's start plus
 * DURATION, and only while resumed. Pausing cancels it and resuming re-posts it. The start time is
 * kept in the saved state, so recreation doesn't restart the countdown.
 */
package su.privevex.goodvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openApp = this::openMain;
    private long started;
    private boolean opening;
    private boolean resumed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (((GoodVpnApp) getApplication()).openedMain || !Motion.enabled(this)) {
            openMain();
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 0 lets IntroView pick the start time and report it through the callback.
        started = saved == null ? 0 : saved.getLong("started");
        setContentView(new IntroView(this, started, value -> {
            started = value;
            // postAtTime uses the uptime clock, the same one IntroView records. When not resumed,
            // onResume posts the hand-off later.
            if (resumed) handler.postAtTime(openApp, started + IntroView.DURATION);
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // While started is still 0, no frame has been drawn, and the FirstFrame callback does the
        // posting.
        if (!opening && started != 0) {
            handler.postAtTime(openApp, started + IntroView.DURATION);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        handler.removeCallbacks(openApp);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putLong("started", started);
    }

    private void openMain() {
        // The hand-off runs only once, even if it was posted twice.
        if (opening || isFinishing()) return;
        opening = true;
        startActivity(new Intent(this, DashboardActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        if (Motion.enabled(this)) overridePendingTransition(android.R.anim.fade_in, 0);
        finish();
    }
}
