package com.ctrip.lock.widget;

import android.animation.ValueAnimator;

class RadioContainer$1 implements ValueAnimator.AnimatorUpdateListener {
    final RadioContainer container;

    RadioContainer$1(RadioContainer radioContainer) {
        this.container = radioContainer;
    }

    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Radius grows from min to max over each cycle, e.g. min 40, max 112, fraction 0.5 gives
        // 76, then restarts at min.
        this.container.currentRadius = this.container.minRadius + ((int) (((float) (this.container.maxRadius - this.container.minRadius)) * Float.valueOf(valueAnimator.getAnimatedFraction()).floatValue()));
        // Alpha and angle follow the 0-1-0 value, so the halo fades in and out and the ring turns
        // and returns.
        this.container.alpha = (int) (((float) this.container.maxAlpha) * ((Float) valueAnimator.getAnimatedValue()).floatValue());
        this.container.angle = (int) (((Float) valueAnimator.getAnimatedValue()).floatValue() * 360.0f);
        this.container.invalidate();
    }
}
