/*
 * Checks that ColumnGridLayoutManager swaps its starting span count for one fitted to the
 * RecyclerView's laid-out width when the context's theme supplies a grid, and keeps the count
 * otherwise. Each test builds an activity, hands a new list and manager to layOut, and reads the
 * span count back once the main looper has run the layout.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Lays out a RecyclerView 1000 px wide with the layout manager starting at two columns. The app
 * theme's grid is 360 px wide (360dp at mdpi), so the ideal column is 180 px and six columns of
 * 166 px come nearest.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The context decides which theme the list and manager see; the activity only hosts the view,
     * so the two may differ.
     */
    private static int layOut(Context context, Activity activity) {
        RecyclerView recyclerView = new RecyclerView(context);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1000, 400));
        // Runs the queued measure and layout pass, so the span count returned below reflects the
        // 1000 px width.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void adaptiveGridPicksTheNearestColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At 1000 px, five columns would be 200 px (20 from 180) and seven 142 px (38 off), so six
        // at about 166 px (14 off) is nearest.
        assertEquals(6, layOut(activity, activity));
    }

    @Test
    public void aReattachedListKeepsItsSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(6, layOut(activity, activity));
        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView recyclerView = (RecyclerView) content.getChildAt(0);
        // Detaching and reattaching the same view at the same size must leave the count at 6,
        // neither reset to 2 nor recomputed.
        content.removeView(recyclerView);
        content.addView(recyclerView, new ViewGroup.LayoutParams(1000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void withoutAdaptiveGridTheSpanCountStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A configuration context has the platform's default theme, without the app's grid
        Context plainTheme =
                activity.createConfigurationContext(activity.getResources().getConfiguration());
        assertEquals(2, layOut(plainTheme, activity));
    }
}
