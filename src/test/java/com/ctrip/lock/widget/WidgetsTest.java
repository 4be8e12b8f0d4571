/*
 * Checks each custom widget in turn: RadioContainer's pulse when a tap lands on the lock button,
 * and IndicatorView's measured size under each MeasureSpec mode. It also checks the pixels
 * CustomerBgRelativeLayout draws, LoopAdapter's wrapping of positions, and CardContainer's swipes,
 * select callbacks and rebinding when its items change.
 */
package com.ctrip.lock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.ctrip.lock.LockHost;
import com.ctrip.lock.example.ExampleApplication;
import com.ctrip.lock.open.OpenLockActivity;
import com.ctrip.lock.sdk.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static LoopAdapter<String> adapter(List<String> items) {
        LoopAdapter<String> adapter = new LoopAdapter<String>();
        adapter.setItems(items);
        return adapter;
    }

    @Test
    public void radioContainerPulsesOnAButtonTap() throws Exception {
        LockHost.bluetoothOn();
        OpenLockActivity activity = LockHost.start(LockHost.exampleParam());
        RadioContainer radio = activity.findViewById(R.id.mRadioContainer);
        View button = activity.findViewById(R.id.mLightButton);
        // The horizontal center of the button and 10 px below its top, so the tap falls inside it;
        // the pulse starts from half the button width.
        float x = button.getLeft() + button.getWidth() / 2f;
        LockHost.touch(radio, x, x, button.getTop() + 10);
        assertTrue(radio.animating);
        assertEquals(button.getWidth() / 2, radio.minRadius);

        radio.stopAnimation();
        assertFalse(radio.animating);

        // Restarted, then removed from its parent: detaching the view stops the animation.
        LockHost.touch(radio, x, x, button.getTop() + 10);
        assertTrue(radio.animating);
        ((ViewGroup) radio.getParent()).removeView(radio);
        assertFalse(radio.animating);
    }

    @Test
    public void indicatorMeasuresItsDotsInEachMode() {
        IndicatorView indicator = new IndicatorView(context, null);
        int size = context.getResources().getDimensionPixelOffset(R.dimen.index_indicator_size);
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.index_indicator_margin);
        indicator.setCount(3);

        // With no limit the width is three dots plus two gaps and the height one dot, e.g. 40 by
        // 10 with size 10 and gap 5.
        indicator.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
        assertEquals(3 * size + 2 * gap, indicator.getMeasuredWidth());
        assertEquals(size, indicator.getMeasuredHeight());
        // An exact width sizes the dots to fit, each (100 - 2*gap) / 3 in integer division.
        indicator.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), 0);
        assertEquals((100 - 2 * gap) / 3, indicator.getMeasuredHeight());
        // An AT_MOST limit above the natural width keeps the natural width. Below it, as in the
        // next check, the width takes the limit and the dots shrink: with size 10 and gap 5, 30
        // gives (30 - 10) / 3 = 6.
        indicator.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), 0);
        assertEquals(3 * size + 2 * gap, indicator.getMeasuredWidth());
        indicator.measure(MeasureSpec.makeMeasureSpec(3 * size, MeasureSpec.AT_MOST), 0);
        assertEquals(3 * size, indicator.getMeasuredWidth());
        assertEquals((3 * size - 2 * gap) / 3, indicator.getMeasuredHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundMaskFillsBelowTheArc() {
        CustomerBgRelativeLayout layout = new CustomerBgRelativeLayout(context, null);
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // The lower middle is filled with the fill color, the upper middle stays clear above the
        // arc, and a point near the top-left corner is grey.
        assertEquals(Color.parseColor("#35a8d2"), bitmap.getPixel(150, 150));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(150, 10));
        assertEquals(Color.parseColor("#cccccc"), bitmap.getPixel(5, 2));
    }

    @Test
    public void loopAdapterRepeatsItsItemsBothWays() {
        LoopAdapter<String> adapter = adapter(Arrays.asList("a", "b", "c"));
        // getCount is Integer.MAX_VALUE, so scrolling never reaches an end, and getItem takes the
        // position modulo the list size with negatives wrapped: 4 gives 1 (b), -1 gives 2 (c), -3
        // gives 0 (a).
        assertEquals(Integer.MAX_VALUE, adapter.getCount());
        assertEquals("b", adapter.getItem(4));
        assertEquals("c", adapter.getItem(-1));
        assertEquals("a", adapter.getItem(-3));
    }

    @Test
    public void cardContainerSwipesAndRebinds() {
        CardContainer cards = new CardContainer(context, null);
        // Built with no items: no cards exist until items arrive and a layout pass creates the two
        // requested ones.
        LoopAdapter<String> adapter = adapter(null);
        // Starts at a sentinel so the asserts show the listener really fired.
        int[] selected = {Integer.MIN_VALUE};
        cards.setOnSelectListener(index -> selected[0] = index);
        cards.setCardCount(2);
        cards.setAdapter(adapter);
        assertEquals(0, cards.getChildCount());
        adapter.setItems(Arrays.asList("a", "b", "c"));
        cards.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        cards.layout(0, 0, 300, 200);
        assertEquals(2, cards.getChildCount());
        assertEquals("a", name(cards));

        // A left swipe selects index 1 (b). Two right swipes then go to 0 and -1, and the listener
        // gets -1 unwrapped while the card shows c.
        LockHost.touch(cards, 200, 100, 50);
        assertEquals(1, selected[0]);
        assertEquals("b", name(cards));
        LockHost.touch(cards, 100, 200, 50);
        LockHost.touch(cards, 100, 200, 50);
        assertEquals(-1, selected[0]);
        assertEquals("c", name(cards));

        // New items rebind the shown card in place: index -1 in a two-item list wraps to y.
        adapter.setItems(Arrays.asList("x", "y"));
        assertEquals("y", name(cards));
    }

    private static String name(CardContainer cards) {
        // The front card is the container's last child.
        return ((TextView) cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.mRoomName)).getText().toString();
    }
}
