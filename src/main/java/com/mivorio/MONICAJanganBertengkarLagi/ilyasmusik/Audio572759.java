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

/**
 * Implements the adapter's two listener interfaces, so a tap on a row calls onTrackSelected and a
 * long press calls onCreateTrackContextMenu; the same instance is also the click listener for the
 * transport buttons wired in onCreate.
 */
public class Audio572759 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Compared against a stream URL by isNewHtml; it is written to and read from the saved state
	 * under the key LastBad7Html, so the comparison survives recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Content of the track-info dialog and whether it is up; onSaveInstanceState stores all of
	 * these, onCreate restores them and onPrepareDialog copies them into the dialog views, so they
	 * must be set before showDialog(DIALOG_TRACK_INFO).
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private String statusText;
	/**
	 * The running track-info fetch, or null; onDestroy and cancelling the progress dialog cancel
	 * it, and showTrackInfo and hideLoadingTrackInfo clear it once the wait is over.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose track info is being fetched. It is saved as a parcelable, and a non-null
	 * value on restore makes onCreate treat track info as being restored, which loads a saved
	 * playlist with an age limit of 0 instead of a day.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the material
	 * theme is available.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	/**
	 * Set when the track list comes from the playlist manager instead of straight from resources;
	 * onStop then saves the list and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the Refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needsRefresh;
	int appNameId = -1;
	/**
	 * Asks for the first track to play once the service and the list are both ready;
	 * onServiceConnected and refreshList clear it after acting, and onCreate always starts it
	 * false.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was asked for before the Refresh menu item existed;
	 * onCreateOptionsMenu starts the animation then, and the flag is saved across recreation.
	 */
	private boolean progressPending;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * playerStarted marks a bind request made and playerBound a connection made; onStop unbinds
	 * when either is set, so a bind still waiting for onServiceConnected is undone too, and both
	 * flags are reset together.
	 */
	private boolean playerBound = false;
	private boolean playerStarted = false;
	private boolean cacheServiceBound;
	private boolean retainingInstance;

	/**
	 * Feature switches for the context menu; onCreateTrackContextMenu adds an entry only when its
	 * switch is on and onContextItemSelected checks it again. shareMenuEnabled governs the Share
	 * item of the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Looked up lazily by the setters and refreshPlaybackUi; onStop clears progressBar, which also
	 * makes the progressUpdater loop stop.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Whether the next blinker tick shows the current time; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; the
	 * track-info results use it to touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * The one toast that showToast reuses.
	 */
	private Toast toast = null;

	private Playlist playlist;
	/**
	 * primaryColor tints the main controls and the indicators of an active mode; secondaryColor
	 * tints indicators whose mode is off. applyThemeColors replaces both.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Reconciles cache entries after the cache service connects; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private PendingBinding pendingBinding;
	/**
	 * Rotation of the default display read in onCreate; it stays -1 if the display could not be
	 * obtained.
	 */
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * The ringtone request kept while permission dialogs are up: type 1, 2 or 3 for ringtone,
	 * notification or alarm, and the playlist index; -1 in both means no request. Both are saved
	 * and restored with the instance state.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Toggles the current-time view on each tick while playback is paused; the Paused state starts
	 * it and stopBlinking stops it and leaves the time visible. A tick before the view has been
	 * looked up does nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the controls and the list, restores saved state, then either builds the playlist from
	 * resources or asks the playlist manager for it. No service is bound here; onStart binds them,
	 * so playback set up here waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio572759_activity_title);

		// Inflates the controls layout into the stub; with NO_ID as the inflated id, the inflated
		// root keeps the id its own layout gives it.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are still null on a new instance, so this lookup runs; the null guards
		// let a layout without a given button still work.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton controlButton = findViewById(R.id.prev);
		if (controlButton != null)
		{
			controlButton.setOnClickListener(this);
		}
		
		controlButton = findViewById(R.id.next);
		if (controlButton != null)
		{
			controlButton.setOnClickListener(this);
		}
		
		controlButton = findViewById(R.id.indicator_shuffle);
		if (controlButton != null)
		{
			controlButton.setOnClickListener(this);
		}

		controlButton = findViewById(R.id.indicator_repeat);
		if (controlButton != null)
		{
			controlButton.setOnClickListener(this);
		}

		// Recycler view
		recyclerView = findViewById(R.id.recycler);
		// Adapter changes do not alter the RecyclerView's own size, so it can skip remeasuring
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name id has not been looked up yet.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		// True when the track-info dialog was up or its fetch was running; it selects the zero age
		// limit when loading the list below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Restore our special status
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Puts the restored title back before any service broadcast arrives.
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Both stay -1 when no ringtone request was in progress.
			pendingType = savedInstanceState.getInt("PendingType", -1);
			pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
		}
		else
		{
			restoringTrackInfo = false;
		}

		// See whether started from a home screen shortcut to a specific track
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 when not started from a shortcut. refreshList or onServiceConnected plays this
			// index once, and a recreated screen does not read it again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// A load or expansion already in progress is not started twice; the else branch waits for
		// its broadcast instead.
		if (!Audio572759_PlaylistManager.isLoading(this))
		{
			// Expandable playlists are loaded from storage or expanded in the background
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio572759_track_types, R.array.Audio572759_track_files);
			if (playlistExpandable)
			{
				// needsRefresh keeps the Refresh menu item. The age limit below is one day.
				// While track info is shown or being restored, 0 is passed instead.
				needsRefresh = true;
				// Saved playlists up to one day old may be used
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Load playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is given in expandPlaylist, so both ways of building the list
				// describe one playlist.
				builder.id = "Audio572759/playlist_1012643_781143_572759";
				builder = builder.withResources(this, R.array.Audio572759_track_files, R.array.Audio572759_track_titles, R.array.Audio572759_track_descriptions, R.array.Audio572759_track_types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// Modes come from the shared preferences, so the list matches what the indicators
				// show.
				builder.playOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();
				// Installs the adapter and may start the shortcut track; with the service not yet
				// bound, onServiceConnected handles the auto-play instead.
				refreshList();
			}
		}
		else
		{
			// playlist stays null here until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives, which
			// is why the handlers in this class check it for null. The flags are recomputed only
			// on a fresh start; after recreation the restored values stand.
			if (savedInstanceState == null)
			{
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio572759_track_types, R.array.Audio572759_track_files);
			}
			// Shows the refresh progress for an expansion already running; if the menu does not
			// exist yet, the request is remembered in progressPending.
			if (Audio572759_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		// Find screen orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 takes the control colors from the toolbar theme; onToolbarSwatchReady may apply other
		// colors later.
		applyThemeColors(-1);
	}
	
	/**
	 * Saves the list scroll position and the playlist state to the preferences.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, which refreshList scrolls back to; when no row
			// is fully visible, NO_POSITION is replaced by row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				// Unclear which item is fully visible.
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Switches the current track to be the given index.
	 *
	 * @param index Index of track to play.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set on the activity's list first, so the service receives a list
			// already pointing at the chosen track, besides the TRACK_INDEX extra.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Nothing is sent when the adapter has no row at index or the service is not connected;
		// only the list's current index changes then.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null
			&& audioService != null)
		{
			audioService.setPlaylist(playlist);
			// The start position is reset to the beginning and auto-start turned off before the
			// play intent is sent.
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Cleared so setTrackTitle looks the title view up again.
			titleView = null;
			// If not yet bound, binding with the same intent leads to onServiceConnected, which
			// refreshes the controls; otherwise they are refreshed here.
			if (!playerBound)
			{
				playerStarted = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Determines whether the phone can handle phone calls.
	 *
	 * @return true if it can take phone calls, false if it's not a phone device.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE reports no phone
		// service.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Applies the given theme.
	 *
	 * @param toolbarColor The primary color of the toolbar to be applied currently, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// With -1 and a theme id of 0, primaryColor keeps its previous value.
		if (toolbarColor == -1)
		{
			final int currentThemeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (currentThemeResourceId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getStyledContext(this, currentThemeResourceId));
			}
		}
		else
		{
			primaryColor = toolbarColor;
		}
		// secondaryColor falls back to primaryColor when no toolbar theme is found.
		secondaryColor = primaryColor;
		final int currentThemeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (currentThemeResourceId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledContext(this, currentThemeResourceId), primaryColor);
		}
		// Play, pause, title, both times and previous/next take primaryColor; shuffle and repeat
		// start with secondaryColor, the off look, until their update methods run.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns false for null and for a string equal to lastBadHtml; any other string counts as
	 * new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the framework retains state for a configuration change; onPause sets it back
		// to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Loads the current playlist from permanent storage.  The playlist
	 * manager broadcasts once the playlist has been loaded.
	 *
	 * @param maxAge Maximum age of saved playlist that may be loaded, in
	 *               milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver expands the list on the latter.
		Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.action.LOAD", null, this, Audio572759_PlaylistManager.class);
		// The same file name is used by expandPlaylist, savePlaylist and the context-menu load
		// intent, so all of them read and write one saved list.
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME", "Audio572759_playlist.json");
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Expands the playlist and loads it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572759_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio572759/playlist_1012643_781143_572759";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		// The manager is first given a list carrying only the id and modes set here; the expansion
		// fills it from the resource arrays below and, with SAVE_AFTER_EXPANDING, saves it before
		// broadcasting PLAYLIST_EXPANDED.
		Audio572759_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572759_track_files);
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572759_track_titles);
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572759_track_descriptions);
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572759_track_types);
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME", "Audio572759_playlist.json");
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation is stopped by the PLAYLIST_EXPANDED broadcast or by an expansion error.
		startRefreshAnimation();
	}

	/**
	 * Saves the current playlist to permanent storage.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.action.SAVE", null, this, Audio572759_PlaylistManager.class);
		intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME", "Audio572759_playlist.json");
		// The list is handed over through a static field of the manager before the service starts,
		// since the intent carries only the file name.
		Audio572759_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Refreshes the track and playlist displays using the current playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once and afterwards only given the new list.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572759);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the row saved by savePosition, or row 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play needs both the list and the service; if either is missing, the request stays
		// and onServiceConnected acts on it.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(currentPlaylist);
				// Reads as preparing, or paused on another list, so a track already playing this
				// list is not restarted. Example: a shortcut with AutoPlayTrack 3 while the
				// service is paused on another list plays track 3; autoPlayTrack is reset to -1
				// either way, so it is tried only once.
				if ((audioService.isPreparing() || audioService.isPaused() && !samePlaylist))
				{
					// Switch to the new track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(currentPlaylist);
				if ((audioService.isPreparing() || audioService.isPaused() && !samePlaylist))
				{
					// Switch to the new track
					playTrack(0);
				}
			}
			else
			{
				// No auto-play was requested, so autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences shared by name that hold the shuffle and repeat modes; the scroll position uses
	 * this activity's own preferences instead.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gets the repeat mode.  Looks in the following locations (in order):
	 * preferences, the current playlist, the player, and OFF.
	 *
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			// With prefs present, the stored name or OFF always gives a value, so the playlist,
			// player and OFF fallbacks are reached only without prefs. The stored name must be a
			// RepeatMode constant, since valueOf throws for any other.
			String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(pref);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Indicates whether the current playlist matches the playlist that is
	 * being playing in the AudioService.
	 *
	 * @return true if they match, false if they do not.  Note that a null
	 *  playlist never matches the current one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Gets the shuffle mode.  Looks in the following locations (in order):
	 * preferences, the current playlist, the player, and SEQUENTIAL.
	 *
	 * @return The shuffle mode.
	 */
	private Playlist.PlayOrder getShuffleMode()
	{
		Playlist.PlayOrder shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			// As in getRepeatMode, the stored or default name always answers when prefs exist, and
			// valueOf throws for a name that is not a PlayOrder constant.
			String pref = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlayOrder.valueOf(pref);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.playOrder;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlayOrder();
			}
			else
			{
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param shuffleMode The shuffleMode to set.
	 * @param message An optional message to show.
	 */
	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.playOrder = shuffleMode;
			// Switching to shuffle reshuffles the activity's list; switching back only changes the
			// order setting.
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist playingPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (playingPlaylist != null)
		{
			playingPlaylist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE)
			{
				// The service's list is reshuffled only when its order differs from the activity's
				// list, so a list already in the same order is not shuffled again; with no
				// activity list it is always reshuffled.
				if (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)
				{
					playingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Saved by enum name, which getShuffleMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// A null or empty message, as from the options menu, shows no toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the shuffle status indicator.
	 *
	 * @param shuffleMode   The current shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button == null)
		{
			return;
		}
		// SHUFFLE only retints with primaryColor and keeps the current drawable; other modes reset
		// the shuffle icon and tint it with secondaryColor, the off look.
		switch (shuffleMode)
		{
		case SHUFFLE:
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode The repeatMode to set.
	 * @param message An optional message to show.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, the activity's list and the stored preference all get the new mode, so
		// getRepeatMode, the indicator and playback agree.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Updates the repeat status indicator.
	 *
	 * @param repeatMode The current repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat == null)
		{
			return;
		}
		// ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK end up tinted with
		// primaryColor, OFF and anything else with secondaryColor.
		switch (repeatMode)
		{
		case ALL_TRACKS:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
			repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Sets the track title.
	 *
	 * @param title The title to set.
	 */
	private void setTrackTitle(String title)
	{
		// Kept in statusText even when no view is found, so it is saved in the instance state and
		// compared against the no-track text by the receivers.
		statusText = title;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Sets the time display.
	 *
	 * @param time The time to set.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the total time display.
	 *
	 * @param time The time to set.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}


	/**
	 * Shows a confirmation dialog.
	 *
	 * @param message   The message to show.
	 * @param onConfirm Callback to be called when user confirms or declines.
	 * @param onCancel  Callback to be called when the dialog is cancelled.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons go to onConfirm, which tells them apart by its which argument; backing out
		// of the dialog goes to onCancel.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onConfirm)
			.setNegativeButton(android.R.string.cancel, onConfirm)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Toggles the visibility of the play and pause buttons.
	 *
	 * @param playing <code>true</code> if the audio is playing, <code>false</code> if not.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and the service plays this activity's list; otherwise play
		// shows, so one of the two is visible when both exist.
		boolean playingTrack = (playing && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingTrack)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingTrack)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes sure the "Refresh" animation is stopped.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Collapsing the action view ends the progress shown in the Refresh item; clearing
			// progressPending keeps onCreateOptionsMenu from restarting it.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves an expandable list unless a save is already running.
		if (playlistExpandable && !Audio572759_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		// Cancelling makes the task's loop stop early and skips its redraw in onPostExecute.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Undoes the bind whatever stage it reached; onStart binds again.
		if (playerBound || playerStarted)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerStarted = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// Receivers are set to null so onStart registers fresh ones.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next lookup finds the views again; a null progressBar also stops the
		// one-second progress loop.
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save our special status
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown; otherwise no offset is
		// written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingType", pendingType);
		outState.putInt("PendingIndex", pendingIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start.
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Only binds; PLAYER_TYPE 0 is passed as the player type. The request is marked in
		// playerStarted before the connection arrives.
		if (!playerBound && !playerStarted)
		{
			playerStarted = true;
			Intent startIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound turns true only in onServiceConnected.
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// State, title, position, track and error broadcasts arrive through the local
			// broadcast manager, so only this app's broadcasts are seen.
			final IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			// Results of SetRingtoneService.
			final IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			// Each outcome of the playlist manager for this list: loaded, not loaded, saved,
			// expanded or error.
			final IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Uses the service reference left from an earlier connection, if any; before the first
		// connection it shows the no-track state, and onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		// Should the Share item be displayed?
		if (shareMenuEnabled)
		{
			// The Share item is pinned to the bar with its icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Should the Refresh icon be displayed?
		if (needsRefresh)
		{
			// Kept so the animation methods can drive it; a progress request made before the menu
			// existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Cleared so the animation methods fall back to progressPending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int menuItemId = (shuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				// Anything besides ONE_TRACK and ALL_TRACKS checks the off item.
				switch (repeatMode)
				{
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a track-info fetch still running and drops the service reference; unbinding
		// already happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and playlist state on each pause.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the list.
			savePosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			// Text priority: the service's title and URL, then the list's current item, then the
			// app name.
			String shareWith = "";
			if (audioService != null
				&& audioService.hasTrack())
			{
				String title =  audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title.
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
				{
					shareWith = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				// The item's URL is appended after a space when the item allows it.
				if (audioItem != null && audioItem.shareIncludesUrl())
				{
					if (shareWith.length() > 0)
					{
						shareWith += " ";
					}
					shareWith += audioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service holding a track, the list's current item is described instead.
				shareWith = describeItem(playlist.getCurrentItem());
			}
			if (shareWith.length() == 0)
			{
				shareWith = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareWith);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items act only once a playlist exists; otherwise they are passed on to
			// the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio572759.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		// Items not handled above, and those that left handled false, go to the superclass.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		return handled;
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A backgroundColor of -1 leaves the controls background untouched. textColor is passed on
		// as the controls color, where -1 means derive it from the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only when the material theme is available.
		return themeHelper.isThemeAvailable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == null)	return;
		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				// Hands the activity's list to the service and plays its current track, or track 0
				// when there is no list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			// When the service plays this list, the service moves tracks; otherwise only the
			// list's current index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles: SEQUENTIAL goes to SHUFFLE and anything else back to SEQUENTIAL, each with
			// a toast.
			if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap while
			// repeating one track switches to all tracks.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 stand for ringtone, notification and alarm sound
		switch (requestCode)
		{
		case 1:
			// A denied or empty result sets nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Generates the event name for analytics reporting.
	 *
	 * @return The event name.
	 */
	private static String getAnalyticsEventName()
	{
		return "audio_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio572759_activity_title);
	}
		
	/**
	 * Mirrors the service's broadcasts into the controls. Broadcasts are ignored unless the
	 * service plays this activity's list, so another list's playback does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.STATE");
				// The state name must be a PlayerState constant, since valueOf throws for any
				// other.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState)
				{
				case Preparing:
				{
					if (audioService != null)
					{
						// Preparing shows the new title, the pause button and a zeroed position.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressBar != null)
					{
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				case Stopped:
					if (progressBar == null)
					{
						progressBar = findViewById(R.id.seekbar);
					}
					if (progressBar != null)
					{
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// A real title is cleared on stop; the no-track text is left as it is.
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing rereads duration and position and restarts the one-second progress
					// loop.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused starts the blinking. The other states stop it.
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				}
				// Rows are redrawn after each state change so they can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until refreshPlaybackUi or a Stopped broadcast has
				// found the seek bar.
				if (progressBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. A non-empty text while the service is
				// stopped and a real title is shown becomes empty, so a stopped player shows no
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.broadcast.ERROR".equals(action))
			{
				// An error with a message replaces the title; one without a message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Receives the ringtone service's result broadcasts; neither outcome changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Acts on the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
	 * list and is handed to the service, a missing saved list is expanded, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the list about to be replaced: true when the service has no
				// list or plays that list, false without a service.
				boolean samePlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));
				// The current modes are forced onto the loaded list, so it keeps the screen's
				// settings instead of its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio572759_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					// Carries the service's current track and state over before the adapter is
					// refreshed.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again with the modes just set.
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// Restarts the blinking when the service is paused on this list, since
					// refreshPlaybackUi does not start it.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio572759_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// No save here; the expansion was asked to save itself.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops even when no list came back.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null)
				{
					// The status name must be a PlaylistStatus constant. Only an expansion error
					// affects the screen, by ending the refresh animation.
					final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
					switch (status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * current track and the player state from the playlist it already plays.
	 *
	 * @param newPlaylist The playlist to hand over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.sync();
				// When the service's list is not equal to the activity's list but describes the
				// same playlist, the current track is carried over; a different playlist returns
				// here without any hand-over.
				if (!oldPlaylist.isEqualTo(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int current = oldPlaylist.getCurrentIndex();
					// The old index is kept when its item is the one the service is on. Otherwise
					// the service's item is searched in the new list by item, then by URL.
					// Example: old index -1 and the service item found at 4 makes 4 current; an
					// index that isValidIndex rejects leaves the new list's current index as it
					// was.
					if (current == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(current), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							current = newPlaylist.indexOf(item);
							if (current == -1)
							{
								current = newPlaylist.indexOfUrl(item.url);
							}
						}
						else
						{
							current = -1;
						}
					}
					if (newPlaylist.isValidIndex(current))
					{
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The player state is copied whenever the service had a list, whether equal or
				// not.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no list at all. startPosition is reset to 0 on every
			// hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startRefreshAnimation()
	{
		// Without the menu item, the request waits in progressPending until onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Updates the UI to reflect the current playback state (seek position,
	 * scrollbar value, etc.)
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the field.
		progressBar = findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			// The bar is usable only while the service plays this list; otherwise everything
			// resets to zero and the no-track title.
			if (audioService != null
				&& isPlayingThisPlaylist())
			{
				progressBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					// The seek bar's range is the track duration, so progress values are positions
					// in the units getPosition returns.
					progressBar.setMax(duration);
					// The title is taken from the service only when none is shown or the no-track
					// text is; a title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String time;
					// -1 means the position is unknown and shows as 0:00; the duration is read
					// again below with the same rule.
					if (seekPosition != -1)
					{
						progressBar.setProgress(seekPosition);
						time = TimeFormatter.format(seekPosition);
					}
					else
					{
						progressBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					duration = audioService.getDuration();
					if (duration != -1)
					{
						time = TimeFormatter.format(duration);
					}
					else
					{
						time = "0:00";
					}
					setTotalTime(time);
					// While playing, progressUpdater takes over and reposts itself every second.
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}
				// A listener is set on every refresh and replaces the previous one. Only user
				// drags act: the service seeks only while it plays this list, and the time label
				// follows the drag.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn so none keeps showing a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays. The loop ends when playback stops, when
	 * audioService is null, or when progressBar is null after onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						progressBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						progressBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stops the blinking of the current time display.
	 */
	private void stopBlinking()
	{
		// Does nothing until setCurrentTime has looked up the time view. The time is then left
		// visible.
		if (blinker != null
			&& currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs once the needed permissions are in. It checks, in order, mounted external storage, a
	 * playlist, a valid index, an item that is not a live stream and, for the ringtone type, phone
	 * service, and shows a toast for the first check that fails; otherwise SetRingtoneService does
	 * the work and reports through SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// If we aren't a phone, show a message and don't set a ringtone
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Do the set in the background
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							serviceIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other type;
	 * callers pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int name;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			name = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(name);
	}

	/**
	 * Indicates whether the app may edit the system settings.
	 *
	 * @return true if allowed, false if not.
	 */
	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime check for this, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Requests permission to change system settings.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		// The request is kept in the fields, since the settings screen returns only a request
		// code; onActivityResult picks it up.
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system page for this package; the package name must match the
						// app's own.
						intent.setData(Uri.parse("package:com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik"));
						// Result arrives in onActivityResult() with request code 50
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						return;
					}
				}
			}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Requests permission to write to external storage.
	 */
	private void requestStoragePermission(final int type, final int index)
	{
		// Second step of the chain started by the context menu: write-settings access, then
		// storage access, then setRingtone.
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain the request first and ask again once the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, 1 to 3, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio572759.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Already granted, so the sound is set right away; a type outside 1 to 3 does nothing.
			switch (type)
			{
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			// The result code is not used; access is checked again instead. If granted with a
			// request pending, the chain moves on to the storage step; if refused, the request is
			// cleared.
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					requestStoragePermission(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Plays the selected track.
	 *
	 * @param index The position of the item in the list.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the context menu for a playlist item.
	 * @param  menu The context menu
	 * @param  index The position of the item in the list.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 track info) and the track index as its item id, which onContextItemSelected
		// reads back. Example: a long press on row 7 with ringtones on adds group 1, id 7.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone service.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Handles a context menu selection for a playlist item: setting sounds,
	 * sharing, track info, caching and playback control.
	 * @param  item The item that was selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set when the menu was built; -1 goes straight to the
		// superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		Intent downloadIntent, uncacheIntent, changeIntent;
		Intent intent;
		String errorMessage;
		switch (item.getGroupId())
		{
		// Sound entries start the permission chain: write-settings access first if missing,
		// otherwise storage access.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled)
			{
				intent = null;
				errorMessage = null;
				if (playlist != null)
				{
					// Builds a plain-text share from the item; a missing item or playlist gives a
					// toast instead.
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String shareWith = describeItem(audioItem);
						if (shareWith.length() == 0)
						{
							shareWith = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareWith);
					}
					else
					{
						errorMessage = getString(R.string.error_could_not_get_selected_item);
					}
				}
				else
				{
					errorMessage = getString(R.string.error_no_playlist);
				}
				if (errorMessage != null)
				{
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6:
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// The fetch starts in onPrepareDialog, which reads pendingItem when the
					// progress dialog is shown.
					pendingItem = audioItem;
					showDialog(DIALOG_PREPARING);
				}
			}
			break;
		case PlaylistAdapter.DOWNLOAD_AND_PLAY:
			// "Play"
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null
					&& audioItem.isDownloadable()
					&& !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from PendingIntentIds, so the
					// play and load intents do not resolve to earlier ones whose intents compare
					// equal.
					int requestCode = PendingIntentIds.next();
					String title = audioItem.title;
					Intent playerIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.audio.action.PLAY", null, this, AudioService.class);
					playerIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TRACK_INDEX", index);
					playerIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYER_TYPE", 0);
					if (playlist != null)
					{
						playerIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYLIST_ID", playlist.id);
					}
					playerIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX", Audio572759_PlaylistManager.getActionPrefix());
					if (title != null
						&& !title.isEmpty())
					{
						playerIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TITLE", title);
					}
					Intent loadIntent = Audio572759_PlaylistManager.createLoadIntent(this, "Audio572759_playlist.json");
					// The service receives a pending intent that starts the manager's load of the
					// saved list file.
					playerIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
					if (playIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// Download first; playback starts automatically afterwards
					if (cacheService != null)
					{
						cacheService.download(audioItem.url, false, true, playIntent);
					}
					else
					{
						// Without a bound cache service, the download is requested by intent, with
						// the play intent passed as AUTOPLAY_INTENT.
						downloadIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case PlaylistAdapter.DOWNLOAD:
			// "Download"
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null
					&& audioItem.isDownloadable()
					&& !audioItem.type.isLiveStream())
				{
					// Downloads directly when the cache service is bound, otherwise by a DOWNLOAD
					// intent with AUTOPLAY false.
					if (cacheService != null)
					{
						cacheService.downloadAudio(audioItem.url);
						return true;
					}
					downloadIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", audioItem.url);
					downloadIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case PlaylistAdapter.CANCEL_DOWNLOAD:
			// "Cancel Download"
			if (playlist != null
				&& cacheService != null)
			{
				// Cancelling needs the bound cache service.
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.url);
					return true;
				}
			}
			break;
		case PlaylistAdapter.PLAY:
		case PlaylistAdapter.RESUME:
			// "Play"
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case PlaylistAdapter.PAUSE:
			// Pause Playback
			if (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(index))
			{
				// Pause and stop act only on the row the service is currently playing from this
				// list.
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				changeIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(changeIntent);
				return true;
			}
			break;
		case PlaylistAdapter.STOP:
			// Stop Playback
			if (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				changeIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(changeIntent);
				return true;
			}
			break;
		case PlaylistAdapter.REWIND:
			// "Rewind"
			boolean complete = false;
			if (audioService != null
				&& playlist != null)
			{
				// For the current row the service seeks to 0 and the cached progress resets; for
				// another row only the cached progress resets, which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUrl(index), 0);
					}
					complete = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getItemUrl(index), 0);
					complete = true;
				}
				if (complete)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case PlaylistAdapter.DELETE_DOWNLOAD:
			// "Delete Download"
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// Deletes directly when bound, otherwise by a DELETE intent.
					if (cacheService != null)
					{
						cacheService.deleteCache(audioItem.url);
						return true;
					}
					uncacheIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					uncacheIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", audioItem.url);
					startService(uncacheIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases that break out, including ones whose conditions failed, still report the item as
		// handled.
		return true;
	}

	/**
	 * Generates a "listening to" text for the given audio item.
	 *
	 * @param audioItem The item to describe, may be null.
	 * @return The text to share.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String shareWith = "";
		if (audioItem != null
			&& audioItem.title != null
			&& audioItem.title.length() > 0)
		{
			shareWith = audioItem.title;

			String artist = audioItem.artist,
				album = audioItem.album,
				year = audioItem.year;

			boolean hasArtist = (artist != null && artist.length() > 0),
				hasAlbum = (album != null && album.length() > 0),
				hasYear = (year != null && year.length() > 0);
			// Example: title Song, artist A and year Y give Song (A, Y); an album B alone gives
			// Song (B). Null or empty fields are left out, and the URL follows after a space when
			// the item allows it.
			if (hasArtist
				|| hasAlbum
				|| hasYear)
			{
				shareWith += " (";
				if (hasArtist)
				{
					shareWith += artist;
					if (hasAlbum)
					{
						shareWith += ", " + album;
					}
					if (hasYear)
					{
						shareWith += ", " + year;
					}
				}
				else
				{
					if (hasAlbum)
					{
						shareWith += album;
						if (hasYear)
						{
							shareWith += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							shareWith += year;
						}
					}
				}
				shareWith += ")";
			}

			if (audioItem.shareIncludesUrl())
			{
				if (shareWith.length() > 0)
				{
					shareWith += " ";
				}
				shareWith += audioItem.url;
			}
		}
		else
		{
			// Without a title the URL alone is used, or else an empty string.
			if (audioItem != null
				&& audioItem.url != null
				&& audioItem.url.length() > 0)
			{
				shareWith = audioItem.url;
			}
		}
		// Every result, even an empty one, is wrapped in the listening_to text.
		shareWith = getString(R.string.listening_to, shareWith);
		return shareWith;
	}


	/**
	 * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for each.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PREPARING = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_PREPARING:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog so the next showDialog builds it
			// anew; with no task running, the cancel leaves the fields unchanged.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Audio572759.this.removeDialog(DIALOG_PREPARING);
					}
				}
			});
			return progressDialog;
		}
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// OK and cancel both close the info and show the controls again.
						showingTrackInfo = false;
						showPlayer();
					}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
						showPlayer();
					}
				})
				.create();
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Fills the dialog only while showingTrackInfo is set; each of artist, album, year,
			// stream status and description hides its heading, line and text when its value is
			// empty.
			if (showingTrackInfo)
			{
				final ScrollView scrollView;
				if (trackInfoView != null)
				{
					TextView titleView = trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						String value;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							value = trackInfoTitle;
						}
						else
						{
							// An empty title shows a placeholder instead of hiding the row.
							value = getString(R.string.track_has_no_title);
						}
						titleView.setText(value);
					}
					final TextView artistView = trackInfoView.findViewById(R.id.artist_text);
					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
						artistLineView = trackInfoView.findViewById(R.id.artist_line);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}
					final TextView albumView = trackInfoView.findViewById(R.id.album_text);
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading),
						albumLineView = trackInfoView.findViewById(R.id.album_line);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}
					final TextView yearView = trackInfoView.findViewById(R.id.year_text);
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
						yearLineView = trackInfoView.findViewById(R.id.year_line);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}
					final TextView scView = trackInfoView.findViewById(R.id.shoutcast_text);
					final View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
						scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (scHeadingView != null)
						{
							scHeadingView.setVisibility(View.VISIBLE);
						}
						if (scLineView != null)
						{
							scLineView.setVisibility(View.VISIBLE);
						}
						if (scView != null)
						{
							scView.setText(trackInfoShoutcast);
							scView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (scHeadingView != null)
						{
							scHeadingView.setVisibility(View.GONE);
						}
						if (scLineView != null)
						{
							scLineView.setVisibility(View.GONE);
						}
						if (scView != null)
						{
							scView.setVisibility(View.GONE);
						}
					}
					final TextView descView = trackInfoView.findViewById(R.id.description_text);
					final View descHeadingView = trackInfoView.findViewById(R.id.description_heading),
						descLineView = trackInfoView.findViewById(R.id.description_line);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descHeadingView != null)
						{
							descHeadingView.setVisibility(View.VISIBLE);
						}
						if (descLineView != null)
						{
							descLineView.setVisibility(View.VISIBLE);
						}
						if (descView != null)
						{
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the restore runs after layout, once the scroll view
								// has its content; the saved offset is restored only when a
								// description is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descHeadingView != null)
						{
							descHeadingView.setVisibility(View.GONE);
						}
						if (descLineView != null)
						{
							descLineView.setVisibility(View.GONE);
						}
						if (descView != null)
						{
							descView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_PREPARING:
			// Start getting the track information for the pending item
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams fetch stream metadata when isNewHtml accepts the URL; otherwise the
				// dialog shows at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.url))
					{
						// Go get the stream metadata
						pendingItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio572759TrackInfoCallback(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(item.url);
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingItem = item;
				// Other items read their tags, from an asset file descriptor for local assets and
				// otherwise from the URL.
				final Id3MetadataCallback receiver = new Audio572759DialogCallback(this, item);
				if (item.isLocalAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
					trackInfoTask = assetTask;
					try
					{
						String url = item.url;
						// A list still loading after a rotation gives no folder.
						String folder = playlist != null ? playlist.assetFolder : null;
						// The asset path joins folder and file, so folder music and file a.mp3
						// give music/a.mp3; a null or empty folder gives the file name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A failed open clears the fetch state and posts a fallback runnable for
						// this item instead.
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio572759FallbackRunnable(this, item));
						}
						return;
					}
				}
				UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(receiver);
				trackInfoTask = remoteTask;
				remoteTask.execute(item.url);
				return;
			}
			// With no pending item, the progress dialog is removed by a later message on the
			// handler, which also says that there is no track info.
			if (handler != null)
			{
				handler.post(new Audio572759ErrorRunnable(this));
			}
			break;
		}
	}
	
	/**
	 * Called with a fetch result. The fetch fields are cleared at once, while the view work is
	 * posted to the main-thread handler.
	 */
	void showTrackInfo(
		final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio572759.this.removeDialog(DIALOG_PREPARING);
					String value = "";
					// Empty metadata is recognised by identity with the shared empty instance, and
					// then only the item title is shown.
					if (metadata == null
						|| metadata == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							// A song title is placed under the item title after a blank line.
							trackInfoTitle = item.title + lineSeparator
								+ lineSeparator
								+ metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Stream status lines: online or offline, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						value = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = value;
					// Fields this path does not fill are cleared so an earlier dialog's values are
					// not shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which reads the fields set above.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Ends the wait for track info: the fetch is over and nothing is restored after recreation.
	 */
	void hideLoadingTrackInfo()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Readies the track-info fields for a new dialog, which starts scrolled to the top;
	 * onPrepareDialog writes them into its views.
	 */
	void populateTrackInfoList()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Hides the player controls while the track-info dialog is up; closing the dialog shows them
	 * again.
	 */
	void hidePlayer()
	{
		View controls = findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setVisibility(View.GONE);
		}
	}

	private void showPlayer()
	{
		View controls = findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the given text in a short toast, reusing a single toast.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Reusing one toast makes a quick second message replace the first instead of queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Indicates whether the cached file with the given name exists.
	 *
	 * @param fileName The name of the cached file.
	 * @return true if the file exists, false if not or if there is no cache service.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only lists built by the manager are reloaded; lists built from resources stay as they
		// are.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio572759_PlaylistManager.readStatus(this);
			// EXPANDED starts a new expansion. SAVED reloads with the one-day limit.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load playlist if more than a day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate used.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			// The binder carries a reference to the service, which becomes the audioService used
			// throughout.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			playerBound = true;
			refreshPlaybackUi();
			// Resumes blinking when the service is paused on this list.
			if (audioService != null
				&& isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			if (playlist != null
				&& audioService != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets the activity's list.
				if (playingPlaylist == null
					|| playingPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(playingPlaylist))
				{
					// When the service already plays this list, its instance replaces the
					// activity's, so both share one object and the adapter shows the service's
					// current track.
					playlist = playingPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playingPlaylist);
					}
				}
				// Pending auto-play runs here when refreshList could not run it for lack of a
				// service; both flags are cleared afterwards.
				if (autoPlayTrack >= 0)
				{
					// Switch to the new track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Switch to the new track
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// audioService keeps its last value; only onDestroy sets it to null.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// The cache service is pointed at its shared file and merges this activity's own cache
			// file into it before the sync task reads its entries.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio572759_cache.dat");
			// A sync runs on each cache connection; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio572759.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingBinding = null;
		}
	};

	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the task reads the activity's list and services through it.
		 */
		Audio572759 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reads the activity's fields from the background thread; the loops check isCancelled
			// so onStop can end them.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Storage and download conditions are read once for the whole pass.
				boolean storageAvailable = DownloadConditions.isStorageMounted();
				boolean downloadAllowed = DownloadConditions.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// The service's current item is compared only when the service plays this
					// list; otherwise AudioItem.none() stands in as the current item.
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasEntry(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry flagged as cached loses the flag when storage is
								// unmounted or its file is gone.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A finished download not yet flagged is flagged when its file
									// exists, or reset to NONE when it does not.
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setCached(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued downloads restart when downloading is allowed; a PLAYING
								// or STREAMING status on a row that is not being played becomes
								// STOPPED.
								if (downloadAllowed && status == CacheItem.Status.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.downloadAudio(audioItem.url);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!playingThisList || !isCurrent))
								{
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The row being played takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (playingThisList && isCurrent)
							{
								CacheItem.Status status;
								if (activity.audioService.isPlaying())
								{
									status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									status = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(url, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run; rows whose state already
					// matches the files are skipped with continue.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (activity.cacheService.hasEntry(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setCached(url, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setCached(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// True when any entry was changed, which onPostExecute uses to decide on a redraw.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only when not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
