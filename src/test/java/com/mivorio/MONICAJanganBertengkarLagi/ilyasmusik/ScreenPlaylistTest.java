/*
 * Follows the exchange between each screen and its playlist manager. Intents the screen starts are
 * taken from the application's Robolectric shadow and delivered by hand with services.deliver, and
 * the managers' broadcasts come back to the screen's receiver. Screens are opened, closed and
 * reopened on one Services, so saved files and modes carry over between openings.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * How the screens get their playlists from the managers, refresh them, and keep their modes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaylistTest {
    /**
     * Audio572757's manager prefix, used to build and strip its broadcast actions.
     */
    private static final String MANAGER_57 = Audio572757_PlaylistManager.getPackagePrefix();
    private Services services;

    @Before
    public void start() throws Exception {
        services = new Services();
    }

    @Test
    public void theLoadIntentOfAudio572759ReachesItsManagerAndTheAnswerComesBack() throws Exception {
        Screen screen = new Screen(services, Audio572759.class);
        Method load = Audio572759.class.getDeclaredMethod("loadPlaylist", long.class);
        load.setAccessible(true);
        // 86400000 ms is one day, passed as the maximum age; with nothing saved, the manager
        // answers PLAYLIST_NOT_LOADED.
        load.invoke(screen.activity, 86400000L);
        // Started services are only recorded by the shadow, so the test picks each one up and
        // delivers it itself.
        Intent sent = shadowOf(services.app).getNextStartedService();
        assertEquals(Audio572759_PlaylistManager.class.getName(), sent.getComponent().getClassName());
        services.deliver(sent);
        Services.idle();
        // The screen's receiver heard PLAYLIST_NOT_LOADED and asked its manager to expand instead.
        Intent answer = shadowOf(services.app).getNextStartedService();
        assertEquals(Audio572759_PlaylistManager.getActionPrefix() + "action.EXPAND", answer.getAction());
        services.deliver(answer);
        Services.idle();
        // Once the EXPAND has run, the list has been saved and the status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio572759_PlaylistManager.readStatus(new ContextWrapper(services.app)));
    }

    @Test
    public void anExpandableListExpandsSavesLoadsFreshAndExpandsAgainWhenStale() throws Exception {
        // Created before the screen, so the broadcast from its first load is recorded.
        Broadcasts broadcasts = new Broadcasts(MANAGER_57 + "broadcast.PLAYLIST_LOADED", MANAGER_57 + "broadcast.PLAYLIST_NOT_LOADED");
        Screen screen = new Screen(services, Audio572757.class);
        // On the first opening there is no file, hence NOT_FOUND; the screen then has the list
        // expanded to 4 rows with episode 1 at row 1, and Audio572757_playlist.json saved.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts.received.get(0).getAction().replace(MANAGER_57 + "broadcast.", "")
                + " " + broadcasts.received.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Episode 1", screen.playlist().getItem(1).title);
        assertTrue(services.app.getFileStreamPath("Audio572757_playlist.json").exists());
        screen.close();

        screen = new Screen(services, Audio572757.class);
        // The second opening finds the file and loads it.
        assertEquals("PLAYLIST_LOADED", broadcasts.lastSaid());
        assertEquals(PlaylistStatus.SAVED, Audio572757_PlaylistManager.readStatus(new ContextWrapper(services.app)));
        assertEquals(4, screen.list().getAdapter().getItemCount());
        screen.close();

        // Aging the file by two days (172,800,000 ms) makes the third opening STALE, and the list
        // is expanded again.
        PlaylistManagerTest.age("Audio572757_playlist.json", 2 * 86400000L);
        screen = new Screen(services, Audio572757.class);
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.lastSaid());
        assertEquals("Episode 2", screen.playlist().getItem(2).title);
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedOrFails() {
        Screen screen = new Screen(services, Audio572757.class);
        Playlist before = screen.playlist();
        // Clicks through the shadow so the spinner can be checked before services.run() lets the
        // expand finish.
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        assertTrue(screen.toolbarItem(R.id.refresh).isActionViewExpanded());
        services.run();
        assertFalse(screen.toolbarItem(R.id.refresh).isActionViewExpanded());
        // A refresh swaps in a new Playlist object that still isSameAs the old one.
        assertNotSame(before, screen.playlist());
        assertTrue(screen.playlist().isSameAs(before));

        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        // Clearing the started services drops the EXPAND, so only the injected ERROR broadcast can
        // end the refresh; it carries CATEGORY_DEFAULT and a STATUS of ERROR_EXPANDING, as a
        // manager's would.
        shadowOf(services.app).clearStartedServices();
        LocalBroadcastManager.getInstance(services.app).sendBroadcast(new Intent(MANAGER_57 + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PlaylistManagerTest.EXTRA + "STATUS", "ERROR_EXPANDING"));
        Services.idle();
        assertFalse(screen.toolbarItem(R.id.refresh).isActionViewExpanded());
        assertTrue("only an expandable list has the refresh item",
                new Screen(services, Audio572759.class).toolbarItem(R.id.refresh) == null);
    }

    @Test
    public void withoutTheServiceOnTheListPrevAndNextMoveTheCurrentTrack() {
        Screen screen = new Screen(services, Audio572759.class);
        // With no list in the service, next and prev act on the screen's own playlist: two nexts
        // end at 1 and one prev at 0, while the service stays Stopped.
        services.audio.setPlaylist(null);
        screen.click(R.id.next);
        screen.click(R.id.next);
        assertEquals(1, screen.playlist().getCurrentIndex());
        screen.click(R.id.prev);
        assertEquals(0, screen.playlist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Stopped, services.audio.getState());
    }

    @Test
    public void repeatAndShuffleLastAcrossRestarts() {
        Screen screen = new Screen(services, Audio572759.class);
        // Two repeat clicks go from OFF to ONE_TRACK to ALL_TRACKS, and one shuffle click sets
        // SHUFFLE; the reopened screen must read both back.
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_shuffle);
        screen.close();
        screen = new Screen(services, Audio572759.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.playlist().repeatMode);
        assertEquals(Playlist.PlayOrder.SHUFFLE, screen.playlist().playOrder);
    }
}
