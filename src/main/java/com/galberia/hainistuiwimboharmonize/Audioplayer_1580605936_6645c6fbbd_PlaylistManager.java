/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action and calls loadPlaylist, the resource-driven expander, or savePlaylist. Each step records
 * its PlaylistStatus through setStatus, which writes it to private SharedPreferences so that the
 * static isLoading, isExpanding and isSaving helpers can read it from other components. A cancel
 * intent is seen in onStartCommand on the main thread, ahead of queued work, and flags the live
 * file and expander. The static currentPlaylist is shared state, replaced by successful loads and
 * expansions and read by save and expand.
 */
package com.galberia.hainistuiwimboharmonize;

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
 * Handles asynchronous loading, expanding and saving of playlists.
 * Broadcasts the result of the operation so it can be consumed.
 */
public class Audioplayer_1580605936_6645c6fbbd_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file being read or written, so that onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1580605936_6645c6fbbd_PlaylistManager() {
		super("Audioplayer_1580605936_6645c6fbbd_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A file being written is left alone while the status is SAVING, so only reads and pending
		// work are marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isInProgress() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if (expander != null && (expander.isInProgress() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit defaults to one day. createLoadIntent passes 0,
			// which loadPlaylist treats as no limit.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// The error broadcast goes out after ERROR_LOADING is set, because broadcastError
			// copies the current status into its report.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A playlist that was read is still dropped if a cancel arrived or the file or
			// expander reports that it was cancelled.
			if (cancelled || isCancelled(playlistFile, expander)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastLoaded(playlist, filename);
			} else {
				// The status extra tells why nothing was loaded: NOT_FOUND, STALE, ERROR_LOADING,
				// or still LOADING when the file was cancelled or failed.
				Intent notLoadedReport = new Intent();
				notLoadedReport.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedReport.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedReport.putExtra(EXTRA_STATUS, status.name());
				notLoadedReport.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedReport);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			Playlist newPlaylist = null;
			// Each id defaults to 0 when absent. Resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// all four arrays.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, because "".equals(null) is false. With the
			// save flag set, savePlaylist then reports ERROR_SAVING.
			final boolean shouldSave = 
					!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field before expanding, so that a cancel arriving during
					// expand can reach it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expander starts from the current playlist's tracks, artwork,
						// description and options, and expand adds entries from the four resource
						// arrays.
						expander.tracks = playlist.tracks;
						expander.artwork = playlist.artwork;
						expander.description = playlist.description;
						expander.options = playlist.options;
						newPlaylist =
								expander
										.expand(files, titles, descs, trackTypes)
										.build();
					}
				}
			}
			
			// A result built after the expander was cancelled is discarded and reported as
			// cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the new playlist, as broadcastExpanded makes it currentPlaylist.
				AudioService.onPlaylistExpanded(newPlaylist);
				broadcastExpanded(newPlaylist);
				// Saving runs only after the expanded broadcast, so listeners first see EXPANDED
				// and later SAVED or an error.
				if (shouldSave) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or an empty filename ends with ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancelling takes effect
		// while earlier work is still in progress. The CANCEL intent is still queued afterwards
		// and reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels anything still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Action for loading a playlist from file (the current playlist will be overridden)
	public static final String ACTION_LOAD =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager.action" +
					".LOAD";
	
	// Action for expanding the current playlist
	public static final String ACTION_EXPAND =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager.action" +
					".EXPAND";
	
	// Action for saving the current playlist
	public static final String ACTION_SAVE =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager.action" +
					".SAVE";
	
	// Action for cancelling asynchonous operations in progress
	public static final String ACTION_CANCEL =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager.action" +
					".CANCEL";
	
	// Playlist status broadcast sent after a playlist has been successfully loaded from file
	// (a current playlist is implied)
	public static final String ACTION_PLAYLIST_LOADED =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager" +
					".broadcast.PLAYLIST_LOADED";
	
	// Playlist status broadcast sent after a playlist has been successfully saved
	// (the current playlist is implied)
	public static final String ACTION_PLAYLIST_SAVED =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager" +
					".broadcast.PLAYLIST_SAVED";
	
	// Playlist status broadcast sent after a playlist has been expanded
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd" +
					".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Playlist status broadcast sent to indicate last operation did not succesfully load a playlist
	// from file
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd" +
					".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Playlist status broadcast sent to indicate last operation was aborted due to an error
	public static final String ACTION_ERROR =
			"com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager" +
					".broadcast.ERROR";
	
	// Playlist option extra for indicating the name of the file to save or load the current playlist
	public static final String EXTRA_FILENAME =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME";
	
	/**
	 * Carries a PlaylistStatus name in error and not-loaded reports.
	 */
	public static final String EXTRA_STATUS =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Boolean. If true, the expanded playlist is written to EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The ids of string-array resources that supply file entries to the expander. The titles,
	 * descriptions and track types extras below work the same way.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Long. A value of 0 or less means no age limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Intent that loads the playlist from the given file without an age limit
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580605936_6645c6fbbd_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the shared start of the action strings, ending in a dot.
	 */
	public static String getPrefix() {
		return "com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager" +
				".";
	}
	
	/**
	 * The stored value must be a PlaylistStatus name, since Enum.valueOf throws
	 * IllegalArgumentException for any other string. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences playlistPrefs = getSharedPreferences(ctx);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Also returns true while EXPANDING, not only while LOADING.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also returns true while EXPANDING, because an expansion can be followed by a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private static SharedPreferences getSharedPreferences(ContextWrapper ctx) {
		return ctx.getSharedPreferences("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605936_6645c6fbbd.PlaylistManager", Context.MODE_PRIVATE);
	}
	
	private boolean isCancelled(Playlist.PlaylistFile playlistFile, Playlist.PlaylistExpander expander) {
		return (playlistFile != null && playlistFile.isCancelled()) ||
				(expander != null && expander.isCancelled());
	}
	
	/**
	 * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
	 * loaded playlist.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent loadedReport = new Intent();
		loadedReport.setAction(ACTION_PLAYLIST_LOADED);
		loadedReport.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		loadedReport.putExtra(EXTRA_FILENAME, filename);
		loadedReport.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedReport);
	}
	
	/**
	 * Like broadcastLoaded, this sets currentPlaylist before sending, so receivers see the
	 * expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent expandedReport = new Intent();
		expandedReport.setAction(ACTION_PLAYLIST_EXPANDED);
		expandedReport.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		expandedReport.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(expandedReport);
	}
	
	private void broadcastSaved(String filename) {
		Intent savedReport = new Intent();
		savedReport.setAction(ACTION_PLAYLIST_SAVED);
		savedReport.addCategory(Intent.CATEGORY_DEFAULT);
		savedReport.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedReport);
	}
	
	/**
	 * Optional extras are added only when they are non-null. The status extra reflects the most
	 * recent setStatus call.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent report = new Intent();
		report.setAction(ACTION_ERROR);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			report.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			report.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(report);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences(this);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale. In those
	 * cases the reason is left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Assigned to the field, not a local variable, so that a concurrent cancel can mark it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before reading, so the time spent reading is not counted in the
			// file's age.
			final long currentTime = System.currentTimeMillis();
			playlistFile.read(this, filename);
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				playlist = null;
			} else {
				long age = currentTime - playlistFile.timestamp;
				// A max age of 0 or less means no limit. A timestamp in the future gives a
				// negative age and counts as stale. Example: with a max age of 86,400,000 ms, a
				// file 2 days old is STALE.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field with a writer for this playlist, so a cancel during the write marks
		// this file.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
