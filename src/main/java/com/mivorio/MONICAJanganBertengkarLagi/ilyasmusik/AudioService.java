/*
 * Runs one MediaPlayer over the current Playlist, driven by start commands and by calls from bound
 * screens, and reports every state, track, text, position and error change as a local broadcast. A
 * PLAY that names a list it does not hold, or holds in a version outdated by expansion, sends that
 * list's load PendingIntent and waits; the playlist manager later calls onPlaylistLoaded, which
 * plays the waiting track on the main thread. On create it binds AudioCacheService, so downloaded
 * web tracks play from their cached file instead of the network. A static instance lets the
 * managers reach the running service without binding.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with MediaPlayer and tells the screens what it does through
 * local broadcasts. The screens bind to it and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from play until MediaPlayer's onPrepared; only Playing and Paused have a
     * known position and duration.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // The running service, for the playlist managers' static calls.
    private static AudioService instance;

    // Milliseconds into the track where the next start begins.
    public int startPosition;

    /**
     * Null until a list is set; every method checks it before use.
     */
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    /**
     * When true, setPlaylist starts the new list's current track at once.
     */
    private boolean autoStart;
    /**
     * Set by play when the URL goes straight to MediaPlayer; isStreaming also requires a state
     * other than Stopped.
     */
    private boolean streaming;
    /**
     * Only the newest player is kept; its callbacks compare against this field to ignore a player
     * that was already replaced.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler, so the static callbacks from manager threads change state on the same
     * thread that handles commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // A PLAY for a list this service does not hold waits here until the list is loaded.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex = -1;
    // The id of a list that its manager expanded while this service held the old version.
    private String expandedPlaylistId;
    /**
     * Null until the binding connects and after a disconnect; play then streams web tracks.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceReference gives the bound service object, which is cast to
            // AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager on its worker thread once it has loaded a list. A PLAY that
     * waited for this list plays it now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main thread, so the pending fields are read on the thread that sets
            // them.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A list other than the awaited one is ignored, e.g. a late load after a newer
                    // PLAY replaced pendingPlaylistId.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        // The index is saved before pendingPlaylistId is cleared, then the awaited
                        // track is played.
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager once it has expanded oldPlaylist: the version this service
     * holds is out of date, so a PLAY that names this list loads it again before playing.
     */
    static void onPlaylistExpanded(final Playlist oldPlaylist) {
        final AudioService service = instance;
        if (service != null && oldPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the list held now is marked; the expansion of any other list changes
                    // nothing.
                    if (service.playlist != null && AudioItem.equal(service.playlist.id, oldPlaylist.id)) {
                        service.expandedPlaylistId = oldPlaylist.id;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed; cacheService is set only once the
        // connection arrives.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding and before the instance is cleared.
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only if it still refers to this object, so a newer instance is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without an index, PLAY means the current track, or 0 when no list is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // held is true when the named list is the one in memory and has not been expanded
            // since it was set.
            boolean held = playlist != null && AudioItem.equal(playlistId, playlist.id)
                    && !playlistId.equals(expandedPlaylistId);
            // E.g. PLAY with id A and a load intent while list B plays: A and the index are
            // stored, the load intent is sent, and onPlaylistLoaded plays A once it arrives.
            if (playlistId != null && loadIntent != null && !held) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, and nothing plays.
                    pendingPlaylistId = null;
                }
            } else if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                // PLAY on the paused current track continues from where it stopped instead of
                // restarting.
                resume();
            } else {
                // Any other PLAY starts the track from the beginning, or from startPosition when
                // that is set.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and advance move the list's index; play follows only when they report a
            // move.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a new list; with auto start set, its current track starts playing at once.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // A new list is the fresh version, so the expanded mark is cleared.
        expandedPlaylistId = null;
        // -1 means the list has no current track.
        if (autoStart && playlist != null && playlist.getCurrentIndex() != -1) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    // True while the track comes over the network rather than from a file.
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    public boolean hasTrack() {
        // A player that is still preparing counts as having a track.
        return player != null && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || state == PlayerState.Stopped) {
            return "";
        }
        // E.g. title Song and artist Band give "Song - Band"; with an empty or missing artist only
        // the title is shown.
        return item.artist != null && item.artist.length() > 0 ? item.title + " - " + item.artist : item.title;
    }

    // -1 while it is not known.
    public int getDuration() {
        // MediaPlayer's duration and position are read only once it is prepared, hence -1 while
        // Preparing or Stopped.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
    }

    public int getPosition() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is ignored rather than queued; a performed seek is broadcast
        // with its position.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults apply when no list is held, and setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Starts the track at index from startPosition: an asset from the app's assets, a web file
     * from the cache when it was downloaded, anything else from the network.
     */
    void play(int index) {
        // The old player is released first, so its callbacks no longer match player.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no list, or no item at index, playback stops.
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The index is recorded before preparing, so getCurrentItem and the broadcasts below refer
        // to the new track.
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            streaming = false;
            if (item.isLocalAsset()) {
                String folder = playlist.assetFolder;
                // E.g. folder music and url a.mp3 open music/a.mp3; with no folder the url itself
                // is the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                fd.close();
            } else if (cacheService != null && cacheService.isCached(item.url)
                    && new File(cacheService.getFilePath(item.url)).exists()) {
                // The cached entry is used only while its file still exists, so a deleted download
                // falls back to streaming.
                player.setDataSource(cacheService.getFilePath(item.url));
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            // Bad asset paths, bad URLs and player setup errors all stop playback with an error
            // broadcast.
            fail(item);
            return;
        }
        // Captured so the error listener can tell this player from a later one.
        final MediaPlayer preparing = player;
        final AudioItem preparingItem = item;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // startPosition is used once and reset, so the next track starts at 0.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                    startPosition = 0;
                }
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion from a player that play has already replaced is ignored.
                if (mp == player) {
                    onTrackEnd();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == preparing) {
                    fail(preparingItem);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // State, track and text broadcasts go out before preparation starts, so screens show the
        // new track while it loads.
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        // Preparing asynchronously keeps network sources from blocking the main thread; onPrepared
        // then starts playback.
        player.prepareAsync();
    }

    // Stops and tells the screens that the track can't be played.
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        // The message is the formatted resource with the track's title filled in.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, item.title));
        broadcastManager.sendBroadcast(intent);
    }

    // At a track's end the playlist's repeat mode and play order pick what comes next.
    private void onTrackEnd() {
        // When advance reports no next track, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    void pause() {
        // Only a playing player is paused; a request while Preparing is ignored.
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Reached only when state is Paused, which pause sets only while a player exists.
        player.start();
        setState(PlayerState.Playing);
    }

    void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        // The state is copied onto the playlist, so holders of the playlist see it without a
        // reference to the service.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // Every state broadcast carries player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Local broadcasts carry CATEGORY_DEFAULT, as AudioCacheSaver.broadcast does, so receivers'
     * filters must list it.
     */
    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
