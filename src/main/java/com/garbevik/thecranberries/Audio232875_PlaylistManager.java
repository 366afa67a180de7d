/*
 * Loads, expands and saves one playlist in the background, handling each request in turn on the
 * IntentService worker thread and reporting every outcome as a broadcast. The latest status is
 * kept in a field and also written to private shared preferences, so other components can read it
 * through the static query helpers. The playlist itself lives in a static field that LOAD and
 * EXPAND fill and that EXPAND and SAVE read, so EXPAND and SAVE depend on an earlier successful
 * LOAD or on setLoadedPlaylist. A CANCEL request is acted on before it reaches the queue: it sets
 * a flag and cancels whichever store or expander is active.
 */
package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio232875_PlaylistManager  extends IntentService {
	
	private static final String MODULE_NAME = "com.garbevik.thecranberries.Audio232875.";
	
	private static final String PREFS_NAME = "com.garbevik.thecranberries.Audio232875.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = MODULE_NAME + "PlaylistManager.action.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX +  "SAVE";
	
	private static final String BROADCAST_PREFIX = MODULE_NAME +  "PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +  "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +  "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +  "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +  "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX +  "ERROR";
	
	private static final String EXTRA_PREFIX = "com.garbevik.thecranberries.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX +  "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives a single request and this service instance within the process; it is
	 * replaced only after a successful LOAD or EXPAND, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the main thread marks it cancelled in onStartCommand and onDestroy while
	 * the worker thread replaces it; the same field holds the store for both loading and saving.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true here, never cleared, so after a CANCEL every later LOAD or EXPAND
	 * handled by this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Audio232875_PlaylistManager() {
		super("Audio232875_PlaylistManager");
	}

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	/**
	 * 
	 * @param filename name of the cached playlist file
	 * @param maxCacheAgeInMillisecs Maximum allowed age of a playlist cache before it's considered STALE; zero or less disables the check.
	 * @return
	 *  Returns a FRESH playlist that has been successfully loaded.
	 * 	Returns null and a status defined by PlaylistStatus class in all other 
	 * 	circumstances, including the loading being cancelled part-way through!
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeInMillisecs) {
		
		Playlist loadedPlaylist = null;

		// Stored in the field rather than a local so a CANCEL arriving on the main thread can mark
		// this store cancelled while it works.
		this.playlistLoader = new Playlist.PlaylistStore();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before opening, so the age is measured from when the load
				// began.
				long date = System.currentTimeMillis();

				this.playlistLoader.open(this, filename);
							
				// If open leaves the loader cancelled or failed, no status is set here, so the
				// caller still sees LOADING.
				if (!this.playlistLoader.isCancelled() 
						&& !this.playlistLoader.hasFailed()) 
				{
					// Example: a cache stamped one hour ago gives an age of 3,600,000, which is
					// within the default limit of 86,400,000 and reads as FRESH. A timestamp in
					// the future gives a negative age and is STALE unless the check is disabled.
					long age = date - this.playlistLoader.timestamp;
					
					if (maxCacheAgeInMillisecs <= 0 || 
							(age >= 0 && age <= maxCacheAgeInMillisecs)) 
					{
						loadedPlaylist = this.playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else  { 
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Not much we can do at this point if the filesystem breaks
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the service's work even when called from another
	 * component; it returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS)) {
			String statusName = sharedPreferences.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	static void setLoadedPlaylist(Playlist updatedPlaylist) {
        loadedPlaylist = updatedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistStore(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				
				// The status is set before the broadcast, so a receiver that calls getStatus
				// already sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent;
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				// Not much we can do at this point if the filesystem breaks
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences sharedPreferences = 
			getSharedPreferences(
					PREFS_NAME, ContextWrapper.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller calls setStatus first to make the broadcast
	 * carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 24*60*60*1000 = 86,400,000 ms,
				// which is one day.
				final long maxAgeInMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// A loader that reports cancelled right after open is treated as cancelled,
					// just like the CANCEL flag.
					if (cancelled 
							|| (this.playlistLoader != null 
								&& this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null 
									&& this.playlistExpander.isCancelled()))
					{
						// The null filename is passed to broadcastError, so receivers can match
						// the error to the request.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it with getLoadedPlaylist as soon as they are told.
							Audio232875_PlaylistManager.setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was
						// loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Reached when no filename was supplied or it was empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist held from an earlier LOAD or EXPAND; with none held
				// it goes to ERROR_EXPANDING below.
				Playlist playlist = Audio232875_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					// The id is captured now because playlist may be set to null later, and the
					// error broadcasts still need it.
					final String playlistId = playlist.id;				
					
					final int filesResId 
						= intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
					final int titlesResId 
						= intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId 
						= intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId 
						= intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename 
						= intent.getStringExtra(
								EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename still requests
					// a save, which savePlaylist then rejects with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename)
							? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
				
					if (cancelled) {
						// Reported below with a cancel that arrives during the expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.playlistExpander 
									= new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.playlistExpander != null) {
									// The four resource ids come from the intent extras and fall
									// back to 0 when an extra is absent.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Metadata that the expander constructor does not take is
									// copied across so the rebuilt playlist keeps it.
									this.playlistExpander.description = playlist.description; 
									this.playlistExpander.author = playlist.author;
									this.playlistExpander.category = playlist.category;
									this.playlistExpander.version = playlist.version;

									playlist = this.playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}

					// Cancellation is checked again after building because a CANCEL can arrive
					// while addTracks is running.
					if (cancelled || (this.playlistExpander != null 
							&& this.playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, as in LOAD, so
							// receivers can read it right away.
							Audio232875_PlaylistManager.setLoadedPlaylist(playlist);
							broadcast.putExtra(
									EXTRA_PLAYLIST_ID, 
									playlist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// before SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id is available here, so the error broadcast carries only the
					// status.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set first so the status shows SAVING even if savePlaylist rejects its arguments
				// and moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio232875_PlaylistManager.getLoadedPlaylist(), 
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
	 * running on the worker thread; super still queues the CANCEL intent, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone, so a save that has started is not
		// cut short when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null 
					&& (this.playlistLoader.isLoading() 
							|| this.playlistLoader.isSaving())) 
			{
				this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}

		// A running or pending expansion is cancelled so it does not go on building after the
		// service is gone.
		if (this.playlistExpander != null
				&& (playlistExpander.isRunning() 
						|| playlistExpander.isPending())) 
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}		
}
