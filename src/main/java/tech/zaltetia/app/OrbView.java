/*
 * The animated orb at the top of the sign-in screen: a round shape shaded from the light to the
 * deep purple accent that slowly pulses, growing and shrinking, for as long as it is attached to
 * a window.
 */
package tech.zaltetia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/** Pulsing purple orb. */
public class OrbView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0.82f, 1f);

    public OrbView(Context c) {
        super(c);
        pulse.setDuration(1800);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) { invalidate(); }
        });
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); pulse.start(); }

    @Override protected void onDetachedFromWindow() { pulse.cancel(); super.onDetachedFromWindow(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * (Float) pulse.getAnimatedValue();
        if (r <= 0) return;
        paint.setShader(new RadialGradient(cx - r / 3, cy - r / 3, r * 1.4f, 0xFFA855F7, 0xFF7C3AED,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
    }
}
