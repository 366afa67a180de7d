/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * mirrors the playback of a bound AudioService through play, pause, seek, shuffle and repeat
 * controls. Loading goes through Audio232874_PlaylistManager, which takes and returns the list
 * through its static current playlist and answers with broadcasts. The service reports state,
 * position and title changes through broadcasts of its own. onStart binds the player and cache
 * services and registers three receivers, and onStop undoes each of them. Context-menu actions set
 * sounds behind permission prompts, share text, drive cached downloads and open a track info
 * dialog that background tasks fill.
 */
package com.garbevik.thecranberries;

import android.Manifest;
import android.app.Activity;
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

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Implements the adapter's item and context listeners, so taps and long presses on playlist rows
 * arrive at onTrackSelected and populateContextMenu here. State lives in fields that persist
 * between callbacks. Values that must outlive recreation are written in onSaveInstanceState and
 * read back in onCreate.
 */
public class Audio232874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
    /**
     * Name of the stored playlist file. The same name goes with every LOAD, EXPAND and SAVE
     * request, so all three address one stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio232874_playlist.json";
    /**
     * Preferences file for the shuffle and repeat choices. It is kept apart from getPreferences,
     * which holds the list scroll position and the player state.
     */
    private static final String SHARED_PREFS_NAME = "com.garbevik.thecranberries.AudioActivity";
    /**
     * Keys under which setRepeatMode and setPlaylistMode store enum names in SHARED_PREFS_NAME;
     * the getSaved methods read the same keys back.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of the activity shares one checker; only isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onCreate loads through the manager or builds the list locally, and whether onRestart
     * reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, play starts on track 0 at the first moment both a playlist and a bound service
     * exist, either in refreshList or in onServiceConnected, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means not yet computed; onCreate replaces it with the theme accent color, which the share
     * text uses as its last fallback.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; they only need to
     * differ from each other.
     */
    private static final int DIALOG_ITEM_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Whether the options menu keeps its refresh item. It is restored across recreation so the
     * menu matches the kind of playlist.
     */
    private boolean needRefreshAction;
    /**
     * Kept so the refresh animation can expand or collapse the item's action view. It is null
     * before the menu exists and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;

    /**
     * The trackInfo fields hold the info dialog's contents. onPrepareDialog copies them into
     * views, and the instance state carries them across recreation so a reopened dialog shows the
     * same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up, or null when no lookup runs. Callbacks check it before
     * acting, so a result that arrives after a cancel is dropped.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewHtml compares against it so
     * the same stream skips the fetch next time. It is volatile, so a write made on one thread is
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Codes 1 to 3 serve both as permission request codes and as selectors of the sound type in
     * setRingtoneWithPermission.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Result code for the system write-settings screen, kept apart from the permission codes
     * above.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means nothing is pending. pendingRingtoneType holds the playlist position of the chosen
     * track, not a RingtoneManager type, and reaches setTrackAs as trackPosition once permission
     * arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private CacheSession cacheSession;
    /**
     * Cache sync started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask metadataTask;
    private Playlist playlist;

    /**
     * Both colors start equal. applyColorTheme replaces them from the toolbar theme, and the
     * shuffle and repeat indicators use activeColor for on states and inactiveColor for off
     * states.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set only by the connection callback. serviceStarting covers the gap between
     * bindService and that callback, so onStart does not bind twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until the first connection and again after onDestroy, so every caller checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate the context menu entries and the share action. All start true, and this
     * class only reads them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Looked up lazily. After updatePlayPauseButtons exactly one of the two is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up lazily. onStop clears seekBar and trackTitleView, so the next use looks them up
     * again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity. Task callbacks use it to post dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Once bound, this connection reconciles the activity's playlist with the service's. An empty
     * service gets our list, while a service already holding the same playlist gives us its
     * instance, so both sides share one object and its current index.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; the cast requires an AudioService on
            // the other end.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshed at once, so a track that is already playing shows its position and buttons
            // without waiting for a broadcast.
            updateSeekBar();
            // A paused track starts the blinking clock, which signals that playback is held.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoplay off, so handing over the list does not start
                    // playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Our copy is replaced by the service's instance and the adapter points at it,
                    // so row highlights follow the service's current index.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Deferred autoplay runs here when the service connected after the playlist was
                // already ready.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators come from stored preferences, so they show the user's last choice.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * On connect, this queues the cache data file and starts a CacheSyncTask that reconciles cache
     * entries with the playlist. On disconnect it drops the flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Audio232874_cache.dat");
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Audio232874.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, which makes the clock
     * blink while paused. The Playing, Preparing and Stopped handlers stop it and force the view
     * visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Makes trackNum the playlist's current index, hands the playlist to the service and asks it
     * to play that index through a started-service intent carrying TRACK_INDEX. If the adapter has
     * no item at that position or no service is bound, only the index moves. Example: tapping row
     * 3 sets the current index to 3 and sends TRACK_INDEX 3.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(trackNum) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", trackNum);
                startService(playIntent);
                // Clearing the cached title view makes updateSeekBar fetch the service's
                // now-playing text again instead of keeping the old title.
                trackTitleView = null;
                // If the service is not yet bound, it is bound now and the connection callback
                // refreshes the seek bar; otherwise the bar is refreshed directly.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again, and only when the service plays this activity's playlist does
     * it sync max, position, time labels, title and buttons from it. Otherwise the bar is
     * disabled, so the user cannot seek in another list. A position or duration of -1 shows as
     * 0:00. While playing, it schedules progressUpdater one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is playing, but the time label follows the drag whenever a service
                // is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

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
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second, copying the position into the bar and label. It posts
     * itself again only while isPlaying is true, so the loop ends by itself when playback pauses
     * or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when both a service and a playlist exist and isSamePlaylist matches them. Most
     * controls use it to choose between commanding the service and changing only the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * The text is recorded in statusText even when no view is found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Builds the share line from a track: the title, then whichever of artist, album and year
     * exist, comma-separated in parentheses, then the URI when the item marks its URL visible.
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". With no title the URI
     * alone is used, and with neither the resource gets an empty argument.
     */
    private String formatListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = itemTitle;
                }
                if (item.isUrlVisible()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String itemLocation = item.uri;
                if ((itemLocation != null) && (itemLocation.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Requires storage write permission before setting a sound. Without it, the method shows a
     * rationale dialog that then requests the permission, or requests it directly; the answer
     * returns in onRequestPermissionsResult under the same code. With it, codes 1, 2 or 3 pick
     * ringtone, notification or alarm for setTrackAs. The pending fields keep the request across
     * the asynchronous steps and return to -1 once it is handled or declined.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter because the
                                        // listener runs later; the field still holds the code set
                                        // above.
                                        ActivityCompat.requestPermissions(Audio232874.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, and any other button, drops the
                                        // request so a later permission result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The second argument is a track position, passed through as setTrackAs's
            // trackPosition.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared once the sound has been set directly, since no permission callback will
            // follow.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, a phone radio. Each failing check shows its own toast. Only when all
     * pass does it start SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAs(int trackPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if ((! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three RingtoneManager types. Any other value throws IllegalArgumentException,
     * so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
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
     * Asks the playlist manager to load the stored list from PLAYLIST_FILENAME, passing
     * ageMillisecs as the maximum-age extra. The reply arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageMillisecs) {
        Intent serviceIntent = new Intent("com.garbevik.thecranberries.Audio232874.PlaylistManager.action.LOAD", null, this, Audio232874_PlaylistManager.class);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(serviceIntent);
    }

    /**
     * Builds a Playlist carrying the key, the saved modes and the class name, and places it in the
     * manager's static slot before starting the service. It then asks the manager to expand the
     * four resource arrays and to save afterwards. The refresh animation runs until the EXPANDED
     * or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.garbevik.thecranberries.Audio232874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio232874_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio232874/playlist_715442_547916_232874";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Playlist handoffPlaylist = expander.build();
        Audio232874_PlaylistManager.setCurrentPlaylist(handoffPlaylist);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", R.array.Audio232874_track_files);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio232874_track_titles);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio232874_track_descriptions);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio232874_track_types);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Handles the manager's replies. A loaded or expanded list replaces ours, takes the saved
     * shuffle and repeat modes, is reconciled with the service by adjustPlaylist and is shown.
     * NOT_LOADED falls back to expanding from resources, and an expansion error only stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the playlist is replaced, so it tests whether the
                // service had no list or had our old list. Only in those cases is the service
                // moved onto the new list.
                boolean sync = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio232874_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded list is written back through savePlaylist. An expanded list is not,
                    // because EXPAND was sent with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload, a paused track of this list starts the blinking clock again,
                    // as onServiceConnected does.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio232874_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list arrived, ending the animation that expandPlaylist
                // started.
                stopRefreshAnimation();
            }
            else if ("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a shuffle mode to our list and to the service's list, updates the indicator, stores
     * the mode name and shows the optional toast. Our list is shuffled first. The service's list
     * is shuffled only when its order differs from ours, which avoids a second shuffle when both
     * hold the same instance. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value at once.
                prefsEd.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Places our playlist in the manager's static slot, then starts a SAVE for PLAYLIST_FILENAME.
     * The slot must hold this list before the intent is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.garbevik.thecranberries.Audio232874.PlaylistManager.action.SAVE", null, this, Audio232874_PlaylistManager.class);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio232874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * SHUFFLE tints the button with activeColor. Any other mode resets the icon and tints it with
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS show the repeat-one and repeat icons in activeColor. OFF, or
     * anything else, shows the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to our list, updates the indicator, stores the name under
     * REPEAT_MODE and shows the optional toast. Unlike shuffle, it needs no reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(REPEAT_MODE, repeatMode.name());
                prefsEd.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Converts the stored name with valueOf and defaults to SEQUENTIAL when nothing is stored. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same as getSavedShuffleMode for the repeat choice, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it; -1 (no fully
     * visible row) is stored as 0. With a playlist it also stores the player state name and the
     * current index. Nothing is stored while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playerState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * Below API level 23 the right to write system settings needs no runtime grant, so the result
     * is true; from that level on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Records the pending request, then offers to open the system screen that grants this package
     * the right to write settings. The return lands in onActivityResult as REQUEST_WRITE_SETTINGS,
     * which resumes setRingtoneWithPermission if the right was granted.
     */
    private void requestWriteSettingsPermission (int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.thecranberries"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by button id. A back press or a
     * touch outside the dialog runs cancelListener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause while playing and play otherwise. Playing counts only when the service plays our
     * list, so playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored by savePlaybackState. A pending autoplay starts track 0 only if the
     * service is stopped, or paused on another list; either way the flag is cleared.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio232874));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Ignores null or empty messages. It reuses one Toast created with empty text, so quick
     * shuffle and repeat taps replace the message.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Called when a lookup finishes, possibly from a background callback, so all dialog work is
     * posted to handler. It ends the lookup, removes the progress dialog, fills the trackInfo
     * fields and shows the info dialog. Artist, album and year are cleared, so only the title, the
     * stream text and the description appear through this path.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio232874.this.removeDialog(DIALOG_PROGRESS);

                    String NL = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // Stream data counts only when it is non-null and not the shared empty value.
                    // A song title goes under the item title after a blank line; for example, item
                    // "Radio" with song "S" gives "Radio", two line separators, then "S".
                    if ((shoutcastInfo != null) && (shoutcastInfo != ResolvedTrack.empty())) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any online value other than 0 reads as online. Listener counts, peak,
                        // maximum and bitrate each follow on their own line.
                        shoutcastText = (shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcastText += NL + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ITEM_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending lookup, as showTrackInfo does at its start.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: showDialog(DIALOG_ITEM_TRACK_INFO) runs onPrepareDialog, which fills the
     * views from the trackInfo fields.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * True when location is non-null and differs from lastBadHtml. It is false for null, so a null
     * URI never starts a fetch.
     */
    private boolean isNewHtml(String location) {
        return (location != null) && (! location.equals(lastBadHtml));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio232874_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Candidate parent activity class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {return false;}

    /**
     * Delegates to the shared static ParentChecker with the "material" argument.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {return true;}

    /**
     * Handles the return from the write-settings screen. If the right is now held and a request is
     * pending, it reruns setRingtoneWithPermission for the storage step; otherwise it drops the
     * pending request. Every result code also goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Inflates the control stub, wires the buttons to onClick, sets up the list and restores
     * dialog and menu state, then chooses how to get a playlist. When the manager is idle, an
     * expandable list is loaded through it and a plain list is built at once from the resource
     * arrays. When the manager is still busy, only the flags are set and its broadcast delivers
     * the list. Theme colors are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio232874_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its layout file, which
            // onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        boolean loadRecent = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity went away forces a fresh load (age 0)
            // below.
            loadRecent = (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so a restored instance does not start playback by itself.
        autoPlayPending = false;
        if (! Audio232874_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio232874_track_types, R.array.Audio232874_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is 0 while restoring info state, else 1000 × 60 × 60 × 24 = 86,400,000
                // ms, which is one day.
                loadPlaylist(showingTrackInfo || loadRecent ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays with the saved modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio232874/playlist_715442_547916_232874";
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this, R.array.Audio232874_track_files, R.array.Audio232874_track_titles, R.array.Audio232874_track_descriptions, R.array.Audio232874_track_types);
                resourceExpander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are computed from resources;
            // after recreation they were already read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio232874_track_types, R.array.Audio232874_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio232874_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the colors from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. When refresh stays,
     * refreshMenuItem is captured and any animation deferred through progressWhenReady starts now.
     * It ends by calling the base class overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the "off" entry; any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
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
     * Shuffle items change the mode and still reach super, since handled is false. Repeat items
     * need a playlist and otherwise also reach super. Refresh stores scroll and player state, then
     * expands again from resources. Stop sends the service's stop action. Share is described at
     * its case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text plus any visible URI, else
                // from our current item, else from the accent color name, and is sent with
                // ACTION_SEND.
                String listeningText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is not treated as a title.
                    if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrlVisible()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningText = formatListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * With -1, activeColor comes from the toolbar theme's primary color and stays unchanged if the
     * theme attribute is missing; any other value is used directly. inactiveColor starts equal to
     * activeColor and becomes the theme's secondary color when the attribute resolves. Transport
     * buttons and time texts get activeColor; shuffle and repeat start in inactiveColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int attrResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, attrResId));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int attrResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, attrResId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Play hands our list to the service and plays its current index. Previous and next go through
     * the service only while it plays our list; otherwise they move our list's index and redraw
     * the rows. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: current index 4 sends TRACK_INDEX 4; without a playlist 0 is sent.
                    playIntent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The mode is read from preferences, not from the list, so the toggle follows what
                // the indicator shows.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                switch (getSavedRepeatMode()) {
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
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id selects the action. Id -1 and
     * unmatched groups go to super. Groups 1 to 3 check the write-settings right first, then
     * storage through setRingtoneWithPermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            AudioItem clickedItem;
            handled = true;
            switch (item.getGroupId()) {
                case 1: // ringtone:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // The position travels in the ringtone-type slot and later reaches
                            // setTrackAs as trackPosition.
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case 2: // notification sound:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3: // alarm sound:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;

                // Share needs a playlist and an item at the position; each failure shows its own
                // toast.
                case 4: // share:
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            clickedItem = playlist.getItem(position);
                            if (clickedItem != null) {
                                String listeningText = formatListeningText(clickedItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // gettingTrackInfo is set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                case 6:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            gettingTrackInfo = clickedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Group 12 downloads a downloadable non-live item with autoplay off. It calls the
                // bound cache service directly, or otherwise starts that service with a DOWNLOAD
                // intent for the same URI.
                case 12:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if ((clickedItem != null) && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", clickedItem.uri);
                                cacheIntent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                        }
                    }
                    break;

                // Group 11 works as group 12 but with autoplay on.
                case 11: {
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if ((clickedItem != null) && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", clickedItem.uri);
                                cacheIntent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row's track.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Groups 16 and 17 pause or stop the service only when the row belongs to the list
                // it is playing and is playable.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // If the service plays this list, it also seeks to 0. The cached progress for the
                // URI is reset when the cache service is bound, and the rows are redrawn only when
                // something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean setItemProgress = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            setItemProgress = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            setItemProgress = true;
                        }
                        if (setItemProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file for the row, directly or through a DELETE
                // intent to the cache service.
                case 19:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(clickedItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.garbevik.thecranberries.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", clickedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Group 13 cancels a download. It needs a bound cache service, with no intent
                // fallback.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.uri);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Stores scroll and player state on every pause. retainingInstance is cleared here and set
     * again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Finishes storage permission requests. A grant under code 1, 2 or 3 calls setTrackAs with the
     * stored track position and the matching type, and a denial does nothing. Either way the
     * pending request is cleared; other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the last failed stream, the dialog contents and the flags under the
     * keys onCreate reads. The scroll offset is read from the live dialog only while it is
     * showing; otherwise the key is absent and onCreate's default 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For expandable lists only, reacts to what the manager last did while the activity was
     * stopped: EXPANDED triggers a fresh expansion, and SAVED a load with a one-day age. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio232874_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player with a START intent unless it is bound or binding, always binds the cache
     * service, registers each receiver not yet registered, and refreshes the seek bar. onStop
     * undoes each binding and registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! serviceStarting) {
                serviceStarting = true;
                Intent playIntent = new Intent("com.garbevik.thecranberries.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.thecranberries.Audio232874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding. It then cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views so onStart
     * looks them up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio232874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A color other than -1 paints the controls bar. darkColor goes to applyColorTheme in every
     * case, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(darkColor);
    }

    /**
     * Cancels any running lookup, drops the pending item, stops the blinker and releases the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * The progress dialog is indeterminate. Cancelling it cancels a running lookup and removes the
     * dialog, so the next showDialog builds a fresh one. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children, and OK or
     * cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_ITEM_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream, description) shows its
     * heading, divider and text only when its field is non-empty, and hides all three otherwise.
     * For the progress dialog, it starts the lookup for gettingTrackInfo, so each
     * showDialog(DIALOG_PROGRESS) begins one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ITEM_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                // An empty or null title shows the track_has_no_title text
                                // instead.
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the pending layout, once the
                                    // content height is known.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // For live streams, a new URI starts a MetadataFetchTask, and a URI that
                    // failed last time goes straight to showTrackInfo with empty stream info.
                    boolean isStream = item.source.isLive();
                    if (isStream) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onError(String error, int code) {
                                    // Records the URI as failing, ends the lookup, then on the
                                    // handler removes the progress dialog and shows the
                                    // no_track_info toast. The gettingTrackInfo check drops
                                    // callbacks that arrive after a cancel.
                                    if (gettingTrackInfo != null) {
                                        lastBadHtml = gettingTrackInfo.uri;
                                        trackInfoTask = null;
                                        gettingTrackInfo = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS);
                                                    Toast.makeText(Audio232874.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onTrackInfoReady(ResolvedTrack data) {
                                    // Success clears the failure mark and ends the lookup before
                                    // showTrackInfo posts the dialog.
                                    if (gettingTrackInfo != null) {
                                        lastBadHtml = null;
                                        ResolvedTrack shoutcastInfo = data;
                                        lastBadHtml = null;
                                        trackInfoTask = null;
                                        gettingTrackInfo = null;
                                        Audio232874.this.showTrackInfo(item, shoutcastInfo);
                                    }
                                }
                            });
                            trackInfoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    }
                    else {
                        // Other items have their tags read through a TrackInfoCallback: assets
                        // through an AssetFileDescriptor, anything else by URI through
                        // RemoteTrackInfoTask.
                        gettingTrackInfo = item;
                        TrackInfoCallback receiver = new Audio232874_TagsCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                            trackInfoTask = assetTask;
                            try {
                                String location = item.uri;
                                String packagePath = playlist.folder;
                                // Example: folder "audio" and uri "t.mp3" open "audio/t.mp3"; a
                                // null or empty folder opens the uri unchanged.
                                if ((packagePath != null) && (! "".equals(packagePath))) {
                                    location = packagePath + "/" + location;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(location);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows the dialog, with
                                // empty info, after the progress dialog is removed.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, ResolvedTrack.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(receiver);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item, the progress dialog is removed and a failure toast
                    // is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                showToast(getString(R.string.getting_track_info_failed));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing our list. STATE_CHANGED sets buttons,
     * blinking and seek bar, then redraws the rows. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.garbevik.thecranberries.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.garbevik.thecranberries.extra.STATE");
                    intent.getIntExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is absent or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Playing refreshes the seek bar, which restarts the progress polling,
                        // then stops the blinking with the clock left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Preparing shows the pause button as if playing and resets the clock to
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Looked up again because onStop clears seekBar.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is cleared unless it already shows the no_track text.
                            if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garbevik.thecranberries.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int nowPlaying = intent.getIntExtra("com.garbevik.thecranberries.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(nowPlaying);
                        setCurrentTimeText(TimeFormatter.format(nowPlaying));
                    }
                }
                else if ("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTrack = intent.getStringExtra("com.garbevik.thecranberries.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, incoming text
                    // blanks the title unless the title currently shows no_track.
                    if ((newTrack == null) || (newTrack.length() == 0)) {
                        newTrack = getString(R.string.no_track);
                    }
                    else {
                        if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                                newTrack = "";
                            }
                        }
                    }
                    setTrackTitle(newTrack);
                }
                else if ("com.garbevik.thecranberries.broadcast.TRACK_CHANGED".equals(action)) {
                    // no-op
                }
                else if ("com.garbevik.thecranberries.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * Runs off the main thread over every playlist item the cache knows, matching stored cache
     * flags with files and playback. It returns whether anything changed, so onPostExecute can
     * redraw the list, and the loop stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio232874 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            int count;
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean mayDeleteUnusedFiles = AudioPrefs.isAutoDeleteEnabled();
                boolean downloadInOrder = AudioPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, the current item is the empty item, so no row
                    // counts as current.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean keepFile = false;
                                    // keepFile is true only when auto-delete is enabled and the
                                    // file exists at its cache path; in every other case a saved
                                    // flag is cleared.
                                    if (mayDeleteUnusedFiles) {
                                        keepFile = (activity.audioCacheService != null) && (url != null) && (url.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(url)).exists());
                                    }
                                    if (! keepFile) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live start downloading in list order.
                                if (downloadInOrder && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else  if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // current track of our playing list is reset to STOPPED.
                                    if (! (isPlayingCurrentPlaylist && isCurrentTrack)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, and
                            // PAUSED while paused; a stopped service leaves its mark unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player service, only the saved flags are reconciled.
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean keepFile = false;
                                    if (mayDeleteUnusedFiles) {
                                        keepFile = (activity.audioCacheService != null) && (url != null) && (url.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(url)).exists());
                                    }
                                    if (! keepFile) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if ((! isCancelled()) && (dirty)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service and carries the service's current track into it.
     * If the service's list differs from ours but is the same playlist as the new one, the index
     * is kept when it still points at the current item, otherwise found by item, then by URI; -1
     * stays unset. A different playlist leaves everything untouched.
     */
    private void adjustPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    // the service plays another list: leave it alone
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so row drawing matches what the service
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the long-press menu for a valid row, with the row position as the item id. Group ids
     * 1 to 4 and 6 match the cases in onContextItemSelected. Track info appears only for a
     * non-null item, and the ringtone entry also needs telephony; out-of-range positions add
     * nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row through playTrack.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True when the device reports any phone type, and also when no TelephonyManager is returned.
     * The ringtone entry and ringtone setting depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
}
