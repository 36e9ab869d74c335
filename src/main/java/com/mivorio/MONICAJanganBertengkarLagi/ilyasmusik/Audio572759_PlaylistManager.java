/*
 * A background IntentService that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread. LOAD, EXPAND and SAVE intents are dispatched in
 * onHandleIntent. loadPlaylist and savePlaylist do the file work through a
 * Playlist.PlaylistLoader, and expansion builds a new playlist from string-array resources with a
 * Playlist.PlaylistBuilder. Results go out as local broadcasts, and each setStatus call also
 * writes the status to private SharedPreferences so the static helpers can read it from any
 * context. The static loadedPlaylist carries state between requests, and CANCEL is acted on in
 * onStartCommand so it can reach a job already running.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572759_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile. Its
	 * name goes into EXTRA_STATUS of error and not-loaded broadcasts, so it must be set before
	 * those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by the same
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service between requests. EXPAND and SAVE work on whatever LOAD,
	 * EXPAND or setLoadedPlaylist last stored here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Replaced by each load and each save. Volatile so a CANCEL arriving on the main thread sees
	 * the current one.
	 */
	private	volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Assigned before the build starts, so a CANCEL can stop a build that is in progress.
	 */
	private	volatile Playlist.PlaylistBuilder expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so tearing the service down does
		// not mark a write in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
		// reaches a job already running instead of waiting behind it. The intent is still queued
		// by super, and onHandleIntent then ignores it.
		if (intent != null && com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio572759_PlaylistManager() {
		super("Audio572759_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends the request with ERROR_LOADING before any
				// loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because the loader may stop early once its state is
				// CANCELLED. Any one of the three flags turns the result into CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and receivers tell
				// these apart by EXTRA_STATUS.
				if (playlist == null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentBroadcast);
				} else {
					if (playlist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver calling getLoadedPlaylist gets
						// this playlist.
						loadedPlaylist = playlist;
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource ids must be supplied. A missing one falls back to 0, which is
				// not a valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false. savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Build the expanded playlist from the resource arrays
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build returns, since a CANCEL may have stopped the builder
				// partway.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// Tell AudioService about the expansion
				AudioService.onPlaylistExpanded(playlist);
				// Raise the "expanded" event
				if (expandedPlaylist != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded tracks.
					loadedPlaylist = expandedPlaylist;
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
				// Save if asked to
				if (saveAfter) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the shared loadedPlaylist. If nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist and sets FRESH only when the file reads without error or cancellation and
	 * is young enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING. A cancel
	 * without an error leaves the status at LOADING, and the caller then reports it as cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Try to load the playlist from file
				final long now = System.currentTimeMillis();
				loader.readFromFile(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = (now-loader.timestamp);
					// A maxAgeMillis of zero or less disables the check. With the one-day default
					// of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A timestamp in
					// the future gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (age > -1 && age <= maxAgeMillis)) {
						// Playlist loaded is not too old
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is
				// its subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Validates its inputs and then writes through a fresh loader. It broadcasts SAVED on success,
	 * or an error with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the shared loader makes a later CANCEL or onDestroy act on this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		// Try to save the playlist to file
		try {
			loader.writeToFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intentBroadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus first. Filename and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	
	/**
	 * Keeps the field and the stored copy in step. commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns. The preference file name must match the one in
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager", MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check, so the file is used however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio572759_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN until setStatus has run at least once in this app's preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager", MODE_PRIVATE); 
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The ACTION constants and EXTRA_FILENAME are private, so outside this class the only
	 * ready-made request is createLoadIntent.
	 */
	public static String getActionPrefix() 			{ return "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.Audio572759.PlaylistManager."; }
	private static final String ACTION_LOAD 		= getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL 		= getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE 		= getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND 		= getActionPrefix() + "action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	/**
	 * Lets callers install a playlist for EXPAND or SAVE without going through LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) { 
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, so both helpers report true during an expansion, which may
	 * end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) { 
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
}
