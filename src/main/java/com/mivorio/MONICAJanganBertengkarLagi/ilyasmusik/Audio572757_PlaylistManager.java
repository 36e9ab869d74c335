package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that performs long-running operations involving playlists.
 */
public class Audio572757_PlaylistManager extends IntentService {

    // Used to communicate that we should load the playlist at the given filename.
    // Required extra: FILENAME - the filename of the playlist to load
    // Optional extra: MAX_AGE_MILLISECS - playlists older than this are treated as stale
    // This action responds with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
    // The newly loaded playlist can be accessed via getLastPlaylist.
    // A helper is provided to start this action: createLoadIntent.
    public static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.action.LOAD";

    // Used to communicate that we should expand the most recently loaded playlist.
    // Required extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID
    // Optional extras: SAVE_AFTER_EXPANDING - defaults to false, FILENAME
    // This action responds with PLAYLIST_EXPANDED or ERROR.
    // The newly expanded playlist can be accessed via getLastPlaylist.
    public static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.action.EXPAND";

    // Used to communicate that we should save the most recently loaded playlist.
    // Required extra: FILENAME
    // This action responds with PLAYLIST_SAVED or ERROR.
    public static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.action.SAVE";

    // Used to communicate that we should cancel the current operation.
    public static final String ACTION_CANCEL =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.action.CANCEL";

    // Used in response to a successful ACTION_LOAD_PLAYLIST.
    // Responds with FILENAME and PLAYLIST_ID
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Used in response to an ACTION_LOAD_PLAYLIST that produced no playlist.
    // Responds with STATUS and FILENAME
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Used in response to ACTION_EXPAND_PLAYLIST
    // Responds with PLAYLIST_ID of the newly expanded playlist
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Used in response to ACTION_SAVE_PLAYLIST
    // Responds with FILENAME.
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Used in response to a failed ACTION_LOAD_PLAYLIST, ACTION_EXPAND_PLAYLIST, or ACTION_SAVE_PLAYLIST.
    // Responds with STATUS, FILENAME, and/or PLAYLIST_ID
    public static final String BROADCAST_ERROR =
            "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.ERROR";

    // SharedPreferences
    private static final String PREFS_NAME = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager";
    private static final String STATUS = "STATUS";

    // Local BroadcastManager
    private LocalBroadcastManager broadcastManager;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to cancel the operation, if necessary.
    private volatile boolean cancelled;

    // The most recently loaded playlist
    private static Playlist lastPlaylist;

    // Used during loading and saving
    private volatile Playlist.PlaylistLoader loader;

    // Used during expanding
    private volatile Playlist.PlaylistBuilder expander;

    public Audio572757_PlaylistManager() {
        super("Audio572757_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the IntentService's single worker thread, one intent at a time, so load, expand and
     * save never overlap inside this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // Update the status
            updateStatus(PlaylistStatus.LOADING);

            // Get the parameters
            final String filename = intent.getStringExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME");
            // The default is one day. createLoadIntent sends 0, which skips the age
            // check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            // Without a filename there is nothing to load
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

            // If it was cancelled, we're done
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // This is tested before the null result, so a cancelled load reports
                // CANCELLED_LOADING through an ERROR broadcast rather than NOT_LOADED.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (newPlaylist == null) {
                // The broadcast carries whatever status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastNotLoaded(filename);
                return;
            }

            // If the playlist was loaded, distribute it to appropriate objects and send a broadcast
            if (newPlaylist != null)
                broadcastLoaded(newPlaylist, filename);
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Update the status
            updateStatus(PlaylistStatus.EXPANDING);

            // Get the parameters
            final Playlist oldPlaylist = lastPlaylist;
            // Expanding works on lastPlaylist, so a load or an earlier expand must have succeeded
            // first.
            if (oldPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistID = oldPlaylist.id;
            int filesResID = intent.getIntExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResID = intent.getIntExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResID = intent.getIntExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResID = intent.getIntExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String savePlaylistFilename = intent.getStringExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME");
            // Only an empty name is excluded here. A null FILENAME with the flag set still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            final boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFilename)
                    && intent.getBooleanExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // Expand the existing playlist
            Playlist newPlaylist = null;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            } else if (oldPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder keeps the old id and title, so the expanded playlist replaces
                    // the old one under the same id.
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        // All four IDs must name string-array resources. getStringArray throws
                        // Resources.NotFoundException for any other ID, including the default 0.
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);

                        // The builder only takes id and title, so the remaining metadata is copied
                        // across by hand.
                        expander.description = oldPlaylist.description;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expander.author = oldPlaylist.author;
                        expander.link = oldPlaylist.link;

                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // If it was cancelled or errored, we're done
            if ((expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            } else if (newPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            }

            // Let the audio service know that the old playlist has been expanded
            updateStatus(PlaylistStatus.EXPANDED);
            // This gets the old playlist and runs before broadcastExpanded replaces lastPlaylist.
            AudioService.onPlaylistExpanded(oldPlaylist);

            // Distribute the playlist
            if (newPlaylist != null)
                broadcastExpanded(newPlaylist);

            // Save the new playlist
            if (savePlaylistAfterExpanding)
                savePlaylist(newPlaylist, savePlaylistFilename);
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Update the status
            updateStatus(PlaylistStatus.SAVING);

            // Get the parameters
            final Playlist curPlaylist = lastPlaylist;
            final String filename = intent.getStringExtra(
                    "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME");

            // Save the playlist
            savePlaylist(curPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread. A CANCEL intent that only reached the worker queue would wait until
     * the current job ends, so the flags are set here instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running, so a write in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isExpanding() || expander.isBuilding()))
            expander.cancel();

        super.onDestroy();
    }

    // Gets the prefix to use on shared preferences & intents
    public static String getPackagePrefix() {
        return "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.";
    }

    // As playlists are loaded & expanded, they are automatically saved as the most recently
    // loaded playlist.  Most objects have access to this playlist when they need it.
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // Sets the most recently loaded playlist.
    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio572757_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    // Access the current status via a shared pref
    static PlaylistStatus readStatus(ContextWrapper context) {
        // When no status has been written yet, this returns UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // updateStatus stores the enum's name(), which valueOf maps back to the constant.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    // Is this service busy expanding the playlist?
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Is this service busy loading the playlist?
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading, and in isSaving as saving, because an expand replaces the
        // playlist and may end with a save.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING ;
    }

    // Is this service busy saving the playlist?
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING ;
    }

    // Create an intent that can be used to load a playlist
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(Audio572757_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                context, Audio572757_PlaylistManager.class);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                playlistFileName);
        // A max age of 0 turns off the staleness check, so any readable file loads.
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return intent;
    }

    // Load the playlist from a file
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Do we have everything we need to start loading?
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load it
                long curTimeMillisec = System.currentTimeMillis();
                loader.readFromFile(this, filename);

                // If it was cancelled or errored, we're done
                if (loader.hasError())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasError())
                    return playlist;

                // How old is it?
                long playlistAge = curTimeMillisec - loader.timestamp;

                // If we're required to load only fresh playlists & this one is stale,
                // broadcast that & return
                if (maxAgeMillis > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    // A timestamp in the future also counts as stale. For example, with a limit of
                    // 86400000 and a file saved 90000000 ms ago, the result is STALE, and null
                    // leads the caller to send NOT_LOADED.
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }


                // Otherwise, generate the playlist object & broadcast that we're done
                playlist = loader.createPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before broadcastLoaded stores it as
                // lastPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // In the reverse order this catch would not compile.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save the playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments are reported as ERROR_SAVING rather than thrown.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a later CANCEL or onDestroy acts on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.writeToFile(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Updates the current status
    private void updateStatus(PlaylistStatus newStatus) {
        // The volatile field is read by onStartCommand and onDestroy on the main thread. The
        // preference copy lets other components see the status through readStatus.
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                // commit() writes synchronously on the worker thread, so a readStatus call right
                // afterwards sees the new value.
                prefsEditor.commit();
            }
        }
    }
    
    // Broacasts when the operation was performed unsuccesfully
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status comes from the field, so callers must call updateStatus before broadcasting an
        // error.
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistID != null)
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts when a playlist was loaded successfully
    private void broadcastLoaded(Playlist newPlaylist,
                                                 String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // lastPlaylist is set before sending, so receivers calling getLastPlaylist get the new
        // playlist.
        lastPlaylist = newPlaylist;
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID",
                newPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts when a playlist couldn't be loaded
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.STATUS",
                status.name());
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts when a playlist was expanded successfully
    private void broadcastExpanded(Playlist newPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces lastPlaylist before receivers are told about it.
        lastPlaylist = newPlaylist;
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID",
                newPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts when a playlist was saved successfully
    private void broadcastSaved(String filename) {
        // Broadcast that it was saved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }
}
