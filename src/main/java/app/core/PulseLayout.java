/*
 * Draws a pulsing effect: init adds several circle views centered in the layout and builds one
 * AnimatorSet that scales each from 1 to maxScale while fading it out, repeating forever. Start
 * delays are spaced by duration divided by circle count, so the pulses follow each other evenly.
 * start shows the circles and runs the set; stop ends it, and the running flag keeps either from
 * acting twice. Only the constructors that receive attributes call init, so the Context-only
 * constructor leaves the animator and circles unset.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PulseLayout extends RelativeLayout {

    public static final float MAX_SCALE = 5.0f;
    public static final int FILL_STYLE = 0;
    public static final int ANIMATION_DURATION = 3000;
    public static final int CIRCLE_COUNT = 3;

    public boolean running = false;

    /** Escala máxima. */
    public float maxScale;

    public int duration;
    public int styleMode;
    public int delayStep;
    public int circleCount;

    /** Tamaño de circulo para dibujar. */
    public float circleSize;

    /** Tamaño de circulo interior. */
    public float innerRadius;

    public AnimatorSet animatorSet;

    public Paint circlePaint;

    public RelativeLayout.LayoutParams circleParams;

    public ArrayList<PulseCircle> circles = new ArrayList<>();

    public ArrayList<Animator> animators;

    public PulseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PulseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PulseLayout(Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        if (attrs == null) {
            // Outside the layout editor attributes are required; the edit-mode check comes first
            // so the preview returns before any animator or circle is built.
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        innerRadius = 200f;
        circleSize = 36.0f;
        duration = ANIMATION_DURATION;
        circleCount = CIRCLE_COUNT;
        maxScale = MAX_SCALE;
        styleMode = FILL_STYLE;

        // With the defaults, 3000 ms / 3 circles gives 1000 ms, so circles start at 0, 1000 and
        // 2000 ms.
        delayStep = duration / circleCount;

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        // styleMode is FILL_STYLE here, so innerRadius drops to 0 and the circles are drawn as
        // filled discs.
        if(styleMode == FILL_STYLE) {
            innerRadius = 0f;
            circlePaint.setStyle(Paint.Style.FILL);
        } else {
            circlePaint.setStyle(Paint.Style.STROKE);
        }
        circlePaint.setColor(blendColor(Theme.getPrimaryColor(), Theme.getLabelColor(), 0.8f));
        // Each circle view is (36 + 0) * 2 = 72 px square and centered in the parent; scaling by 5
        // grows it visually to 360 px.
        circleParams = new LayoutParams((int) ((circleSize + innerRadius) * 2),
                (int) ((circleSize + innerRadius) * 2));
        circleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        animatorSet = new AnimatorSet();
        // A duration set on the AnimatorSet overrides each child animator's duration, so every
        // scale and fade lasts 3000 ms.
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator animatorX, animatorY, animatorA;
        animators = new ArrayList<>();
        PulseCircle circle;
        for(int i = 0; i < circleCount; i++) {
            circle = new PulseCircle(getContext());
            addView(circle, circleParams);
            circles.add(circle);
            animatorX = ObjectAnimator.ofFloat(circle, "ScaleX", 1.0f, maxScale);
            animatorX.setRepeatCount(ObjectAnimator.INFINITE);
            animatorX.setRepeatMode(ObjectAnimator.RESTART);
            // A start delay applies only before the first run, not to repeats, which keeps the
            // circles offset by delayStep through every cycle.
            animatorX.setStartDelay(delayStep * i);
            animators.add(animatorX);
            animatorY = ObjectAnimator.ofFloat(circle, "ScaleY", 1.0f, maxScale);
            animatorY.setRepeatCount(ObjectAnimator.INFINITE);
            animatorY.setRepeatMode(ObjectAnimator.RESTART);
            animatorY.setStartDelay(delayStep * i);
            animators.add(animatorY);
            animatorA = ObjectAnimator.ofFloat(circle, "Alpha", 1.0f, 0f);
            animatorA.setRepeatCount(ObjectAnimator.INFINITE);
            animatorA.setRepeatMode(ObjectAnimator.RESTART);
            animatorA.setStartDelay(delayStep * i);
            animators.add(animatorA);
        }
        animatorSet.playTogether(animators);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if(!isRunning()) {
            for(PulseCircle c : circles) {
                c.setVisibility(View.VISIBLE);
            }
            animatorSet.start();
            running = true;
        }
    }

    public void stop() {
        if(isRunning()) {
            animatorSet.end();
            running = false;
        }
    }

    public class PulseCircle extends View {

        public PulseCircle(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Radius is half the shorter side less innerRadius, e.g. 72 / 2 - 0 = 36 px, so the
            // disc fills the square view.
            float xy = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(xy, xy, xy - innerRadius, circlePaint);
        }
    }

    /**
     * @param fraction Fraccion de mezcla de 0 a 1 a favor de color1
     */
    static public int blendColor(int color1, int color2, float fraction) {
        // Each RGB channel mixes linearly and is truncated to int; alpha is dropped, so the result
        // is opaque. Example: red 200 and 100 with fraction 0.8 give 200*0.8 + 100*0.2 = 180.
        float ifraction = 1.0f - fraction;
        float r = Color.red(color1) * fraction + Color.red(color2) * ifraction;
        float g = Color.green(color1) * fraction + Color.green(color2) * ifraction;
        float b = Color.blue(color1) * fraction + Color.blue(color2) * ifraction;
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
