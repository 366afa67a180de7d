/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it as a list with player
 * controls, and drives playback through a bound AudioService while a second bound
 * AudioCacheService tracks per-item download and play states. onStart binds both services and
 * registers three broadcast receivers; onStop undoes all of that, saves an expandable playlist and
 * cancels the cache refresh task. Playlists come straight from resource arrays or from the
 * playlist manager service, whose broadcasts make the receiver swap in the loaded playlist, push
 * it to the player and redraw the list. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the activity's and the service's playlists. Context menu actions set
 * ringtones after settings and storage permission steps, share, download or delete cached files,
 * or fetch track info through dialogs 2 and 3.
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

public class Audio232872 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    private static boolean sFlag1 = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the toolbar swatch's primary color in onToolbarSwatchReady, and only when that
     * color is not -1; it becomes the controls bar background.
     */
    private int controlsBackgroundColor;
    /**
     * Last text written to the track title by setTrackTitleText, kept even when the view is
     * missing. It is saved under "StatusText" and restored in onCreate, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Set when the player service connects and cleared only in onDestroy, so after onStop unbinds
     * it can still point at the old service; every user checks it for null first.
     */
    private AudioService audioService;
    private Audio232872.AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connection until onStop unbinds it or the system reports a
     * disconnect; onStop unbinds only when it is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Audio232872.SetRingtoneReceiver setRingtoneReceiver;
    private Audio232872.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A fresh task starts on each cache service connection, and onStop cancels it so its
     * onPostExecute does not redraw a stopped screen.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Root of the track-info dialog's layout, inflated when dialog 2 is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it, onCreate
     * restores it, and onPrepareDialog applies it with a posted scrollTo; showTrackInfo resets it
     * to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The next six strings are the sections of dialog 2. onPrepareDialog hides a section's
     * heading, divider and text when its string is null or empty, and all of them are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows. It is parcelled on save, so after a
     * rotation onCreate counts as restoring track info and onPrepareDialog for dialog 3 starts the
     * lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup; cancelling dialog 3 and onDestroy cancel it, and each finishing
     * path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live item whose metadata fetch reported an error. isNewHtml
     * compares against it, so asking again for that same stream shows empty info at once instead
     * of fetching.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource track list must be expanded by the playlist manager. It decides in
     * onCreate between loading through the manager and building the playlist in place, and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or player connection starts playback at track 0 and
     * clears the flag; onCreate clears it.
     */
    private boolean pendingRefresh;

    /**
     * Set when the activity hands over a non-configuration instance, which happens across a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * These four flags gate the context menu entries and their handlers; a ringtone entry also
     * needs a phone radio.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it as an
     * action.
     */
    private boolean shareActionVisible = true;

    /**
     * Toggle driven by the blink timer: each tick shows or hides the current-time text and then
     * flips it, so the text blinks at the timer's rate.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
     * bindService is issued. onStart binds only when both are false, and onStop unbinds when
     * either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Shows one row per playlist item through a PlaylistAdapter created by refreshAdapter.
     */
    protected RecyclerView recyclerView;

    /**
     * Kept to read the first fully visible row on save and to scroll back to it on refresh.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view is expanded to show progress while the playlist is
     * being expanded; null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it survives rotation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set in onCreate when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be open; its OK button and cancel clear it, and
     * onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * After onServiceConnected adopts the service's playlist this can be the very object the
     * service plays, so changing its index or modes also changes the player's.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Read from podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The seek bar and text views below are looked up lazily and cached; onStop clears seekBar and
     * trackTitleView so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * A null here also tells updateSeekBar to refresh the title from the service, which
     * playTrackAt relies on by clearing it.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Accent color, -1 until onCreate reads it; its color name fills the share text when no track
     * can be described.
     */
    int appColor = -1;
    /**
     * Pending ringtone request carried across the permission prompt and the system settings
     * screen: the type is the context menu group (1 ringtone, 2 notification, 3 alarm) and the
     * index is the row; -1 in either means none. The type also serves as the permission request
     * code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Defaults until applyTheme takes the primary color from the toolbar or theme and derives the
     * secondary one from it.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Created with the activity, so its posts run on the main thread; lookup callbacks use it to
     * touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to the player service, used by onStart and by playTrackAt when no binding exists
     * yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; its serviceRef gives the AudioService
            // instance itself.
            ServiceBinder binderWrapper = (ServiceBinder) service;
            audioService = (AudioService) binderWrapper.serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, times, title and play/pause buttons can
            // show its state.
            updateSeekBar();
            // A paused track keeps its time steadily visible rather than blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.stop();
                if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
            }
            // Reconciles the two playlists. If the service already plays a non-empty playlist with
            // the same identity, the activity adopts the service's object so both share current
            // index and player state; if the service has none, it receives ours. A different
            // non-empty playlist on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting the start index and turning auto play off keeps the connection
                        // itself from starting playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was ready starts the first track now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators follow the saved preferences rather than the service's playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept here; only onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; every connection queues the cache data file and starts a
     * refresh of the rows' cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binderWrapper = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binderWrapper.serviceRef.get();
            cacheServiceBound = true;
            // Gives the cache service the file holding this screen's cache records, named after
            // the screen.
            audioCacheService.queueFile("Audio232872_cache.dat");
            // The task reads the activity's fields from its background thread, so activity must be
            // set before execute.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio232872.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache connection also drops cacheSession.
            cacheSession = null;
        }
    };
    /**
     * Blinks the current-time text; Preparing, Stopped and Playing start it, and Paused stops it
     * with the text left visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time once per second. It reschedules itself only while the service is
     * playing, so a pause or stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int savedPos = audioService.getPosition();
                    // -1 means the service has no position; the text then reads 0:00.
                    if (savedPos != -1) {
                        seekBar.setProgress(savedPos);
                        setCurrentTimeText(TimeFormatter.format(savedPos));
                    } else {
                        seekBar.setProgress(savedPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    // Brings the cache states of the playlist's items in line with the player; true when anything changed.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; the background work reads its playlist and service fields
         * off the main thread.
         */
        Audio232872 activity;

        /**
         * Two passes: with the player bound, each cached row has its saved flag, queued download
         * and play state fixed; without it, only saved flags are checked. Returns whether any
         * cache record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cachingEnabled holds AudioPrefs.isAutoDeleteEnabled(); when it is false, every
                // item marked saved loses that mark below.
                boolean cachingEnabled = AudioPrefs.isAutoDeleteEnabled();
                boolean queueEnabled = AudioPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item counts only when the activity's playlist is the one the
                    // service plays; otherwise a placeholder from AudioItem.empty() stands in.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled each step lets onStop end the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item stays saved only while cachingEnabled is on and its file
                                // exists. For example, with the flag on but the cached file
                                // deleted, hasCachedFile is false and the saved mark is cleared.
                                if (cacheItem.saved && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when queueEnabled is set, and
                                // never for items that are not downloadable or whose source is
                                // live.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The played track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. These always count as a change,
                            // so the list redraws whenever something plays or pauses.
                            if (isCurrentPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, play states cannot be checked, so only saved flags are
                    // brought in line with the files on disk.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).saved
                                    && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            // Boxed so onPostExecute can read it from the untyped result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the background work.
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with the url visible " " and the uri follow. With no title the uri
     * alone is used, and a null item gives an empty string, which is then wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.isUrlVisible()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a ringtone-type sound once write settings are allowed. With storage
     * permission granted the sound is set at once; otherwise a rationale dialog or the system
     * prompt asks, using the type as request code so onRequestPermissionsResult can map the answer
     * back.
     */
    private void requestStorageThenSetTrack(int type, int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The pending pair is kept only when the user accepts; cancelling or
                        // declining clears it.
                        switch (which) {
                            // Any other button also declines.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestType, which equals the type
                                // just stored.
                                ActivityCompat.requestPermissions(Audio232872.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
            // types. Any other type does nothing but still clears the pending request.
            switch (type) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing how old it may be in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.garbevik.thecranberries.Audio232872.PlaylistManager.action.LOAD", null, this, Audio232872_PlaylistManager.class);
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232872_playlist.json");
        serviceIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * Called when a lookup finishes. The pending state is cleared at once and the UI work is
     * posted to the handler, which closes the progress dialog, fills the info fields and opens
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio232872.this.removeDialog(3);
                    // With no metadata only the item title is shown and the stream section stays
                    // empty, which hides it.
                    if (info == null || info == ResolvedTrack.empty()) {
                        Audio232872.this.trackInfoTitle = item.title;
                        Audio232872.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Radio" with song "Tune" becomes "Radio", a blank line,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Audio232872.this.trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            Audio232872.this.trackInfoTitle = item.title;
                        }

                        String status;
                        // A non-zero online value reads as online.
                        if (info.online != 0) {
                            status = Audio232872.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Audio232872.this.getString(R.string.metadata_status_offline);
                        }

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        Audio232872.this.trackInfoShoutcast = status + lineSeparator
                                + Audio232872.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + Audio232872.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + Audio232872.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + Audio232872.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied, so the dialog hides those sections for
                    // this item.
                    Audio232872.this.trackInfoArtist = "";
                    Audio232872.this.trackInfoAlbum = "";
                    Audio232872.this.trackInfoYear = "";
                    Audio232872.this.trackInfoDescription = item.description;
                    Audio232872.this.trackInfoScrollY = 0;
                    Audio232872.this.showingTrackInfo = true;
                    Audio232872.this.showDialog(2);
                    Audio232872.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Ends the pending track-info lookup, as showTrackInfo does at its start.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * A new info dialog opens at the top; onPrepareDialog fills its views from the fields.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Needs no code: showDialog(2) runs onPrepareDialog, which refills the views.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * SHUFFLE only tints the button with the primary color and keeps its drawable; every other
     * mode restores the shuffle drawable in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, shuffling when
     * turning shuffle on, then updates the button, saves the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The new order must be redrawn, since row positions change.
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                // The service playlist is shuffled only when its order differs from the
                // activity's, so a playlist already in the activity's new order is not shuffled
                // again.
                if (this.playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    needsShuffle = true;
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // The same preferences file that loadShuffleMode reads; commit writes it before returning,
        // so an immediate load sees the new mode.
        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the mode to the service and to the activity's playlist, then updates the indicator,
     * stores the mode and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Both buttons share okListener, which tells them apart by the button code it receives;
     * cancelListener handles back or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when asked to show playing and this screen's playlist is the one
     * the service plays; play shows otherwise, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean shouldPlay) {
        boolean showPause = shouldPlay && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // True when the cache service has a downloaded file for this uri.
    private boolean hasCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * A null uri is never new; with no recorded failure every non-null uri is.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Starts SetRingtoneService for the row at trackIndex. Checks run in order: external storage
     * mounted, playlist present, valid index, not a live source, and for a ringtone a phone radio;
     * each failure shows its own toast. ringtoneType must be a RingtoneManager ringtone,
     * notification or alarm type, because the toasts call getRingtoneTypeName, which throws on
     * anything else.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist's asset folder and the
                        // RingtoneManager type.
                        ringtoneIntent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Used when the app cannot write system settings. Accepting opens the system screen for this
     * package with request code 50; onActivityResult then rechecks and continues with the storage
     * step.
     */
    private void requestWriteSettingsThenSetTrack(int type, int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.garbevik.thecranberries"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Installs a new playlist on the player while keeping its place. When the service holds a
     * different version of the same playlist, its current track is located in the new one and the
     * player state is copied before setPlaylist. A playlist with another identity leaves the
     * service untouched.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service's playlist equals the activity's, the new playlist's own index
                // is trusted.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used directly when it still points at the playing
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by uri; for example, a track moved from row 4 to row 2 ends up at
                    // index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found is -1 and leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no toolbar color, so the primary comes from the toolbar theme; the secondary color
     * is then derived from the primary. Play, pause, prev, next and the two time texts and title
     * take the primary color; the shuffle and repeat indicators take the secondary.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeResId));
            }
        } else {
            this.primaryColor = toolbarColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeResId), this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Looks the view up only once and ignores the call when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Makes the row current, hands the whole playlist to the service and sends a play intent with
     * the index. Clearing trackTitleView makes updateSeekBar take the title from the service, and
     * the service is bound here when no binding exists. Nothing is sent when the adapter has no
     * item at that row or the service is not connected.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                int flags = Context.BIND_AUTO_CREATE;
                this.bindService(playIntent, this.serviceConnection, flags);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up only once; the blink timer shows and hides this same view.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the RingtoneManager ringtone, notification and alarm types only; anything else
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved with the instance state
     * even when no title view exists.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A blank playlist
     * with this screen's key and saved modes is placed in the manager's shared slot first, then
     * the EXPAND intent carries the array ids and asks for a save afterwards. Progress stays on
     * the refresh item until a PLAYLIST_EXPANDED or expansion error broadcast hides it.
     */
    private void expandPlaylist() {
        Context appContext = this.getApplicationContext();
        Intent expandIntent = new Intent("com.garbevik.thecranberries.Audio232872.PlaylistManager.action.EXPAND", null, appContext, Audio232872_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio232872/playlist_715442_547916_232872";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio232872_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", R.array.Audio232872_track_files);
        expandIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio232872_track_titles);
        expandIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio232872_track_descriptions);
        expandIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio232872_track_types);
        expandIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232872_playlist.json");
        expandIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, with the activity as selection and context menu listener,
     * or swaps in the current playlist. The list scrolls back to the row saved by
     * savePlaylistState, defaulting to 0.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio232872));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean matchesService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Start the first track when the player is stopped, or paused on another playlist;
                // && binds tighter than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf throws on a stored name that is not
     * a RepeatMode constant. The playlist and service fallbacks apply only when no preferences
     * object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL and stored
     * under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, -1 becoming 0 when no row is fully visible, plus the
     * player state and current track, in this activity's own preferences. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The service's playlist is compared by identity with isSamePlaylist, so a reloaded copy of
     * the same playlist still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no write-settings permission to ask for, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // With no TelephonyManager at all the device is assumed to have a phone.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Without a menu item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also drops any deferred request, so a later menu creation will not show progress.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call and enables it only while this screen's playlist is
     * playing. It sets the range to the duration, shows position and total time (0:00 for -1),
     * restarts the per-second updater while playing, installs the seek listener and syncs the
     * play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the updater and
                        // broadcasts never send the player back to where it already is.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager reads the playlist from its shared slot, so it must be set before the SAVE
     * intent starts the service.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.garbevik.thecranberries.Audio232872.PlaylistManager.action.SAVE", null, this, Audio232872_PlaylistManager.class);
        saveIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232872_playlist.json");
        Audio232872_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is the action and its item id is the row position;
     * onContextItemSelected reads both back. A null item gets only the generic header and no info
     * entry.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If writing is now allowed,
        // the pending request continues to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageThenSetTrack(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio232872_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next go through
     * the service when it plays this playlist, and otherwise only move the playlist's own cursor
     * and redraw. The shuffle button toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextTrackIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextTrackIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by populateContextMenu; NO_ID (-1) marks items that
        // did not come from that menu.
        int activeIndex = item.getItemId();
        if (activeIndex == View.NO_ID) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path: ask for write-settings access first if needed, then
            // storage, then set the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(1, activeIndex);
                    } else {
                        requestWriteSettingsThenSetTrack(1, activeIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(2, activeIndex);
                    } else {
                        requestWriteSettingsThenSetTrack(2, activeIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(3, activeIndex);
                    } else {
                        requestWriteSettingsThenSetTrack(3, activeIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(activeIndex);
                        if (shareItem != null) {
                            String listeningTo = this.describeTrack(shareItem);
                            String shareText = listeningTo;
                            // Falls back to a text naming the app's accent color.
                            if (listeningTo.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.appColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;
            // Remembers the item and opens dialog 3; onPrepareDialog for that dialog starts the
            // lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(activeIndex);
                    if (infoItem != null) {
                        infoItem.source.isLive();
                        this.pendingTrackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Group 11 downloads and asks for auto play; group 12 below does the same without it.
            // With no bound cache service the request goes by intent instead.
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(activeIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", true);
                            this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(activeIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(activeIndex);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
                this.playTrackAt(activeIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrackAt(activeIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause, stop and restart act only when this playlist is the one playing and the row
            // is playable.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(activeIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(activeIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart seeks the player to 0 when this playlist plays the row, and in any case
            // clears the row's stored cache progress when the cache service is bound; the list
            // redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(activeIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(activeIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(activeIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound or by intent
            // otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(activeIndex);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.garbevik.thecranberries.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then obtains the
     * playlist: it waits for the manager when that is already loading or expanding, asks it to
     * load when the track list is expandable, and otherwise builds the playlist from resources and
     * shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio232872_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the list's own size, so layout can skip re-measuring it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appColor == -1) {
            this.appColor = ColorUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as being restored when a lookup was pending or the info dialog was open.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.pendingRefresh = false;
        // Expansion status comes from the resource track types and files, rechecked on every fresh
        // start.
        if (!Audio232872_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio232872_track_types, R.array.Audio232872_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day, the usual maximum age of the saved playlist; while info
                // dialog state is being restored the age passed is 0.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio232872/playlist_715442_547916_232872";
                expander = expander.withResources(this, R.array.Audio232872_track_files, R.array.Audio232872_track_titles, R.array.Audio232872_track_descriptions, R.array.Audio232872_track_types);
                expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is already working, so its result arrives by broadcast once onStart
            // registers the receiver; restored flags are kept across rotation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio232872_track_types, R.array.Audio232872_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio232872_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors apply until the toolbar swatch supplies its own.
        this.applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while the info is fetched. The
     * info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag stops onPrepareDialog from refilling the view and
                        // onSaveInstanceState from saving its scroll.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, positiveClickListener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only matters while a lookup runs; its state and the dialog
                        // are cleared together.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio232872.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels any info lookup and stops the blinker so neither touches the destroyed screen; the
     * service reference is dropped last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
    }

    /**
     * Pins share as an always-visible action, or removes it. The refresh item is kept only when
     * the playlist can be expanded, and a progress request made earlier is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share uses the service's now-playing text plus the uri when the item shows it, falls back to
     * describing the playlist's current item and finally to the color name. Shuffle items report
     * unhandled, so the superclass also sees them; repeat items count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        int menuItemId = item.getItemId();

        switch (menuItemId) {
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.appColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(sendIntent);
                isHandled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                isHandled = true;
                break;
            // The list position is saved before the playlist is rebuilt, so refreshAdapter can
            // scroll back to it.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }


    /**
     * Saving on every pause keeps the list position and current track for the next refreshAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the info fields on each show; every section is shown only when its
     * text is non-empty. Dialog 3 starts the lookup for pendingTrackInfoItem: live streams fetch
     * stream metadata, assets read tags from the packaged file, anything else is fetched from its
     * uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio232872.this.trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A stream whose last fetch failed shows empty info at once.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            public final void onTrackInfoReady(ResolvedTrack track) {
                                showTrackInfo(item, track);
                            }

                            public final void onError(String html, int code) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                // The failing uri is recorded so the next request for it skips the
                                // fetch.
                                lastBadHtml = item.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String message;
                                            if (item.isPodcast()) {
                                                message = getString(R.string.error_getting_podcast_info_failed);
                                            } else {
                                                message = getString(R.string.error_getting_track_info_failed);
                                            }

                                            Toast.makeText(Audio232872.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                            }

                            public final void onTrackInfoCancelled() {
                                trackInfoTask = null;
                                removeDialog(3);
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(Audio232872.this, R.string.error_getting_track_info_failed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback fileListener = new Audio232872_TagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String message;
                                        if (item.isPodcast()) {
                                            message = getString(R.string.error_getting_podcast_info_failed);
                                        } else {
                                            message = getString(R.string.error_getting_track_info_failed);
                                        }

                                        Toast.makeText(Audio232872.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                // With no pending item there is nothing to look up, so dialog 3 closes with a toast.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio232872.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }


    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The request code is the pending type set when permission was asked. A grant sets the sound
     * for the pending row; the pending pair is cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Brings an expandable playlist up to date after the screen returns: EXPANDED status expands
     * again and SAVED loads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio232872_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads. The info dialog's scroll is taken from its live view and
     * saved only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }


    /**
     * Binds the player and the cache service together, but only when neither a binding nor a bind
     * in progress exists. Each receiver is registered once per start, since onStop unregisters and
     * nulls it; the seek bar then shows whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.garbevik.thecranberries.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
            int flags = Context.BIND_AUTO_CREATE;
            this.bindService(startIntent, this.serviceConnection, flags);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.broadcast.STATE_CHANGED");
            filter.addAction("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garbevik.thecranberries.broadcast.POSITION_CHANGED");
            filter.addAction("com.garbevik.thecranberries.broadcast.TRACK_CHANGED");
            filter.addAction("com.garbevik.thecranberries.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio232872.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garbevik.thecranberries.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio232872.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio232872.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio232872_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        // Unbinding also covers a bind still in flight, so onStart can bind again next time.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared so the next start looks up fresh views and takes the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    /**
     * The primary color paints the controls bar; the secondary one is passed to applyTheme as the
     * toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
        if (colorPrimary != -1) {
            this.controlsBackgroundColor = colorPrimary;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyTheme(colorSecondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garbevik.thecranberries.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated afterwards only
                // when it exists and either has no playlist or plays this screen's current one; &&
                // binds tighter than ||.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager leaves the loaded playlist in its shared slot; the saved modes
                // override whatever it carried.
                Playlist loadedPlaylist = Audio232872_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The adopted playlist is written back to the playlist file.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused track keeps its time steadily visible.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.stop();
                        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio232872_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends even when no playlist came back.
                hideRefreshMenu();
            } else if (!"com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status is not a PlaylistStatus constant; only an
                    // expansion error changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless this screen's playlist is the one being played.
            if (isPlayingCurrentPlaylist()) {
                if ("com.garbevik.thecranberries.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.garbevik.thecranberries.extra.STATE");
                    intent.getIntExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // An existing status text is blanked on stop, unless it already says
                            // there is no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                                if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows show play state, so the list redraws after every state change.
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
                    String nowPlaying = intent.getStringExtra("com.garbevik.thecranberries.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while stopped with a title already
                    // shown, the new text is replaced by a blank.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setTrackTitleText(nowPlaying);
                } else if (!"com.garbevik.thecranberries.broadcast.TRACK_CHANGED".equals(action) && "com.garbevik.thecranberries.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title when it carries a message.
                    String errorMessage = intent.getStringExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }

        }
    }
}
