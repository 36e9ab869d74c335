/*
 * Runs a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. onCreate either
 * builds the playlist from resource arrays or asks Audio572757_PlaylistManager to load or expand
 * it; the answer comes back as a local broadcast that replaces the playlist and hands it to the
 * service. onStart binds both services and registers the local broadcast receivers, and onStop
 * unbinds, unregisters and saves an expandable playlist. The playlist, audioService and
 * cacheService fields are shared by the service connections, the receivers, the context-menu
 * actions and the CacheSyncTask background pass. The permission prompts and the track-info dialogs
 * are multi-step and keep their progress in fields that are saved across recreation.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio572757 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Merged into the cache service's data each time the cache service connects, after the
     * service's current file has been set to a different name.
     */
    private static final String CACHE_FILENAME = "Audio572757_cache.dat";
    /**
     * One file name is shared by every load, save and expand request sent to the playlist manager,
     * and by the reload intent built for download-and-play, so they all refer to the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio572757_playlist.json";
    /**
     * Ids for the legacy showDialog mechanism. The progress dialog is shown first; its
     * onPrepareDialog starts the metadata fetch, and the fetch result removes it and shows the
     * track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean initialized = true;
    /**
     * Shared by all instances; only isParentReachable uses it, to check whether the named theme is
     * available.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, read from the live view in onSaveInstanceState and
     * reapplied after the dialog text is set in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by the metadata callbacks on the main thread, read by
     * onPrepareDialog, and saved and restored through the bundle so an open dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity knows a fetch was in progress and onPrepareDialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a stream URL by isNewHtml; a stream whose URL equals this value gets its
     * info dialog without a network fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced by the playlist manager from resource arrays rather than
     * built directly. It controls loading in onCreate, saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and a connected service exist; it is
     * cleared after that attempt.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should start but the refresh menu item does not exist yet;
     * onCreateOptionsMenu reads it and starts the spinner then.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept when the options menu is built.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button and by
     * cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingBinding pendingBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once and used in the fallback share text.
     */
    int appNameId = -1;
    /**
     * The pending request code and item index carry a sound request across the write-settings
     * screen and the storage-permission prompt. -1 means nothing is pending, and every path that
     * finishes or abandons a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only after onServiceConnected; serviceStartRequested is true as soon as
     * bindService has been called. Together they stop a second bind before the first connects and
     * tell onStop whether an unbind is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags gate both which context-menu entries are added and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by each blink tick, so the current-time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none. It is
     * played once a playlist and the service are both present, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. It adopts the service's playlist when both describe the
     * same list, or gives the service this list when the service has none, and then runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands back the service object; the cast assumes the service returns a
            // ServiceBinder. A null result leaves audioService null, which the checks below guard
            // against.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshed first so the seek bar, times and buttons reflect whatever the service is
            // already doing before any playlist swap.
            refreshPlayerUi();

            // restore blinker state, if needed
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // synchronize the service with our playlist
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds an equivalent list, its object replaces ours
                    // so its current index and player state carry over, and the adapter is pointed
                    // at the same object. A non-empty service list that is not the same list is
                    // left untouched.
                    if (playlist.isSameAs(serviceList)) {
                        // playlists are the same, so keep the service's one (it may be playing)
                        playlist = serviceList;
                        // The start position and the auto-start flag are cleared so that binding
                        // alone does not begin playback.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // service state is empty, so use ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent takes precedence over the generic
                // auto-play of track 0; both flags are cleared after one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it sets the service's current file, merges this
     * screen's cache file into it, and only then starts a CacheSyncTask so the sync sees the
     * merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any pending binding.
            pendingBinding = null;
        }
    };
    /**
     * Each tick flips the current-time view's visibility, making the time blink while a track of
     * this playlist is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue and posts itself again one second later only while
        // the service reports playing, so the loop ends on its own after pause or stop. A position
        // of -1 is written to the seek bar as is while the label shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // post again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line from the item's tags. With title "Song", artist "A", no album and year
     * "1999" the result is "Song (A, 1999)"; with only an album "B" it is "Song (B)"; with no tags
     * it is just "Song". When the item asks for its URL the URL follows after a space, and an item
     * without a title shares its URL alone. The result always passes through the listening_to
     * string, even when empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The parenthesised detail list starts with whichever of artist, album and
                    // year is present, and each later one is preceded by a comma and space.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.shareIncludesUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // A titleless item falls back to its URL; with neither, the text stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps request code 1, 2 or 3 to the ringtone, notification or alarm sound type. The pending
     * fields are set first because the rationale dialog and the system prompt answer later. Every
     * path that ends the request resets them to -1.
     */
    private void requestSaveSoundPermission(int requestCode, int index) {
        // remember the request so the action can be performed after the permission request
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app explains first; OK sends
            // the actual request with the saved code, while Cancel or dismissing the dialog
            // abandons it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio572757.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult with the same request code, which
            // still holds the pending index.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // permission has already been granted
        switch (requestCode) {
            case 1:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds;
     * callers pass one day or 0. The answer arrives as a PlaylistManager broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        // The load result comes back as a local PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // the latter makes the receiver expand the playlist from resources instead.
        Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.action.LOAD",
                null, this, Audio572757_PlaylistManager.class);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream. With real metadata the title becomes the item
     * title, a blank line, then the current song, e.g. "Radio X", blank line, "Foo", and the
     * stream section lists online state, current and unique listeners, peak, max and bitrate on
     * separate lines. With null or the empty sentinel only the item title is used. Artist, album
     * and year are always cleared because streams carry none here.
     */
    private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's listener. The task and pending item are cleared at once, and
     * the dialog swap is posted to the main-thread handler so it does not depend on which thread
     * delivered the result.
     */
    private void showShoutcastInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) builds it anew and runs onPrepareDialog again.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfoFromMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted order get the standard icon in the inactive colour; SHUFFLE
     * keeps the current drawable and is tinted with the accent colour.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to this activity's list and to the service's list, stores it under
     * "PLAYLIST_MODE", and optionally shows a toast. The local list is reshuffled each time
     * shuffle is chosen.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            // The service list is shuffled separately only when it does not already share the
            // local order, for example when the service connection made both fields refer to one
            // object that was just shuffled above.
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playOrder);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes synchronously, so getPlayOrder reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the single-track icon for ONE_TRACK and the plain repeat icon otherwise; both active
     * modes end tinted with the accent colour and OFF with the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local list, the icon and the "REPEAT_MODE" preference are all updated
     * together so that later reads through getRepeatMode agree with the service.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the which argument,
     * and the cancel listener covers back-press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this activity's list; otherwise
     * play is shown. Exactly one of the two is visible after each call, and both views are looked
     * up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A missing cache service, a null or empty name, or a file absent from the cache path all
     * count as not cached.
     */
    private boolean isCachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from the last value stored in lastBadHtml; null is
     * never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the pending request, then offers the system screen where the user can allow this
     * package to change system settings. OK opens that screen for a result, which onActivityResult
     * handles; Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded playlist while keeping its position. If the service's list
     * differs from both the current local list and the new one, the service is left alone. When
     * the service holds the old version of the new list, the current index is carried over: first
     * the service list's own index if it still points at the playing item, otherwise a lookup of
     * the playing item in the new list by item, then by URL.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found by either lookup is -1, which fails the validity check,
                    // so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state whether or not the index was
                // carried, so the adapter shows the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so a rapid series of messages replaces the text shown instead of
     * queueing one toast after another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the toolbar theme's text colour is used; if the theme has no toolbar
     * style the previous accent, by default 0xDFFFFFFF, stays. The inactive colour is a secondary
     * shade derived from the accent through the same theme. Play, pause, previous, next, title and
     * times get the accent; shuffle and repeat start in the inactive colour until their own update
     * tints them.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyledContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledContext(this, themeId), accentColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. Each failure shows its own toast. soundType is a
     * RingtoneManager type, as getSoundTypeName expects. The file work is done by
     * SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index gives no item and ends in the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone radio gets a toast instead of a ringtone.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's asset folder and the RingtoneManager type go to
                    // SetRingtoneService, which reports back through RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.AUDIO_FOLDER",
                            playlist.assetFolder);
                    intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, so the index is remembered even if nothing plays. Playback
     * needs an adapter row at that index and a connected service; the service gets this list and a
     * play intent carrying the index. When not bound yet, the same intent is used to bind, and the
     * UI is refreshed by onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Constant event name used by the analytics calls that follow user actions.
     */
    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm sound types; anything else throws
     * IllegalArgumentException. Request code 3 must be mapped to TYPE_ALARM before it reaches here,
     * as requestSaveSoundPermission and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    /**
     * The text is stored even when the view is missing, so it can be saved in the bundle and
     * compared against the no_track string later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays. A header
     * playlist with id, modes and class name is placed in the manager first so the expanded list
     * inherits them, the result is saved to the playlist file afterwards, and the refresh spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio572757_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio572757/playlist_1012643_781143_572757";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio572757_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio572757_track_files);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio572757_track_titles);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio572757_track_descriptions);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio572757_track_types);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position that saveListState wrote. Auto-play then runs only when the service is stopped, or
     * paused on a different list, so a paused track of this list is not restarted.
     */
    private void updatePlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572757));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or (paused and on another list); && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play order and repeat mode live in this named file. The list position and player state go to
     * getPreferences(Context.MODE_PRIVATE), which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. A stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException. The fallbacks to the playlist or the service are reached only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same
     * exception for an unknown stored name.
     */
    private Playlist.PlayOrder getPlayOrder() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlayOrder playOrder;
        if (preferences != null) {
            playOrder = Playlist.PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        } else {
            playOrder = null;
        }
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible or the list is empty,
     * together with the player state and current track when a playlist exists.
     */
    private void saveListState() {
        if (playlistLayoutManager != null) {
            int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same list as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner starts at once and the flag is cleared; without it
     * the flag is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshProgress() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            // start the progress once the menu item exists
            waitForMenu = true;
        }
        refreshSpinning = waitForMenu;
    }

    /**
     * Puts the seek bar at the start and the time at 0:00, looking the seek bar up if it has been
     * cleared.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action if it exists and clears the deferred-start flag in every case.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the player area from the service. When the service holds this list and has a track,
     * it sets the seek bar range to the duration, fills the title only if it is empty or the
     * no_track text, sets both times, and starts the one-second updater while playing. Otherwise
     * the controls are disabled, reset to 0:00 and no_track, blinking stops and the list is
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this list;
                        // programmatic progress updates do not feed back into the service.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.action.SAVE",
                null, this, Audio572757_PlaylistManager.class);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio572757_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, since a blink tick may have left it hidden. Nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlayOrder());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both. The ringtone entry
     * appears only on devices with telephony, and a null item gets the generic title and no info
     * entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572757_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen can be reached only when the named theme is available.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen returns, the pending request continues to the
     * storage-permission step only if writing is now allowed and both pending values are set; if
     * writing is still denied the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSaveSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends this list and its current index to the service. Previous and next go through the
     * service only when it holds this list; otherwise they just move the local cursor and redraw.
     * The shuffle button toggles the order, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group id and track index set up by the adapter and by onCreateTrackContextMenu.
     * Every group handled in the switch returns true, including the cases that break without
     * acting, so the event is consumed; only item id -1 and unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingItem = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Setting a system sound takes two permissions in turn: write-settings first,
                    // then storage. The request code 1, 2 or 3 travels with the index through both
                    // steps.
                    if (canWriteSettings()) {
                        requestSaveSoundPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSaveSoundPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSaveSoundPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = getShareText(track);
                            // The fallback names the app when the share text is empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case PlaylistAdapter.DOWNLOAD_AND_PLAY:
                // download and play when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate request codes are drawn so the play and reload pending
                        // intents stay distinct; with equal request codes and equal intents
                        // Android would reuse one PendingIntent.
                        int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent names this track index, playlist id and manager prefix,
                        // and carries a pending intent that reloads the playlist file, so the
                        // service can rebuild this list when the download finishes even if this
                        // activity is gone.
                        Intent playIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio572757_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio572757_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same request is sent as a DOWNLOAD intent that starts the
                                // service.
                                cacheService.download(track.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI",
                                        track.url);
                                downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case PlaylistAdapter.DOWNLOAD:
                // download only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download only: the bound service queues it directly, or a DOWNLOAD
                        // intent with autoplay off is sent.
                        if (cacheService != null) {
                            cacheService.downloadAudio(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI",
                                track.url);
                        downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case PlaylistAdapter.CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                break;
            case PlaylistAdapter.PLAY:
            case PlaylistAdapter.RESUME:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case PlaylistAdapter.PAUSE:
                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case PlaylistAdapter.STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case PlaylistAdapter.REWIND:
                // rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track the service is on, it seeks to 0 and resets the cached
                    // progress; for any other track only the stored progress is reset, which needs
                    // the cache service. The list is redrawn when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case PlaylistAdapter.DELETE_DOWNLOAD:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService != null) {
                            // Deletion goes to the bound cache service, or to a DELETE intent when
                            // it is not bound.
                            cacheService.deleteCache(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI",
                                track.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the music controls and the list, restores saved state, then obtains a playlist:
     * directly from resources when it cannot be expanded, or through the playlist manager when it
     * can. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio572757_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so no empty control area remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        // appNameId is looked up once and picks the app name used in fallback share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // The bundle keys here mirror onSaveInstanceState. A saved pending item counts as
        // restoring track info, which affects the load age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingItemIndex = bundle.getInt("PendingItemIndex", -1);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen leaves the shortcut's track to the player, which already has it.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the manager is already loading, a second request is not sent; the broadcast from the
        // running one will deliver the list.
        if (!Audio572757_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio572757_track_types,
                    R.array.Audio572757_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With no track-info dialog open or being restored, a saved playlist up to one day
                // old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) is accepted; otherwise 0 is passed.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio572757/playlist_1012643_781143_572757";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio572757_track_files,
                        R.array.Audio572757_track_titles,
                        R.array.Audio572757_track_descriptions,
                        R.array.Audio572757_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.playOrder = getPlayOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // On a fresh start while a load is running, the flags are recomputed; on recreation
            // they came from the bundle.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio572757_track_types,
                        R.array.Audio572757_track_files);
            }
            if (Audio572757_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme's toolbar text colour until onToolbarSwatchReady supplies a real
        // one.
        applyControlColors(-1);
    }

    /**
     * The track-info dialog inflates a fresh view each time it is created, and onPrepareDialog
     * fills it. The progress dialog's cancel stops the running fetch and removes itself, so a
     * later request starts from scratch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_PROGRESS:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is always shown as an action when enabled. The refresh item is kept only when
     * refreshNeeded, and a spinner deferred by startRefreshProgress starts here once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always answers with a toast. Refresh saves the scroll position and
     * re-expands the playlist. The repeat items act only when a playlist exists, and the shuffle
     * items apply the order but still report unhandled so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share prefers the service's now-playing text and adds the item URL when the
                    // item allows it; without a service track it falls back to the local current
                    // item, and finally to the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.shareIncludesUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written on each pause, so the list comes back
        // at the same place.
        saveListState();
        retainedForConfigChange = false;
    }

    /**
     * For the info dialog, each of the title, artist, album, year, stream and description sections
     * is shown only when its text is non-empty, and the title falls back to track_has_no_title.
     * For the progress dialog, it starts the fetch that fits the track: stream metadata for live
     * streams, tag reading for others.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the last scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // A null pending item, for example after recreation without one, leaves nothing to
            // fetch and the dialog is removed on the next loop.
            final AudioItem track = pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream URL equal to lastBadHtml skips the network request and shows the
                    // dialog with empty metadata.
                    if (isNewHtml(track.url)) {
                        pendingItem = track;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataReceived(StreamMetadata metadata) {
                                showShoutcastInfo(track, metadata);
                            }

                            @Override
                            public void onError(String html, int statusCode) {}
                        });
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(track.url);
                        return;
                    }
                    showShoutcastInfo(track, StreamMetadata.empty());
                    return;
                }
                // ID3 results go through one listener whether the tags come from a bundled asset
                // or a URL.
                pendingItem = track;
                Id3MetadataCallback listener = new Id3MetadataCallback() {
                    @Override
                    public void onResult(Id3Metadata tags) {
                        // Tags that could not be read leave the item's own title and nothing else.
                        final Id3Metadata metadata = tags != null ? tags : new Id3Metadata();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : track.title;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (track.isLocalAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String url = track.url;
                        // A list still loading after a rotation gives no folder.
                        String folder = playlist != null ? playlist.assetFolder : null;
                        // An asset folder "music" and URL "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the URL alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // A missing asset falls back to the item's own title and description
                        // instead of leaving the progress dialog open.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    setTrackInfoFromMetadata(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                metadataTask = urlTask;
                urlTask.execute(track.url);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Marks the submenu entries that match the stored order and repeat mode each time the menu is
     * shown, so changes from the buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm sound types. grantResults
     * can be empty when the request was interrupted. The pending request is cleared for every
     * code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Each request here asks for a single permission, so only the first result is
                // checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to an expandable playlist, the manager's last status decides what to do: after
     * an expansion the list is expanded again, after a save it is reloaded with the one-day age
     * limit, and any other status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus state = Audio572757_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is taken from the live dialog view only while the info dialog is shown;
     * otherwise the bundle gets no offset and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingItemIndex", pendingItemIndex);
    }

    /**
     * Binds the playback service with a START intent unless a bind is already pending, binds the
     * cache service, and registers the three local receivers once each; the UI refresh runs last
     * so it sees any state already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYER_TYPE", 0);
            // serviceStartRequested is set before bindService so a call to playTrack before the
            // connection does not bind a second time.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
     * services and unregisters the receivers. The cached title and seek-bar views are dropped so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio572757_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 keeps the layout's own colour for the controls; the text colour goes to
     * applyControlColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Load and expand both replace the playlist with the
     * manager's last list, reapply the stored modes, pass it to the service and rebuild the
     * adapter and cache state. A failed load triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether to hand the new list to the service is decided before the field is
                // replaced: only when the service has no list or is already on this screen's list.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist loaded = Audio572757_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    // A loaded list is saved again at once; an expanded list is not, because the
                    // expand request already asked the manager to save it.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The cache sync runs again only while the cache service is bound, so it sees
                    // the new list's items.
                    if (cacheBound) {
                        cacheTask = new CacheSyncTask();
                        cacheTask.execute();
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist expanded = Audio572757_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    if (cacheBound) {
                        cacheTask = new CacheSyncTask();
                        cacheTask.execute();
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572757.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name. Only an expansion error needs the spinner
                    // stopped; the other states are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this
     * activity's list; broadcasts for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.STATE");
                // The state extra must be a PlayerState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new track's text and the pause button with the time at
                    // 0:00; Stopped resets progress and blanks a real title; Playing rebuilds the
                    // controls; Paused shows play and starts the blinking time.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's play indicator matches.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and a real title is already shown, so a stopped player does not show
                // stale text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.ERROR".equals(action)) {
                // An error with a message replaces the title text; other actions change nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the files on storage
     * and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the main thread over the playlist and cache entries. Stored cached flags are
         * corrected against the files on storage, queued downloads are restarted when downloads
         * are allowed, and the current track's status is set from the service's playing, streaming
         * or paused state. Returns whether any entry changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean storageMounted = DownloadConditions.isStorageMounted();
                boolean downloadAllowed = DownloadConditions.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, no track of this list counts as
                    // current.
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.none();
                    int count = playlist.size();
                    // The loop checks cancellation on each item, so onStop can end it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A flagged entry whose file is gone, or whose storage is
                                    // unmounted, loses its flag; for example an entry with cached
                                    // true and a deleted file becomes uncached.
                                    if (!(storageMounted && isCachedFileExists(cacheItem.fileName))) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageMounted && isCachedFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.downloadAudio(track.url);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // A stopped service leaves no play state, so the current row keeps the
                            // status set above.
                            if (playingThisList && isCurrent) {
                                CacheItem.Status playState = null;
                                if (audioService.isPlaying()) {
                                    playState = audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else if (audioService.isPaused()) {
                                    playState = CacheItem.Status.PAUSED;
                                }
                                if (playState != null) {
                                    cacheService.setStatus(url, playState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are not touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageMounted && isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && isCachedFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
