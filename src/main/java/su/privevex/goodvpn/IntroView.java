/*
 * Plays a 3000 ms splash in which three scaled copies of one faceted shape are revealed downward
 * one after another, slide left and then fade out. Timing counts from a start time that can be
 * passed in. If none is given, the first drawn frame records the uptime and reports it once
 * through FirstFrame, so the host can schedule what follows and reuse the same start when
 * recreated.
 */
package su.privevex.goodvpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

final class IntroView extends View {
    interface FirstFrame {
        void drawn(long startedAt);
    }

    static final long DURATION = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Polygons in a 100-unit design space, with x from -38 to 0 and y from 0 to 100; every copy
     * draws all three.
     */
    private final Path[] facets = new Path[3];
    private final int[] colors = {0xFFB891FF, 0xFFEEE2FF, 0xFF9856FF};
    private final FirstFrame firstFrame;
    /**
     * 0 means not started; onDraw sets it on the first frame.
     */
    private long start;

    IntroView(Context context, long savedStartedAt, FirstFrame firstFrame) {
        super(context);
        start = savedStartedAt;
        this.firstFrame = firstFrame;
        facets[0] = shape(0, 0, -3.02f, 29, -18.04f, 58, -38, 100, -22.68f, 36);
        facets[1] = shape(0, 0, -16.44f, 38, -38, 100, -22.68f, 36);
        facets[2] = shape(-3.02f, 29, -18.04f, 58, -38, 100, -16.44f, 38);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Takes x,y pairs, so it needs an even number of values, and closes the outline back to the
     * first point.
     */
    private static Path shape(float... points) {
        Path result = new Path();
        result.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) result.lineTo(points[i], points[i + 1]);
        result.close();
        return result;
    }

    /**
     * Smoothstep: clamps to 0..1, then eases with 3v² - 2v³, e.g. 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        value = Math.min(1, Math.max(0, value));
        return value * value * (3 - 2 * value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (start == 0) {
            start = SystemClock.uptimeMillis();
            firstFrame.drawn(start);
        }
        long elapsed = SystemClock.uptimeMillis() - start;
        // The design square is a third of the smaller dimension, capped at 200 dp.
        float side = Math.min(Math.min(getWidth(), getHeight()) / 3f, 200f * getResources().getDisplayMetrics().density);
        // Enter ramps over 660 to 840 ms, reset over 1320 to 1500 ms, and fade takes alpha from
        // 255 to 0 over 2680 to 3000 ms.
        float enter = smooth((elapsed - 660) / 180f);
        float reset = smooth((elapsed - 1320) / 180f);
        float fade = 1 - smooth((elapsed - 2680) / 320f);
        canvas.save();
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        canvas.scale(side / 100f, side / 100f);
        // The x shift starts at 27 units and loses 13.5 per finished ramp, reaching 0. The y
        // offset of 2 units vanishes with enter.
        canvas.translate(27 - (enter + reset) * 13.5f, (1 - enter) * 2);
        int alpha = (int) (255 * fade);
        for (int i = 0; i < 3; i++) {
            // Copy i starts at i×660 ms and grows for 460 ms; break works because later copies
            // always start later.
            float progress = Math.min(1, Math.max(0, (elapsed - i * 660) / 460f));
            if (progress <= 0) break;
            canvas.save();
            canvas.translate(42 + i * 27, i == 1 ? 2 : 12);
            canvas.scale(1, i == 1 ? 0.96f : 0.72f);
            // The bottom edge follows the ease-out 1-(1-p)², and x from -39 to 1 covers the facet
            // range.
            canvas.clipRect(-39, 0, 1, 100 * (1 - (1 - progress) * (1 - progress)));
            for (int j = 0; j < facets.length; j++) {
                paint.setColor(colors[j]);
                paint.setAlpha(alpha);
                canvas.drawPath(facets[j], paint);
            }
            canvas.restore();
        }
        canvas.restore();
        // After DURATION no further frames are requested.
        if (elapsed < DURATION) postInvalidateOnAnimation();
    }
}
