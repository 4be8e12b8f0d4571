/*
 * Draws a row of square indicator dots from one drawable and highlights the dot at the selected
 * index. onMeasure takes each dot's size from the width spec and the count, and onDraw walks
 * across the canvas placing one dot after another. With fewer than two items the default measure
 * is used and nothing of its own is drawn. setCount triggers a new layout, while setSelection
 * triggers only a redraw.
 */
package com.ctrip.lock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.ctrip.lock.sdk.R;

public class IndicatorView extends View {
    private int count;
    private Drawable indicatorDrawable;
    private int itemHeight;
    private int itemWidth;
    private int selectedIndex = 0;
    private int spacing;

    public int getCount() {
        return this.count;
    }

    /**
     * The count sets the total width, so layout has to be redone.
     */
    public void setCount(int count) {
        this.count = count;
        requestLayout();
    }

    public IndicatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.indicatorDrawable = context.getResources().getDrawable(R.drawable.index_indicatior);
        this.spacing = context.getResources().getDimensionPixelOffset(R.dimen.index_indicator_margin);
    }

    /**
     * Any int is accepted; onDraw wraps it into range by modulo.
     */
    public void setSelection(int index) {
        this.selectedIndex = index;
        invalidate();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.count < 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
            case View.MeasureSpec.UNSPECIFIED:
                this.itemWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.index_indicator_size);
                // Example: dot size 10, spacing 6 and count 4 give 40 + 18 = 58 pixels.
                size = (this.itemWidth * this.count) + (this.spacing * (this.count - 1));
                this.itemHeight = this.itemWidth;
                break;
            case View.MeasureSpec.EXACTLY:
                // Splits what is left after the gaps: width 100, spacing 6 and count 4 give (100 -
                // 18) / 4 = 20, with the integer remainder dropped.
                this.itemWidth = (size - (this.spacing * (this.count - 1))) / this.count;
                this.itemHeight = this.itemWidth;
                break;
            case View.MeasureSpec.AT_MOST:
                this.itemWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.index_indicator_size);
                int naturalWidth = (this.itemWidth * this.count) + (this.spacing * (this.count - 1));
                // The natural width is used only when it is strictly smaller; otherwise the dots
                // shrink to fit, as in the EXACTLY case.
                if (naturalWidth < size) {
                    this.itemHeight = this.itemWidth;
                    size = naturalWidth;
                    break;
                }
                this.itemWidth = (size - (this.spacing * (this.count - 1))) / this.count;
                this.itemHeight = this.itemWidth;
                break;
        }
        // The height is always one dot's size, whatever the height spec says.
        setMeasuredDimension(size, this.itemHeight);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.count >= 2) {
            // Dot size comes from the last onMeasure.
            this.indicatorDrawable.setBounds(0, 0, this.itemWidth, this.itemHeight);
            canvas.save();
            for (int i = 0; i < this.count; i++) {
                canvas.translate(i > 0 ? this.spacing : 0.0f, 0.0f);
                if (this.indicatorDrawable instanceof StateListDrawable) {
                    StateListDrawable stateListDrawable = (StateListDrawable) this.indicatorDrawable;
                    // abs of the modulo maps any index into range, e.g. 5 with count 4 gives 1 and
                    // -1 gives 1. State 0 marks the selected dot, and without a StateListDrawable
                    // every dot looks the same.
                    if (i == Math.abs(this.selectedIndex % this.count)) {
                        stateListDrawable.selectDrawable(0);
                    } else {
                        stateListDrawable.selectDrawable(1);
                    }
                }
                this.indicatorDrawable.draw(canvas);
                canvas.translate(this.itemWidth, 0.0f);
            }
            canvas.restore();
        }
    }
}
