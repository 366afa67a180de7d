/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls. Playback runs through a bound AudioService, while a bound
 * AudioCacheService keeps download and play marks per track. The playlist is either built directly
 * from resource arrays in onCreate or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by Audio232875_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Shuffle and repeat modes live in shared preferences and
 * are pushed together into the local playlist, the service playlist and the indicator icons. A
 * per-track context menu offers a track info lookup shown in a dialog, sharing, cache actions, and
 * a permission chain that ends in SetRingtoneService.
 */
package com.garbevik.thecranberries;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.garbevik.thecranberries.Playlist.RepeatMode;
import com.garbevik.thecranberries.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for the control buttons and the adapter's item and
 * context listener, so PlaylistAdapter calls back into onTrackSelected and populateContextMenu
 * here.
 */
@SuppressWarnings("unused")
public class Audio232875
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener {

	/**
	 * Static, so all instances share it; isParentReachable passes this activity and "material" to
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio232875_activity_title);
    }

    /**
     * Lowercases the type label and appends a suffix, giving "audio_event"; it is called next to
     * getActivityTitleForAnalytics where playback, download with autoplay or a refresh starts.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	private static boolean firstRun = true;
	/**
	 * The LOAD, SAVE and EXPAND intents all carry this name as their FILENAME extra, so all three
	 * refer to the same saved playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio232875_playlist.json";
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation. The flag survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinnerPending;
	/**
	 * When true at the moment the player connects or the playlist view is refreshed, track 0 is
	 * started and the flag is cleared; onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
	 * from the playlist's expandability.
	 */
	private boolean needRefreshAction;
	/**
	 * Cached refresh item, so the spinner can be expanded or collapsed outside menu creation; null
	 * while the item is removed or not yet created.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	private Playlist playlist;
	
	private String statusText;
	private Toast statusToast = null;
	private TextView trackTitleView;
	/**
	 * Track whose info lookup is under way. It is parcelled into the saved state as
	 * "GettingTrackInfo", so a recreation during the progress dialog can restart the lookup, and
	 * while it is set onCreate loads the playlist with max age 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * A uri equal to this value makes isNewHtml false, so onPrepareDialog shows live-stream info
	 * without fetching metadata. It is saved and read back under "LastBad7Html"; both places must
	 * use that same key.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist comes through the playlist manager rather than direct resource
	 * building; it gates saving in onStop and the resync in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel listeners clear it, and
	 * while it is true onSaveInstanceState records the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog, reapplied by onPrepareDialog after layout and
	 * reset to 0 when a new track's info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Background pass started when the cache service connects; onStop cancels it.
	 */
	private TrackStatusTask trackStatusTask;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Text sections of the info dialog: applyTrackInfo writes them, onPrepareDialog shows each
	 * non-empty one, and they survive recreation through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Request code of the sound change in progress, one of the REQUEST_STORAGE_SET_ constants, or
	 * -1 when none is pending; it lets onActivityResult resume the request after the
	 * write-settings screen.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Holds the playlist position passed in as trackNum, which setAsSound uses as the track index;
	 * -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	TrackInfoTask trackInfoTask;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding is set when bindService is called and cleared only in onStop, so onStart does
	 * not repeat a bind in flight; serviceBound follows the connection callbacks.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Display rotation captured in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override 
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override 
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override 
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the accent color, and sharing falls
	 * back to this color's name when no track text is available.
	 */
	int themeColor = -1;
	/**
	 * Full-strength tint for control icons and labels, while dimTintColor below is the tint for
	 * inactive mode indicators; both are starting values that applyColorTheme overwrites.
	 */
	private int tintColor = 0xdfffffff;
	private int dimTintColor = 0xdfffffff;

	/**
	 * Builds the controls, then decides how the playlist is obtained. With the playlist manager
	 * idle, an expandable playlist is loaded from its saved file and any other is built at once
	 * from resource arrays; with the manager busy, no new request is made and only the expandable
	 * flag and the spinner are set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio232875_activity_title);

        // The controls come from a stub; with View.NO_ID as the inflated id, the new root keeps
        // the id set in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; each lookup is null-checked, so a layout without
        // a given control still works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and throughout, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getAccentColor(this);
		}
        
		// Reads back the keys written by onSaveInstanceState; a key renamed in one place only
		// yields null, false or 0 here.
		if (savedInstanceState != null) {		
 			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
 			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    // Re-shows the last track title straight away, before the player service reconnects
		    // and sends fresh text.
		    statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null) {
		    	setTrackTitle(statusText);
		    }
		    
	    	refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		startPlaybackPending = false;
		// With the manager idle, an expandable playlist is loaded from its saved file, with max
		// age 0 when the info dialog is open or pending and otherwise one day, 1000*60*60*24 =
		// 86,400,000 ms. Any other playlist is built synchronously from the four resource arrays.
		if (!Audio232875_PlaylistManager.isLoadingOrExpanding(this)) {
      		playlistIsExpandable = Playlist.isExpandable(this, 
      				R.array.Audio232875_track_types, 
      				R.array.Audio232875_track_files);
      		if (playlistIsExpandable) {
    			needRefreshAction = true;
    			loadPlaylistWithMaxAge((showingTrackInfo || pendingTrackInfoItem != null) 
    					? 0 : (1000 * 60 * 60 * 24));
      		} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Matches the key expandPlaylist sets on its expander.
				expander.key = "Audio232875/playlist_715442_547916_232875";
				expander = expander.withResources(this, 
						R.array.Audio232875_track_files, 
						R.array.Audio232875_track_titles, 
						R.array.Audio232875_track_descriptions, 
						R.array.Audio232875_track_types);
				expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
				// Stored shuffle and repeat preferences are applied to the new playlist, so the
				// list starts in the modes the indicators will show.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
      		}
		} else {
			// Manager busy: a fresh start recomputes the expandable flag and the refresh action,
			// while a recreated activity keeps the restored values. An expansion in progress
			// starts the spinner, which waits in refreshSpinnerPending until the menu exists.
			if (savedInstanceState == null) {
	    		playlistIsExpandable = Playlist.isExpandable(this, 
	    				R.array.Audio232875_track_types, 
	    				R.array.Audio232875_track_files);
	    		needRefreshAction = playlistIsExpandable;
			}
        	if (Audio232875_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display	display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
		
		// -1 makes applyColorTheme take the tint from the toolbar theme; onToolbarSwatchReady
		// passes a real text color instead.
		applyColorTheme(-1);
	}

	/**
	 * For a managed playlist the manager's status decides the resync: EXPANDED asks for a new
	 * expansion, SAVED reloads the file with a one-day max age, and other states change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistIsExpandable) {
        	AdManager.onActivityRestart();
        	PlaylistStatus status = Audio232875_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
	        } 
        } 
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Mirrors the keys onCreate reads. The scroll offset is taken from the live dialog view only
	 * while the dialog is open; otherwise no offset is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is parcelled only when a lookup is pending, so a restored null means there is
		// no lookup to restart.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
			    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player unless a bind is already done or pending, binds the cache service,
	 * registers the three receivers and refreshes the seek bar. audioService may still be null at
	 * that point, in which case updateSeekBar disables the bar until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        // Check whether we've already bound to this service's player
        // and bind to it _if_ we haven't.
		playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	// The START action with player type 0 and BIND_AUTO_CREATE creates the service if
        	// needed; playerConnection completes the setup.
        	Intent intent = new Intent("com.garbevik.thecranberries.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each connection of the cache service starts a new TrackStatusTask through
        // cacheConnection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        
        //  Register to receive status from AudioService.
 		if (audioServiceReceiver == null) {
 			// Receivers are created only while the field is null; onStop unregisters them and
 			// resets the fields, which lets the next onStart register them again.
 			IntentFilter filter = 
    	    new IntentFilter("com.garbevik.thecranberries.broadcast.STATE_CHANGED");
 			filter.addAction("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED");
 			filter.addAction("com.garbevik.thecranberries.broadcast.POSITION_CHANGED");
 			filter.addAction("com.garbevik.thecranberries.broadcast.TRACK_CHANGED");
    	    filter.addAction("com.garbevik.thecranberries.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
	 		if (audioServiceReceiver != null) {
 			    registerReceiver(audioServiceReceiver, filter);
			}
 		}

		if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.garbevik.thecranberries.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
	 		if (setRingtoneReceiver != null) {
 			    registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
	 		IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_LOADED");
	 		filter.addAction("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
	 		if (playlistManagerReceiver != null) {
 			    registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateSeekBar();
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the list position and player state each time the screen is paused, so
	 * refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
        retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    // Menu events
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {   
		// The share item stays only when showShareAction is set, and the refresh item only while
		// needRefreshAction is true. A refresh spinner requested before the menu existed is
		// started here through refreshMenuItem.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		
		// Clearing refreshMenuItem keeps startRefreshAnimation and stopRefreshAnimation away from
		// a removed item; startRefreshAnimation then only records the pending flag.
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				startRefreshAnimation();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info lookup, drops the pending item, stops blinking and releases the
	 * service reference; the bindings themselves end in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	    audioService = null;
	}

	/**
	 * Managed dialogs: showDialog builds each id once through here, and onPrepareDialog fills it
	 * on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
        case DIALOG_TRACK_INFO :
        	// The inflated view is kept in trackInfoView so onPrepareDialog and
        	// onSaveInstanceState can reach its fields and scroll position.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		dialog = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both OK and cancel clear showingTrackInfo, so the dialog's scroll
						// position is no longer saved.
						public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                    	}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
						}
					})
				    .create();
        	break;
        case DIALOG_TRACK_INFO_PROGRESS :
        	ProgressDialog progress = new ProgressDialog(this);
        	dialog = progress;
        	progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
        	// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
        	// next request builds a new one; the fields are touched only when a task is running.
        	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			if (trackInfoTask != null) {
        				trackInfoTask.cancel(true);
        				trackInfoTask = null;
        				pendingTrackInfoItem = null;
        				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        			}
        		}
        	});
        	break;
        default :
        	dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
	}

    /**
     * Return from the system write-settings screen: if the permission is now held, the stored
     * sound request resumes with its storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
            	if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
            		requestPermissionThenSetSound(pendingPermissionRequest, pendingRingtoneType);
            	}
            } else {
            	pendingPermissionRequest = -1;
            	pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so true is returned.
     */
    @TargetApi(23)
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	return true;
        }
        return Settings.System.canWrite(this);
    }

	/**
	 * For DIALOG_TRACK_INFO the trackInfo fields are copied into the views. For
	 * DIALOG_TRACK_INFO_PROGRESS the lookup for pendingTrackInfoItem is started, with callbacks
	 * built from this activity and the item.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
			    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			    if (titleText != null) {
	            	// A null or empty title shows track_has_no_title instead.
	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	            		titleText.setText(trackInfoTitle);
	            	} else {
	            		titleText.setText(getString(R.string.track_has_no_title));
	            	}
			    }

	    		// Each section below follows one rule: its heading, divider line and text are
	    		// shown when the string is non-empty and set to GONE otherwise, so absent fields
	    		// leave no gap.
	    		View heading = trackInfoView.findViewById(R.id.artist_heading);
	    		View line = trackInfoView.findViewById(R.id.artist_line);
	    		TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (view != null) {
	                	view.setText(trackInfoArtist);
	                	view.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (view != null) {
	                	view.setVisibility(View.GONE);
	            	}
	            }

	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		line = trackInfoView.findViewById(R.id.album_line);
	    		view = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (view != null) {
	                	view.setText(trackInfoAlbum);
	                	view.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (view != null) {
	                	view.setVisibility(View.GONE);
	            	}
	            }

	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		line = trackInfoView.findViewById(R.id.year_line);
	    		view = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (view != null) {
	                	view.setText(trackInfoYear);
	                	view.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (view != null) {
	                	view.setVisibility(View.GONE);
	            	}
	            }

	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		line = trackInfoView.findViewById(R.id.shoutcast_line);
	    		view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (view != null) {
	                	view.setText(trackInfoShoutcast);
	                	view.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (view != null) {
	                	view.setVisibility(View.GONE);
	            	}
	            }

	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		line = trackInfoView.findViewById(R.id.description_line);
	    		view = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (view != null) {
	                	view.setText(trackInfoDescription);
	                	view.setVisibility(View.VISIBLE);
	                	// The saved offset is applied in a posted runnable, after the description
	                	// text has been laid out; scrolling before layout could be limited by the
	                	// old content height.
	                	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                	if (scrollView != null) {
	                		scrollView.post(new Runnable() { 
	                		    public void run() { 
	                		    	scrollView.scrollTo(0, trackInfoScrollY);
	                		    } 
	                		});
	                	}
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (view != null) {
	                	view.setVisibility(View.GONE);
	            	}
	            }
			}	    	
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The lookup is chosen by item type: live sources fetch stream metadata, asset files
			// read their tags through a file descriptor, and other uris use a remote tag reader.
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					String uri = audioItem.uri;
					// A uri equal to lastBadHtml skips the fetch and shows the dialog with
					// ResolvedTrack.empty(), which applyTrackInfo treats as having no stream data.
					if (isNewHtml(uri)) {
						this.pendingTrackInfoItem = audioItem;
						MetadataFetchTask.Listener callback = new Audio232875_ShoutcastListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						this.trackInfoTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ResolvedTrack.empty());
					}
				} else {
					this.pendingTrackInfoItem = audioItem;
					TrackInfoCallback callback = new Audio232875_TagsCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						this.trackInfoTask = task;
						try {
							// Asset names are relative to the playlist folder, so uri "a.mp3" in
							// folder "audio" opens "audio/a.mp3"; a null or empty folder leaves
							// the name as it is.
							String fileName = audioItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio232875_ShowItemInfo(this, audioItem));
                            }
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
                // Without a pending item no task starts; Audio232875_ReportNoTrackInfo is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio232875_ReportNoTrackInfo(this));
                }
			}
		}
	}

	/**
	 * Ends the lookup state at once, then on the handler's thread closes the progress dialog,
	 * fills the fields, resets the scroll offset and opens the info dialog. The handler was
	 * created with the activity, so this dialog work runs on the main thread whichever thread
	 * calls the method.
	 */
	void showTrackInfo(final AudioItem pendingTrackInfoItem, final ResolvedTrack track) {
        this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
				public void run() {
	        		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					applyTrackInfo(pendingTrackInfoItem, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(pendingTrackInfoItem.uri);
				}
            });
        }
	}

	/**
	 * Ends the pending lookup, as showTrackInfo does at its start.
	 */
	void resetTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * A new info dialog opens scrolled to the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to refresh: showDialog(DIALOG_TRACK_INFO) runs onPrepareDialog, which fills the
	 * views from the trackInfo fields.
	 */
	void refreshTrackInfoDialog() {
	}

	/**
	 * With real stream data the title gains the current song after a blank line, so "Radio" and
	 * "Song" give "Radio", two line separators, then "Song", and the shoutcast section lists
	 * online state, listeners, peak, maximum and bitrate on separate lines. Without it only the
	 * item title is used and the section is empty. Artist, album and year are always cleared, and
	 * the description comes from the item.
	 */
	private void applyTrackInfo(final AudioItem pendingTrackInfoItem, ResolvedTrack track) {
	    String nl = System.getProperty("line.separator");
    	if (track != null && track != ResolvedTrack.empty()) {
	    	if (track.getSongTitle().length() > 0) {
	        	trackInfoTitle = pendingTrackInfoItem.title + nl + nl + track.getSongTitle();
	    	} else {
	        	trackInfoTitle = pendingTrackInfoItem.title;
	    	}
	    	trackInfoShoutcast = (track.online != 0
	    			? getString(R.string.metadata_status_online) 
	    			: getString(R.string.metadata_status_offline)) + nl +
	    			  getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + nl +
	    			  getString(R.string.metadata_peak_listeners, track.peakListeners) + nl +
	    			  getString(R.string.metadata_max_listeners, track.maxListeners) + nl +
	    			  getString(R.string.metadata_bitrate, track.bitrate);
    	} else {
        	trackInfoTitle = pendingTrackInfoItem.title;
	    	trackInfoShoutcast = "";
    	}
    	trackInfoArtist  = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = pendingTrackInfoItem.description;
	}

	/**
	 * Builds "title (artist, album, year)" from whichever of the three are non-empty, then appends
	 * the uri after a space when the item allows it. Title "T" with artist "A" and year "1999"
	 * gives "T (A, 1999)"; a title alone gives "T". Without a title the uri alone is used, a null
	 * item gives an empty line, and the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String line = "";
        if (item != null) {
    		line = item.title;
    		if (line != null && line.length() > 0) {
	    		String artist = item.artist;
	    		String album = item.album;
	    		String year = item.year;
	    		boolean showArtist = artist != null && artist.length() > 0;
	    		boolean showAlbum = album != null && album.length() > 0;
	    		boolean showYear = year != null && year.length() > 0;
	    		if (showArtist || showAlbum || showYear) {
	        		line = line + " (";
	        		if (showArtist) {
	        			line += artist;
		    			if (showAlbum) {
		    				line += ", " + album;
		    			}
		    			if (showYear) {
		    				line += ", " + year;
		    			}
	        		} else if (showAlbum) {
	    				line += album;
		    			if (showYear) {
		    				line += ", " + year;
		    			}
	        		} else if (showYear) {
	    				line += year;
	        		}
	        		line += ")";
	    		}
	    		// The uri is appended only in the titled branch; an untitled item already shows
	    		// the uri alone.
	    		if (item.isUrlVisible()) {
	    			if (line.length() > 0) {
	        			line += " ";
	    			}
	    			String uri = item.uri;
	    			line += uri;
	    		}
    		} else {
    			String uri = item.uri;
    			if (uri != null && uri.length() > 0) {
    				line = item.uri;
    			} else {
    				line = "";
    			}
    		}
        }
    	return getString(R.string.listening_to, line);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown:
	 * shuffle_mode_off for SEQUENTIAL and shuffle_mode_on otherwise, and the repeat entry for OFF,
	 * ONE_TRACK or ALL_TRACKS, with any other value shown as off.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final int shuffleMenuId = R.id.shuffle_mode;
		MenuItem menuItem = menu.findItem(shuffleMenuId);
		if (menuItem != null) {
			SubMenu shuffleMode = menuItem.getSubMenu();
			if (shuffleMode != null) {
				int checkId = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) 
					? R.id.shuffle_mode_off
				    : R.id.shuffle_mode_on;
				menuItem = shuffleMode.findItem(checkId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final int repeatMenuId = R.id.repeat_mode;
		menuItem = menu.findItem(repeatMenuId);
		if (menuItem != null) {
			SubMenu repeatMode = menuItem.getSubMenu();
			if (repeatMode != null) {
				int checkId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					checkId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;
				default:
					checkId = R.id.repeat_mode_off;
					break;					
				}
				menuItem = repeatMode.findItem(checkId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items that set ok are consumed here; anything else, including both shuffle choices, is also
	 * passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		switch (item.getItemId()) {
        case R.id.share :
            // Share text prefers the service's now-playing text, skipping the no_track placeholder
            // and adding the uri when visible. Without a service track it uses the playlist's
            // current item, and with nothing at all it names the theme color.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrlVisible()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    String uri = currentItem.uri;
                    text += uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
			ok = true;
			break;
		// Stop goes through startService with the service's own stop action rather than a direct
		// method call.
		case R.id.stop :
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
			ok = true;
			break;
    	// Refresh saves the list position first, then asks the manager to re-expand the playlist,
    	// which also starts the spinner.
    	case R.id.refresh :
			savePreferences();
			expandPlaylist();
	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
	    	ok = true;
	    	break;
    	case R.id.shuffle_mode_on :
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    	case R.id.shuffle_mode_off :
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	// Repeat changes need a playlist; without one ok stays false and the superclass sees the
    	// item.
    	case R.id.repeat_mode_off :
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	ok = true;
    		}
    		break;
    	case R.id.repeat_mode_single :
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	ok = true;
    		}
    		break;
    	case R.id.repeat_mode_all :
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	ok = true;
    		}
    		break;
    	// goto_current_track only shows the no_current_track message.
    	case R.id.goto_current_track :
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		ok = true;
    		break;
		}
		if (!ok) {
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * is playing this playlist, so playback of another playlist leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (showPause) {
	            playButton.setVisibility(View.GONE);
        	} else {
	            playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPause) {
	            pauseButton.setVisibility(View.VISIBLE);
        	} else {
	            pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	// Preferences    
	private void savePreferences() {
		// Stores the first fully visible row (0 when none is fully visible), the playlist's player
		// state name and its current index in this activity's private preferences;
		// refreshPlaylistView reads listIndex back to restore the scroll.
		if (layoutManager != null) {
		    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (position == RecyclerView.NO_POSITION) {
			    position = 0;
		    }
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
		            editor.putInt("listIndex", position);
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
	 * True only when both exist and the service's playlist has the same tracks as this one;
	 * seeking, prev, next and the play/pause buttons use it to choose between driving the service
	 * and acting on the local list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
    	return (html != null && !html.equals(lastBadHtml));
    }

	/**
	 * Moves the local index, then hands the playlist to the service and starts the track through a
	 * play intent carrying TRACK_INDEX. Nothing is sent unless the adapter has an item at that
	 * position and the service is connected.
	 */
	private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) 
			? adapter.getItem(position)
			: null;
	    if (audioItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    		audioService.setAutoPlay(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", position);
	        startService(intent);
			// Dropping the cached title view makes updateSeekBar ask the service for the new
			// now-playing text.
			trackTitleView = null;
			// If serviceBound is false, the same play intent is used to bind again; otherwise the
			// seek bar is refreshed at once.
			if (!serviceBound) {
	        	serviceBinding = true;
	        	bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
	    }
	}
	
	// Menu events
    private void setPlaylistMode(ShuffleMode newMode, String statusText) {
    	// Applies the mode to the local playlist, reshuffling it and redrawing the list for
    	// SHUFFLE, then to the service's playlist, then updates the icon, stores the name and
    	// shows the status text when one is given.
    	if (playlist != null) {
	    	playlist.shuffleMode = newMode;
	    	if (newMode == ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
	    	}
    	}    	
    	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = newMode;
	    	// The service playlist is reshuffled when no local playlist exists or its order
	    	// differs from the local one. When both are the same object, as after playerConnection
	    	// adopts the service playlist, the local shuffle already changed it and a second
	    	// shuffle is skipped.
	    	if ((newMode == ShuffleMode.SHUFFLE) && 
	    			(playlist == null 
					? true
				    : (!servicePlaylist.hasSameOrder(playlist)))) {
	    		servicePlaylist.shuffle();
	    	}
    	}
    	updateShuffleIcon(newMode);
    	// Shuffle and repeat modes are stored under the shared
    	// "com.garbevik.thecranberries.AudioActivity" preferences by enum name. getPlaylistMode
    	// and getRepeatMode read them back with valueOf, so any stored value must be a constant
    	// name.
    	SharedPreferences prefs = 
    	    getSharedPreferences("com.garbevik.thecranberries.AudioActivity", 
	        Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();      
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", newMode.name());
	    		editor.commit();
	    	}
	    }
    	if (statusText != null && statusText.length() > 0) {
    		showToast(statusText);
    	}
	}

    /**
     * SHUFFLE keeps the current drawable and applies the full tint; SEQUENTIAL and any other value
     * reset the drawable and apply the dim tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
    	ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (button != null) {
    		switch (mode) {
    		case SEQUENTIAL :
	            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            button.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
	            break;
    		case SHUFFLE :
	            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	            break;
    		default :
	            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            button.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
	            break;
    		}
    	}
    }

    /**
     * OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable at full tint,
     * and ALL_TRACKS the plain drawable at full tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
    	ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    	if (view != null) {
    		switch (mode) {
    		case OFF :
	            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            view.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
	            break;
    		case ONE_TRACK :
	            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	            break;
    		case ALL_TRACKS :
	            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        // The next setColorFilter call replaces this filter, so ALL_TRACKS ends up drawn
		        // with tintColor.
		        view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
		        view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	            break;
    		default :
	            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            view.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
	            break;
    		}
    	}
	}

	/**
	 * Pushes the mode to the service, the local playlist and the icon, then stores it under
	 * REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode newMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
    	if (playlist != null) {
	    	playlist.repeatMode = newMode;
    	}
        updateRepeatIcon(newMode);
    	SharedPreferences prefs = 
    	    getSharedPreferences("com.garbevik.thecranberries.AudioActivity", 
	        Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();      
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", newMode.name());
	    		editor.commit();
	    	}
	    }
    	if (statusText != null && statusText.length() > 0) {
    		showToast(statusText);
    	}
	}
	
	/**
	 * Expands the refresh item's action view when it exists; before the menu is created it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * The pending flag is cleared in both cases, so a recreated menu does not restart a finished
	 * spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerPending = false;
	}
	
	/**
	 * Saves a managed playlist unless the manager is already saving or expanding, then cancels the
	 * status task, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio232875_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        if (trackStatusTask != null) {
        	trackStatusTask.cancel(true);
        	trackStatusTask = null;
        }
     	// A bind still pending at stop time is unbound too, so the next onStart binds again.
     	if (serviceBound || serviceBinding) {
        	unbindService(playerConnection);
        	serviceBound = false;
        	serviceBinding = false;
     	}
     	if (cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
     	}
     	if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
     	}
     	if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
     	}
     	if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
     	}
     	// Clearing seekBar ends the seekBarUpdater chain, which touches the bar and reschedules
     	// itself only while seekBar is non-null; onStart's updateSeekBar finds the bar again.
     	trackTitleView = null;
     	seekBar = null;
		stopRefreshAnimation();
	}	

	// Syncs the cache states of the playlist items with the player state.
	final class TrackStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio232875 activity;
    	
		@Override
		protected Boolean doInBackground(Void ...params) {
            boolean changed = false;
            // Without a playlist or cache service there is nothing to sync, and the task reports
            // no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
            	changed = false;
            } else {
		        // Read once per pass: autoDelete decides whether saved marks on existing files are
		        // kept, and resumeQueued whether queued downloads are restarted.
		        boolean autoDelete = AudioPrefs.isAutoDeleteEnabled();
		        boolean resumeQueued = AudioPrefs.isAutoDownloadEnabled();
		        if (activity.audioService != null) {
		        	// When the service plays another playlist, currentItem is AudioItem.empty(),
		        	// so no item counts as current and each playing or streaming mark is reset.
		        	boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		        	AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		            int count = activity.playlist.size();
		            // Cancellation is checked before each item, so onStop's cancel ends the loop
		            // early.
		            for (int i = 0; !isCancelled() && i < count; ++i) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item != null) {
		                    String itemUri = item.uri;
		                    boolean isCurrentItem = item.isSameAs(currentItem);
		                    boolean hasItem = activity.audioCacheService.hasItem(itemUri);
		                    if (hasItem) {
		                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
		                        // A saved mark survives only when auto-delete is on, the uri is
		                        // non-empty and the cached file exists at the service's path;
		                        // otherwise it is cleared and the pass reports a change.
		                        if (cacheItem.saved) {
		                        	if (!(autoDelete && activity.audioCacheService != null
			                        		&& !(itemUri == null || itemUri.length() == 0) 
		                        			&& new File(activity.audioCacheService.getItemPath(itemUri)).exists())) {
		                                changed = true;
		                                activity.audioCacheService.setItemSaved(itemUri, false);
		                        	}
		                        }
		                        CacheItem.CacheState state = cacheItem.state;
		                        // Queued downloads restart only for downloadable, non-live items
		                        // and only when auto-download is enabled.
		                        if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
		                            if (item.isDownloadable() && !item.source.isLive()) {
		                                activity.audioCacheService.download(item.uri, false, false);
		                            }
		                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
		                            // A playing or streaming mark on anything but the service's
		                            // current item is set to STOPPED.
		                            if (!isSamePlaylist || !isCurrentItem) {
		                                changed = true;
		                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
		                            }
		                        }
		                    }
		                	// The current item then gets STREAMING, PLAYING or PAUSED from the
		                	// service's live state; a service that is neither playing nor paused
		                	// leaves its mark untouched.
		                	if (isSamePlaylist && isCurrentItem) {
	                			if (activity.audioService.isPlaying()) {
	                				if (activity.audioService.isStreaming()) {
		                                changed = true;
				    	                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
	                				} else {
		                                changed = true;
				    	                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
	                				}
	                			} else if (activity.audioService.isPaused()) {
	                                changed = true;
			    	                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
	                			}
		                	}
		                }
		            }
		        } else {
	                // Without a player connection only the saved-mark check runs.
	                int count = activity.playlist.size();
		            for (int i = 0; !isCancelled() && i < count; ++i) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item != null) {
		                    String itemUri = item.uri;
		                    boolean hasItem = activity.audioCacheService.hasItem(itemUri);
		                    if (hasItem) {
		                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
		                        if (cacheItem.saved) {
		                        	if (!(autoDelete && activity.audioCacheService != null
			                        		&& !(itemUri == null || itemUri.length() == 0) 
		                        			&& new File(activity.audioCacheService.getItemPath(itemUri)).exists())) {
		                                changed = true;
		                                activity.audioCacheService.setItemSaved(itemUri, false);
		                        	}
		                        }
		                    }
		                }
		            }
		        }
            }
            return new Boolean(changed);
		}

		/**
		 * Redraws the list once, and only when a mark changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
			}
		}

		@Override
		protected void onCancelled() {
		}
	
	}
	
	/**
	 * Play hands the playlist to the service and asks it to play the current index, or 0 with no
	 * playlist. Prev and next go to the service when it plays this playlist and otherwise move the
	 * local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF,
	 * each with a status toast.
	 */
	@Override
	public void onClick(View view) {
	    if (view != null) {
	    	int viewId = view.getId();
		    switch (viewId) {
		        case R.id.play :
			        if (audioService != null) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startIndex = 0;
			    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        	intent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", 
			        			(playlist != null) ? playlist.getCurrentIndex() : 0);
			            intent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
			        	startService(intent);
			        	getAnalyticsEventName();
			        	getActivityTitleForAnalytics();
			        }
			    	break;
		        case R.id.pause :
			        if (audioService != null) {
			        	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			        }
			    	break;
		        case R.id.stop :
			        if (audioService != null) {
			        	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			        }
			    	break;
		        case R.id.prev :
                    if (isPlayingCurrentPlaylist()) {
			        	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			        } else if (playlist != null) {
			            playlist.previous();
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
	                        adapter.notifyDataSetChanged();
			            }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                        		Toast.LENGTH_LONG).show();
                    }
                    break;
		        case R.id.next :
                    if (isPlayingCurrentPlaylist()) {
			        	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			        } else if (playlist != null) {
			            playlist.advance(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
	                        adapter.notifyDataSetChanged();
			            }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                        		Toast.LENGTH_LONG).show();
                    }
                    break;
		        case R.id.indicator_shuffle :
		        	ShuffleMode mode = getPlaylistMode();
		        	if (mode == ShuffleMode.SEQUENTIAL) {
	    				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        	} else {
	    				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        	}
                    break;
		        case R.id.indicator_repeat :
		        	RepeatMode repeatMode = getRepeatMode();
		        	switch (repeatMode) {
		        	case OFF :
    				    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        		break;
		        	case ONE_TRACK :
    				    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        		break;
		        	case ALL_TRACKS :
    				    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
			        	break;
		        	}
                    break;
		    }
	    }
	}

    /**
     * Looks the bar up again and enables it only while the service plays this playlist, then sets
     * its maximum from the duration, its progress and time labels from the position, and the title
     * when no title view is cached. A position of -1 shows 0 and "0:00", and a duration of -1
     * shows "0:00" as total. While playing, seekBarUpdater is scheduled one second later.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService == null || !isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(false);
        	} else {
        		seekBar.setEnabled(true);
        		if (!audioService.hasTrack()) {
    	    		seekBar.setProgress(0);
        		} else {
		    		int progress;
		    		int max = audioService.getDuration();
		    		seekBar.setMax(max);
		    		if (trackTitleView == null) {
		    			String text = audioService.getNowPlayingText();
		    			setTrackTitle(text);
		    		}
		    		progress = audioService.getPosition();
		    		if (progress != -1) {
			    		seekBar.setProgress(progress);
			    		setCurrentTimeText(TimeFormatter.format(progress));
		    		} else {
			    		seekBar.setProgress(0);
			    		setCurrentTimeText("0:00");
		    		}
		    		max = audioService.getDuration();
		    		if (max != -1) {
	            	    setTotalTimeText(TimeFormatter.format(max));
		    		} else {
	            	    setTotalTimeText("0:00");
		    		}
			    	if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
			    	}
        		}
        		// SeekBar Listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // A user drag seeks the service only while it plays this playlist; the
                            // elapsed label follows the drag whenever a service is connected.
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            	if (fromUser) {
                            		if (audioService != null) {
    	                            	if (isPlayingCurrentPlaylist()) {
                            				audioService.seekTo(progress);
    	                            	}
    	                            	setCurrentTimeText(TimeFormatter.format(progress));
                            		}
                            	}
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
        	}
    	}
    }

    /**
     * Polls the position once a second and reposts itself only while the service reports playing,
     * so the chain ends on pause or stop and updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
	    public void run() {
            if (audioService != null) {
		        if (seekBar != null) {
        			int progress = audioService.getPosition();
        			if (progress != -1) {
    	    		    seekBar.setProgress(progress);
        	        	setCurrentTimeText(TimeFormatter.format(progress));
        			} else {
    	    		    seekBar.setProgress(progress);
        	        	setCurrentTimeText("0:00");
        			}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
	    }
	};

	/**
	 * Returns the bar and the elapsed label to the start; the Stopped state uses it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Time and title views are found on first use and cached; a missing view makes the setter do
	 * nothing.
	 */
	private void setCurrentTimeText(String title) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(title);
    	}
	}

	private void setTotalTimeText(String title) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(title);
    	}
	}

	/**
	 * statusText is recorded even when no title view exists, so the text is still saved and
	 * restored with the instance.
	 */
	private void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}

    /**
     * Set by playerConnection and released in onDestroy; callers test it for null because the
     * connection arrives after onStart.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder, whose serviceRef yields the AudioService
            // instance.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the elapsed time blink at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
            	// A service with no tracks receives this playlist without autoplay; one that holds
            	// the same tracks has its playlist adopted here, so the screen follows the order
            	// the service already plays in.
            	if (otherPlaylist == null || otherPlaylist.size() == 0) {
	                audioService.setPlaylist(playlist);
	        		audioService.startIndex = 0;
	        		audioService.setAutoPlay(false);
            	} else if (playlist.isSamePlaylist(otherPlaylist)) {
            		// Has identical tracks:  switch to current playlist order
                    playlist = otherPlaylist;
        	    	audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
                	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.setPlaylist(otherPlaylist);
                	}
            	}
            	// A playback request made before the service connected is carried out now,
            	// starting at track 0.
            	if (startPlaybackPending) {
            		playTrackAt(0);
            		startPlaybackPending = false;
            	}
            }
        	refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache file name for this screen is handed to the service before the status pass
            // starts.
            audioCacheService.queueFile("Audio232875_cache.dat");
            // A new TrackStatusTask is created for each connection, since an AsyncTask can be
            // executed only once.
            trackStatusTask = new TrackStatusTask();
            trackStatusTask.activity = Audio232875.this;
            trackStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    private void refreshModeIcons() {
    	updateShuffleIcon(getPlaylistMode());
    	updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The stored name is read with OFF as default, so whenever preferences are available mode is
	 * non-null; the playlist and service fallbacks are reached only when getSharedPreferences
	 * returns null.
	 */
	private RepeatMode getRepeatMode() {
	    RepeatMode mode = null;
    	SharedPreferences prefs = 
    	    getSharedPreferences("com.garbevik.thecranberries.AudioActivity", 
	        Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
	    if (mode == null) {
		    if (playlist != null) {
		    	mode = playlist.repeatMode;
		    } else if (audioService != null) {
		    	mode = audioService.getRepeatMode();
		    } else {
		    	mode = RepeatMode.OFF;
		    }
	    }
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as default.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
    	SharedPreferences prefs = 
    	    getSharedPreferences("com.garbevik.thecranberries.AudioActivity", 
	        Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
	    }
	    if (mode == null) {
		    if (playlist != null) {
		    	mode = playlist.shuffleMode;
		    } else if (audioService != null) {
		    	mode = audioService.getShuffleMode();
		    } else {
		    	mode = ShuffleMode.SEQUENTIAL;
		    }
	    }
		return mode;
	}

	private AudioServiceReceiver audioServiceReceiver;    
    /**
     * Ignores each broadcast unless the service is playing this playlist, so playback of another
     * playlist cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Receives an update and passes it to the UI
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (isPlayingCurrentPlaylist()) {
		        if ("com.garbevik.thecranberries.broadcast.STATE_CHANGED".equals(action)) {
		        	// The state extra is parsed with valueOf, so it must be a PlaybackState
		        	// constant name.
		        	String stateValue = intent.getStringExtra("com.garbevik.thecranberries.extra.STATE");
		        	int otherPlayerType = intent.getIntExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
		        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
		        	switch (state) {
		        	// Preparing shows the new title and the pause button, stops blinking and
		        	// zeroes the time; Stopped resets the bar and clears the title unless it reads
		        	// no_track; Playing refreshes the bar, restarting the once-a-second updates;
		        	// Paused shows play and starts blinking.
		        	case Preparing :
		                if (audioService != null) {
		                  	setTrackTitle(audioService.getNowPlayingText());
		                }
		                updatePlayPauseButtons(true);
		                stopBlinking();
			            if (seekBar != null) {
			        		seekBar.setProgress(0);
			            }
		        		setCurrentTimeText("0:00");
		        		break;
		        	case Stopped :
		        		resetSeekBar();
		                updatePlayPauseButtons(false);
		                stopBlinking();
		                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                  	setTrackTitle("");
		                }
		        		break;
		        	case Playing :
		        		updateSeekBar();
		                updatePlayPauseButtons(true);
		                stopBlinking();
		        		break;
		        	case Paused :
		                updatePlayPauseButtons(false);
            	        startBlinking();
		        		break;
		        	default :
		        		break;
		        	}
		        	
                	// Each state broadcast handled here redraws the list, so its rows are rebuilt
                	// with the new playback state.
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
		        } else if ("com.garbevik.thecranberries.broadcast.POSITION_CHANGED".equals(action)) {
	        		if (seekBar != null) {
			        	int position = intent.getIntExtra("com.garbevik.thecranberries.extra.SEEK_POSITION", 0);
			    		seekBar.setProgress(position);
			    		setCurrentTimeText(TimeFormatter.format(position));
	        		}
		        } else if ("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        	// Empty text shows no_track. Non-empty text that arrives while the service is
		        	// stopped blanks the title, unless the title currently reads no_track, in
		        	// which case the new text is shown.
		        	String newStatusText = intent.getStringExtra("com.garbevik.thecranberries.extra.NOW_PLAYING_TEXT");
		        	if (newStatusText == null || newStatusText.length() == 0) {
		        		newStatusText = getString(R.string.no_track);
		        	} else if (audioService != null
		        			&& audioService.getState() == AudioService.PlaybackState.Stopped
		        			&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        		newStatusText = "";
		        	}
                  	setTrackTitle(newStatusText);
		        } else if ("com.garbevik.thecranberries.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.garbevik.thecranberries.broadcast.ERROR".equals(action)) {
		            // Error messages replace the track title rather than opening a dialog.
		            String errorMessage = 
		            	intent.getStringExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE");
		            if (errorMessage != null) {
	                  	setTrackTitle(errorMessage);
		            }
		        }
        	}
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other's text.
     */
    private void showToast(String statusText) {
    	if (statusText != null && statusText.length() > 0) {
			if (statusToast == null) {
		    	statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	        if (statusToast != null) {
	        	statusToast.setText(statusText);
	        	statusToast.show();
	        }
    	}
    }
    
    private void startBlinking() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
    }

    /**
     * Acts only when the time view is cached and forces it visible, so a blink that ended in its
     * invisible phase does not leave the label hidden.
     */
    private void stopBlinking() {
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    // Blinks the elapsed-time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
	    @Override 
		public void run() {
			// Each tick flips blinkOn and shows or hides the elapsed-time label to match.
			if (currentTimeView != null) {
		    	if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
		    	} else {
					currentTimeView.setVisibility(View.INVISIBLE);
		    	}
		    	blinkOn = !blinkOn;        
			}
	    }
	}); 

	@Override
	protected void onUserLeaveHint()  {
	}

	/**
	 * For the three sound request codes, a granted storage permission sets the stored track as the
	 * matching sound. Any outcome, including other codes, clears the pending request afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_STORAGE_SET_RINGTONE :
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_STORAGE_SET_NOTIFICATION :
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_STORAGE_SET_ALARM :
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Request codes shared by the storage-permission request and pendingPermissionRequest;
	 * REQUEST_WRITE_SETTINGS identifies the write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_STORAGE_SET_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These flags decide which entries populateContextMenu adds and which of them
     * onContextItemSelected carries out; showShareAction controls the share item in the options
     * menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.garbevik.thecranberries.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

    /**
     * A loaded or expanded playlist replaces the current one, a failed load triggers an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * Receives an update and passes it to the UI
         */
        @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service is connected and
                // has either no playlist or one with the same tracks as the old local playlist,
                // and only then is the new playlist pushed to it directly.
                boolean alertListener = !(audioService == null || audioService.getPlaylist() != null
                		&& !audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored modes are applied to the incoming playlist, so preferences override
                // whatever modes it arrived with.
                RepeatMode savedRepeatMode = getRepeatMode();
            	ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist tracks = Audio232875_PlaylistManager.getLoadedPlaylist();
                if (tracks != null) {
        		    playlist = tracks;
	            	playlist.repeatMode = savedRepeatMode;
	            	playlist.shuffleMode = savedShuffleMode;
		            applyPlaylist(playlist);
					refreshPlaylistView();
					refreshModeIcons();
        			// A loaded playlist is saved again; the expanded branch skips this because
        			// expandPlaylist already asks the manager to save after expanding.
        			savePlaylist();
        			if (alertListener) {
	                	audioService.setPlaylist(playlist);
	            		audioService.startIndex = 0;
        			}
        			updateSeekBar();
            		if (audioService != null && isPlayingCurrentPlaylist()
            				&& audioService.getState() == AudioService.PlaybackState.Paused) {
                		startBlinking();
            		}
                }
	        } else if ("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			} else if ("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alertListener = !(audioService == null || audioService.getPlaylist() != null
                		&& !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode savedRepeatMode = getRepeatMode();
            	ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist tracks = Audio232875_PlaylistManager.getLoadedPlaylist();
                if (tracks != null) {
        		    playlist = tracks;
        		    playlist.repeatMode = savedRepeatMode;
	            	playlist.shuffleMode = savedShuffleMode;
		            applyPlaylist(playlist);
					refreshPlaylistView();
					refreshModeIcons();
        			if (alertListener) {
	                	audioService.setPlaylist(playlist);
	            		audioService.startIndex = 0;
        			}
                }
                stopRefreshAnimation();
			} else if ("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garbevik.thecranberries.Audio232875.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String status = 
	            	intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS");
	            if (status != null) {
	            	// The status extra is parsed with valueOf; only ERROR_EXPANDING has a visible
	            	// effect here.
	            	PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
	            	switch (errorStatus) {
	            	case ERROR_EXPANDING :
	                    stopRefreshAnimation();
	            		break;
	            	default :
	            		break;
	            	}
	            }
			}
        }
    }

	/**
	 * Reconciles a new playlist with the one the service holds, comparing against the playlist
	 * field, which callers have already set to newPlaylist. If the service's playlist differs from
	 * it and holds other tracks, the method returns and leaves the service untouched; if the
	 * tracks match, the new playlist takes over the service's current track. Then the player state
	 * is copied and the service receives the new playlist.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
        	Playlist otherPlaylist = audioService.getPlaylist();
        	if (otherPlaylist != null) {
                Playlist.init();
            	if (!otherPlaylist.isEqualTo(playlist)) {
                	if (otherPlaylist.isSamePlaylist(newPlaylist)) {
                    	// Update new playlist with current track
                    	int index = otherPlaylist.getCurrentIndex();
                    	// The service playlist's index is trusted only while it still points at
                    	// the service's current item; otherwise the current item is looked up in
                    	// the new playlist by item and then by uri, so finding it at 5 sets index
                    	// 5.
                    	if (index == -1 || !AudioItem.areSame(
                    			otherPlaylist.getItem(index), audioService.getCurrentItem())) {
                    		AudioItem currentItem = audioService.getCurrentItem();
                    	    index = (currentItem != null)
                    			? newPlaylist.indexOf(currentItem)
                    			: -1;
                    	    if (index == -1 && currentItem != null) {
                    	    	index = newPlaylist.indexOfUri(currentItem.uri);
                    	    }
                    	}
                        // An index of -1 or out of range leaves the new playlist's own index
                        // unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                        	newPlaylist.setCurrentIndex(index);
                        }
                	} else {
                		return;
                	}
            	}
                // Reached only when the service had a playlist; its playback state is copied so
                // the list shows the service's state.
                newPlaylist.playerState = audioService.getState();
        	}
        	audioService.setPlaylist(newPlaylist);
        	audioService.startIndex = 0;
		}
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * listIndex saved by savePreferences.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
		        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
		                R.layout.audio_list_row_audio232875));
			} else {
	        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.setPlaylist(playlist);
	        	}
			}
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
			    int index = prefs.getInt("listIndex", 0);
			    if (layoutManager != null) {
	                layoutManager.scrollToPosition(index);
			    }
	        }
			// A pending playback request starts track 0 only if the service is preparing, or is
			// paused on a different playlist; the request is cleared in every case where playlist
			// and service both exist.
			if (startPlaybackPending 
					&& playlist != null && audioService != null) {
	            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !isSamePlaylist)) {
	        		playTrackAt(0);
				}
        		startPlaybackPending = false;
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
	        getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
		}
	}

    /**
     * Dialog ids for showDialog; onCreateDialog passes any other id to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Entries use the group id as the action and the item id as the playlist position, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone when the device has a phone, 2
	 * notification sound, 3 alarm sound, 4 share. An invalid position adds nothing.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set by populateContextMenu, and the group id
        // selects the action.
        final int item_id = item.getItemId();
        boolean ok = false;
        AudioItem audioItem;
        if (item_id != -1) {
            switch (item.getGroupId()) {
            // Sound groups first need the write-settings grant; without it the user is sent to the
            // system screen and the request resumes in onActivityResult.
            case 1 :
        	    if (showRingtoneMenu) {
        	    	if (canWriteSettings()) {
			            requestPermissionThenSetSound(REQUEST_STORAGE_SET_RINGTONE, item_id);
        	    	} else {
        	            requestWriteSettingsThenSetSound(REQUEST_STORAGE_SET_RINGTONE, item_id);
        	    	}
                }
                ok = true;
                break;
            case 2 :
        	    if (showNotificationMenu) {
        	    	if (canWriteSettings()) {
			            requestPermissionThenSetSound(REQUEST_STORAGE_SET_NOTIFICATION, item_id);
        	    	} else {
			            requestWriteSettingsThenSetSound(REQUEST_STORAGE_SET_NOTIFICATION, item_id);
        	    	}
        	    }
                ok = true;
                break;
            case 3 :
        	    if (showAlarmMenu) {
        	    	if (canWriteSettings()) {
			            requestPermissionThenSetSound(REQUEST_STORAGE_SET_ALARM, item_id);
        	    	} else {
        	            requestWriteSettingsThenSetSound(REQUEST_STORAGE_SET_ALARM, item_id);
        	    	}
        	    }
                ok = true;
                break;
            // Shares the selected track's now-playing text, falling back to the theme color name
            // when the text is empty.
            case 4 :
        	    if (showShareMenu) {
        			Intent intent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(item_id);
                        if (sharedItem != null) {
                            String text = buildNowPlayingText(sharedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                            }
	                		intent = new Intent(android.content.Intent.ACTION_SEND);
	                		intent.setType("text/plain");
	                		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
	                		Toast.makeText(this, R.string.error_could_not_get_selected_item, 
	                    		Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                    		Toast.LENGTH_LONG).show();
                    }
	                if (intent != null) {
	                    startActivity(intent);
	                }
        	    }
                ok = true;
                break;
            // Track info: the item is stored and the progress dialog shown; onPrepareDialog then
            // starts the matching lookup.
            case 6 :
                if (playlist != null) {
                    audioItem = playlist.getItem(item_id);
                    if (audioItem != null) {
                    	boolean isLiveStream = audioItem.source.isLive();
                    	pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                ok = true;
                break;
            // Downloads go directly to the bound cache service, or as a DOWNLOAD intent when it is
            // not bound; group 11 asks for autoplay and group 12 does not.
            case 11 :
                if (playlist != null) {
                    audioItem = playlist.getItem(item_id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
	                        audioCacheService.download(audioItem.uri, false, true);
                        } else {
        	                Intent intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, 
        	                		getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", true);
        	                startService(intent);
                        }
			        	getAnalyticsEventName();
			        	getActivityTitleForAnalytics();
                    }
                }
                ok = true;
                break;
            case 12 :
                if (playlist != null) {
                    audioItem = playlist.getItem(item_id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
	                        audioCacheService.download(audioItem.uri, false, false);
                        } else {
        	                Intent intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, 
        	                		getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false);
        	                startService(intent);
                        }
                    }
                }
                ok = true;
                break;
           // Cancelling a download needs the bound cache service; without it nothing happens.
           case 13 :
               if (playlist != null && audioCacheService != null) {
                   audioItem = playlist.getItem(item_id);
                   if (audioItem != null) {
                       audioCacheService.cancelDownload(audioItem.uri);
                   }
               }
               ok = true;
               break;
            // Groups 14 and 15 both play the item at the position.
            case 14 :
                playTrackAt(item_id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;
            case 15 :
                playTrackAt(item_id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;
           case 16 :
               // Pause and stop act only when the service plays this playlist and the position is
               // playable.
               if (audioService != null && playlist != null) {
	               	boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
               		    && playlist.isPlayableIndex(item_id);
	               	if (isPlayingItem) {
	                    audioService.startIndex = 0;
	    	        	audioService.setAutoPlay(false);
            	        startService(new Intent(audioService.getPauseAction(), 
        	                    null, this, audioService.getClass()));
	               	}
               }
               ok = true;
               break;
           case 17 :
               if (audioService != null && playlist != null) {
            	    boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
               		    && playlist.isPlayableIndex(item_id);
	               	if (isPlayingItem) {
	                    audioService.startIndex = 0;
	    	        	audioService.setAutoPlay(false);
            	        startService(new Intent(audioService.getStopAction(), 
        	                    null, this, audioService.getClass()));
	               	}
               }
                    ok = true;
                    break;
           // Rewind: a playing item is sought to 0 and its stored progress reset; another item
           // only has its stored progress reset, when the cache service is bound. The list is
           // redrawn when either happened.
           case 18 :
               if (audioService != null && playlist != null) {
            	    boolean changed = false;
	               	boolean isPlayingItem = (playlist.isSamePlaylist(audioService.getPlaylist())
               		    && playlist.isPlayableIndex(item_id));
	               	if (isPlayingItem) {
	                    audioService.startIndex = 0;
	    	        	audioService.setAutoPlay(false);
	                	audioService.seekTo(0);
	                	if (audioCacheService != null) {
		                    audioCacheService.setItemProgress(playlist.getUri(item_id), 0);
	                	}
	                	changed = true;
	               	} else if (audioCacheService != null) {
	                    audioCacheService.setItemProgress(playlist.getUri(item_id), 0);
	               	    changed = true;
	               	}
	               	if (changed) {
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    	if (adapter != null) {
                    		adapter.notifyDataSetChanged();
                    	}
	               	}
               }
               ok = true;
               break;
           // Deletes the cached copy directly, or through a DELETE intent when the cache service
           // is not bound.
           case 19 :
               if (playlist != null) {
                   audioItem = playlist.getItem(item_id);
                   if (audioItem != null) {
                       if (audioCacheService != null) {
	                       audioCacheService.deleteItem(audioItem.uri);
                       } else {
        	                Intent intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DELETE", null, 
        	                		getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", audioItem.uri);
        	                startService(intent);
                       }
                   }
               }
                    ok = true;
                    break;
            }
        }
        // Unhandled items, including those with id -1, go to the superclass.
        if (!ok) {
            ok = super.onContextItemSelected(item);
        }
        return (ok);
	}

    /**
     * A missing telephony service counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyMgr == null) ? true : (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the request, then sets the sound at once if writing to storage is granted, or asks
     * for the permission, after a rationale dialog when the system suggests one. The result
     * returns to onRequestPermissionsResult with requestId as the code.
     */
    private void requestPermissionThenSetSound(int requestId, int trackNum) {
    	pendingPermissionRequest = requestId;
    	pendingRingtoneType = trackNum;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED) {
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
    	    		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case DialogInterface.BUTTON_POSITIVE :
    	                    // pendingPermissionRequest is read when the button is pressed, so it
    	                    // is the request code recorded above.
    	                    ActivityCompat.requestPermissions(Audio232875.this, new String[] {
    	                    	Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
        					break;
        				case DialogInterface.BUTTON_NEGATIVE :
        	    	    	pendingPermissionRequest = -1;
        	    	    	pendingRingtoneType = -1;
        				    break;
        				default :
        	    	    	pendingPermissionRequest = -1;
        	    	    	pendingRingtoneType = -1;
        				    break;
        				}
					}
    	        };
    	        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
    	    	    	pendingPermissionRequest = -1;
    	    	    	pendingRingtoneType = -1;
					}
    	        };
	    	    showDialogWithListeners(getString(R.string.file_save_permission_request), listener, cancelListener);
	        } else {
	            // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                	Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
	        }
    	} else {
    		// Permission already granted: the sound is set now and the pending request cleared.
    		switch (requestId) {
    		case REQUEST_STORAGE_SET_RINGTONE :
    			setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case REQUEST_STORAGE_SET_NOTIFICATION :
    			setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case REQUEST_STORAGE_SET_ALARM :
    			setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
    			break;
    		}
	    	pendingPermissionRequest = -1;
	    	pendingRingtoneType = -1;
    	}
    }

    /**
     * Explains the need in a dialog; OK opens the system write-settings screen for this package
     * with REQUEST_WRITE_SETTINGS, while Cancel or dismissal drops the pending request.
     */
    @TargetApi(23)
    private void requestWriteSettingsThenSetSound(int requestId, int trackNum) {
    	pendingPermissionRequest = requestId;
    	pendingRingtoneType = trackNum;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE :
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garbevik.thecranberries"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE :
			    	pendingPermissionRequest = -1;
			    	pendingRingtoneType = -1;
				    break;
				default :
			    	pendingPermissionRequest = -1;
			    	pendingRingtoneType = -1;
				    break;
				}
			}
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
		    	pendingPermissionRequest = -1;
		    	pendingRingtoneType = -1;
			}
        };
        showDialogWithListeners(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showDialogWithListeners(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
	     new AlertDialog.Builder(this)
	         .setMessage(text)
	         .setPositiveButton(android.R.string.ok, listener)
			 .setNegativeButton(android.R.string.cancel, listener)
			 .setOnCancelListener(cancelListener)
		     .create().show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and that a ringtone is set only on a device with a phone; each
	 * failure shows its own message. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, 
                        		getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)),
                        		Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, 
                        		R.string.unable_to_set_ringtone_on_wifi, 
                        		Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                    		Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 
                		Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), 
            		Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Maps the three RingtoneManager types to display names; setAsSound's callers pass only those
	 * three, and any other value throws.
	 */
	private String getRingtoneTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE :
			name = getString(R.string.ringtone);
		    break;
		case RingtoneManager.TYPE_ALARM :
			name = getString(R.string.alarm_sound);
		    break;
		case RingtoneManager.TYPE_NOTIFICATION :
			name = getString(R.string.notification_sound);
		    break;
		default :
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
	    public AudioCacheServiceReceiver() {
	    }

	    @Override
		public void onReceive(Context context, Intent intent) {
	    }
	}

	/**
	 * A swatch color other than -1 becomes the controls' background; the text color is then used
	 * as the control tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }
    
    /**
     * A color of -1 takes the primary color of the toolbar theme when that attribute is set, and
     * any other value is used as given. The dim tint is the theme's secondary color, with the tint
     * as its fallback. Playback buttons and labels get the full tint, while the shuffle and repeat
     * indicators start dimmed until refreshModeIcons tints the active modes.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
        	int themeRes = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        	if (themeRes != 0) {
        		this.tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeRes));
        	}
        } else {
        	this.tintColor = color;
        }
        this.dimTintColor = this.tintColor;
    	int themeRes = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
    	if (themeRes != 0) {
    		this.dimTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeRes), this.tintColor);
    	}
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
        	view.setTextColor(this.tintColor);
        }
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
        	view.setTextColor(this.tintColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
        	view.setTextColor(this.tintColor);
        }
	}

	/**
	 * Seeds the manager with a playlist built without withResources, unlike onCreate's direct
	 * build; the four resource array ids, the file name and a save-after-expanding flag travel in
	 * the EXPAND intent instead. PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.garbevik.thecranberries.Audio232875.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(), Audio232875_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio232875/playlist_715442_547916_232875";
		expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio232875_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID",  
        		R.array.Audio232875_track_files);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", 
        		R.array.Audio232875_track_titles);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        		R.array.Audio232875_track_descriptions);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        		R.array.Audio232875_track_types);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILENAME);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
	}

	/**
	 * The playlist is handed over through setLoadedPlaylist, and the SAVE intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.garbevik.thecranberries.Audio232875.PlaylistManager.action.SAVE", null, 
    			this, Audio232875_PlaylistManager.class);
    	intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", 
    			PLAYLIST_FILENAME);
    	Audio232875_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Asks the manager to load the saved file with maxAge in milliseconds; onCreate passes 0 while
	 * track info is involved and one day otherwise, and a PLAYLIST_NOT_LOADED answer leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.garbevik.thecranberries.Audio232875.PlaylistManager.action.LOAD", null,
        		this, Audio232875_PlaylistManager.class);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILENAME);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

}
