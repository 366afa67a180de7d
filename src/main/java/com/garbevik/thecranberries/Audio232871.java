/*
 * Runs the playlist screen end to end: onCreate either builds the playlist straight from the
 * Audio232871_track_* resource arrays or, when those tracks can be expanded, asks the playlist
 * manager to load a saved copy, and PlaylistManagerReceiver installs each loaded or expanded
 * result, passes it to the service through syncServicePlaylist and redraws the RecyclerView.
 * Bindings and receiver registrations exist only between onStart and onStop, and
 * AudioServiceReceiver plus the one-second progressUpdater loop keep seek bar, time labels, title
 * and play/pause buttons in step with playback. Shuffle and repeat modes are read from shared
 * preferences first and copied into both playlists. Track info goes through two managed dialogs:
 * showDialog(3) starts a lookup in onPrepareDialog, and its result fills the trackInfo fields that
 * onPrepareDialog copies into dialog 2.
 */
package com.garbevik.thecranberries;

import android.Manifest;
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
import android.content.res.Resources;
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

/**
 * Playlist screen with playback controls. Playback runs in AudioService and caching in
 * AudioCacheService. The playlist is loaded or expanded through Audio232871_PlaylistManager, and
 * results arrive as broadcasts while the screen is started.
 */
public class Audio232871 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener
{
    private static boolean autoCacheEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether any class in activity_000_classes
     * is declared, which decides whether the base class shows the Up arrow.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toolbar colour last passed to onToolbarSwatchReady, also painted as the background of the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * Created on the first showToast call and then reused, so each new shuffle or repeat message
     * replaces the text of the same toast instead of making a new one.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Start values until applyColorTheme, called from onCreate and onToolbarSwatchReady, derives
     * them from the toolbar theme; primary tints play, pause, prev, next, the title and both time
     * labels and marks active shuffle or repeat, secondary tints the indicators when off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * -1 means not read yet; onCreate fills it from ColorUtils, and the share actions turn it into
     * a colour name for their fallback text.
     */
    int accentColor = -1;
    /**
     * Playback service taken from the binder; it keeps its value after a disconnect or an unbind
     * and is only dropped in onDestroy, so playbackBound, not this field, tells whether the
     * binding is live.
     */
    private AudioService audioService;
    private boolean playbackBound = false;
    /**
     * Set when bindService is called and cleared in onStop; together with playbackBound it stops
     * onStart from binding twice while a connection is still pending, and lets onStop release a
     * binding that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * All four start true; they gate both the entries populateContextMenu adds and the matching
     * branches in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2; zeroed for each new info, saved while the
     * dialog shows, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2; an empty or null one hides its heading, divider and text, and all
     * six are kept across recreation in instance state.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; set before showDialog(3), which reads it in
     * onPrepareDialog, cleared by showTrackInfo, resetTrackInfo or a cancel of dialog 3, and saved
     * under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup, whether asset, remote or stream task; the progress dialog's cancel listener
     * and onDestroy cancel it, and a null value makes that cancel listener do nothing.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml before a stream is queried; volatile so a write from any thread is
     * seen by the UI thread's check, and saved across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open; OK or cancel clears it, onPrepareDialog fills the
     * views only when it is set, and a restored true value can make onCreate load with a max age
     * of 0.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays hold tracks the playlist manager must expand; it decides
     * whether onStop saves and onRestart reloads, and is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * -1 means nothing pending; otherwise request codes 1, 2 and 3 stand for ringtone,
     * notification and alarm, and the result field holds the playlist index, both carried across
     * the write-settings page and the runtime permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    /**
     * Cache reconciliation started on each cache-service connection; onStop cancels it, and its
     * loops check isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set up in onCreate; recyclerView is used without null checks elsewhere, so audio_main must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while the menu keeps it; null before the menu is built or when
     * needRefreshAction removed it, and then startRefreshAnimation only records
     * progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks onCreateOptionsMenu to start the refresh spinner once the item exists; kept across
     * recreation so an expansion still running gets its spinner back.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    private boolean configRetained;
    /**
     * When true the share item is forced into the toolbar with the share icon; when false it is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Current playlist of the screen; null until built in onCreate or installed by
     * PlaylistManagerReceiver, and it may become the very object the service holds.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Set on connection and cleared on disconnect; onStop unbinds the cache service only when it
     * is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Views looked up lazily; a null value makes the next setter search again, and onStop clears
     * seekBar and trackTitleView so the next start finds them afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the blink runnable applies next to the current-time label.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Called when AudioService binds; it records the service, refreshes the seek bar and decides
     * which playlist both sides use.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName classname, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            playbackBound = true;

            // The seek bar can only be enabled now that a service exists; calls before this left
            // it disabled.
            updateSeekBar();
            isDebugLoggingEnabled();

            // A paused service gets a steady time label instead of the blinking one.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.stop();
                    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                }
            }

            // Playlist handover: a service with no or an empty list receives this playlist; a
            // service already holding the same playlist is adopted, so index and state match what
            // is playing; a service playing another playlist is left alone.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here the screen and the service share one Playlist object, so index
                        // changes on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        // The adapter is pointed at the adopted object so the rows are drawn from
                        // the same list the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    isAutoPlayEnabled();

                    if (refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Indicators show the modes from preferences, since getShuffleMode and getRepeatMode
            // read them before any playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName classname)
        {
            // Only the flag is cleared; audioService keeps its last value.
            playbackBound = false;
        }
    };

    /**
     * On connect the cache service is given the cache file name to queue, and CacheSyncTask then
     * reconciles it with the playlist. On disconnect the playback holder is dropped along with
     * the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName classname, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio232871_cache.dat");
            isAutoPlayEnabled();
            // A fresh task per connection, stored so onStop can cancel it; its audio field must be
            // set before execute because doInBackground reads it first.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio232871.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName classname)
        {
            cacheServiceBound = false;
            cacheSession = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink; the start and stop sites in the playback paths then set the label VISIBLE, so
     * blinking never begins or ends on a hidden label.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Fixed flags of this screen; several callers ignore the result.
    private static boolean isDebugLoggingEnabled()
    {
        return false;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    private static boolean isSeekBarEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Display name for a RingtoneManager type, used in setAsSound's error toasts; setAsSound only
     * receives TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds the share text for one item: the title, the non-empty artist, album and year in
     * brackets, then the uri when isUrlVisible; title Linger, artist A and year 1993 give Linger
     * (A, 1993). The whole is passed through the listening_to format, also when it is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            nowPlaying = item.title;

            if ((nowPlaying != null) && (nowPlaying.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Brackets appear only if at least one tag is present, and each tag after the
                // first gets a comma, so album B with year 1993 and no artist gives (B, 1993).
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.isUrlVisible())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else
            {
                // An untitled item falls back to its uri alone; its tags and the isUrlVisible flag
                // are not consulted.
                String location = item.uri;

                if ((location != null) && (location.length() > 0))
                {
                    nowPlaying = item.uri;
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The pending fields are written first because a prompt answer arrives later in
     * onRequestPermissionsResult, which reads the index from pendingPermissionResult. With the
     * permission already granted the request code is dispatched at once and the fields cleared;
     * otherwise a rationale dialog or the system prompt is shown and nothing is set yet.
     */
    private void saveToStorageWithPermission(int requestCode, int sourceIndex)
    {
        boolean hasPermission = false;

        pendingPermissionRequest = requestCode;
        pendingPermissionResult = sourceIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK asks the system with the stored request code; Cancel, any other button and a
                // back-cancel clear the pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio232871.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            hasPermission = true;
        }

        if (hasPermission)
        {
            // Request codes 1 to 3 match the context-menu groups for ringtone, notification and
            // alarm; other codes set nothing but still clear the pending fields.
            switch (requestCode)
            {
                case 1:
                    setAsSound(sourceIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(sourceIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(sourceIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio232871_playlist.json"; the service
     * interprets the age limit. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        // An explicit intent to the manager service; the action string selects loading, as against
        // the SAVE and EXPAND actions, and the file name is the same one savePlaylist and
        // expandPlaylist use.
        Intent intent = new Intent(
                "com.garbevik.thecranberries.Audio232871.PlaylistManager.action.LOAD", null,
                Audio232871.this, Audio232871_PlaylistManager.class);

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232871_playlist.json");
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows stream information in dialog 2. The lookup state is cleared at once, so a late cancel
     * of dialog 3 finds no task, and the dialog work is posted to the handler so it runs on the UI
     * thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    // With data, the title gains the song title after a blank line, and the
                    // Shoutcast block is five lines joined by the system line separator: online or
                    // offline status, current and unique listeners, peak, maximum and bitrate. A
                    // null or the empty result gives only the item title and no Shoutcast block.
                    if ((info != null) && (info != ResolvedTrack.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSep + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSep + getString(
                                R.string.metadata_peak_listeners, info.peakListeners) + lineSep + getString(
                                R.string.metadata_max_listeners, info.maxListeners) + lineSep + getString(
                                R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams get no tags here, so artist, album and year are always blank; the
                    // scroll is reset so a new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track-info lookup, as showTrackInfo does at its start.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A new info dialog opens at the top; onPrepareDialog fills its views from the fields.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Needs no code: showDialog(2) runs onPrepareDialog, which refills the views.
     */
    void refreshTrackInfoDialog()
    {
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * onContextItemSelected reads back with getItemId. Nothing is added for an invalid position;
     * an unreadable item gets the generic header and no info entry, and the ringtone entry also
     * needs hasTelephony.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int selectedPos)
    {
        if ((playlist != null) && playlist.isValidIndex(selectedPos))
        {
            AudioItem item = playlist.getItem(selectedPos);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedPos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, selectedPos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, selectedPos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, selectedPos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, selectedPos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; others start playback through playTrack.
     */
    @Override
    public void onTrackSelected(int trackPos)
    {
        if (trackPos >= 0)
        {
            playTrack(trackPos);

            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Empty or null messages are dropped; the toast is created with empty text on first use and
     * afterwards only has its text replaced.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio232871.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and reused; when the layout lacks it, the call does nothing.
     * setCurrentTime below follows the same rule.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button can only show when this screen's playlist is the one in the service, so
     * another screen's playback shows play here; after each call exactly one of the two buttons is
     * visible, when both exist.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        showPause = showPause && isPlaybackActive();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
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
     * OK and Cancel share one listener, which must therefore branch on which; dismissing by back
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null location that differs from the last failed one; a null location gives
     * false, which sends a stream straight to the empty result in onPrepareDialog.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service to map the location to a path; without it, or with a null or
     * empty location, the answer is false and the disk is not touched.
     */
    private boolean isFileCached(String location)
    {
        return (audioCacheService != null) && (location != null) && (location.length() > 0) &&
                new File(audioCacheService.getItemPath(location)).exists();
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, which refreshList
     * reads to restore the scroll; NO_POSITION, as with an empty list, is stored as 0. Player
     * state and current index are added only when a playlist exists, and commit writes
     * synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the pending action first, because the answer returns through onActivityResult with
     * request code 50 after the system write-settings page, which then continues with
     * saveToStorageWithPermission using these stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int sourceIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = sourceIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page where this package's write-settings grant
                                // is changed; 50 is the code onActivityResult checks for.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.thecranberries"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping what plays. If the
     * service's list differs from the screen's but is the same playlist, the current track's
     * position is carried into the new list; if it belongs to another playlist the method returns
     * and the service keeps its list. Otherwise the service's player state is copied and the new
     * list installed with startIndex 0, also when the service held no list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.init();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int newTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the item is searched in the new list, first as an item and
                    // then by uri. With index -1 and the playing item found at 5 by uri, the new
                    // current index becomes 5; a miss leaves -1, which isValidIndex rejects.
                    if ((newTrackIndex == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            newTrackIndex = newPlaylist.indexOf(currentItem);

                            if (newTrackIndex == -1)
                            {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // The state is copied even when the lists are equal, so the installed object
                // reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before Android 6.0 there is no runtime grant for system settings, so the answer is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(Audio232871.this);
        }

        return canWriteSettings;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = (telephony != null) ? telephony.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;

        if ((phoneType == TelephonyManager.PHONE_TYPE_NONE) && (telephony != null))
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view as the spinner; before the menu exists the request is
     * kept in progressStartPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed is not
     * started later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Re-reads the seek bar and syncs it with the service. It is enabled only when this screen's
     * playlist is in the service; its maximum is the duration and its progress the position, with
     * -1 from the service shown as 0 and 0:00. While playing it starts progressUpdater, and it
     * installs a listener that seeks only on touch.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlaybackActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Takes the title from the service only when the title view has not been found
                    // yet, which playTrack forces by clearing trackTitleView.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // setProgress calls from code report fromTouch false and never seek; a
                        // touch seeks only while this playlist is the service's, but the time
                        // label follows the thumb whenever a service exists.
                        if (fromTouch)
                        {
                            if (audioService != null)
                            {
                                if (isPlaybackActive())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons are refreshed here because this runs on connect, on Playing and after
                // every load.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays, moving the seek bar and current-time
     * label. The loop ends once the service stops playing, the service reference is null, or
     * seekBar is null, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    isDebugLoggingEnabled();
                }
            }
        }
    };

    /**
     * The test that this screen's playlist is the one loaded in the service; controls, receivers
     * and context actions use it so another screen's playback does not drive this one.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The intent carries only the file name, so the playlist itself goes through the manager's
     * static holder, which must be set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.garbevik.thecranberries.Audio232871.PlaylistManager.action.SAVE", null,
                Audio232871.this, Audio232871_PlaylistManager.class);

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232871_playlist.json");
        Audio232871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle on keeps the current drawable and tints it primary; sequential and any other mode
     * reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            Resources res = getResources();

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffling reorders the screen's list and redraws all rows. The service's list gets the same
     * mode but is shuffled separately only when there is no screen playlist or hasSameOrder
     * reports a different order. The mode is then stored under PLAYLIST_MODE, which getShuffleMode
     * reads before any playlist, and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() :
                null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Preferences come first, with OFF as default; valueOf never returns null and throws on an
     * unknown name, so the playlist and service fallbacks apply only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Same order as getRepeatMode, with SEQUENTIAL as default under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * One-track repeat uses the repeat-one drawable and all-tracks the plain repeat drawable, both
     * tinted primary; off and any other mode use the plain drawable with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(Audio232871.this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the screen's playlist, repaints the indicator and
     * stores it under REPEAT_MODE; unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Brings the cache service's records in line with the playlist and the player on a background
     * thread, item by item until cancelled, and returns whether any record changed; onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio232871 audio;

        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            Audio232871 audio = this.audio;

            if ((audio.playlist != null) && (audio.audioCacheService != null))
            {
                boolean autoDelete = AudioPrefs.isAutoDeleteEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                AudioItem currentItem = null;
                boolean samePlaylist = false;
                int count;
                AudioItem item;
                String location;

                if (audio.audioService != null)
                {
                    samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another playlist the current item is the empty item,
                    // so no row counts as the current track.
                    currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    count = audio.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = audio.playlist.getItem(i);

                        if (item != null)
                        {
                            location = item.uri;
                            boolean currentTrackSelected = item.isSameAs(currentItem);

                            if (audio.audioCacheService.hasItem(location))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getItem(location);

                                // A saved record keeps its flag only when auto-delete is on and
                                // the file is still on disk; otherwise the flag is cleared.
                                if (cacheItem.saved)
                                {
                                    if (!autoDelete || !audio.isFileCached(location))
                                    {
                                        audio.audioCacheService.setItemSaved(location, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a queued record starts downloading,
                                // provided its item is downloadable and not a live stream.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                {
                                    // A record marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the service's current track in this same
                                    // playlist.
                                    if (!samePlaylist || !currentTrackSelected)
                                    {
                                        audio.audioCacheService.setItemStatus(location,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // it as set above.
                            if (samePlaylist && currentTrackSelected)
                            {
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.audioCacheService.setItemStatus(location,
                                                CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        audio.audioCacheService.setItemStatus(location,
                                                CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (audio.audioService.isPaused())
                                {
                                    audio.audioCacheService.setItemStatus(location,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the saved flags are checked.
                    count = audio.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = audio.playlist.getItem(i);

                        if (item != null)
                        {
                            location = item.uri;

                            if (audio.audioCacheService.hasItem(location))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getItem(location);

                                if (cacheItem.saved)
                                {
                                    if (!autoDelete || !audio.isFileCached(location))
                                    {
                                        audio.audioCacheService.setItemSaved(location, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (audio.playlist != null)
                {
                    if (audio.audioCacheService != null)
                    {
                    }
                }
            }

            return new Boolean(modified);
        }

        /**
         * Runs on the UI thread; the list is redrawn only if the task was not cancelled and
         * changed something.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            Audio232871 audio = this.audio;

            if (!isCancelled() && modified)
            {
                if (audio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }

    /**
     * Starts the track at the given position. The item is read through the adapter, so the adapter
     * must show this playlist. The service gets the playlist with autoplay off and a play intent
     * carrying TRACK_INDEX; while audioService is null only the playlist's current index moves.
     */
    private void playTrack(int trackPos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackPos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackPos) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio232871.this, audioService.getClass());
            intent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", trackPos);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;

            // When not yet bound it also binds, so the connection callback completes setup;
            // otherwise the seek bar is refreshed now.
            if (!playbackBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist shell with the same key as onCreate's builder, the stored modes and
     * this class name goes into the manager's static holder first, since the intent carries only
     * resource ids and the file name. The spinner starts here and stops on PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or in onStop.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.garbevik.thecranberries.Audio232871.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio232871_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio232871/playlist_715442_547916_232871";
        playlistBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio232871_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio232871_track_files);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio232871_track_titles);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio232871_track_descriptions);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio232871_track_types);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232871_playlist.json");
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState, 0 if none.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio232871));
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
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean playSelected = false;
                final boolean fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !fromSamePlaylist))
                {
                    playSelected = true;
                }

                if (playSelected)
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    private static String getEventName()
    {
        String category = "Audio";
        return category.toLowerCase() + "_event";
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio232871_activity_title);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Read from the activity_000_classes array; the base class's Up goes to the first entry the
     * manifest declares.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: super.onCreate sets the content view and toolbar, so the title, the inflated
     * controls and the list can only be set up afterwards. Saved state is restored before the
     * playlist step because showingTrackInfo and the pending item change the load age. Colours are
     * applied last, and onPostCreate applies them again with the toolbar colour.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio232871_activity_title);
        boolean gettingTrackInfo = false;

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Buttons missing from the inflated controls are skipped; every one found routes to
        // onClick.
        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // savePlaybackState and refreshList read and restore the list position through this layout
        // manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = ColorUtils.getAccentColor(Audio232871.this);
        }

        if (savedInstanceState != null)
        {
            // Keys match onSaveInstanceState; a stored pending item marks that info was being
            // fetched, and the saved status text is shown again at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Nothing new is started while the manager is still loading or expanding; its broadcast
        // reaches the receiver registered in onStart.
        if (!Audio232871_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio232871_track_types,
                    R.array.Audio232871_track_files);

            if (playlistExpandable)
            {
                // 86400000 ms is 24 hours, the age limit passed to the manager; it drops to 0 when
                // the info dialog was showing or being fetched. Expandable lists keep the refresh
                // item.
                long maxAge = 86400000;

                needRefreshAction = true;

                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }

                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio232871/playlist_715442_547916_232871";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Audio232871_track_files,
                        R.array.Audio232871_track_titles,
                        R.array.Audio232871_track_descriptions,
                        R.array.Audio232871_track_types);
                playlistBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation the saved flags are kept; only a fresh start recomputes
            // expandability, and the spinner resumes while an expansion runs.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio232871_track_types,
                    R.array.Audio232871_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio232871_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio232871.this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    /**
     * Acts only while this screen's playlist is the service's, so another screen's playback leaves
     * these controls alone. STATE_CHANGED updates title, buttons, seek bar and blinking per state
     * and redraws all rows; the other actions update the position, the title text or show an
     * error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlaybackActive())
            {
                if ("com.garbevik.thecranberries.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.garbevik.thecranberries.extra.STATE");
                    intent.getIntExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState, so
                    // the sender must always set it.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                    switch (newState)
                    {
                        // Preparing takes the title from the service, shows pause, starts blinking
                        // and resets the progress to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkHelper.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // Stopped resets bar and time, shows play and blinks; the title is blanked
                        // unless it is null or already the no_track text.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkHelper.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if ((statusText == null) ||
                                    statusText.equals(getString(R.string.no_track)))
                            {
                            }
                            else
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the seek bar, which also restarts the progress loop,
                        // then shows pause and blinks.
                        case Playing:
                            isSeekBarEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkHelper.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows play and stops blinking with the time left visible.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null)
                            {
                                blinkHelper.stop();
                                if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their look follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garbevik.thecranberries.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position defaults to 0 when the extra is missing, and is only shown
                        // once the seek bar has been found.
                        int position = intent.getIntExtra("com.garbevik.thecranberries.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        isDebugLoggingEnabled();
                    }
                }
                else if ("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isNowPlayingTextEnabled();
                    String text = intent.getStringExtra("com.garbevik.thecranberries.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While stopped, other text is blanked unless the
                    // title was null or no_track: a stopped player titled Linger that receives
                    // Zombie shows an empty title.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
                            {
                            }
                            else
                            {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.garbevik.thecranberries.broadcast.ERROR".equals(action))
                {
                    // An error replaces the title; a broadcast without a message changes nothing.
                    String errorMessage = intent.getStringExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garbevik.thecranberries.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the manager's results. Loaded and expanded playlists are installed the same way,
     * except that only a loaded one is saved again here, since expansion was asked to save itself.
     * A missing saved copy turns into an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, by comparing the service's list with the
                // old one; it is true only when audioService is non-null, so audioService is set
                // wherever playTracks is used below.
                boolean playTracks = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                    {
                        playTracks = true;
                    }
                }

                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result comes through the manager's static holder; a null holder leaves the
                // screen unchanged.
                Playlist newPlaylist = Audio232871_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so the current index carried
                    // over from the service is in place when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and buttons are refreshed because isPlaybackActive now compares
                    // against the new list.
                    isSeekBarEnabled();
                    updateSeekBar();
                    isDebugLoggingEnabled();

                    if (audioService != null)
                    {
                        if (isPlaybackActive())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                {
                                    blinkHelper.stop();
                                    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    isAutoPlayEnabled();
                }
            }
            else if ("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playTracks = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                    {
                        playTracks = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio232871_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isAutoPlayEnabled();
                }

                // Stops the spinner even when the holder offered no playlist.
                stopRefreshAnimation();
            }
            else if ("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorCode = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS");

                if (errorCode != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, since only expansion starts the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs once; showDialog reuses each until removeDialog discards it.
     * Dialog 2 keeps its view in trackInfoView so onPrepareDialog can refill it on every show, and
     * dialog 3 is an indeterminate progress dialog.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio232871.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dlgBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo so saved state does not
                            // reopen the info.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(Audio232871.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the lookup, forgets the item and removes the
                        // dialog, so the next showDialog(3) builds a new one and starts a new
                        // lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every show. For dialog 2 it copies the trackInfo fields into the views; for
     * dialog 3 it starts the lookup whose result replaces dialog 3 with dialog 2.
     */
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;
                    View infoView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title shows track_has_no_title, so the title row is never
                        // hidden.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, Shoutcast and description follow one rule: heading,
                    // divider and text are visible only for a non-empty value and GONE otherwise,
                    // so an item with only an album shows just that block.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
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
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 needs pendingTrackItem; the info context entry sets it before
                // showDialog(3), and onCreate restores it from saved state.
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;

                    // Files and assets are read for embedded tags, while streams are queried for
                    // Shoutcast data. The tasks call back on the UI thread:
                    // Audio232871_TagsCallback with the tags and Audio232871_ShoutcastListener with
                    // the stream data.
                    if (!item.source.isLive())
                    {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Audio232871_TagsCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = metadataTask;
                            AssetFileDescriptor assetFile;

                            try
                            {
                                // Asset paths are relative to the playlist folder: uri a.mp3 with
                                // folder audio opens audio/a.mp3, and an empty or null folder
                                // leaves the uri as it is.
                                String path = item.uri;
                                String folder = playlist.folder;

                                if ((folder != null) && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                assetFile = getAssets().openFd(path);
                                metadataTask.execute(assetFile);
                            }
                            catch (IOException e)
                            {
                                // An unreadable asset still gets its title and description shown,
                                // without tags, after the lookup state is cleared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio232871_ShowItemInfo(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither assets nor live streams are read from their
                            // uri by the remote task.
                            RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                    else
                    {
                        // A stream whose last query came back empty is not queried again, so
                        // reopening its info does not repeat a failed network request. A failed
                        // query leaves its location in lastBadHtml; see isNewHtml.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            MetadataFetchTask.Listener shoutcastListener = new Audio232871_ShoutcastListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    }
                }
                else
                {
                    // Nothing to fetch, so the progress dialog is removed on the next loop instead
                    // of staying on screen, and the failure is reported.
                    if (handler != null)
                    {
                        handler.post(new Audio232871_ReportNoTrackInfo(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The share item, when enabled, is forced into the toolbar with its icon. The refresh item
     * stays only for expandable playlists, and a spinner requested before the menu existed starts
     * now. The base method gets false, so it adds no items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Binds to the playback and cache services and registers the three receivers. All is undone in
     * onStop, so broadcasts sent while stopped are missed; updateSeekBar and the service
     * connection bring the screen up to date.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio232871.this);

        // Both services are bound together, and only when no playback binding exists or is
        // pending.
        if (!playbackBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.garbevik.thecranberries.audio.action.START", null,
                    Audio232871.this, AudioService.class);
            intent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Each filter lists the actions its receiver is meant for and carries the default
            // category.
            IntentFilter broadcastFilter = new IntentFilter("com.garbevik.thecranberries.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.garbevik.thecranberries.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.garbevik.thecranberries.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.garbevik.thecranberries.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.garbevik.thecranberries.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding, since expansion
     * saves itself; then the cache sync is cancelled, both services are unbound, all receivers
     * unregistered, and the cached seek bar and title views dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio232871_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a binding that has not connected yet, which must be released
        // too.
        if (playbackBound || bindRequested)
        {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the list position on every pause so refreshList can restore it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Back from stopped, an expandable playlist follows the manager's last status: after an
     * expansion it expands again, after a save it reloads with the 24-hour limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio232871_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000);
            }
        }
    }

    /**
     * The base class calls this from onPostCreate with colorPrimary and -1. The swatch paints the
     * music_controls background, and -1 makes applyColorTheme take the colours from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int primaryColor)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(primaryColor);
    }

    /**
     * Keys mirror the restore in onCreate. The description scroll is read from the live view only
     * while the info dialog shows; otherwise TrackInfoScrollY is left out and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * With -1, primary comes from the toolbar theme when R.attr.toolbar_theme resolves to a theme,
     * and otherwise keeps its value; any other colour is used as primary. Secondary is derived
     * from that theme and primary, or equals primary without a theme, and the controls are tinted
     * with the pair.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeAttr(this,
                    R.attr.toolbar_theme);

            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getTheme(this, themeId));
            }
        }
        else
        {
            primaryColor = color;
        }

        int sliderColor = primaryColor;
        int themeId = ThemeUtils.getThemeAttr(this,
                R.attr.toolbar_theme);

        if (themeId != 0)
        {
            sliderColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getTheme(this, themeId), primaryColor);
        }

        secondaryColor = sliderColor;
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the submenu entries matching the stored modes; any shuffle mode other than SEQUENTIAL
     * checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                int menuItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }

                item = submenu.findItem(menuItemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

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

                item = submenu.findItem(menuItemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries act and then report unhandled, so the base class sees them too; repeat
     * entries act only with a playlist. android.R.id.home falls into the default branch, so the
     * base class handles Up.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio232871.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first so refreshList restores it once the expanded list
            // arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio232871.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text: the service's now-playing text in the listening_to format unless it is
            // no_track, plus the uri when the item allows it; without a service track, the
            // playlist's current item is used; with nothing, the accent colour name fills the
            // format.
            case R.id.share:
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0))
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isUrlVisible())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }

                            nowPlaying += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(Audio232871.this,
                            accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Code 50 returns from the write-settings page. If the grant now holds and an action is
     * pending, it goes on to the storage-permission step; otherwise the pending action is dropped.
     * super runs for every code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1))
                {
                    saveToStorageWithPermission(pendingPermissionRequest, pendingPermissionResult);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 match saveToStorageWithPermission; a grant sets the sound for the stored index,
     * while a denial or an empty result, as from an interrupted prompt, does nothing. The pending
     * fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * The item id is the playlist position populateContextMenu stored and the group id the action.
     * A NO_POSITION id or an unknown group goes to the base class; every other path reports the
     * item handled.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int sourceIndex = item.getItemId();

        if (sourceIndex != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                // Setting a sound needs two grants in turn: write-settings first, through its own
                // page when missing, then external storage.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveToStorageWithPermission(1, sourceIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, sourceIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveToStorageWithPermission(2, sourceIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, sourceIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveToStorageWithPermission(3, sourceIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, sourceIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(sourceIndex);

                            if (selectedItem != null)
                            {
                                String nowPlaying = getNowPlayingText(selectedItem);

                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(Audio232871.this,
                                            accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(sourceIndex);

                        if (selectedItem != null)
                        {
                            selectedItem.source.isLive();
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads need a downloadable, non-live item; with the cache service bound the
                // call is direct, otherwise a DOWNLOAD intent starts the service. Group 11 passes
                // AUTOPLAY true and group 12 false.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(sourceIndex);

                        if (selectedItem != null)
                        {
                            if (selectedItem.isDownloadable())
                            {
                                if (!selectedItem.source.isLive())
                                {
                                    if (audioCacheService != null)
                                    {
                                        String track = selectedItem.uri;
                                        audioCacheService.download(track, false, true);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(
                                                "com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    String eventName = getEventName();
                                    String screenName = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(sourceIndex);

                        if (selectedItem != null)
                        {
                            if (selectedItem.isDownloadable())
                            {
                                if (!selectedItem.source.isLive())
                                {
                                    if (audioCacheService != null)
                                    {
                                        String track = selectedItem.uri;
                                        audioCacheService.download(track, false, false);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(
                                                "com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(sourceIndex);

                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(sourceIndex);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(sourceIndex);

                    eventName = getEventName();
                    screenName = getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this playlist is the service's and the index is
                // playable, and reset startIndex and autoplay first.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean fromSamePlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());

                        if (fromSamePlaylist && playlist.isPlayableIndex(sourceIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio232871.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean fromSamePlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());

                        if (fromSamePlaylist && playlist.isPlayableIndex(sourceIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio232871.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart seeks the service to 0 when this playlist plays there, zeroes the stored
                // progress of that uri whenever the cache service is bound, and redraws the rows
                // if either happened.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean progressUpdated = false;
                        boolean fromSamePlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());

                        if (fromSamePlaylist && playlist.isPlayableIndex(sourceIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(sourceIndex), 0);
                            }

                            progressUpdated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(sourceIndex), 0);
                            progressUpdated = true;
                        }

                        if (progressUpdated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(sourceIndex);

                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                final String location = selectedItem.uri;
                                audioCacheService.deleteItem(location);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.garbevik.thecranberries.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Cancels the lookup with interruption, stops blinking and drops the service reference, which
     * onStop leaves in place.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        audioService = null;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams and, on a device
     * without telephony, ringtones are refused with a toast naming the sound type. Otherwise the
     * item, playlist folder and type go to SetRingtoneService.
     */
    private void setAsSound(int sourceIndex, int ringtoneType)
    {
        String folderMounted = Environment.MEDIA_MOUNTED;
        String externalStorageState = Environment.getExternalStorageState();

        if (folderMounted.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(sourceIndex) ?
                        playlist.getItem(sourceIndex) : null;

                if (selectedItem != null)
                {
                    if (selectedItem.source.isLive())
                    {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play hands this playlist to the service and starts at its current index. Prev and next go to
     * the service only while this playlist plays there; otherwise they just move the screen's own
     * current track and redraw.
     */
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio232871.this, audioService.getClass());
                // Because prev and next move the screen's index while nothing plays, play starts
                // at the track they selected; 0 is used without a playlist.
                intent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        }
        else
        {
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio232871.this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            {
                if (id == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio232871.this, audioService.getClass());
                        startService(intent);
                    }
                }
                else if (id == R.id.prev)
                {
                    if (isPlaybackActive())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, Audio232871.this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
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
                    }
                }
                else if (id == R.id.next)
                {
                    if (isPlaybackActive())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, Audio232871.this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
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
                    }
                }
                else if (id == R.id.indicator_shuffle)
                {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles
                    // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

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

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the stopped-title
     * checks still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
