/*
 * Plays a short entrance animation on a view, but only when system animations are on. The view
 * starts 9dp lower at 20% opacity and eases back to its place at full opacity over 260 ms.
 */
package su.privevex.goodvpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class Motion {
    private Motion() {}

    static boolean enabled(Context context) {
        // From API 26 the animator switch is read directly. Older versions read the global
        // animator duration scale, which defaults to 1 here, and treat 0 as animations being off.
        if (Build.VERSION.SDK_INT >= 26) return ValueAnimator.areAnimatorsEnabled();
        float scale = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1);
        return scale > 0;
    }

    static void enter(View view) {
        if (!enabled(view.getContext())) return;
        view.setTranslationY(9f * view.getResources().getDisplayMetrics().density);
        view.setAlpha(0.2f);
        view.animate().alpha(1f).translationY(0f).setDuration(260)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
}
