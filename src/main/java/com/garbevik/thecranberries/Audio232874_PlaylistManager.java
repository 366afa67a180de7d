/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying a filename, playlist id or status extra. A
 * static current playlist is shared by all requests: a load or expand replaces it, and a save (or
 * an expand with saving requested) writes it to a file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static status helpers can report
 * progress to other code without binding. Cancel requests are handled in onStartCommand on the
 * main thread, and the worker checks those flags after each step.
 */
package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.garbevik.thecranberries.Playlist.PlaylistExpander;
import com.garbevik.thecranberries.Playlist.PlaylistStore;
import com.garbevik.thecranberries.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio232874_PlaylistManager extends IntentService {

	// Playlist Manager Actions
	private static final String ACTION_CANCEL = "com.garbevik.thecranberries.Audio232874.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = "com.garbevik.thecranberries.Audio232874.PlaylistManager.action.EXPAND";

	private static final String ACTION_LOAD = "com.garbevik.thecranberries.Audio232874.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "com.garbevik.thecranberries.Audio232874.PlaylistManager.action.SAVE";

	// Playlist Manager Broadcasts
	public static final String BROADCAST_ERROR = "com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Action Extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = "com.garbevik.thecranberries.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Maximum playlist age in milliseconds for a load. A value of zero or less turns the age check
	 * off.
	 */
	private static final String EXTRA_MAX_AGE = "com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.garbevik.thecranberries.PlaylistManager.extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID = "com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives any one service instance and stays reachable through
	 * getCurrentPlaylist and setCurrentPlaylist between requests.
	 */
	private static Playlist _currentPlaylist = null;

	// State
	private volatile boolean _cancelled;

	/**
	 * The worker thread writes the store and expander fields, while onStartCommand and onDestroy
	 * read them on the main thread, so they are volatile.
	 */
	private volatile PlaylistExpander _expander;

	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistStore _store;

	public Audio232874_PlaylistManager() {
		super("Audio232874_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	/**
	 * Returns the stored playlist only when the store opened cleanly and is young enough. For
	 * example, with maxAge 86400000 and a file written two hours ago, age is 7200000, so the file
	 * is read and marked FRESH. A timestamp in the future gives a negative age and counts as
	 * STALE. A cancelled or failed open returns null and leaves the caller's LOADING status in
	 * place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// The store is kept in a field so that a cancel arriving during open or read can mark it
		// CANCELLED.
		_store = new PlaylistStore();
		if (_store != null) {
			try {
				long now = System.currentTimeMillis();
				_store.open(this, filename);

				if (_store.isCancelled() || _store.hasFailed()) {
					// the playlist load was cancelled or did not complete
					playlist = null;
				} else {
					// The start time is captured before open, so the time spent opening does not
					// add to the age.
					long age = now - _store.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = _store.read(this);
						setStatus(PlaylistStatus.FRESH);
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
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus. It is UNKNOWN until a first status has been
	 * written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(
				"com.garbevik.thecranberries.Audio232874.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING without passing
	 * through SAVING. A successful save returns early after its broadcast. An IOException falls
	 * through to the same error path as bad input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);

			_store = new PlaylistStore(playlist);
			if (_store != null) {
				try {
					_store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;

		SharedPreferences sp = getSharedPreferences(
				"com.garbevik.thecranberries.Audio232874.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The extra carries the current status, so receivers can tell which stage failed. Filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);

		return (ps == PlaylistStatus.LOADING)
				|| (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);

		return (ps == PlaylistStatus.SAVING)
				|| (ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Other store work is marked cancelled, as is a
		// pending or running expansion.
		if (_status != PlaylistStatus.SAVING) {
			if (_store != null) {
				if (_store.isLoading() || _store.isSaving()) {
					_store.state = LoaderState.CANCELLED;
				}
			}
		}
		if (_expander != null) {
			if (_expander.isPending() || _expander.isRunning()) {
				_expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one at a time, so a load, expand and save
		// never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive through onStartCommand while loading, so success is
					// reported only if neither the service flag nor the store or expander was
					// cancelled.
					if (!_cancelled && ((_store == null) || !_store.isCancelled())
							&& ((_expander == null) || !_expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast that the playlist was loaded
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast, so receivers
								// calling getCurrentPlaylist see it.
								_currentPlaylist = playlist;
								broadcast
										.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// By this point the status is STALE, NOT_FOUND or ERROR_LOADING, or
							// still LOADING when the store failed or was cancelled, which tells
							// receivers why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS,
									_status.name());
							broadcast
									.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = _currentPlaylist;
				boolean save = false;
				String filename = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four ids name string-array resources with files, titles, descriptions
					// and track types, which the expander consumes together.
					final int files_id = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titles_id = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptions_id = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypes_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and "".equals(null) is false, so saving can
					// still be requested; savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					if (_cancelled) {
						// Reported below with a cancel that arrives during the expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
					} else if (playlist != null) {
						// expand the current playlist from the resource arrays
						Resources resources = getResources();
						if (resources != null) {
							_expander = new PlaylistExpander(
									playlist.id, playlist.name);
							if (_expander != null) {
								String[] file_urls = resources
										.getStringArray(files_id);
								String[] titles = resources
										.getStringArray(titles_id);
								String[] descriptions = resources
										.getStringArray(descriptions_id);
								String[] trackTypes = resources
										.getStringArray(tracktypes_id);

								// The playlist's metadata is copied onto the expander so the
								// rebuilt playlist keeps it alongside the new tracks.
								_expander.description = playlist.description;
								_expander.author = playlist.author;
								_expander.category = playlist.category;
								_expander.version = playlist.version;
								playlist = _expander.addTracks(file_urls, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked again after building, because a cancel may arrive
					// while addTracks or build runs.
					if (_cancelled || ((_expander != null) && _expander.isCancelled())) {
						// the expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// the playlist was expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast that the playlist was expanded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before broadcasting,
							// and a requested save happens only after this broadcast. Receivers
							// therefore get EXPANDED first, then SAVED or ERROR.
							_currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcast);
						}
						if (save) {
							// Save the expanded playlist if requested
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist moves this status on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(_currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * cancel takes effect while an earlier request is still running. The cancel intent is still
	 * passed on and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Are we cancelling?
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset on this instance, so it stays set until the service
				// instance is destroyed.
				_cancelled = true;
				if (_store != null) {
					_store.state = LoaderState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
