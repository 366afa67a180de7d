/*
 * Drives a playlist screen that lists audio tracks, controls playback through a bound AudioService
 * and keeps per-track cache state in line through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio232873_PlaylistManager, which is handed playlists through its static current-playlist slot
 * and reports back through broadcasts caught by PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves, cancels the cache task, unbinds and
 * unregisters. Shuffle and repeat modes persist in shared preferences and are applied to both the
 * local playlist and the service's playlist. Context-menu actions set ringtones through a chain of
 * write-settings and storage-permission steps, start or cancel downloads, and open a track-info
 * dialog that background lookup tasks fill.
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

/**
 * Acts as click listener for the control bar and as the adapter's selection and context-menu
 * listener, so PlaylistAdapter calls back into onTrackSelected and populateContextMenu for list
 * rows.
 */
public class Audio232873 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.PlaylistItemListener
        , PlaylistAdapter.PlaylistContextListener {
    private TextView trackTitleView;
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState only while
     * the dialog is showing, restored in onCreate, reset to 0 whenever new info is loaded, and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold the service
     * after onStop has unbound; serviceBound is what tells whether the binding is live.
     */
    private AudioService audioService;

    private AudioCacheService cacheService;
    /**
     * True between cache-service connect and disconnect or onStop; onStop unbinds cacheConnection
     * only when it is set.
     */
    private boolean cacheBound;

    boolean showingTrackInfo;
    String trackInfoDescription;

    /**
     * When set, track 0 is played as soon as both a playlist and the service are present;
     * onServiceConnected and refreshPlaylistView each check it and clear it after acting. onCreate
     * resets it to false.
     */
    private boolean pendingAutoplay;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track whose info lookup is in progress; non-null while the progress dialog is up. It is
     * saved as a Parcelable under GettingTrackInfo, and a restored value forces the playlist load
     * in onCreate to use a max age of 0.
     */
    AudioItem pendingTrack;
    private Audio232873.CacheRefreshTask cacheTask;

    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Uri of the last live stream whose metadata lookup returned null or the empty sentinel.
     * volatile so a write from the fetch listener is seen by later reads in isNewHtml on any
     * thread; a match makes the next lookup for that uri show stream-less info at once.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is detached; saved as
     * StatusText, restored in onCreate and compared with the no_track string before blanking the
     * title on stop.
     */
    String statusText;
    private int swatchColor;
    /**
     * -1 marks the accent color as not yet read; onCreate fills it from ColorUtils, and both share
     * actions pass it to getColorName when no track text is available.
     */
    int accentColorFallback = -1;
    private MenuItem refreshMenuItem;

    private boolean retainingInstance;

    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it once the menu item is found, and onSaveInstanceState keeps it across recreation.
     */
    private boolean refreshSpinning;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of the activity asks the same checker in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Running lookup task for the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared as soon as results, or a fallback, are shown.
     */
    TrackInfoTask trackInfoLoader;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local action code 1, 2 or 3 (ringtone, notification, alarm) and playlist index of a ringtone
     * request in flight, with -1 meaning none. They survive the trip to the write-settings screen
     * or the permission prompt and are reset to -1 when the request ends in any way.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestItem = -1;

    /**
     * Feature switches checked both when building the context menu and when handling its items;
     * all start true and no method of this class reassigns them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * True pins the share item to the toolbar with its own icon; false removes it from the options
     * menu.
     */
    private boolean shareAsAction = true;
    /**
     * Single reused toast, so a new message replaces the text of the one already on screen instead
     * of queueing another.
     */
    private Toast toast = null;
    private Playlist playlist;

    /**
     * Starting tint until applyThemeColors sets it from the toolbar theme or the swatch text
     * color; inactiveColor begins equal and then takes the theme's secondary color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived. Together with
     * serviceBound it keeps onStart from binding twice and tells onStop there is a binding to
     * release; both are reset there.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean blinkOn = false;
    private CacheSession cacheSession;
    /**
     * Created with the activity, which Android constructs on the main thread, so runnables posted
     * here touch views and show dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Connection for AudioService; onStart and playTrack bind with this same object and onStop
     * unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name
                , IBinder serviceBinder) {
            // The binder carries a reference to the service object, so later calls go straight to
            // it rather than through intents.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // Draw the progress bar as soon as the service is known; a paused service starts the
            // blinking time label so the paused state is visible on return.
            refreshProgressBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles playlists: if the service holds a non-empty playlist that isSamePlaylist
            // with ours, the activity adopts the service's instance so both share one cursor and
            // order; if the service holds none or an empty one, ours is handed over; a different
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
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

                // A pending autoplay runs only once both sides exist, which may be here or in
                // refreshPlaylistView, whichever comes later.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
            // Indicators are redrawn from preferences now that the service can supply modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound in onStart next to the player binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name
                , IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The cache data file is queued first, then a CacheRefreshTask reconciles the
            // playlist's cache entries in the background.
            cacheService.queueFile("Audio232873_cache.dat");
            cacheTask = new CacheRefreshTask();
            // owner must be set before execute, because doInBackground and onPostExecute reach the
            // playlist, both services and the list through it.
            cacheTask.owner = Audio232873.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops cacheSession, so nothing keeps using state tied to the
            // old binding.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; startBlinking runs it
     * while paused, and stopBlinking halts it and forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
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
     * Ticks the seek bar once a second: reads the service position, shows 0:00 when the position
     * is -1, and reposts itself only while the service reports playing, so a pause or stop ends
     * the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title Song, artist A, no album, year 1994 gives
     * Song (A, 1994); with a visible URL the uri follows after one space. An empty title falls
     * back to the uri alone, and the result always goes through the listening_to format, even for
     * a null item.
     */
    private String describeItem(AudioItem itemToDescribe) {
        String description = "";
        if (itemToDescribe != null) {
            String title = itemToDescribe.title;
            if (title != null && title.length() > 0) {
                final String artist = itemToDescribe.artist;
                final String album = itemToDescribe.album;
                final String year = itemToDescribe.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when artist, album or year is present, with comma
                // separators between the parts that exist: artist and album only gives Song (A,
                // Album).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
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
                }

                // The uri is appended only for items that allow it to be shown, separated by a
                // space when title text already exists.
                if (itemToDescribe.isUrlVisible()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += itemToDescribe.uri;
                }

                description = title;
            } else {
                final String locationUri = itemToDescribe.uri;
                if (locationUri != null && locationUri.length() > 0) {
                    description = itemToDescribe.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved dialog and
     * status state, then chooses how to obtain a playlist: load through the manager, build from
     * resources, or wait for a manager run already underway.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(
                R.string.Audio232873_activity_title
        );

        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View ctrlContent = controls.inflate();
            if (ctrlContent == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when its field is empty, and every listener is guarded,
        // so a layout lacking one of these ids still starts.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view is required: it is used without a null check here
        // and later in playTrack, setShuffleMode and the receivers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read the accent color once; a recreated instance starts at -1 again and rereads it.
        if (accentColorFallback == -1) {
            accentColorFallback = ColorUtils.getAccentColor(this);
        }

        // showAnyway records that a track-info lookup was interrupted by recreation, which, like
        // an open info dialog, changes the playlist load below.
        boolean showAnyway = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showAnyway = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text repaints the title before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoplay = false;
        // When the manager is idle, the source is decided now; when it is already loading or
        // expanding, its broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio232873_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio232873_track_types
                    , R.array.Audio232873_track_files);

            // An expandable playlist goes through the manager's LOAD with a 24-hour max age, or a
            // max age of 0 when a track-info dialog was open or pending. The answer arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 86400000L; //24 hours
                if (showingTrackInfo || showAnyway) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes and shown at once; it uses the same key as
                // openPlaylistManager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio232873/playlist_715442_547916_232873";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this
                        , R.array.Audio232873_track_files
                        , R.array.Audio232873_track_titles
                        , R.array.Audio232873_track_descriptions
                        , R.array.Audio232873_track_types);

                resourceExpander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags already hold these values, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this
                        , R.array.Audio232873_track_types
                        , R.array.Audio232873_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Only an expand shows the spinner; a load in progress shows none.
            if (Audio232873_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme, before any swatch is
        // known.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch: the control bar keeps its background, but text and icon
        // colors are still reapplied with the given text color.
        if (color != -1) {
            swatchColor = color;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    // A text color of -1 means the color is taken from the toolbar theme.
    private void applyThemeColors(int textColor) {
        // With -1 the active color comes from the toolbar theme's primary color; if the theme
        // attribute resolves to 0 the previous activeColor is kept.
        if (textColor == -1) {
            final int toolbarThemeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = textColor;
        }

        // inactiveColor falls back to activeColor when no toolbar theme is set, so both indicators
        // then look active.
        inactiveColor = activeColor;

        final int toolbarThemeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeResId), activeColor);
        }

        // Transport controls and text get the active tint; the shuffle and repeat indicators below
        // get the inactive tint, which the indicator updates later replace for an enabled mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView colorIcon = findViewById(R.id.prev);
        if (colorIcon != null) {
            colorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView Icon = findViewById(R.id.indicator_repeat);
        if (Icon != null) {
            Icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTextView = findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it to
     * Audio232873_playlist.json. The template playlist is placed in the manager's static slot
     * before the request is sent; the outcome comes back as PLAYLIST_EXPANDED, which stops the
     * spinner started here, or as ERROR with status ERROR_EXPANDING.
     */
    private void openPlaylistManager() {
        final Intent intent = new Intent("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.EXPAND"
                , null
                , getApplicationContext()
                , Audio232873_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio232873/playlist_715442_547916_232873";

        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio232873_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", R.array.Audio232873_track_files);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio232873_track_titles);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio232873_track_descriptions);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio232873_track_types);

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232873_playlist.json");
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so list callbacks
     * stay wired to this activity. The scroll position comes from listIndex, which
     * savePlaylistState writes on pause and on refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this
                        , this
                        , this
                        , playlist
                        , R.layout.audio_list_row_audio232873));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreference = getPreferences(MODE_PRIVATE);
            if (sharedPreference != null) {
                final int indexToShow = sharedPreference.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(indexToShow);
                }
            }

            // && binds tighter than ||: playback starts when the service is stopped, or when it is
            // paused on a different playlist; a service paused on this playlist keeps its place.
            if (pendingAutoplay && playlist != null && audioService != null) {
                final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode. Without a
     * preferences object the playlist's mode, then the service's, then OFF is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences shuffleModePrefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (shuffleModePrefs != null) {
            final String modeString = shuffleModePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Writes to this activity's own preferences the first fully visible row, with NO_POSITION (-1)
     * stored as 0, plus the player state name and current index when a playlist exists. commit
     * writes synchronously, so the values are stored before the call returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (indexToSave == -1) {
                indexToSave = 0;
            }

            SharedPreferences sharedPreference = getPreferences(MODE_PRIVATE);
            if (sharedPreference != null) {
                SharedPreferences.Editor editor = sharedPreference.edit();
                if (editor != null) {
                    editor.putInt("listIndex", indexToSave);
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
     * Looks the view up lazily and keeps it; a layout without the view makes the call do nothing.
     */
    private void setCurrentTime(String minutesAndSeconds) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(
                    minutesAndSeconds
            );
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String minutesAndSeconds) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(
                    minutesAndSeconds
            );
        }
    }

    /**
     * Moves the playlist cursor, then hands the whole playlist to the service and starts it with
     * the play action and TRACK_INDEX. Nothing is sent when the adapter has no item at that
     * position or the service has not yet connected. Clearing trackTitleView makes
     * refreshProgressBar set the title again from the service's now-playing text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", position);

                startService(intent);
                trackTitleView = null;
                // If the binding was dropped, rebind with the same play intent and let
                // onServiceConnected draw the bar; otherwise draw it now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshProgressBar();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL; an
     * unknown stored name makes valueOf throw. The fallbacks mirror getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences shuffleModePrefs = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (shuffleModePrefs != null) {
            final String modeString = shuffleModePrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the activity playlist, then to the service's playlist, which after
     * onServiceConnected can be the same object. hasSameOrder stops that shared or matching order
     * being shuffled a second time, while a service playlist with a different order is shuffled on
     * its own. The mode is stored as PLAYLIST_MODE, and a toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (this.playlist != null) {
                    shuffle = !playlist.hasSameOrder(this.playlist);
                } else {
                    shuffle = true;
                }

                if (shuffle) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        final SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE"
                        , mode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint; SEQUENTIAL and any other mode reset
     * to the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleIndicator) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch(shuffleIndicator) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, tinted
     * active or inactive. In the ALL_TRACKS branch the second setColorFilter call replaces the
     * first, so the active color is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from stored preferences; called once the service or a newly
     * delivered playlist is in place.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through setRepeatMode as well as onto the
     * activity playlist, then stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.thecranberries.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE"
                        , mode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Re-reads the seek bar and, only when the service holds this playlist, enables it and syncs
     * max, position, labels, title and buttons from the service; otherwise the bar is disabled. It
     * is called on start, on connect, after playTrack and on the Playing state.
     */
    private void refreshProgressBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playlistMatches = false;
            if (audioService != null) {
                playlistMatches = isServicePlayingPlaylist();
            }

            if (playlistMatches) {
                seekBar.setEnabled(true);
                // With no track loaded the bar is enabled but left at 0, and labels and buttons
                // keep their last values until the next update.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00; otherwise TimeFormatter
                    // renders the milliseconds from the service.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTimeValue = audioService.getDuration();
                    if (totalTimeValue != -1) {
                        setTotalTime(TimeFormatter.format(totalTimeValue));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the once-a-second tick only while playing; progressRunnable stops
                    // reposting itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. A drag seeks only while the service holds
                // this playlist, but the current-time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.isPlaying();
                }
                updatePlayPauseButtons(isPlaying);
            } else {
                // When another playlist owns the service, the bar is disabled so dragging cannot
                // seek a track from that playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns bar and label to zero, used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only acts when the label exists, and forces it visible so a stop in the middle of a blink
     * cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when the caller says playing and the
     * service holds this playlist. The receiver passes true for Preparing, so pause appears before
     * audio starts.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPauseButton = (isPlaying && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even if the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves through the manager's SAVE action: the playlist goes into the static slot and the file
     * name travels on the intent; PLAYLIST_SAVED comes back and is ignored by the receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.SAVE"
                , null, this, Audio232873_PlaylistManager.class);

        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME"
                , "Audio232873_playlist.json");

        Audio232873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A device without a TelephonyManager counts as having a phone; only an explicit
     * PHONE_TYPE_NONE hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneFeature() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live source, and
     * a phone radio when the type is TYPE_RINGTONE; each failure shows its own long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int menuItemIndex, int ringtoneType) {
        boolean hasExternalStorage = false;

        final String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            hasExternalStorage = true;
        }

        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(menuItemIndex)) {
                    audioItem = playlist.getItem(menuItemIndex);
                }

                if (audioItem != null) {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the requested sound type.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(
                                this
                                , getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType))
                                , Toast.LENGTH_LONG).
                                show();

                    } else if (hasPhoneFeature() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this
                                , R.string.unable_to_set_ringtone_on_wifi
                                , Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(
                            this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this
                    , getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType))
                    , Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * True when the service is connected and holds a playlist that isSamePlaylist with ours,
     * whatever the playback state; AudioServiceReceiver ignores every broadcast while it is false.
     */
    private boolean isServicePlayingPlaylist() {
        boolean result = (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise checks the
     * file at the cache service's path for that uri.
     */
    private boolean isCachedFileExists(String itemUri) {
        return cacheService != null
                && itemUri != null
                && itemUri.length() > 0
                && new File(cacheService.getItemPath(itemUri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so a uri whose last lookup came back
     * empty is not fetched again until another uri fails.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending code and index first, because the rationale dialog and the system prompt
     * finish asynchronously and onRequestPermissionsResult reads them back. When
     * WRITE_EXTERNAL_STORAGE is already granted, it goes straight to setRingtone and clears the
     * pending pair.
     */
    private void requestStoragePermission(int ringtoneType, int menuItemIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestItem = menuItemIndex;
        if (ContextCompat.checkSelfPermission(
                this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The local action code doubles as the request code, so
                                        // the result callback can tell which sound type was asked
                                        // for.
                                        ActivityCompat.requestPermissions(
                                                Audio232873.this
                                                , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                                , permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestItem = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestItem = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this
                        , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , ringtoneType
                );
            }
        } else {
            // Local codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; the
            // platform value of TYPE_ALARM is 4, so code 3 cannot be passed through unchanged.
            switch (ringtoneType) {
                case 1:
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * Before Android M there is no per-app write-settings grant, so it is treated as held.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then rechecks canWriteSettings and, if granted, continues into
     * requestStoragePermission with the stored code and index. Cancel, back and any other button
     * clear the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int menuItemIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestItem = menuItemIndex;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.thecranberries"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException. Local codes 1 and 2 happen to equal the first two platform types,
     * but 3 would throw.
     */
    private String getTypeLabel(int ringtoneType) {
        String result = null;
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
     * Asks the manager to LOAD Audio232873_playlist.json, passing the max age as
     * MAX_AGE_MILLISECS; PLAYLIST_NOT_LOADED in reply makes the receiver fall back to
     * openPlaylistManager.
     */
    private void loadPlaylist(long maxAgePreferenceMillis) {
        final Intent intent = new Intent("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.LOAD"
                , null, this, Audio232873_PlaylistManager.class);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", "Audio232873_playlist.json");
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePreferenceMillis);
        startService(intent);
    }

    /**
     * ResolvedTrack.empty() is compared by reference, so only that shared instance or null counts
     * as no metadata. Example: item title Radio and song title Song give Radio, two line
     * separators, then Song. Artist, album and year are blanked so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, ResolvedTrack resolvedTrack) {
        if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (resolvedTrack.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + resolvedTrack.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream section lists online state, current and unique listeners, peak, maximum
            // and bitrate, one per line, using the localized format strings.
            trackInfoShoutcast = new StringBuilder()
                    .append(resolvedTrack.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            resolvedTrack.currentListeners,
                            resolvedTrack.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            resolvedTrack.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            resolvedTrack.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            resolvedTrack.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup right away, then on the handler's thread swaps the progress dialog
     * for the info dialog. removeDialog(3) discards the progress dialog so the next lookup builds
     * and prepares a fresh one.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
        trackInfoLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, resolvedTrack);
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
    void resetTrackInfo() {
        trackInfoLoader = null;
        pendingTrack = null;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen; if the grant is now held and a request is
        // pending, the flow moves on to the storage permission, otherwise the pending pair is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestItem != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestItem);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio232873_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                openPlaylistManager();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read from the live dialog only while it shows; otherwise the last stored
        // trackInfoScrollY is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings are made together under the player flags; cacheBound is not consulted
        // here, and PLAYER_TYPE 0 rides on the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.garbevik.thecranberries.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls the fields after
        // unregistering, so a start-stop cycle registers each one exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garbevik.thecranberries.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garbevik.thecranberries.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garbevik.thecranberries.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garbevik.thecranberries.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garbevik.thecranberries.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshProgressBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio232873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task reads both services through owner, so it is cancelled before they are
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded, and a spin requested
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title placeholder rather than a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutCastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new text;
                        // ScrollView clamps scrollTo to the content height, so an immediate call
                        // could land short. It is applied only when a description exists.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {

            // For dialog 3, preparing the progress dialog is what starts the lookup, so each
            // showDialog(3) begins a new fetch for pendingTrack.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.source.isLive()) {

                    // Live streams query stream metadata, unless the same uri came back empty last
                    // time, in which case info is shown at once with the empty sentinel.
                    final boolean newBadHtml = isNewHtml(item.uri);
                    if (newBadHtml) {
                        pendingTrack = item;
                        MetadataFetchTask.Listener trackInfoListener = new MetadataFetchTask.Listener() {
                            public final void onTrackInfoReady(ResolvedTrack resolvedTrack) {
                                // Null or the empty sentinel marks this uri, so the next request
                                // for it skips the lookup.
                                if (resolvedTrack == null || resolvedTrack == ResolvedTrack.empty()) lastBadHtml = item.uri;
                                showTrackInfo(item, resolvedTrack);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(trackInfoListener);
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    // Non-live items read tags through Audio232873_TagsCallback, using an asset
                    // task for packaged files and a remote task for everything else.
                    pendingTrack = item;
                    TrackInfoCallback trackInfoListener = new Audio232873_TagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoLoader = assetTask;
                        try {
                            // Asset paths are joined with the playlist folder: folder audio and
                            // uri a.mp3 open audio/a.mp3; a null or empty folder leaves the uri as
                            // is.
                            String locationUri = item.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                locationUri = audioFolder + "/" + locationUri;
                            }
                            assetTask.execute(getAssets().openFd(locationUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);

                                        String trackText = "";
                                        if (item.title != null) {
                                            trackText += item.title;
                                        }

                                        if (trackText.length() > 0) {
                                            trackInfoTitle = trackText;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                        } else {
                                            trackInfoTitle = getString(R.string.error_unable_to_load_track_info);
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                        }

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a failed restore, the info dialog shows
                // the error title instead of leaving the spinner up.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);

                            trackInfoTitle = getString(R.string.error_unable_to_load_track_info);
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";

                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the info dialog by OK or back clears showingTrackInfo, so a
                            // later rotation does not reopen it or force a fresh playlist load.
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Cancelling the spinner cancels the running lookup and discards the
                            // dialog; nothing happens when no loader is set.
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoLoader != null) {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrack = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatModeMenuItem = null;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        repeatModeMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        repeatModeMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this
                        , R.string.no_current_track
                        , Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, with the item uri appended when it may be shown; with no service track
            // it describes the playlist's current item, and the accent color name is the last
            // fallback.
            case R.id.share: {
                String audioTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String albumTitle = audioService.getNowPlayingText();
                    if (albumTitle != null && albumTitle.length() > 0 && !albumTitle.equals(getString(R.string.no_track))) {
                        audioTitle = getString(R.string.listening_to, albumTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (audioTitle.length() > 0) {
                            audioTitle += " ";
                        }
                        audioTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioTitle = describeItem(playlist.getCurrentItem());
                }

                if (audioTitle.length() == 0) {
                    audioTitle = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColorFallback));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()
                            , null
                            , this
                            , audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The list position is saved before the playlist is replaced, so refreshPlaylistView
            // can scroll back to it once PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaylistState();
                openPlaylistManager();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        final int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex != -1) {

            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share one path: write-settings first when
                    // that grant is missing, then storage permission, each carrying the local code
                    // 1, 2 or 3.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission((1), menuItemIndex);
                        } else {
                            requestWriteSettingsPermission((1), menuItemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission((2), menuItemIndex);
                        } else {
                            requestWriteSettingsPermission((2), menuItemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission((3), menuItemIndex);
                        } else {
                            requestWriteSettingsPermission((3), menuItemIndex);
                        }
                    }
                    break;

                case 4: {
                    // Shares one row's description; a missing item or playlist shows an error
                    // toast and no intent is started.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(menuItemIndex);
                            if (shareItem != null) {
                                String audioTitle = describeItem(shareItem);
                                if (audioTitle.length() == 0) {
                                    audioTitle = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColorFallback));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                            } else {
                                Toast.makeText(this
                                        , R.string.error_could_not_get_selected_item
                                        , Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this
                                    , R.string.error_no_playlist
                                    , Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            item.source.isLive();
                            // Storing the item before showDialog(3) is required, because
                            // onPrepareDialog reads pendingTrack to start the lookup.
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads a non-live downloadable item with the autoplay flag set and
                // group 12 without it; when the cache service is not bound the request goes by
                // intent to AudioCacheService instead.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(menuItemIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(menuItemIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it the request is
                // dropped.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheNowItem = playlist.getItem(menuItemIndex);
                        if (cacheNowItem != null) {
                            cacheService.cancelDownload(cacheNowItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(menuItemIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(menuItemIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the row is
                // playable, so they cannot pause or stop a track from another playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction()
                                , null
                                , this
                                , audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction()
                                , null
                                , this
                                , audioService.getClass()));
                    }
                    break;

                // Restarting a row rewinds the service when it holds this playlist and resets that
                // uri's stored progress to 0; otherwise only the stored progress is reset, and the
                // list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean listRefreshed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(menuItemIndex)
                                        , 0);
                            }
                            listRefreshed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.getUri(menuItemIndex)
                                    , 0);
                            listRefreshed = true;
                        }

                        if (listRefreshed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting a cached file goes through the bound service when available, else by
                // DELETE intent carrying the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheNowItem = playlist.getItem(menuItemIndex);
                        if (cacheNowItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cacheNowItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.garbevik.thecranberries.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", cacheNowItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the playlist to the service and resumes at the playlist's current index,
            // or index 0 with no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garbevik.thecranberries.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                // With the service on this playlist, prev and next are sent to it; otherwise only
                // the local cursor moves and the list redraws to show the new current row.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a confirming
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each
                // with its own toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio232873_activity_title);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasPhoneFeature()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void showChoiceDialog(String messageText, DialogInterface.OnClickListener clickListener
            , DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are skipped; otherwise the single toast is created on first use
        // and reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this
                        , ""
                        , Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service holds this
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean playlistMatches = isServicePlayingPlaylist();
            if (playlistMatches) {
                if ("com.garbevik.thecranberries.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra(
                            "com.garbevik.thecranberries.extra.STATE");

                    intent.getIntExtra("com.garbevik.thecranberries.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows pause and zeroes progress ahead of playback; Playing
                        // redraws the bar and restarts the tick; Paused shows play and blinks the
                        // time; Stopped resets progress and buttons.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop a real title is blanked, while the no_track placeholder is
                            // left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshProgressBar();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Any state change redraws every row, since row state depends on the service
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.garbevik.thecranberries.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int pos = intent.getIntExtra(
                                "com.garbevik.thecranberries.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);

                        setCurrentTime(TimeFormatter.format(pos));
                    }

                } else if ("com.garbevik.thecranberries.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows the no_track placeholder; a text arriving
                    // while stopped blanks a real title instead of showing it.
                    final String titleString = intent.getStringExtra(
                            "com.garbevik.thecranberries.extra.NOW_PLAYING_TEXT");

                    String activityTitle = titleString;
                    if (titleString == null || titleString.length() == 0) {
                        activityTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    activityTitle = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(activityTitle);

                } else if ("com.garbevik.thecranberries.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.garbevik.thecranberries.broadcast.ERROR".equals(action)) {
                    final String errorMessageText = intent.getStringExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE");
                    if (errorMessageText != null) {
                        setTrackTitle(errorMessageText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garbevik.thecranberries.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the current one, keeps the
     * stored modes and is reconciled with the service; a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playlistsMatch is computed before the playlist field is replaced, so it compares
                // the service against the old playlist; a service with no playlist counts as a
                // match.
                final boolean playlistsMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the new playlist arrives and then forced onto it, so a
                // loaded file cannot override the user's choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio232873_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServiceState(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshProgressBar();

                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A load that failed falls back to expanding from resources, which starts the
                // spinner.
                openPlaylistManager();

            } else if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean playlistsMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio232873_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServiceState(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.ERROR".equals(action)) {

                // A missing STATUS extra is ignored; a value that is not a PlaylistStatus name
                // makes valueOf throw. Only ERROR_EXPANDING stops the spinner.
                final String statusValue = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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
     * Carries the service's current track into a newly delivered playlist before handing it over.
     * At both call sites the playlist field already equals newPlaylist. If the service's playlist
     * isSamePlaylist but not isEqualTo it, the track index is mapped; if it is a different
     * playlist, the method returns and the service keeps its own.
     */
    private void restoreServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.init();
                if (!curPlaylist.isEqualTo(playlist)) {
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new playlist by item,
                    // then by uri. Example: index -1 and item X at position 5 of the new list
                    // gives 5.
                    int newIndex = curPlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSame(curPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = newPlaylist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1 when nothing was found, leaves the
                    // new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new playlist takes the service's playback state before replacing the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise refreshSpinning records
     * the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Background pass over the playlist that reconciles cache entries with playback and
     * preferences, reporting a Boolean that says whether any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio232873 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean listRefreshed = false;
            // Without both a playlist and a bound cache service nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.cacheService != null) {
                final boolean cacheShouldPersist = AudioPrefs.isAutoDeleteEnabled();
                final boolean shouldAutoDownload = AudioPrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When another playlist is loaded, AudioItem.empty() stands in for the playing
                    // item, and the per-item status updates below are skipped because
                    // thisPlaylistLoaded is false.
                    final boolean thisPlaylistLoaded = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (thisPlaylistLoaded) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    final int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean thisItemPlaying = item.isSameAs(playingItem);
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);

                                // A saved entry is kept only when caching persists and its file is still there.
                                if (cacheItem.saved && !(cacheShouldPersist && owner.isCachedFileExists(itemUri))) {
                                    owner.cacheService.setItemSaved(itemUri, false);
                                    listRefreshed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded when auto-download is on and the
                                // item is downloadable and not live.
                                if (shouldAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylistLoaded || !thisItemPlaying)) {
                                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    listRefreshed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves its status as it
                            // was.
                            if (thisPlaylistLoaded && thisItemPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        listRefreshed = true;
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        listRefreshed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    listRefreshed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected only the saved flags are reconciled, by the same
                    // rule as above.
                    final int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.hasItem(itemUri)
                                    && owner.cacheService.getItem(itemUri).saved
                                    && !(cacheShouldPersist && owner.isCachedFileExists(itemUri))) {
                                owner.cacheService.setItemSaved(itemUri, false);
                                listRefreshed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }

            return new Boolean(listRefreshed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean doneResult = (Boolean) result;
            if (!isCancelled() && doneResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
