/*
 * RelativeLayout that paints the circle-mask background in a fixed blue on every draw pass, with
 * its children drawn over it.
 */
package com.ctrip.lock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomerBgRelativeLayout extends RelativeLayout {
    private CircleMaskDrawer maskDrawer = new CircleMaskDrawer();

    public CustomerBgRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    protected void dispatchDraw(Canvas canvas) {
        // Drawn before super.dispatchDraw so the children end up on top; measured size is used, so
        // the mask matches the laid-out view.
        this.maskDrawer.draw(canvas, getMeasuredWidth(), getMeasuredHeight(), Color.parseColor("#35a8d2"));
        super.dispatchDraw(canvas);
    }
}
