package com.ctrip.lock.widget;

import android.animation.Animator;

class RadioContainer$2 implements Animator.AnimatorListener {
    final RadioContainer container;

    public void onAnimationCancel(Animator animator) {
    }

    public void onAnimationRepeat(Animator animator) {
    }

    RadioContainer$2(RadioContainer radioContainer) {
        this.container = radioContainer;
    }

    /**
     * This flag gates halo drawing and keeps startAnimation from starting a second animator.
     */
    public void onAnimationStart(Animator animator) {
        this.container.animating = true;
    }

    public void onAnimationEnd(Animator animator) {
        this.container.animating = false;
    }
}
