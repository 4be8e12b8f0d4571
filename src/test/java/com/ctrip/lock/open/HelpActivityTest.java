/*
 * Starts HelpActivity with a "numbers" list extra and checks three things: each number becomes a
 * row, tapping a row dials it and finishes the screen, and the outside area and the cancel button
 * both close it.
 */
package com.ctrip.lock.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ctrip.lock.sdk.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static HelpActivity start() {
        // The second number holds a space, so the test can see how it is encoded in the dial URI.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putStringArrayListExtra("numbers", new ArrayList<String>(Arrays.asList("021-1111", "021 2222")));
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheNumbersAndCallsTheTappedOne() {
        HelpActivity activity = start();
        ViewGroup numbers = activity.findViewById(R.id.mNumberContainer);
        assertEquals(2, numbers.getChildCount());
        assertEquals("021-1111", ((TextView) numbers.getChildAt(0)).getText().toString());

        numbers.getChildAt(1).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The space arrives as %20, so the number is URI-encoded into the tel: scheme of an
        // ACTION_CALL intent.
        assertEquals("tel:021%202222", call.getData().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingOutsideOrCancelCloses() {
        for (int id : new int[]{R.id.mContainer, R.id.mCancel}) {
            // A fresh activity for each id, since the first click already finishes the screen.
            HelpActivity activity = start();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
