/*
 * Exercises Playlist directly, with no screen or service. It covers moving through tracks with
 * advance and previous under each repeat mode and under shuffle, isSameAs versus isEqualTo, the
 * builder expanding feed tracks along with its failure cases, and the PlaylistLoader round trip
 * through a private file. Most tests build their list with threeTracks, and the feed test
 * constructs Services only for what its constructor sets up.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist's rules: moving between tracks, telling lists apart, expanding feeds, and saving.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks() {
        // addTracks takes four parallel arrays read index by index: files, titles, descriptions
        // and track types.
        return new Playlist.PlaylistBuilder("list", "List").addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = threeTracks();
        // A fresh list has no current track, so advance selects 0 and returns true.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("nothing current starts at the first", 0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Index 2 is the last; under OFF a track's end returns false and the index stays 2.
        assertFalse("OFF stops after the last", list.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK at TRACK_END returns true with the index still 2, while ALL_TRACKS moves 2 to
        // 0.
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals("ONE_TRACK repeats at a track's end", 2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals("ALL_TRACKS wraps", 0, list.getCurrentIndex());
        // previous from 0 wraps to 2 under ALL_TRACKS, but under OFF it returns false at 0.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.previous());
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingWithTheCurrent() {
        Playlist list = threeTracks();
        list.setCurrentIndex(1);
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        // Set.add returns false for a repeat, so the loop fails on any track played twice; advance
        // returns false after the last shuffled track, and a size of 3 means every track played.
        played.add(list.getCurrentIndex());
        while (list.advance(Playlist.AdvanceReason.TRACK_END)) {
            assertTrue("no track twice", played.add(list.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void sameListsAndEqualLists() {
        Playlist list = threeTracks();
        Playlist copy = threeTracks();
        // isSameAs ignores the current track, while isEqualTo also compares it; a list with
        // another id is not the same, and null gives false rather than an exception.
        assertTrue(list.isSameAs(copy));
        assertTrue(list.isEqualTo(copy));
        copy.setCurrentIndex(1);
        assertTrue(list.isSameAs(copy));
        assertFalse("another current track", list.isEqualTo(copy));
        Playlist other = new Playlist.PlaylistBuilder("other", "List").addTracks(new String[]{"a.mp3"},
                new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build();
        assertFalse(list.isSameAs(other));
        assertFalse(list.isSameAs(null));
    }

    @Test
    public void expandingReplacesAFeedWithItsEpisodes() throws Exception {
        new Services();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", null);
        // The feed URL on HOST is replaced by its episodes: 1 asset plus 2 episodes makes 3
        // tracks, with episode 2 at index 2 and downloadable. With a null title given, the list
        // takes its title, author and image from the feed.
        Playlist list = builder.addTracks(new String[]{"a.mp3", Services.HOST + "/podcast/feed.xml"},
                new String[]{"A", "Feed"}, new String[]{"", ""}, new String[]{"asset", "feed"}).build();
        assertEquals(3, list.size());
        assertEquals("Episode 2", list.getItem(2).title);
        assertEquals(Services.HOST + "/audio/episode2.mp3", list.getItemUrl(2));
        assertTrue(list.getItem(2).isDownloadable());
        assertEquals("Ilyas Podcast", list.title);
        assertEquals("Ilyas", list.author);
        assertEquals(Services.HOST + "/podcast/cover.png", list.imageUrl);
        // isExpandable reads a type array and a file array from resources; it is true for the
        // Audio572757 arrays and false for the Audio572759 ones.
        assertTrue(Playlist.isExpandable(context, R.array.Audio572757_track_types, R.array.Audio572757_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio572759_track_types, R.array.Audio572759_track_files));

        // build returns null both for a feed that can't be fetched and after cancel() on the
        // builder, even when every track is an asset.
        assertNull("a feed that can't be fetched gives no list", new Playlist.PlaylistBuilder("list", null)
                .addTracks(new String[]{Services.HOST + "/podcast/missing.xml"}, new String[]{"F"}, new String[]{""},
                        new String[]{"feed"}).build());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("list", null);
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""},
                new String[]{"asset"}).build());
    }

    @Test
    public void aSavedListReadsBackWithItsModesAndTime() throws Exception {
        Playlist list = threeTracks();
        // The repeat mode, the order, current index 2 and the shuffle are all set before writing,
        // and the list read back must be isEqualTo the original.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        list.setCurrentIndex(2);
        list.shuffle();
        long before = System.currentTimeMillis();
        // Writing goes through a loader that wraps the list, while reading uses an empty loader:
        // readFromFile, then createPlaylist.
        new Playlist.PlaylistLoader(list).writeToFile(context, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFromFile(context, "saved.json");
        Playlist read = loader.createPlaylist(context);
        assertTrue(read.isEqualTo(list));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // assetFolder comes back as the list's id "list", and timestamp is no earlier than the
        // time taken before writing.
        assertEquals("list", read.assetFolder);
        assertTrue(loader.timestamp >= before);

        try {
            // A missing file throws FileNotFoundException; a file of invalid JSON throws
            // IOException and leaves hasError true.
            new Playlist.PlaylistLoader().readFromFile(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.readFromFile(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasError());
        }
    }
}
