/*
 * Starts the launcher activity under Robolectric and checks its first screen. The launcher intent
 * must resolve to Audio571694. After setup and host.settle, the bar title is "Music", the list
 * holds four tracks, no track is selected, both times read zero, and only the play button shows.
 */
package com.cynelor.laguamysearch;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityShowsItsTitleTracksAndControls() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to this app's package, so the first match is the app's own launcher
        // entry.
        assertEquals(Audio571694.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name);

        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        Audio571694 activity = Robolectric.buildActivity(Audio571694.class, main).setup().get();
        host.settle();

        assertEquals("Music", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText());
        // This equals TimeFormatter.format(0); the total below reads the same while the title
        // shows "No track".
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
