/*
 * RelativeLayout that draws a round button face behind a required child with id mLightButton: a
 * white disc the size of that child, a gradient ring inside it, and a pulsing translucent white
 * halo while animating. Releasing a touch on that child starts an endlessly repeating animator,
 * whose update listener writes radius, alpha and angle into package-visible fields and
 * invalidates; dispatchDraw reads those fields. The animating flag is set and cleared only by the
 * animator's start and end callbacks, and stopAnimation or detaching from the window ends the
 * animator.
 */
package com.ctrip.lock.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.ctrip.lock.sdk.R;

public class RadioContainer extends RelativeLayout {
    private ValueAnimator animator;
    /**
     * Stops startAnimation from stacking a second animator while one runs.
     */
    boolean animating;
    /**
     * Degrees added to the ring's -90 rotation, from 0 to 360.
     */
    int angle = 0;
    int currentRadius;
    int alpha;
    private int circleEndColor = Color.parseColor("#94ebfe");
    private float circleRelativeRadius = 0.85f;
    private int circleStartColor = Color.parseColor("#35a8d2");
    private int circleWidth = 5;
    private View lightButton;
    /**
     * Peak halo alpha: 153 out of 255, i.e. 60% opacity.
     */
    int maxAlpha = 153;
    /**
     * Halo radius range: the halo grows from minRadius to maxRadius; minRadius also sets the white
     * disc.
     */
    int maxRadius;
    int minRadius;
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int getCircleWidth() {
        return this.circleWidth;
    }

    /**
     * No invalidate here, so a new width shows only at the next redraw; the same holds for
     * setCircleRelativeRadius.
     */
    public void setCircleWidth(int circleWidth) {
        this.circleWidth = circleWidth;
    }

    public int getCircleStartColor() {
        return this.circleStartColor;
    }

    public void setCircleStartColor(int color) {
        this.circleStartColor = color;
        invalidate();
    }

    public int getCircleEndColor() {
        return this.circleEndColor;
    }

    public void setCircleEndColor(int color) {
        this.circleEndColor = color;
        invalidate();
    }

    public float getCircleRelativeRadius() {
        return this.circleRelativeRadius;
    }

    public void setCircleRelativeRadius(float relativeRadius) {
        this.circleRelativeRadius = relativeRadius;
    }

    public RadioContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.lightButton = findViewById(R.id.mLightButton);
        // Fails at inflation, so later code can use lightButton without null checks.
        if (this.lightButton == null) {
            throw new RuntimeException("you must declare a child view id is mLightButton");
        }
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The press is checked before the event is passed on, while the child still reports
        // pressed.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && getPressedChild() == this.lightButton) {
            startAnimation();
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Returns the first pressed child in child order, or null if none is pressed.
     */
    private View getPressedChild() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isPressed()) {
                return child;
            }
        }
        return null;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a 400 x 300 view gives 300 * 0.75 * 0.5 = 112.5, cut to 112.
        this.maxRadius = (int) ((Math.min(getMeasuredWidth(), getMeasuredHeight()) * 0.75d) * 0.5d);
        // Uses the child's width from its last layout, which is 0 until the child has been laid
        // out once.
        this.minRadius = this.lightButton.getWidth() / 2;
    }

    public void startAnimation() {
        if (!this.animating && getChildCount() != 0 && this.lightButton.isEnabled()) {
            // The value goes 0 → 1 → 0 in each cycle while the fraction goes 0 → 1, so the halo
            // keeps growing while its alpha and the ring angle rise and then fall.
            this.animator = ValueAnimator.ofFloat(0.0f, 1.0f, 0.0f);
            this.animator.addUpdateListener(new HaloUpdateListener(this));
            this.animator.addListener(new AnimationStateListener(this));
            // Each cycle lasts 1.5 seconds and repeats until stopped; the decelerate curve shapes
            // the fraction within each cycle.
            this.animator.setDuration(1500);
            this.animator.setRepeatCount(ValueAnimator.INFINITE);
            this.animator.setInterpolator(new DecelerateInterpolator());
            this.animator.start();
        }
    }

    public void stopAnimation() {
        if (this.animator != null) {
            this.animator.setRepeatCount(0);
            // end() finishes at once and calls onAnimationEnd, which clears animating so the halo
            // is no longer drawn.
            this.animator.end();
        }
    }

    protected void onDetachedFromWindow() {
        // A detached view is no longer drawn, so the endless halo animation stops with it.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    protected void dispatchDraw(Canvas canvas) {
        // The halo goes first so the disc, the ring and the children all paint over it.
        if (this.animating) {
            drawShadow(canvas);
        }
        drawWhiteCircle(canvas);
        drawRing(canvas);
        super.dispatchDraw(canvas);
    }

    private void drawWhiteCircle(Canvas canvas) {
        if (getChildCount() != 0) {
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            canvas.save();
            canvas.translate(measuredWidth / 2, measuredHeight / 2);
            this.whitePaint.setColor(Color.WHITE);
            // Clears any shader so the plain white colour fills the disc.
            this.whitePaint.setShader(null);
            this.whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(0.0f, 0.0f, this.minRadius, this.whitePaint);
            canvas.restore();
        }
    }

    private void drawRing(Canvas canvas) {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.circleWidth);
        // Example: minRadius 50 and relative radius 0.85 give a ring of radius 42.5.
        float radius = this.minRadius * this.circleRelativeRadius;
        // The gradient spans the ring's diameter across the x axis; a new shader is built on every
        // draw.
        Shader linearGradient = new LinearGradient(-radius, 0.0f, radius, 0.0f, this.circleStartColor, this.circleEndColor, Shader.TileMode.MIRROR);
        canvas.save();
        canvas.translate(measuredWidth / 2, measuredHeight / 2);
        // Angle 0 gives -90, so the gradient runs top to bottom, and the animation turns it as far
        // as a full circle.
        canvas.rotate(this.angle - 90, 0.0f, 0.0f);
        this.ringPaint.setShader(linearGradient);
        canvas.drawCircle(0.0f, 0.0f, radius, this.ringPaint);
        canvas.restore();
    }

    private void drawShadow(Canvas canvas) {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        this.shadowPaint.setColor(Color.argb(this.alpha, 255, 255, 255));
        canvas.save();
        canvas.translate(measuredWidth / 2, measuredHeight / 2);
        canvas.drawCircle(0.0f, 0.0f, this.currentRadius, this.shadowPaint);
        canvas.restore();
    }

    static class HaloUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final RadioContainer container;

        HaloUpdateListener(RadioContainer radioContainer) {
            this.container = radioContainer;
        }

        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Example: minRadius 50, maxRadius 112 and fraction 0.5 give 50 + 31 = 81.
            this.container.currentRadius = this.container.minRadius + ((int) ((this.container.maxRadius - this.container.minRadius) * valueAnimator.getAnimatedFraction()));
            // Example: a value of 0.5 gives alpha (int) (153 * 0.5) = 76.
            this.container.alpha = (int) (this.container.maxAlpha * ((Float) valueAnimator.getAnimatedValue()).floatValue());
            this.container.angle = (int) (((Float) valueAnimator.getAnimatedValue()).floatValue() * 360.0f);
            // Requests a redraw so dispatchDraw picks up the new values.
            this.container.invalidate();
        }
    }

    static class AnimationStateListener implements Animator.AnimatorListener {
        final RadioContainer container;

        public void onAnimationCancel(Animator animator) {
        }

        public void onAnimationRepeat(Animator animator) {
        }

        AnimationStateListener(RadioContainer radioContainer) {
            this.container = radioContainer;
        }

        public void onAnimationStart(Animator animator) {
            // Setting the flag here, not in startAnimation, means the halo is drawn only once the
            // animator is actually running.
            this.container.animating = true;
        }

        public void onAnimationEnd(Animator animator) {
            this.container.animating = false;
        }
    }
}
