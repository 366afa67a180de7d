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

/**
 * Acts as the click listener for the transport buttons and as both adapter callback interfaces,
 * which is why refreshList passes this three times when it builds the PlaylistAdapter.
 */
public class Audio232870 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the color as not yet chosen; onCreate replaces it with the theme accent color, and
     * the share paths turn it into a color name for their fallback text.
     */
    int defaultColor = -1;

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Mirrors the last text passed to setTrackTitleText; it is saved in the instance bundle and
     * compared with the no_track string to decide whether a Stopped state should blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Holds the sound type of a permission chain in progress: 1 ringtone, 2 notification, 3 alarm,
     * the same numbers as the context-menu groups. -1 means nothing is pending, and every exit
     * path of the dialogs and callbacks puts it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index the pending permission chain will act on once access is granted; it
     * is reset to -1 together with pendingPermissionRequest.
     */
    private int pendingPermissionResult = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The screen's own playlist; onServiceConnected may swap it for the service's instance when
     * both describe the same playlist, and the manager broadcasts replace it with the loaded or
     * expanded list.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls; applyThemeColors overwrites both this and secondaryColor from
     * the theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * True only between onServiceConnected and an unbind or disconnect; the UI updates that need
     * the player check it or check audioService for null.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time while a
     * connection is still on its way; onStop unbinds when either flag is set, because a bind still
     * in flight must also be released.
     */
    private boolean serviceBinding = false;
    /**
     * Tracks the cache-service binding separately, since onStop unbinds cacheConnection only when
     * this is set.
     */
    private boolean cacheBound;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the context menu: populateContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false it removes the item.
     */
    private boolean shareInMenu = true;

    private static boolean firstLaunch = true;

    /**
     * Phase of the blinking time label; each blinker tick shows the label when this is true, hides
     * it otherwise, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * the track-info code uses it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int screenRotation = -1;

    /**
     * Receives the player service. On connect it reconciles the two playlists: a service with no
     * playlist adopts this one, and a service already holding the same playlist lends its instance
     * to this screen, so both share one current index and player state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes its service through serviceRef; the cast works only with
            // AudioService's own binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so isPlayingThisPlaylist inside it
            // compares against the playlist as it was before the swap.
            updateSeekBar();

            // Reconnecting to a paused player resumes the blinking time label that shows the
            // paused state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is handed this playlist from index 0 with autoplay off, so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist on both sides: the local field takes the service's object, and
                    // the adapter is pointed at it so row highlights follow what the service
                    // plays.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != playlistAdapter) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A load that waited for the service is finished here by playing the first track;
                // clearing the flag makes this happen once.
                if(pendingPlaylistLoad) {
                    playTrackAt(0);
                    pendingPlaylistLoad = false;
                }
            }

            // The indicators follow the saved preferences, not the service's modes, so the saved
            // values stay authoritative across reconnects.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, queues the named cache file with it, then starts a CacheSyncTask
     * that reconciles cache entries with the playlist in the background; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile("Audio232870_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and services through this back-reference, so it sees
            // whatever the activity holds while it runs.
            cacheSyncTask.activity = Audio232870.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheSession together with the flag keeps both in step when the cache
            // service goes away.
            cacheSession = null;
        }
    };

    /**
     * Blink callback for the current-time label: each run toggles the label's visibility. It is
     * started when playback pauses and stopped, with the label forced visible, on Preparing,
     * Playing, Stopped and in onDestroy.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Progress loop: reads the service position, moves the seek bar and time label, and reposts
     * itself every 1000 ms only while the service reports playing, so a pause or stop ends the
     * loop without explicit cancellation.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00 instead
                    // of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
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
     * Builds the share sentence for a track. With title "Song", artist "A", no album and year
     * "1999" the text becomes "Song (A, 1999)"; if the item's URL is visible, a space and the uri
     * follow. A missing title falls back to the uri alone, and a null item leaves the text empty.
     * The result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        String text = "";
        String artist = "";
        String album = "";
        String year = "";

        if (nowPlaying != null) {
            if (nowPlaying.title != null && nowPlaying.title.length() >  0) {
                text = nowPlaying.title;

                artist = nowPlaying.artist;
                album = nowPlaying.album;
                year = nowPlaying.year;

                if (artist != null && artist.length() > 0) hasArtist = true;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (year != null && year.length() > 0) hasYear = true;

                // The parenthesis opens only when at least one of artist, album or year is
                // non-empty, and entries are joined by ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // URL display is decided per item; the uri is appended after a space only when
                // text already exists.
                if (nowPlaying.isUrlVisible()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += nowPlaying.uri;
                }
            } else {
                if (nowPlaying.uri != null && nowPlaying.uri.length() > 0) {
                    text = nowPlaying.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a sound once write-settings access is confirmed. It remembers the type
     * and index, then checks external-storage write permission. When the user needs an
     * explanation, a confirm dialog comes first; otherwise the system request goes out directly.
     * If access is already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermissionFor(final int requestType, final int menuItemId) {
        pendingPermissionRequest = requestType;
        pendingPermissionResult = menuItemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type together with
                                        // pendingPermissionResult.
                                        ActivityCompat.requestPermissions(Audio232870.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or any other button ends the chain, so both
                                        // pending values return to -1 and a later result cannot
                                        // act on a stale index.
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
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap on the explanation dialog ends the chain
                                // the same way as Cancel.
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already held: the type number maps 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM, the same mapping used in
            // onRequestPermissionsResult.
            switch (requestType) {
                case 1:
                    setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared only after setAsSound has read the values, because setAsSound takes the
            // index as a parameter and does not read the fields.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;

        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is younger than
     * maxAge milliseconds; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // check if local playlist is stale and reload automatically if needed
        Intent intent = new Intent("com.garbevik.thecranberries.Audio232870.PlaylistManager.action.LOAD", null, this, Audio232870_PlaylistManager.class);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232870_playlist.json");
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a track-info lookup. It clears the in-flight task and item, then on the UI
     * thread closes the progress dialog (3), fills the trackInfo fields and opens the info dialog
     * (2). onPrepareDialog reads those fields to build the views.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // ResolvedTrack.empty() is compared by reference, so only that shared
                    // instance, or null, counts as no data.
                    if (result != null && result != ResolvedTrack.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // With item title "Radio X" and song title "Tune", the dialog title is
                        // "Radio X", two line separators, then "Tune"; an empty song title leaves
                        // just the item title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online value selects the online status text.
                        String onlineOfflineText =
                            (result.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)
                                ;

                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = onlineOfflineText + lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Blank artist, album and year make onPrepareDialog hide those three rows for
                    // stream lookups.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top rather than at a scroll offset
                    // left from a previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) triggers onPrepareDialog, which copies the fields just set
                    // into the dialog views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track-info lookup, as showTrackInfo does at its start.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog opens at the top; onPrepareDialog fills its views from the fields.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Needs no code: showDialog(2) runs onPrepareDialog, which refills the views.
     */
    void refreshTrackInfoDialog() {
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml, the last stream whose metadata
     * lookup came back empty. onPrepareDialog uses it to skip a second fetch for that stream; a
     * null uri gives false.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service assigns to that uri.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with secondaryColor, so the highlight marks the
     * active mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preferences. Only SHUFFLE reorders anything; switching back to SEQUENTIAL just records
     * the mode. The toast is shown only when text is given, which the menu path avoids by passing
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The list is redrawn because shuffling reorders the rows the adapter shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist already has the same order as the local one, a
                // second shuffle is skipped so the two copies do not end up in different orders.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The same preferences file and key are read by getSavedShuffleMode, so this write decides
        // the mode after a restart.
        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears
                // and before any later read.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable tinted secondaryColor; ONE_TRACK
     * switches to the repeat-one drawable and ALL_TRACKS keeps the plain one, both tinted
     * primaryColor to show repeat is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch(newMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(Audio232870.this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the local playlist, then to the
     * indicator and the REPEAT_MODE preference, so playback, display and the next launch agree.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both buttons, so callers must switch on which; the separate cancel
     * listener covers back presses and outside taps that press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the argument is true and the service holds this
     * playlist; every other case shows play. Callers pass the service's playing state, or true
     * while a track prepares. The buttons are looked up lazily because views may not exist on the
     * first call.
     */
    private void updatePlayPauseButtons(boolean isCurrentTrackChanging) {
        boolean playing = false;

        if (isCurrentTrackChanging && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Empty or null text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText)  {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Used when the app cannot yet write system settings. After the user agrees, the system
     * write-settings screen opens for this package with request code 50; onActivityResult then
     * rechecks access and continues into requestStoragePermissionFor with the stored type and
     * index.
     */
    private void requestSettingsPermission(final int requestType, final int menuItemId) {
        pendingPermissionRequest = requestType;
        pendingPermissionResult = menuItemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //If the "Yes" button was clicked
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                permIntent.setData(Uri.parse("package:com.garbevik.thecranberries"));
                                startActivityForResult(permIntent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //If the "No" button was clicked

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
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                }
        );

    }

    /**
     * Hands newPlaylist to the service while keeping the service's track in place. When the
     * service holds a different object that describes the same playlist, its current index is
     * carried into newPlaylist. When the service holds an unrelated playlist, the method returns
     * and leaves the service alone. Callers assign the playlist field before calling, so the
     * isEqualTo check below compares against newPlaylist itself.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();

            // The service may hold a different playlist object; keep the
            // current track index in line with what the service is playing.
            if (currentServicePlaylist != null) {
                Playlist.init();
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is trusted only if the item at that index is
                    // still the item the service is playing.
                    int currentTrackIndex = currentServicePlaylist.getCurrentIndex();
                    // Example: the service's index says 2, but its current item now sits at
                    // position 5 of the new list; indexOf finds 5. If item equality fails,
                    // matching by uri is the second try.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copying the service's state lets savePlaybackPosition record what the player is
                // actually doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist at all, which hands newPlaylist over
            // from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one, unlike
     * trackTitleView and seekBar.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Derives the control colors. A seed of -1 takes primaryColor from the toolbar theme, if one
     * is set; any other seed is used directly. Because -1 is also opaque white as an ARGB int, a
     * white seed always takes the theme path. secondaryColor comes from the toolbar theme given
     * the primary, or equals the primary when there is no toolbar theme. The transport buttons,
     * title and times get the primary; shuffle and repeat get the secondary until their indicator
     * updates re-tint them by mode.
     */
    private void applyThemeColors(int seedColor)  {
        if (seedColor == -1) {

            // Get theme primary color

            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

            if (0 != toolbarTheme) {
                Resources.Theme toolbarStyle = ThemeUtils.getTheme(this, toolbarTheme);
                this.primaryColor = ThemeUtils.getPrimaryColor(toolbarStyle);
            }
        } else {
            primaryColor = seedColor;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

        if (0 != toolbarTheme) {
            Resources.Theme toolbarStyle = ThemeUtils.getTheme(this, toolbarTheme);
            int toolbarTextSwatch = ThemeUtils.getSecondaryColor(toolbarStyle, this.primaryColor);
            secondaryColor = toolbarTextSwatch;
        }

        ImageView playImage;
        playImage = (ImageView)findViewById(R.id.play);
        if (null != playImage) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView)findViewById(R.id.pause);
        if (null != playImage) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.primaryColor);
        }


    }

    /**
     * Sets the chosen track as a ringtone, notification or alarm sound. It requires mounted
     * external storage and a valid playlist index, refuses live streams, and refuses ringtones on
     * devices without a phone radio. Otherwise SetRingtoneService does the work with the item, its
     * folder and the type; each refusal shows a long toast naming the sound type.
     */
    private void setAsSound(int menuItemId, int type) {
        /** Check current external storage writability **/
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;

            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(menuItemId)) {
                    selectedItem = playlist.getItem(menuItemId);
                }

                if (selectedItem != null) {
                    // A live stream has no fixed file to copy, so it is refused for every sound
                    // type.
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of one row. It moves the local cursor, confirms the adapter has an item at
     * that position, hands the whole playlist to the service, and sends the play action with the
     * index. Nothing plays while audioService is null, because the intent is built from the bound
     * service's action and class.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter, not the playlist, is the guard here, so a position the adapter cannot
        // resolve stops the call after the cursor has already moved.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playItem = null;

        if (playlistAdapter != null) {
            playItem = playlistAdapter.getItem(position);
        }

        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Nulling the cached view makes the next updateSeekBar fetch the title from the
                // service, because it sets the title only when this field is null.
                trackTitleView = null;

                // The service is already running from startService above; this bind only restores
                // the connection when it was lost, and otherwise the seek bar is refreshed
                // directly.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Records the text in statusText before showing it, so the saved-state bundle and the
     * Stopped-state checks see the same value as the screen.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. It builds an empty playlist
     * carrying the key and the saved modes, publishes it through the manager's static setter, then
     * sends EXPAND with the resource-array ids and a request to save afterwards. The reply arrives
     * as PLAYLIST_EXPANDED or ERROR, and the refresh item shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garbevik.thecranberries.Audio232870.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio232870_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same key as the direct build in onCreate, so both paths label the playlist alike.
        expander.key = "Audio232870/playlist_715442_547916_232870";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        Playlist pl = expander.build();
        // The manager picks up the playlist from this static slot, so it must be set before
        // startService.
        Audio232870_PlaylistManager.setPlaylist(pl);

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", R.array.Audio232870_track_files);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio232870_track_titles);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio232870_track_descriptions);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio232870_track_types);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232870_playlist.json");
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Shows the current playlist: it creates the adapter once, later only swaps the playlist in,
     * then restores the scroll position saved under listIndex in the activity's own preferences. A
     * pending load plays the first track only when the service is stopped, or paused on a
     * different playlist, so an ongoing session of the same list is not restarted.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio232870));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (null != playlistAdapter) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Scroll to previously saved position

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int savedPosition = prefs.getInt("listIndex", 0);
                if (null != layoutManager)
                    layoutManager.scrollToPosition(savedPosition);
            }

            if (pendingPlaylistLoad) {
                if (playlist != null) {
                    if (null != audioService) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                            playTrackAt(0);
                        }

                        // The flag is cleared only when the service was available; otherwise it
                        // stays set so onServiceConnected can finish the load.
                        pendingPlaylistLoad = false;
                    }
                }
            }

        }
    }

    /**
     * True when the track resource arrays describe a playlist the manager must load or expand; it
     * chooses the manager path in onCreate, saving in onStop and reloading in onRestart, and
     * survives rotation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set false at the start of onCreate; refreshList and onServiceConnected each play the first
     * track and clear it when they act on it.
     */
    private boolean pendingPlaylistLoad;
    private boolean retainingInstance;

    /**
     * Reads the saved repeat mode name, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored name no longer matches a constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode newRepeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            newRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (newRepeatMode == null) {
            if (playlist != null) {
                newRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                newRepeatMode = audioService.getRepeatMode();
            }
            else {
                newRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return newRepeatMode;
    }

    /**
     * Same pattern for shuffle: the stored name or SEQUENTIAL, with valueOf throwing on an unknown
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            newShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (newShuffleMode == null) {
            if (playlist != null) {
                newShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newShuffleMode = audioService.getShuffleMode();
            }
            else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newShuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences. -1, meaning no row is fully visible, is saved as 0, which
     * refreshList later scrolls to.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listPosition == -1) {
                listPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Despite the name, this tests only that the bound service holds the same playlist as this
     * screen, whatever its playback state; broadcast handling, seeking and prev/next routing all
     * depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    /**
     * From API 23 write-settings access is a special permission checked at run time; earlier
     * releases have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }


        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE marks the
     * device as one without a phone radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can expand the item once it finds it; saved in the bundle across
     * rotation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Expands the refresh item's action view when the menu exists; otherwise it defers via
     * startProgressOnReady.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the action view and clears the deferred request, so a menu created later does not
     * show progress for a finished job.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressOnReady = false;
    }

    /**
     * Rebuilds the seek area from the service. It is enabled only when the service holds this
     * playlist, with max set to the duration and the current position and times filled in. The
     * progress loop starts when playing, and a listener seeks for user drags. Otherwise the bar is
     * disabled. The bar is looked up anew each call because onStop nulls the field.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled but rests at 0, and the time labels
                // are left as they were.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when the cached view was cleared,
                    // as playTrackAt and onStop do, so broadcast-set titles are not overwritten on
                    // every refresh.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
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

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, since the progress loop and position broadcasts
                        // call setProgress too and would otherwise seek to where the player
                        // already is.
                        if(fromUser && audioService != null) {
                            // When the service holds a different playlist the drag only updates
                            // the label; the service is not moved.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot before sending SAVE, since
     * the manager takes the data from there; the outcome comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garbevik.thecranberries.Audio232870.PlaylistManager.action.SAVE", null, this, Audio232870_PlaylistManager.class);

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232870_playlist.json");

        Audio232870_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int selectedIndex) {
        // Negative indexes, such as a position the adapter could not resolve, are ignored.
        if (selectedIndex >= 0) {
            playTrackAt(selectedIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row's playlist index, which onContextItemSelected reads back. The header shows the
     * track title when the item exists, else a generic title, and track info is offered only then.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int selectedIndex) {
        AudioItem selectedItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(selectedIndex)) {
                selectedItem = playlist.getItem(selectedIndex);

                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    // Example: long-pressing row 4 adds entries with item id 4 in groups 6 (info),
                    // 1, 2, 3 and 4 as the switches allow.
                    menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // Ringtone is offered only on devices with a phone radio, matching the refusal
                    // in setAsSound.
                    if (isPhoneDevice()) {
                        menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio232870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();

        // Parent activities are listed by class name in a string-array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission.
     * Access is decided by canWriteSettings rather than resultCode; if granted with a pending
     * request, the chain continues into the storage-permission step, and if refused the pending
     * values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted;

        switch (requestCode) {
            case 50:
                granted = canWriteSettings();
                if (granted) {
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                        requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionResult);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play and pause do nothing until the player service
     * is bound. Previous and next go to the service when it holds this playlist; otherwise they
     * only move the local cursor and redraw the list without starting playback. Shuffle toggles
     * the saved mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play action, so play always
                    // resumes this screen's list, from its current index or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Without the service, previous moves only the local cursor; the adapter
                        // refresh moves the row highlight.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The next mode comes from the saved preference, not the indicator, so the toggle
                // stays correct after a restart.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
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

    /**
     * Dispatches context-menu picks by group id, with the item id as the playlist index. Groups 1
     * to 3 first need write-settings access, then storage permission, before setAsSound. Group 4
     * shares, 6 opens track info, 11 and 12 download with and without autoplay, 13 cancels a
     * download, 14 and 15 play, 16 and 17 pause and stop, 18 restarts and 19 deletes a cached
     * file. Unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem selectedItem = null;
        Intent intent;
        int selectedIndex = item.getItemId();

        // -1 as item id carries no index, so nothing is dispatched and super gets the item.
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        boolean canWrite = canWriteSettings();

                        // Settings access is checked first; when it is missing, the permission
                        // chain starts from the settings screen and returns through
                        // onActivityResult.
                        if (canWrite) {
                            requestStoragePermissionFor(1, selectedIndex);
                        } else {
                            requestSettingsPermission(1, selectedIndex);
                        }
                    }

                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        boolean canWrite = canWriteSettings();

                        if (canWrite) {
                            requestStoragePermissionFor(2, selectedIndex);
                        } else {
                            requestSettingsPermission(2, selectedIndex);
                        }
                    }

                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        boolean canWrite = canWriteSettings();

                        if (canWrite) {
                            requestStoragePermissionFor(3, selectedIndex);
                        } else {
                            requestSettingsPermission(3, selectedIndex);
                        }
                    }

                    handled = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(selectedIndex);

                            if (selectedItem != null) {

                                String shareText = buildNowPlayingText(selectedItem);

                                // Fallback share text built from the default color's name.
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }


                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;

                case 6: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (null != selectedItem) {
                            selectedItem.source.isLive();
                            // Storing the item lets onPrepareDialog for dialog 3 start the lookup;
                            // the progress dialog's preparation is what launches the task.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                }

                handled = true;
                break;

                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);

                        if (null != selectedItem) {
                            // Only downloadable, non-live items download; the bound cache service
                            // is called directly, or else a DOWNLOAD intent starts it with the
                            // same uri and autoplay choice.
                            if (selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                                if (null != audioCacheService) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);

                        if (null != selectedItem) {
                            if (selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                                if (null != audioCacheService) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13:
                    // Cancel needs the bound cache service; there is no intent fallback as there
                    // is for download and delete.
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(selectedIndex);

                        if (null != selectedItem) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    handled = true;
                    break;

                case 14:
                    playTrackAt(selectedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 15:
                    playTrackAt(selectedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the service holds this playlist
                        // and the row is playable, so a long-press on another list's row cannot
                        // stop unrelated playback.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }

                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }

                    handled = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handledInUi = false;

                        // Restart: for this playlist's playable row the player seeks to 0 and the
                        // cached progress is reset; otherwise only the cached progress is reset,
                        // which needs the bound cache service. The list redraws only when
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (null != audioCacheService) {
                                audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                            }

                            handledInUi = true;
                        } else {
                            if (null != audioCacheService) {
                                audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                                handledInUi = true;
                            }
                        }

                        if (handledInUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);

                        if (null != selectedItem) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: it inflates the music controls, wires the buttons, prepares the list and
     * restores the track-info state from the bundle. Then it picks the playlist source. If the
     * manager is already loading or expanding, it waits for that broadcast. If the list is
     * expandable, it asks the manager to load it. Otherwise it builds the list directly from
     * resources and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio232870_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                // A stub that produced no view is hidden so it takes no space.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton indicator = findViewById(R.id.prev);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.next);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so a color set earlier is kept.
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup in flight or an open info dialog both count as restoring, which shortens
            // the reload age below.
            restoringTrackInfo = null != trackInfoItem || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title here keeps it through rotation until the service sends fresh
            // text.
            if (null != statusText) {
                setTrackTitleText(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Cleared on every create; refreshList and onServiceConnected check it before playing the
        // first track.
        pendingPlaylistLoad = false;

        // The manager is already working, possibly for an earlier instance of this screen, so no
        // new request is sent; its broadcast will deliver the playlist.
        if (Audio232870_PlaylistManager.isLoadingOrExpanding(this)) {
            // Without a bundle these flags are computed fresh; with one they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio232870_track_types, R.array.Audio232870_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress only for expansion, not for a plain load.
            if (Audio232870_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // check if local playlist is stale and reload automatically if needed

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio232870_track_types, R.array.Audio232870_track_files);

            if (playlistExpandable) {
                // 86400000 ms is 24 hours; a saved playlist younger than that is reused.
                long maxAge = 86400000L;

                if (showingTrackInfo || restoringTrackInfo) {
                    // When track info is being restored, a max age of 0 is passed instead of a
                    // day.
                    maxAge = 0;
                }

                needRefreshAction = true;
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio232870/playlist_715442_547916_232870";

                // withResources fills the playlist from the four arrays of files, titles,
                // descriptions and types.
                expander = expander.withResources(this, R.array.Audio232870_track_files, R.array.Audio232870_track_titles, R.array.Audio232870_track_descriptions, R.array.Audio232870_track_types);

                expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();

                // The direct path builds the list synchronously, so refreshList can show it at
                // once.
                playlist = expander.build();

                refreshList();
            }

        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is captured once at creation.
            screenRotation = display.getRotation();
        }


        // Colors start from the theme; onToolbarSwatchReady may later reapply them with a
        // toolbar-derived seed.
        applyThemeColors(-1);
    }

    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog and onSaveInstanceState look
     * up its parts.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; showTrackInfo or the tags callback fill
     * them, and they are saved and restored through the bundle.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;

    /**
     * The item whose info is being fetched; non-null means a lookup is pending, and it is saved in
     * the bundle so the lookup can restart after rotation.
     */
    AudioItem trackInfoItem;

    /**
     * True while dialog 2 is open; OK and cancel clear it, and onPrepareDialog fills the views
     * only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata lookup came back empty; it may be written from a task
     * callback, and volatile makes the write visible to the UI thread that reads it in isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Creates the two managed dialogs: 2 is the info dialog built around a freshly inflated view,
     * and 3 is an indeterminate progress dialog whose cancellation aborts the lookup. Other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and clears the pending
                        // item; removeDialog discards the managed dialog so a later showDialog(3)
                        // builds a new one.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Builds the options menu. Share is pinned to the action bar with an icon or removed,
     * according to shareInMenu. Refresh is kept and cached in refreshMenuItem only when
     * needRefreshAction is set. A refresh requested before the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem = null;

        if (shareInMenu) {
            shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressOnReady) {
                 showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's own menu overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any lookup still running, stops the blinker and drops the service reference; the
     * binding itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text when it has a track,
     * adding the uri if visible, and otherwise falls back to the local current item, then to a
     * color-name sentence. Repeat items count as handled only when a playlist exists. Refresh
     * saves the scroll position before expanding the playlist anew.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    // The service's placeholder no_track text is not shared.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // Without a service track the local cursor decides; -1 means no current item
                    // and leaves the text empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it after the
                // expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll row and player state even if the process is killed
        // later.
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For 2, each section shows only when its
     * text is non-empty and the title falls back to a placeholder. For 3, the lookup starts:
     * stream metadata for live items (skipped for a known-bad uri), tags from a packaged asset, or
     * a remote lookup. A null item just closes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                View titleView;

                if (trackInfoView != null) {
                    titleView = trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        TextView titleTextView = (TextView)titleView;

                        // An empty or null title shows the track_has_no_title text rather than a
                        // blank header.
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Heading, separator line and value are shown or hidden together, so an empty
                    // field leaves no orphan heading.
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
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
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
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
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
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
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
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

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // Scrolling is posted so it runs after the new description is laid
                                // out; applied at once it could be clamped to the old content
                                // height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A stream that failed last time skips the fetch and goes straight to an empty
                    // result.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        MetadataFetchTask.Listener callbacks = new MetadataFetchTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(ResolvedTrack result) {
                                // An empty result records this uri as bad, so the next request for
                                // it opens the dialog without fetching.
                                if (result == null || result == ResolvedTrack.empty()) lastBadHtml = item.uri;
                                trackInfoTask = null;
                                trackInfoItem = null;

                                showTrackInfo(item, result);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callbacks);
                        // The task is stored before execute so cancelling the progress dialog can
                        // reach it.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // File-based lookups report through Audio232870_TagsCallback for this item.
                    TrackInfoCallback callbacks = new Audio232870_TagsCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                        trackInfoTask = task;

                        try {
                            String filename = item.uri;
                            String audioFolder = playlist.folder;

                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3"; an empty or null folder uses the uri as is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }

                            // A missing asset throws IOException, which closes the progress dialog
                            // and shows the info dialog with no lookup data.
                            AssetFileDescriptor localAsset = getAssets().openFd(filename);
                            task.execute(localAsset);
                        }
                        catch(IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // Posting defers the dialog swap until the current showDialog call
                                // has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        if (item != null) {
                                            showTrackInfo(item, ResolvedTrack.empty());
                                        }

                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Nothing to look up, so the progress dialog is closed once this preparation has
                // finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });

                }

            }

        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
     * reflects the preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }

        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeResId;

                switch (repeatMode) {
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }

                subMenuItem = subMenu.findItem(repeatModeResId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }


            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionResult still holds the row index chosen before the request;
                    // the type comes from the request code.
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after any result, granted or not, so a stale index cannot be reused.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist: if the manager last expanded, it
     * expands again; if it last saved, it reloads with the one-day age limit. Other manager states
     * trigger nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus managerStatus;

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            managerStatus = Audio232870_PlaylistManager.readStatus(this);


            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;

                loadPlaylistIfStale(maxAge);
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
        // Flags that a configuration change is in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh flags and the title. The dialog's scroll offset is
     * read from the live view only while it is showing, since onPrepareDialog restores it from
     * that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is in flight, so its absence means nothing
        // to resume.
        if (null != trackInfoItem) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (null != trackInfoView) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and the cache service, both only when no bind
     * is done or in flight. It registers the three receivers if they are not yet registered, then
     * refreshes the seek bar, which stays disabled until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start so a preference change applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent serviceIntent;

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                serviceIntent = new Intent("com.garbevik.thecranberries.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                // The cache bind shares the guard of the player bind, so both are requested
                // together.
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // The player service's state, text, position, track and error broadcasts are all
            // filtered into one receiver.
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
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the connection callback, so it disables the bar; onServiceConnected
        // refreshes it again.
        updateSeekBar();
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding. It stops
     * the cache sync, unbinds both services and unregisters the receivers. It drops cached views
     * so the next start looks them up again, and collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio232870_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interrupt stops the sync loop, which checks isCancelled on every row.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight counts too, since the connection must be released even before
        // onServiceConnected has run.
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

        // Nulling the title view makes the next updateSeekBar fetch the title from the service;
        // nulling the seek bar makes the progress loop and position broadcasts skip until it is
        // found again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Paints the controls area with the toolbar color when one is given, then reapplies the
     * control colors seeded with the toolbar text swatch, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColorSwatch, int primaryTextSwatch) {
        if (primaryColorSwatch != -1) {
            toolbarColor = primaryColorSwatch;
            LinearLayout musicControlsArea = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsArea != null) {
                musicControlsArea.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryTextSwatch);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reacts to player broadcasts only while the service holds this playlist, so another screen's
     * playback leaves this UI alone. State changes update buttons, blinking and the seek bar;
     * position, text and error broadcasts update the labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garbevik.thecranberries.broadcast.STATE_CHANGED".equals(action)) {
                String state  = intent.getStringExtra("com.garbevik.thecranberries.extra.STATE");
                intent.getIntExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause shows before audio
                        // starts.
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar restarts the progress loop, which ended when playback last
                        // paused or stopped.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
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

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (null != statusText) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, since row appearance may depend on playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garbevik.thecranberries.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garbevik.thecranberries.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitleText = intent.getStringExtra("com.garbevik.thecranberries.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped is blanked unless the title is already no_track.
                if (trackTitleText == null || trackTitleText.length() == 0) {
                    trackTitleText = getString(R.string.no_track);
                } else {
                    if (null != audioService) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (null != statusText) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitleText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitleText(trackTitleText);
            } else if ("com.garbevik.thecranberries.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.garbevik.thecranberries.broadcast.ERROR".equals(action)) {
                // A player error replaces the title line with its message; a null message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE");

                if (null != errorMessage) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garbevik.thecranberries.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED take the manager's playlist,
     * apply the saved modes, sync it with the service and redraw. NOT_LOADED falls back to
     * expanding from resources. An ERROR reporting a failed expansion hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;

            if ("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Decided before the playlist field is replaced: a service with no playlist,
                    // or holding the same playlist as the old local one, should receive the new
                    // list.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager leaves its result in a static slot; a null result leaves the current
                // list untouched.
                Playlist editedPlaylist = Audio232870_PlaylistManager.getPlaylist();

                if (editedPlaylist != null) {
                    playlist = editedPlaylist;

                    // Saved preferences win over the modes stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        // isPlaying is set only inside the null check above, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // A paused session restarts the blinking label after the reload.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist editedPlaylist = Audio232870_PlaylistManager.getPlaylist();

                if (editedPlaylist != null) {
                    playlist = editedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshItem();

            } else if ("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.garbevik.thecranberries.Audio232870.PlaylistManager.broadcast.ERROR".equals(action)) {
                String rawStatus = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS");

                if (null != rawStatus) {
                    // valueOf throws if the manager sends a status name this enum does not know.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(rawStatus);

                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }

            }

        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player. It clears
     * saved flags, starts queued auto-downloads, resets stale playing or streaming marks to
     * STOPPED, and marks the current track as streaming, playing or paused. It returns whether
     * anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio232870 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Both preferences are read once per pass, so a change during the pass applies next
            // time.
            boolean limitToWifi = AudioPrefs.isAutoDeleteEnabled();
            boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();

            AudioItem currentItem;
            boolean hasCurrentItem = false;

            if (activity.audioService != null) {
                // The current item counts only when the service holds this playlist; otherwise a
                // placeholder item is compared against each row.
                hasCurrentItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                if (hasCurrentItem) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int itemCount = activity.playlist.size();

                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                    AudioItem item = activity.playlist.getItem(itemIndex);
                    boolean isPlayingTrack = false;

                    if (item == null) {
                        continue;
                    }

                    String filename = item.uri;
                    isPlayingTrack = item.isSameAs(currentItem);

                    if (activity.audioCacheService.hasItem(filename)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                        if(cacheItem.saved) {
                            // Example: with limitToWifi false every saved flag is cleared; with it
                            // true, only entries whose file is no longer at the cache path are
                            // cleared.
                            if (!limitToWifi || !activity.isCached(filename)) {
                                activity.audioCacheService.setItemSaved(filename, false);
                                changed = true;
                            }
                        }

                        CacheItem.CacheState itemStatus = cacheItem.state;

                        // Queued entries start downloading when auto-download is on, except live
                        // or non-downloadable items.
                        if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                        } else {
                            if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming that is not the current
                                // track gets STOPPED, clearing marks left by earlier sessions.
                                if (!hasCurrentItem || !isPlayingTrack) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // The current track's record follows the player: streaming or local playback
                    // while playing, PAUSED while paused; a stopped player leaves it as it was.
                    if (hasCurrentItem) {
                        if (isPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }

                        }
                    }
                }
            } else {
                // With no player bound only the saved-flag cleanup runs; playback marks are left
                // as they are.
                int itemCount = activity.playlist.size();

                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                    AudioItem item = activity.playlist.getItem(itemIndex);

                    if (item != null) {
                        String filename = item.uri;

                        if (activity.audioCacheService.hasItem(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            if (cacheItem.saved) {
                                if (!limitToWifi || !activity.isCached(filename)) {
                                    activity.audioCacheService.setItemSaved(filename, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * A null result counts as unchanged, and a cancelled task never redraws.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = false;
            Boolean changedResult = (Boolean)result;

            if (changedResult != null) {
                changed = changedResult;
            }

            if (!isCancelled() && changed) {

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
     * Created in cacheConnection and cancelled in onStop; null when no pass is scheduled.
     */
    private CacheSyncTask cacheSyncTask;
}
