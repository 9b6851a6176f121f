/*
 * Checks that each of the three scrim-inset layouts paints nothing until it receives window
 * insets, then paints exactly four bands covering those insets. A RecordingCanvas stands in for
 * the real canvas and keeps every rectangle drawn, so the test can compare the painted bands
 * against the expected geometry. The same layout, draw and inset steps run for every view type in
 * turn.
 */
package com.belbedex.Misharyrashidalafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {

    /** Records the rectangles a ColorDrawable paints. */
    static class RecordingCanvas extends Canvas {
        /**
         * Holds the rectangles in drawing order, which the final list comparison depends on.
         */
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Stores a copy, so later changes to the passed rectangle cannot alter what was
            // recorded.
            rects.add(new Rect(rect));
        }
    }

    @Test
    public void eachViewConsumesInsetsAndPaintsTheFourBands() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Traced from insets left 5, top 10, right 20, bottom 40 on a 200 by 300 view: the top
        // band is 0..10, the bottom band starts at 300-40=260, the left band is x 0..5 and the
        // right band starts at 200-20=180, with the side bands spanning y 10..260.
        List<Rect> expected = Arrays.asList(new Rect(0, 0, 200, 10), new Rect(0, 260, 200, 300),
                new Rect(0, 10, 5, 260), new Rect(180, 10, 200, 260));
        View[] views = {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)};
        for (View view : views) {
            RecordingCanvas before = new RecordingCanvas();
            view.layout(0, 0, 200, 300);
            view.draw(before);
            // No insets have been applied yet, so a draw must record no rectangles.
            assertTrue(before.rects.isEmpty());

            // The call goes through each concrete type because View's own fitSystemWindows is
            // protected.
            boolean consumed = view instanceof ScrimInsetsFrameLayout
                    ? ((ScrimInsetsFrameLayout) view).fitSystemWindows(new Rect(5, 10, 20, 40))
                    : view instanceof ScrimInsetsLinearLayout
                    ? ((ScrimInsetsLinearLayout) view).fitSystemWindows(new Rect(5, 10, 20, 40))
                    : ((ScrimInsetsRelativeLayout) view).fitSystemWindows(new Rect(5, 10, 20, 40));
            assertTrue(consumed);
            RecordingCanvas after = new RecordingCanvas();
            view.draw(after);
            // The class name labels the failure, so a mismatch shows which layout painted wrong.
            assertEquals(view.getClass().getSimpleName(), expected, after.rects);
        }
    }
}
