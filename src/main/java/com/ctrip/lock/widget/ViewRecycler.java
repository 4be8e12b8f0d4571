/*
 * Pool of spare views kept for a CardContainer: recycle adds a view to the end and obtain hands
 * back the oldest, so views come back in first-in, first-out order.
 */
package com.ctrip.lock.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

class ViewRecycler {
    final CardContainer container;
    List<View> views;

    ViewRecycler(CardContainer cardContainer) {
        this.container = cardContainer;
        this.views = new ArrayList<>();
    }

    public void recycle(View view) {
        this.views.add(view);
    }

    public View obtain() {
        // Returns null when the pool is empty, and the caller must then create a view.
        return this.views.size() > 0 ? this.views.remove(0) : null;
    }
}
