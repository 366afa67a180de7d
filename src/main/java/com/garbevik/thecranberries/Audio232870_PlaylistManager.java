/*
 * Runs playlist loading, expansion and saving as an IntentService, so the work happens on a
 * background thread, one request at a time. The result of each step goes out as a broadcast. A
 * single static Playlist carries data between steps: a load or expand replaces it, and a save
 * writes whatever it holds. Each step's status is stored in private SharedPreferences, so other
 * components can query progress through the static read helpers. Cancel requests are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker thread checks after
 * each step.
 */
package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio232870_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and caller. It is assigned before the LOADED or EXPANDED broadcast
	 * is sent, so a receiver calling getPlaylist sees the new value.
	 */
	private static Playlist							playlist;

	private static final String						SHARED_PREFS_NAME				= "com.garbevik.thecranberries.Audio232870.PlaylistManager";
	private static final String						SHARED_PREFS_STATUS				= "STATUS";

	private static final String						INTENT_ACTION_LOAD				= "com.garbevik.thecranberries.Audio232870.PlaylistManager.action.LOAD";
	private static final String						INTENT_ACTION_EXPAND			= "com.garbevik.thecranberries.Audio232870.PlaylistManager.action.EXPAND";
	private static final String						INTENT_ACTION_SAVE				= "com.garbevik.thecranberries.Audio232870.PlaylistManager.action.SAVE";
	private static final String						INTENT_ACTION_CANCEL			= "com.garbevik.thecranberries.Audio232870.PlaylistManager.action.CANCEL";
	private static final String						INTENT_ACTION_PLAYLIST_LOADED	= "com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String						INTENT_ACTION_PLAYLIST_NOT_LOADED
																					= "com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String						INTENT_ACTION_PLAYLIST_EXPANDED	= "com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String						INTENT_ACTION_PLAYLIST_SAVED	= "com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String						INTENT_ACTION_ERROR				= "com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.ERROR";
	public static final String						INTENT_EXTRA_PLAYLIST_ID		= "com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID";
	public static final String						INTENT_EXTRA_STRING_FILENAME	= "com.garbevik.thecranberries.PlaylistManager.extra.FILENAME";
	public static final String						INTENT_EXTRA_INT_MAX_AGE		= "com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String						INTENT_EXTRA_INT_FILES_RES_ID	= "com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID";
	public static final String						INTENT_EXTRA_INT_TITLES_RES_ID	= "com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID";
	public static final String						INTENT_EXTRA_INT_DESCRIPTIONS_RES_ID
																					= "com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String						INTENT_EXTRA_INT_TRACK_TYPES_RES_ID
																					= "com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String						INTENT_EXTRA_BOOL_SAVE_AFTER_EXPANDING
																					= "com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String						INTENT_EXTRA_STRING_STATUS		= "com.garbevik.thecranberries.PlaylistManager.extra.STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean						cancelled;
	/**
	 * In-memory copy of the last status written by writeStatus. Broadcasts read their status extra
	 * from here.
	 */
	private volatile PlaylistStatus					status							= PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save, so a cancel or onDestroy can reach the store currently in
	 * use.
	 */
	private volatile Playlist.PlaylistStore			cache;
	private volatile Playlist.PlaylistExpander		expander;

	static Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Returns a playlist only when the stored copy opens without being cancelled or failing, and
	 * is fresh enough. Otherwise it returns null and, except in the cancelled or failed cases,
	 * writes the reason as the status. For example, with maxAge 86,400,000 and a timestamp 25
	 * hours old, age is 90,000,000, which exceeds maxAge, so the result is STALE and null. A
	 * maxAge of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		cache = new Playlist.PlaylistStore();
		if (cache != null)
		{
			try
			{
				// The time is taken before opening, so age is measured from when this load began.
				long now = System.currentTimeMillis();
				cache.open(this, filename);
				if (!cache.isCancelled() && !cache.hasFailed())
				{
					// A cached copy older than maxAge (or dated in the future) counts as stale
					long age = now - cache.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						writeStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = cache.read(this);

						writeStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setPlaylist(Playlist playlist)
	{
		Audio232870_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the store entirely and ends as
	 * ERROR_SAVING. An IOException from save also ends there. Only a completed save writes SAVED
	 * and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			writeStatus(PlaylistStatus.SAVING);

			cache = new Playlist.PlaylistStore(playlist);
			if (cache != null)
			{
				try
				{
					cache.save(this, filename);

					saved = true;

					writeStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_STRING_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		// Reached both for rejected input and for a failed save. broadcastError sends ERROR_SAVING
		// because the status is written first.
		if (!saved)
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after this
	 * returns already sees the new value.
	 */
	private void writeStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field as an extra, so callers write the failure status before
	 * calling this. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STRING_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(INTENT_EXTRA_STRING_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(intent);
	}

	/**
	 * This and the two helpers below rely only on the stored status, so any component with a
	 * Context can call them without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio232870_PlaylistManager()
	{
		super("Audio232870_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * While a save is in progress, its store is left untouched, so the write is not marked
	 * cancelled. A pending or running expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (cache != null && (cache.isLoading() || cache.isSaving()))
			{
				cache.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread for one queued intent at a time, so load, expand and save never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action))
			{
				writeStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(INTENT_EXTRA_STRING_FILENAME);
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
				// day.
				final long max_age = intent.getLongExtra(INTENT_EXTRA_INT_MAX_AGE, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename))
				{
					Playlist loaded = loadPlaylist(filename, max_age);

					// Cancellation is checked after the load returns and takes precedence over any
					// playlist that was read.
					if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded != null)
					{
						if (loaded != null)
						{
							Intent intent_broadcast_loaded = new Intent();
							intent_broadcast_loaded.setAction(INTENT_ACTION_PLAYLIST_LOADED);
							intent_broadcast_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = loaded;
							intent_broadcast_loaded.putExtra(INTENT_EXTRA_STRING_FILENAME, filename);
							sendBroadcast(intent_broadcast_loaded);
						}
					}
					else
					{
						// The status sent here gives the reason: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the store was cancelled or failed
						// without one of those being written.
						Intent intent_broadcast_not_loaded = new Intent();
						intent_broadcast_not_loaded.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
						intent_broadcast_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						intent_broadcast_not_loaded.putExtra(INTENT_EXTRA_STRING_STATUS, status.name());
						intent_broadcast_not_loaded.putExtra(INTENT_EXTRA_STRING_FILENAME, filename);
						sendBroadcast(intent_broadcast_not_loaded);
					}
				}
				else
				{
					// Reached for a missing or empty filename.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist left by an earlier load or setPlaylist call. If
				// there is none, it fails with ERROR_EXPANDING and no id.
				Playlist unexpanded = getPlaylist();
				if (unexpanded != null)
				{
					String unexpanded_id = unexpanded.id;
					int files_res_id = intent.getIntExtra(INTENT_EXTRA_INT_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(INTENT_EXTRA_INT_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(INTENT_EXTRA_INT_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(INTENT_EXTRA_INT_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_STRING_FILENAME);
					// An empty filename turns off the follow-up save even when the flag is set.
					boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_BOOL_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// A cancel that arrived before this point skips the build, and expanded stays
					// null.
					if (cancelled)
					{
						// Reported below with a cancel that arrives during the expansion.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else if (unexpanded != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the id, name and the metadata copied below
							// from the unexpanded one. Only the tracks come from the four
							// string-array resources.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);

								expander.description = unexpanded.description;
								expander.category = unexpanded.category;
								expander.author = unexpanded.author;
								expander.version = unexpanded.version;

								expanded = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}

					// Checked again after the build, because a cancel can arrive on the main
					// thread while addTracks runs.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded_id);
					}
					else if (expanded != null)
					{
						writeStatus(PlaylistStatus.EXPANDED);

						if (expanded != null)
						{
							Intent intent_broadcast_expanded = new Intent();
							intent_broadcast_expanded.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
							intent_broadcast_expanded.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expanded;
							intent_broadcast_expanded.putExtra(INTENT_EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(intent_broadcast_expanded);
						}

						// The save runs after the EXPANDED broadcast on the same worker thread, so
						// receivers get EXPANDED first and then SAVED or ERROR.
						if (save_after_expanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpanded_id);
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				// savePlaylist writes SAVING again for valid input. For invalid input it goes
				// straight to ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(INTENT_EXTRA_STRING_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
	 * reach a store or expander that the worker thread is busy with. The cancel intent is still
	 * passed to super, and it later reaches onHandleIntent as a no-op. stopSelf then ends the
	 * service, which runs onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (INTENT_ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (cache != null)
				{
					cache.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
