/*
 * Runs each playback scenario once per screen class, driving the screen through Screen and then
 * checking the AudioService and the widgets it updates. Every action through screen calls
 * services.run() before returning, so each assertion reads state after that. Services.idleFor lets
 * a stated number of milliseconds of playback pass. The tests work on the screen's four-track
 * list, whose last index is 3, and take Services.TRACK_MILLIS as the length of a track.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/**
 * The player controls of both screens, through the screen and the real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest extends BothScreens {
    /**
     * The runner passes each screen class here; BothScreens keeps it as type and provides the
     * screen and services fields used below.
     */
    public PlaybackTest(Class<? extends MivorioActivity> type) {
        super(type);
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        screen.tap(0);
        assertEquals(AudioService.PlayerState.Playing, services.audio.getState());
        assertEquals(0, services.audio.getPlaylist().getCurrentIndex());
        assertEquals(screen.playlist().getItem(0).title, screen.text(R.id.track_title));
        assertEquals("0:03", screen.text(R.id.time_total));
        // While playing, pause is shown and play is gone; pausing swaps the two.
        assertEquals(View.VISIBLE, screen.view(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.view(R.id.play).getVisibility());
        // After 2100 ms the clock shows "0:02", whole seconds without rounding up, while the seek
        // bar counts milliseconds, so its progress is expected at 2100 give or take 100.
        Services.idleFor(2100);
        assertEquals("0:02", screen.text(R.id.time_current));
        assertEquals(2100, ((SeekBar) screen.view(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseBlinksPlayResumesStopEnds() {
        screen.tap(0);
        screen.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, services.audio.getState());
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        boolean hidden = false;
        // Four ticks of 500 ms cover two seconds, and hidden becomes true if any tick finds the
        // time INVISIBLE, so the check does not depend on which phase the blink starts in.
        for (int tick = 0; tick < 4; tick++) {
            Services.idleFor(500);
            hidden |= screen.view(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue("the paused time blinks", hidden);
        screen.click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, services.audio.getState());
        // Resuming must leave the time visible even if the blink had just hidden it.
        assertEquals(View.VISIBLE, screen.view(R.id.time_current).getVisibility());
        screen.menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, services.audio.getState());
        // Stopping clears the title to an empty string.
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void previousAndNextButtonsAndDraggingTheSeekBar() {
        // From track 1, next goes to 2, and two prevs go back to 0, with the service playing
        // throughout.
        screen.tap(1);
        screen.click(R.id.next);
        assertEquals(2, services.audio.getPlaylist().getCurrentIndex());
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals(0, services.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, services.audio.getState());
        SeekBar bar = (SeekBar) screen.view(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag would, at 2000 ms; the
        // service then reports position 2000 and the clock "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Services.idle();
        assertEquals(2000, services.audio.getPosition());
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void repeatButtonCyclesAndTheServiceFollowsAtATracksEnd() {
        screen.tap(0);
        // Each click on the repeat indicator moves one step: OFF to ONE_TRACK, then ALL_TRACKS,
        // then back to OFF.
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
        // Running 100 ms past the track's length reaches its end; under ONE_TRACK the index stays
        // 0 and the service keeps playing.
        Services.idleFor(Services.TRACK_MILLIS + 100);
        assertEquals("ONE_TRACK plays the track again", 0, services.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, services.audio.getState());

        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getRepeatMode());
        // Track 3 is the last, so its end under ALL_TRACKS wraps to 0.
        screen.tap(3);
        Services.idleFor(Services.TRACK_MILLIS + 100);
        assertEquals("ALL_TRACKS wraps after the last", 0, services.audio.getPlaylist().getCurrentIndex());

        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, services.audio.getRepeatMode());
        // The menu sets a mode directly, whatever the indicator's cycle would give next.
        screen.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
    }

    @Test
    public void shuffleButtonAndMenuSetTheServicesOrder() {
        screen.tap(0);
        screen.click(R.id.indicator_shuffle);
        Playlist playing = services.audio.getPlaylist();
        assertEquals(Playlist.PlayOrder.SHUFFLE, playing.playOrder);
        // The shuffled order starts with the current track and then plays every other once.
        boolean[] played = new boolean[playing.size()];
        // Track 0 was tapped before shuffling, so it counts as played; size() - 1 clicks on next
        // then visit the rest.
        played[0] = true;
        for (int i = 1; i < playing.size(); i++) {
            screen.click(R.id.next);
            played[playing.getCurrentIndex()] = true;
        }
        // advance on the same playlist returns false once the shuffled order is used up, and
        // played[1..3] being true shows no track was skipped.
        assertFalse(playing.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(played[1] && played[2] && played[3]);
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, playing.playOrder);
    }

    @Test
    public void theLastTracksEndStopsAndAnUnplayableTrackShowsItsError() {
        // Track 3 is last and repeat is OFF, so its end stops the service.
        screen.tap(3);
        Services.idleFor(Services.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlayerState.Stopped, services.audio.getState());

        // Marks track 2's url as one that fails to play; tapping it leaves the service stopped,
        // shows "Unable to play" and the title in the title bar, and keeps pause hidden.
        Services.unplayable(screen.playlist().getItem(2).url);
        screen.tap(2);
        assertEquals(AudioService.PlayerState.Stopped, services.audio.getState());
        assertEquals("Unable to play " + screen.playlist().getItem(2).title, screen.text(R.id.track_title));
        assertNotEquals(View.VISIBLE, screen.view(R.id.pause).getVisibility());
    }

    @Test
    public void aShortcutsTrackPlaysOnceAndARotationLetsItPlayOn() {
        // Closes the screen so the shortcut's activity is the only one; its AutoPlayTrack extra of
        // 2 starts track 2 on launch.
        screen.close();
        ActivityController<? extends MivorioActivity> shortcut = Robolectric.buildActivity(type,
                new Intent(services.app, type).putExtra("AutoPlayTrack", 2)).setup();
        services.run();
        assertEquals(AudioService.PlayerState.Playing, services.audio.getState());
        assertEquals(2, services.audio.getPlaylist().getCurrentIndex());
        Services.idleFor(2000);
        // After 2000 ms of play, recreate() rebuilds the activity as a rotation does; a position
        // still within 100 of 2000 shows the new activity left the track running.
        shortcut.recreate();
        services.run();
        assertEquals("the track is not started again", 2000, services.audio.getPosition(), 100);
    }

    @Test
    public void downloadAndPlayStartsTheTrackFromItsFile() {
        // select returns whether the activity handled the context item; the track's url ends up in
        // the cache and the service plays it without streaming.
        assertTrue(screen.select(2, PlaylistAdapter.DOWNLOAD_AND_PLAY));
        assertEquals(AudioService.PlayerState.Playing, services.audio.getState());
        assertEquals(2, services.audio.getPlaylist().getCurrentIndex());
        assertTrue(services.cache.isCached(screen.playlist().getItem(2).url));
        assertFalse("played from the downloaded file", services.audio.isStreaming());
    }

    @Test
    public void downloadAndPlayLoadsTheListFirstWhenTheServiceHoldsAnother() throws Exception {
        // Calls the activity's private savePlaylist by reflection, then gives the service a
        // one-track list with id "other"; download-and-play must switch the service back to the
        // screen's list by id, at index 2, playing from the file.
        java.lang.reflect.Method save = type.getDeclaredMethod("savePlaylist");
        save.setAccessible(true);
        save.invoke(screen.activity);
        services.run();
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[]{"x.mp3"},
                new String[]{"X"}, new String[]{""}, new String[]{"asset"}).build();
        services.audio.setPlaylist(other);
        assertTrue(screen.select(2, PlaylistAdapter.DOWNLOAD_AND_PLAY));
        Playlist playing = services.audio.getPlaylist();
        assertEquals(screen.playlist().id, playing.id);
        assertEquals(2, playing.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, services.audio.getState());
        assertFalse(services.audio.isStreaming());
    }
}
