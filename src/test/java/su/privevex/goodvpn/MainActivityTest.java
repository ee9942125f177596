/*
 * Covers MainActivity, the intro screen: it plays for IntroView.DURATION milliseconds from its
 * first drawn frame, then starts DashboardActivity and finishes, and it hands over at once when
 * animator durations are scaled to zero or app.openedMain is already set. assertHandsOver checks
 * both the started intent and the finishing. The duration scale is global to ValueAnimator, so it
 * is set back to 1 after every test.
 */
package su.privevex.goodvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @After
    public void animationsOn() {
        ValueAnimator.setDurationScale(1);
    }

    private static Intent assertHandsOver(MainActivity activity) {
        // Reads the next activity this one started; a missing start fails on the null intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next;
    }

    @Test
    public void introPlaysThenHandsOverToSignIn() {
        MainActivity intro = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(intro.isFinishing());
        // The display draws the first frame, which starts the intro's clock.
        View window = intro.getWindow().getDecorView();
        // Drawing once into an off-screen 100 by 100 bitmap produces that first frame.
        window.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // 100 ms before DURATION nothing has started; the next 200 ms carries the clock 100 ms
        // past it, so the hand-over must have happened by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IntroView.DURATION - 100));
        assertNull(shadowOf(intro).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The dashboard is built from the intent the intro sent, so it starts as the hand-over
        // would start it.
        activity = Robolectric.buildActivity(DashboardActivity.class, assertHandsOver(intro)).setup().get();
        assertTrue(shows("Вход в ВПН"));
    }

    @Test
    public void animationsOffHandOverAtOnce() {
        // A scale of 0 means animations are off.
        ValueAnimator.setDurationScale(0);
        assertHandsOver(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void openedDashboardSkipsTheIntro() {
        app.openedMain = true;
        assertHandsOver(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
