/*
 * Builds each launcher activity against one Services and drains the intents it started. It then
 * prints the title, the rows and the playback bar, and expects four playlist items on each screen.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: each launcher screen opens, with the media host serving its web tracks, and
 * shows its rows. Prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherScreensShowTheirRows() throws Exception {
        Services services = new Services();
        assertEquals(4, show(services, Robolectric.buildActivity(Audio572757.class).setup().get()));
        assertEquals(4, show(services, Robolectric.buildActivity(Audio572759.class).setup().get()));
    }

    private static int show(Services services, AppCompatActivity screen) {
        // Lets the intents the new screen started reach their services before the rows are read.
        services.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            System.out.println("  " + (i + 1) + ". " + title.getText());
        }
        System.out.println("  [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + "] "
                + text(screen, R.id.track_title));
        // Counts the adapter's items, not the laid-out children printed above, so rows that were
        // not laid out still count.
        return list.getAdapter().getItemCount();
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
