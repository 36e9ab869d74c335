/*
 * Runs the same scenarios against both playlist manager services, sending each an Intent built
 * from its own action prefix and reading back what it broadcast. send delivers the intent, calls
 * Services.idle() and returns Broadcasts.lastSaid(), which the assertions compare as the broadcast
 * name after the prefix, followed by its STATUS extra when there is one. The two classes name
 * their static accessors differently, so first picks between them in the constructor, status() and
 * hold(), and everything else is shared.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Each playlist manager's LOAD, EXPAND, SAVE and CANCEL, with their broadcasts and statuses.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read and broadcast; the tests append FILENAME,
     * STATUS, the resource ids and the other names.
     */
    static final String EXTRA = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each array becomes one constructor argument, and {0} names each run after its manager
        // class.
        return Arrays.asList(new Object[]{Audio572757_PlaylistManager.class}, new Object[]{Audio572759_PlaylistManager.class});
    }

    private final Class<?> type;
    private final boolean first;
    private final String prefix;
    private Services services;
    private Application app;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(Class<?> type) {
        this.type = type;
        first = type == Audio572757_PlaylistManager.class;
        // One class exposes getPackagePrefix and the other getActionPrefix; either value is
        // followed by "action." for requests and "broadcast." for answers.
        prefix = first ? Audio572757_PlaylistManager.getPackagePrefix() : Audio572759_PlaylistManager.getActionPrefix();
    }

    @Before
    public void start() throws Exception {
        services = new Services();
        app = services.app;
        // Listens for the five broadcasts a manager can send: loaded, not loaded, expanded, saved
        // and error.
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // The explicit component class routes the intent to the manager under test.
        return new Intent(prefix + "action." + action, null, app, type);
    }

    private String send(Intent intent) {
        services.deliver(intent);
        Services.idle();
        return broadcasts.lastSaid();
    }

    private PlaylistStatus status() {
        ContextWrapper context = new ContextWrapper(app);
        return first ? Audio572757_PlaylistManager.readStatus(context) : Audio572759_PlaylistManager.readStatus(context);
    }

    private void hold(Playlist playlist) {
        if (first) {
            // Sets the manager's static playlist, which EXPAND and SAVE work on; hold(null) clears
            // it so a later LOAD has to read the file.
            Audio572757_PlaylistManager.setLastPlaylist(playlist);
        } else {
            Audio572759_PlaylistManager.setLoadedPlaylist(playlist);
        }
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        // Nothing has been saved yet, so LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")));

        // An empty list with a null title; EXPAND fills it from the four resource arrays and, with
        // SAVE_AFTER_EXPANDING, also writes list.json.
        hold(new Playlist.PlaylistBuilder("Audio572757/list", null).build());
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio572757_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio572757_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio572757_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio572757_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_SAVED", send(expand));
        // Saving sends a second broadcast, so PLAYLIST_EXPANDED is the one before the last.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.received.get(broadcasts.received.size() - 2).getAction()
                .replace(prefix + "broadcast.", ""));
        assertEquals(PlaylistStatus.SAVED, status());

        hold(null);
        assertEquals("PLAYLIST_LOADED", send(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")));
        // A file read back straight after saving counts as FRESH, and its 4 tracks and feed title
        // show that the expanded list was stored.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = first ? Audio572757_PlaylistManager.getLastPlaylist() : Audio572759_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, loaded.size());
        assertEquals("Ilyas Podcast", loaded.title);

        // Moving savedAt back 25 hours (90,000,000 ms) goes past the default maximum age, so LOAD
        // reports STALE; MAX_AGE_MILLISECS of 0 turns the age check off.
        age("list.json", 25 * 3600 * 1000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")));
        assertEquals("an age of 0 loads any file", "PLAYLIST_LOADED",
                send(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        hold(loaded);
        // SAVE writes whatever playlist is held, under the new filename.
        assertEquals("PLAYLIST_SAVED", send(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
        assertTrue(app.getFileStreamPath("copy.json").exists());
    }

    // Moves a saved playlist's save time into the past.
    static void age(String fileName, long millis) throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        JSONObject json;
        try (Scanner in = new Scanner(new FileInputStream(context.getFileStreamPath(fileName)), "UTF-8")) {
            json = new JSONObject(in.useDelimiter("\\A").next());
        }
        json.put("savedAt", json.getLong("savedAt") - millis);
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void errorsAndCancelSayWhatWentWrong() {
        // Each action sent with missing input answers ERROR with a status naming that action; LOAD
        // and EXPAND here get no FILENAME or resource ids.
        assertEquals("ERROR ERROR_LOADING", send(intent("LOAD")));
        assertEquals("ERROR ERROR_SAVING", send(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertEquals("ERROR ERROR_EXPANDING", send(intent("EXPAND")));
        // CANCEL is delivered without idling, and the LOAD that follows reports CANCELLED_LOADING;
        // the same cancel then also applies to the later EXPAND.
        services.deliver(intent("CANCEL"));
        assertEquals("ERROR CANCELLED_LOADING", send(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")));
        hold(new Playlist.PlaylistBuilder("Audio572757/list", null).build());
        // Counting before the EXPAND checks it adds exactly one broadcast, and the stored status
        // records the cancelled expand.
        int said = broadcasts.received.size();
        assertEquals("ERROR CANCELLED_EXPANDING", send(intent("EXPAND")));
        assertEquals("a cancelled expand says so once", said + 1, broadcasts.received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
