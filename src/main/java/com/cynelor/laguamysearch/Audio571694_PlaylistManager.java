/*
 * An IntentService that loads a Playlist from a private file, expands it with resource string
 * arrays, and saves it, all on its worker thread. It reports each outcome through local
 * broadcasts. Every status change is also written to SharedPreferences, so other components can
 * poll progress with the static helpers even when no service is running. The loaded or expanded
 * playlist lives in a static field that the expand and save actions read. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the running file store and expander
 * while onHandleIntent is still working; that is why those fields are volatile.
 */
package com.cynelor.laguamysearch;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cynelor.laguamysearch.Playlist.PlaylistExpander;
import com.cynelor.laguamysearch.Playlist.PlaylistFileStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571694_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent dispatches on these actions; CANCEL does its work in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the preferences file; its STATUS key holds a PlaylistStatus name, written by
	 * setStatus and parsed back by getStoredStatus.
	 */
	public static final String PLAYLIST_MANAGER_PREFS = "com.cynelor.laguamysearch.Audio571694.PlaylistManager";
	public static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.cynelor.laguamysearch.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.cynelor.laguamysearch.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.cynelor.laguamysearch.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelor.laguamysearch.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelor.laguamysearch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_FILES_RES_ID = "com.cynelor.laguamysearch.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cynelor.laguamysearch.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelor.laguamysearch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelor.laguamysearch.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read or flagged by onStartCommand and onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistFileStore playlistFile;
	private volatile PlaylistExpander expander;
	
	/**
	 * Once set by a cancel intent it stays true for this service instance, so later load or expand
	 * intents handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the last status; onDestroy reads it to leave a save in progress
	 * uncancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio571694_PlaylistManager() {
		super("Audio571694_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio571694_PlaylistManager.class);
		i.putExtra(Audio571694_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio571694_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null on cancel, read failure, staleness or a missing file, and sets the matching
	 * status in each case except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		playlistFile = new PlaylistFileStore();
		
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				// A file that could not be read sets ERROR_LOADING; a cancel sets no status.
				// onHandleIntent then chooses between the cancelled and not-loaded broadcasts.
				if (playlistFile.isCancelled() || playlistFile.state == PlaylistFileStore.FileState.FAILED) {
					// cancelled or could not be read
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					final long age = (now - playlistFile.timestamp);
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with maxAge one day and a file written 25 hours ago, the age is 90,000,000
					// ms, which exceeds 86,400,000, so the status is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// file is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// all is fine - build a playlist from file store
				result = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/*package*/ static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
				theStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theStatus;
	}
	
	public static String getPrefix() {
		return Audio571694_PlaylistManager.PLAYLIST_MANAGER_PREFS + ".";
	}
	
	/*package*/ static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
	 * file.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		if (thePlaylist == null || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new PlaylistFileStore(thePlaylist);
		if (playlistFile == null) {
			return;
		}
		
		// This outer catch receives IOExceptions from opening, from the rethrow after a failed
		// write, and from flush or close in the finally block.
		try {
			DataOutputStream os = null;
			// The state goes SAVING to SAVED or FAILED; onDestroy checks for SAVING and LOADING
			// when deciding what to mark cancelled.
			playlistFile.state = PlaylistFileStore.FileState.SAVING;
			try {
				os = new DataOutputStream(
							new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));

				playlistFile.write(os);

				playlistFile.state = PlaylistFileStore.FileState.SAVED;
			} catch (IOException e) {
				playlistFile.state = PlaylistFileStore.FileState.FAILED;
				throw e;
			} finally {
				if (os != null) {
					try {
						// Flush and close are nested so the stream is closed even when flushing
						// throws.
						os.flush();
					} finally {
						os.close();
					}
				}
			}
			
			// Reached only if nothing threw, so SAVED and the saved broadcast always mean the file
			// was written and closed.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	/**
	 * commit() writes synchronously, so a status queried through getStoredStatus right after this
	 * returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
				e.commit();
			}
		}
	}
		
	/**
	 * The error intent carries the current status name, so callers set the failure status first
	 * and then broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than a live service, so it reports the last status
		// written even after the service has stopped.
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStoredStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStoredStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// While a save is running the file store is left alone; otherwise a store still loading or
		// saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && 
					(playlistFile.state == PlaylistFileStore.FileState.LOADING ||
							playlistFile.state == PlaylistFileStore.FileState.SAVING)) {
				playlistFile.state = PlaylistFileStore.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == PlaylistExpander.ExpanderState.PENDING ||
				expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist newPlaylist = null;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails before any file access and is reported as
				// ERROR_LOADING.
				boolean incorrectParams = (filename == null || "".equals(filename));
				
				if (incorrectParams) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				newPlaylist = loadPlaylist(filename, maxAge);

				// Cancellation is checked before the result, so a cancel that arrives during
				// loading wins even if a playlist was built.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (newPlaylist != null) {
					// success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success; a failed or cancelled load
					// keeps the previous one.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// could not load
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, which lets receivers tell the reasons apart.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist rawPlaylist = getCurrentPlaylist();
				
				if (rawPlaylist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist newPlaylist = null;
				// The id is kept so the error broadcasts after expansion can name the playlist.
				String playlistId = rawPlaylist.id;
				// Each extra defaults to 0, which is never a valid resource id, so getStringArray
				// throws Resources.NotFoundException unless the caller supplies all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A missing (null) filename does not, so the
				// later save call then reports ERROR_SAVING.
				boolean saveExpandedList = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylist.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is kept in a field so that onStartCommand or onDestroy can
						// cancel it while expand runs.
						expander = new PlaylistExpander(rawPlaylist.id, rawPlaylist.items);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);								
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.name = rawPlaylist.name;
							expander.description = rawPlaylist.description;
							expander.category = rawPlaylist.category;
							expander.source = rawPlaylist.source;
							
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// As with loading, a cancelled expander takes priority over any playlist it
				// produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					// success
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is passed the raw playlist, before currentPlaylist is switched
					// to the expanded one.
					AudioService.onPlaylistExpanded(rawPlaylist);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					
					// The save runs after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveExpandedList) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					// could not expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist thePlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist(thePlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// This runs on the main thread before the worker reaches the cancel intent, so the flags
		// set here reach a load or expand that is already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = PlaylistFileStore.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super.onStartCommand still queues the cancel intent afterwards, and onHandleIntent
			// takes no action on it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
