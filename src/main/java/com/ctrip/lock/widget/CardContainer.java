/*
 * Shows up to cardCount adapter views as a stack offset by depth. The adapter's data-set observer,
 * setCardCount, setAdapter and every position change all rebind the stack. A rebind recycles every
 * child and asks the adapter for the positions from position to position plus depth. Measure and
 * layout shrink and shift each card by its depth. One swipe tracker serves both intercept and
 * touch handling and turns a horizontal gesture into a single position step and a listener call.
 */
package com.ctrip.lock.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A stack of cards from an adapter: the front card shows the current position and the ones behind
 * it the following positions. A horizontal swipe moves the position by one, left forward and right
 * back, without bound.
 */
public class CardContainer extends ViewGroup {
    /**
     * Holds card views between binds; obtain() hands the adapter a convertView.
     */
    private final ViewRecycler viewRecycler = new ViewRecycler(this);
    /**
     * Minimum movement in px before a gesture counts as a swipe.
     */
    private final int touchSlop;
    /**
     * 8 dp in px: at density 2 it is 16, and each depth step moves a card 16 px right and down and
     * takes 32 px off its width.
     */
    private final int cardOffset;
    private BaseAdapter adapter;
    private OnIndexChangeListener onSelectListener;
    /**
     * Most cards shown at once; the default shows only the front card.
     */
    private int cardCount = 1;
    /**
     * Never clamped, so adapter.getView receives position + depth as it is, even negative or past
     * getCount().
     */
    private int position;
    private float downX;
    private float downY;
    private boolean swiped;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any notifyDataSetChanged rebuilds the whole stack at the current position.
            bindCards();
        }
    };

    public CardContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        cardOffset = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    public void setCardCount(int cardCount) {
        // A count of 0 or less makes bindCards add no cards, since the loop starts at -1.
        this.cardCount = cardCount;
        bindCards();
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregisters from the old adapter so its later changes no longer rebind this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        // A null adapter throws NullPointerException here.
        adapter.registerDataSetObserver(dataSetObserver);
        bindCards();
    }

    public void setOnSelectListener(OnIndexChangeListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Recycles the shown cards and fills the stack again, back card first so the front one is
     * drawn on top.
     */
    private void bindCards() {
        if (adapter == null) {
            return;
        }
        // Recycling before removeAllViews lets the obtain() calls below reuse these views.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            viewRecycler.recycle(getChildAt(i));
        }
        removeAllViews();
        // With cardCount 3, 5 items and position 2, depths 2, 1 and 0 add positions 4, 3 and 2 in
        // that order, so the last child is the front card at position 2.
        for (int depth = Math.min(cardCount, adapter.getCount()) - 1; depth >= 0; depth--) {
            addView(adapter.getView(position + depth, viewRecycler.obtain(), this));
        }
    }

    private void moveTo(int newPosition) {
        position = newPosition;
        bindCards();
        // The listener runs after the rebind and sees the new position.
        if (onSelectListener != null) {
            onSelectListener.onIndexChanged(position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // All cards share one height, the full height minus one offset per card behind the front:
        // height 300, offset 16 and 3 cards give 268, so the deepest card, moved down 32, ends at
        // 300.
        int cardHeight = Math.max(0, height - cardOffset * (getChildCount() - 1));
        for (int i = 0; i < getChildCount(); i++) {
            int depth = getChildCount() - 1 - i;
            // Width drops by two offsets per depth: width 200 at depth 2 with offset 16 gives 136,
            // which with left 32 leaves 32 px on each side.
            int cardWidth = Math.max(0, width - 2 * depth * cardOffset);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int depth = getChildCount() - 1 - i;
            View card = getChildAt(i);
            // The front card sits at 0,0; deeper cards start further right and lower, so their
            // bottom edges show below the front card.
            int left = depth * cardOffset;
            int top = depth * cardOffset;
            card.layout(left, top, left + card.getMeasuredWidth(), top + card.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true only once a swipe is seen; from then on the gesture is taken from the
        // children, while taps before that still reach the cards.
        return trackSwipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackSwipe(event);
        // Always true, so the rest of a gesture keeps coming here when no child took the down
        // event.
        return true;
    }

    /**
     * True once the gesture has moved horizontally past the touch slop; that moment changes the
     * position once per gesture.
     */
    private boolean trackSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // With slop 16, dx -20 and dy 5, this counts as a swipe; after that, further moves
                // do nothing until the next ACTION_DOWN resets swiped.
                if (!swiped && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiped = true;
                    // A negative dx, the finger moving left, steps to the next position; a
                    // positive dx steps back.
                    moveTo(dx < 0 ? position + 1 : position - 1);
                }
                break;
        }
        return swiped;
    }
}
