/*
 * Builds the launcher activity once and checks its first screen: the toolbar title, an action bar
 * without up navigation, play shown with pause hidden, and a total time of zero. The screen is
 * checked only once the track list holds its three rows.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.velvevia.lagu_nussa_dan_rara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher activity opens with its toolbar title, the player controls and the track list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensWithTitleControlsAndList() {
        AppHost host = new AppHost();
        Audioplayer_1594093708_c08eec4237 activity =
                Robolectric.buildActivity(Audioplayer_1594093708_c08eec4237.class).setup().get();
        // The rows are filled in after setup returns, so the test waits until the adapter exists
        // and reports three items before it looks at any view.
        host.waitFor(() -> (activity.recyclerView.getAdapter() != null)
                && (activity.recyclerView.getAdapter().getItemCount() == 3));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Lagu Nussa dan Rara", toolbar.getTitle().toString());
        // The screen is its own only parent, so there is no up navigation
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP);

        assertNotNull(activity.findViewById(R.id.music_controls));
        // Nothing has been played at launch, so the play button is shown, pause is gone and the
        // total time still reads 0:00.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total))
                .getText().toString());
    }
}
