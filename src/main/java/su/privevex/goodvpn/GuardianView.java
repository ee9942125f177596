/*
 * Shows a square artwork image centred over a drawn backdrop of two rings, a hexagon and four
 * pulsing dots. setArtwork only records the resource and requests layout. onMeasure sizes the
 * image to 79% of the height, decodes a downsampled bitmap once per new side length and passes it
 * to displayBitmap, which cross-fades from the previous image when animation is on.
 * onWindowVisibilityChanged sets the moving flag that both the cross-fade and onDraw's 50 ms
 * redraw loop depend on.
 */
package su.privevex.goodvpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class GuardianView extends FrameLayout {
    /**
     * Angles in degrees at which onDraw places the dots on the outer ring; -90 is the top, because
     * screen y grows downward.
     */
    private static final int[] STARS = {-122, -38, 20, 147};

    private final ImageView bear;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * The orbit phase comes from time elapsed since construction rather than from a frame count,
     * so dropped frames don't slow the motion.
     */
    private final long orbitStart = SystemClock.uptimeMillis();
    /**
     * 0 means no artwork, and onMeasure then skips decoding.
     */
    private int resource;
    /**
     * Side length the current bitmap was decoded for; 0 forces a decode on the next measure.
     */
    private int decodedSide;
    private boolean moving;
    /**
     * True only when replacing an earlier artwork, so the first image appears without a fade.
     */
    private boolean changeArtwork;

    GuardianView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this the rings and dots would not be drawn.
        setWillNotDraw(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        bear = new ImageView(context);
        bear.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // onMeasure overwrites these params with the square side every pass; -1 is only the
        // starting value.
        addView(bear, new LayoutParams(-1, -1, Gravity.CENTER));
    }

    void setArtwork(int resourceId) {
        // Setting the same id again triggers no re-decode and no fade.
        if (resource == resourceId) return;
        changeArtwork = resource != 0;
        resource = resourceId;
        decodedSide = 0;
        // The decode is deferred to onMeasure, where the target size is known.
        requestLayout();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // When this becomes true, invalidate restarts onDraw's loop, which stops on its own once
        // moving is false.
        moving = visibility == VISIBLE && Motion.enabled(getContext());
        if (moving) invalidate();
    }

    private void displayBitmap(Bitmap bitmap) {
        Drawable old = bear.getDrawable();
        BitmapDrawable fresh = new BitmapDrawable(getResources(), bitmap);
        if (changeArtwork && moving && old != null) {
            // If a previous fade is still running, fade from its target layer so the transitions
            // don't nest.
            Drawable from = old instanceof TransitionDrawable
                ? ((TransitionDrawable) old).getDrawable(1) : old;
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] {from, fresh});
            transition.setCrossFadeEnabled(true);
            bear.setImageDrawable(transition);
            transition.startTransition(300);
            // Shortly after the 300 ms fade ends, the plain drawable replaces the transition; the
            // identity check skips this if newer artwork has arrived.
            bear.postDelayed(() -> {
                if (bear.getDrawable() == transition) bear.setImageDrawable(fresh);
            }, 320);
        } else {
            bear.setImageDrawable(fresh);
        }
        // Later re-decodes caused only by a size change appear without fading.
        changeArtwork = false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The side depends only on the height, e.g. a height of 500 gives 395.
        int side = Math.round(MeasureSpec.getSize(heightSpec) * 0.79f);
        LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
        params.width = side;
        params.height = side;
        if (resource != 0 && side > 0 && decodedSide != side) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only the dimensions; no pixels are allocated.
            BitmapFactory.decodeResource(getResources(), resource, bounds);
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            if (largest > 0) {
                // The largest power of two not above largest/side, so the sampled image is never
                // smaller than the side, e.g. 2000/395 = 5 gives a sample of 4 and 500 px.
                int sample = Integer.highestOneBit(Math.max(1, largest / side));
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = sample;
                // With inDensity set to the sampled size and the target set to the side, the
                // decoder scales 500 down to 395. Using min prevents upscaling: a source smaller
                // than the side gets sample 1 and ratio 1.
                bounds.inDensity = Math.max(1, Math.round(largest / (float) sample));
                bounds.inTargetDensity = Math.min(side, bounds.inDensity);
                bounds.inScaled = true;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource, bounds);
                if (bitmap != null) {
                    // Tagging the bitmap with the screen density keeps the BitmapDrawable's
                    // intrinsic size equal to its pixel size.
                    bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
                    decodedSide = side;
                    displayBitmap(bitmap);
                }
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        // The outer ring sits at 95% of half the smaller dimension; the inner ring is at 89% and
        // the hexagon vertices at 90%.
        float outer = Math.min(x, y) * 0.95f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setColor(0x454F456D);
        canvas.drawCircle(x, y, outer, paint);
        canvas.drawCircle(x, y, outer * 0.89f, paint);
        path.reset();
        for (int i = 0; i < 6; i++) {
            double angle = Math.toRadians(-90 + i * 60);
            float px = x + (float) Math.cos(angle) * outer * 0.90f;
            float py = y + (float) Math.sin(angle) * outer * 0.90f;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close();
        canvas.drawPath(path, paint);
        // The phase cycles from 0 to 2π every 8000 ms; it is 0 when motion is off, so the dots
        // stay still.
        double phase = moving
            ? (SystemClock.uptimeMillis() - orbitStart) % 8000 / 8000.0 * Math.PI * 2
            : 0;
        paint.setStyle(Paint.Style.FILL);
        for (int degrees : STARS) {
            // Each dot wobbles at most ±0.035 rad along the ring, and its own degree offset keeps
            // the dots out of step.
            double angle = Math.toRadians(degrees) + Math.sin(phase + degrees) * 0.035;
            float sx = x + (float) Math.cos(angle) * outer * 0.94f;
            float sy = y + (float) Math.sin(angle) * outer * 0.94f;
            // Pulse runs from 0 to 1, growing the halo from 2.4% to 3.3% of the outer radius and
            // the core from 1.0% to 1.4%.
            float pulse = (float) (0.5 + Math.sin(phase + degrees) * 0.5);
            paint.setColor(0x20B699EE);
            canvas.drawCircle(sx, sy, outer * (0.024f + pulse * 0.009f), paint);
            paint.setColor(0xFFC7AAFF);
            canvas.drawCircle(sx, sy, outer * (0.010f + pulse * 0.004f), paint);
        }
        // About 20 frames per second while moving and shown.
        if (moving && isShown()) postInvalidateDelayed(50);
    }
}
