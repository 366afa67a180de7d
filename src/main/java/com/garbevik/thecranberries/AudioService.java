package com.garbevik.thecranberries;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of the playlist it is given: assets of the playlist's folder, files, URLs and
 * live streams. It runs in the foreground while a track is loaded, holds the audio focus, and
 * tells the screens of every change by broadcast. Screens bind to it by class and send it the
 * actions of the get...Action() methods.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /**
     * The audio focus: not asked for yet (or refused), held, or given up.
     */
    enum ServiceState {IDLE, ACQUIRED, RELEASED}

    /**
     * Asks for the audio focus on a stream; true when it is granted.
     */
    interface AudioFocusHelper {
        boolean request(int streamType);
    }

    private static final String ACTION_PREFIX = "com.garbevik.thecranberries.audio.action.";
    private static final String BROADCAST_PREFIX = "com.garbevik.thecranberries.broadcast.";
    private static final String EXTRA_PREFIX = "com.garbevik.thecranberries.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Where the next track starts, in ms. It is used once and then goes back to 0.
     */
    public int startIndex;

    PlaybackState playerState = PlaybackState.Stopped;
    PlayerControl player;
    ServiceState serviceState = ServiceState.IDLE;
    AudioFocusHelper stateHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private int playerType = PlayerType.STREAM.ordinal();
    private boolean pausedByFocusLoss;
    private boolean pauseWhenPrepared;

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        onAudioFocusGained();
                        if (pausedByFocusLoss && isPaused()) {
                            resume();
                        }
                        pausedByFocusLoss = false;
                    } else if (focusChange < 0) {
                        // A lasting loss gives the focus up; a passing one keeps it.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            abandonFocus();
                        }
                        onAudioFocusLost();
                        pause(false);
                    }
                }
            };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    AudioService.this.onCompletion();
                    if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                        playCurrentTrack();
                    } else {
                        stop();
                    }
                }
            };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String title = getSongTitle();
            stop();
            sendError(title + ": error " + what + " (" + extra + ")");
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        stateHelper = new AudioFocusHelper() {
            public boolean request(int streamType) {
                return audioManager.requestAudioFocus(focusListener, streamType,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) play(intent);
            else if (getPauseAction().equals(action)) pause(true);
            else if (getStopAction().equals(action)) stop();
            else if (getSkipAction().equals(action)) skip();
            else if (getRewindAction().equals(action)) rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    // Actions

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    public final String getNextAction() {
        return getSkipAction();
    }

    public final String getPreviousAction() {
        return getRewindAction();
    }

    /**
     * Request codes of the notification's play and pause buttons.
     */
    int getPlayRequestCode() {
        return 3;
    }

    int getPauseRequestCode() {
        return 4;
    }

    // Hooks for subclasses, called when the event happens

    protected void onSourceChanged(String url) {
    }

    protected void onAudioFocusLost() {
    }

    protected void onAudioFocusGained() {
    }

    protected void onPositionChanged(String url, long position) {
    }

    protected void onRelease() {
    }

    protected void onCompletion() {
    }

    // State for the screens

    public PlaybackState getState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist to play from. A track already loaded keeps playing; the new list shares the
     * service's player state, and a list given up no longer shows one.
     */
    public void setPlaylist(Playlist playlist) {
        if ((this.playlist != null) && (this.playlist != playlist)) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playerState;
        }
    }

    /**
     * With autoplay on, a stopped service starts the playlist's current track (or the first) at
     * once.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && isStopped() && (playlist != null) && (playlist.size() > 0)) {
            play(new Intent(getPlayAction()));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * True when a track is prepared, playing or paused.
     */
    public boolean hasTrack() {
        return (mediaPlayer != null) && (isPlaying() || isPaused());
    }

    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The title of the loaded track, or the no-track text.
     */
    public String getNowPlayingText() {
        return getSongTitle();
    }

    public boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playerState == PlaybackState.Preparing;
    }

    /**
     * True when the loaded track comes over the network.
     */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isUrlVisible();
    }

    public void seekTo(int ms) {
        if (hasTrack() && player.supports(PlayerControl.Operation.SEEK_TO)) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Playback

    /**
     * Plays the TRACK_INDEX track of the playlist; -1 means its current track, or the first.
     * The track already loaded resumes when paused and goes on when playing.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        if (index == -1) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (!requestFocus()) {
            return;
        }
        playlist.setCurrentIndex(index);
        if ((mediaPlayer != null) && playlist.getItem(index).isSameAs(currentItem)) {
            if (isPaused()) {
                resume();
            }
        } else {
            playCurrentTrack();
        }
    }

    /**
     * Plays the URL of the intent's FROM_URI extra as a one-track playlist.
     */
    void playFromUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (url == null) {
            return;
        }
        setPlaylist(new Playlist.PlaylistExpander(url, url).addTracks(new String[]{url},
                new String[]{null}, new String[]{null}, new String[]{"file"}).build());
        play(new Intent(getPlayAction()));
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * Pauses a playing track. A pause that the user did not ask for (a loss of focus) ends when
     * the focus comes back.
     */
    void pause(boolean byUser) {
        if (isPreparing()) {
            // The track is not ready yet: startPlayback leaves it paused.
            pauseWhenPrepared = true;
            pausedByFocusLoss = !byUser;
            return;
        }
        if (!isPlaying() || (mediaPlayer == null)) {
            return;
        }
        pausedByFocusLoss = !byUser;
        mediaPlayer.pause();
        setPlayerState(PlaybackState.Paused);
        updateNotification(getSongTitle());
    }

    /**
     * Plays the next track. After a stop or a lasting loss the focus is no longer held, so it is
     * asked for again, as play does.
     */
    void skip() {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL) && requestFocus()) {
            playCurrentTrack();
        }
    }

    void rewind() {
        if ((playlist != null) && playlist.previous() && requestFocus()) {
            playCurrentTrack();
        }
    }

    /**
     * Unloads the track, leaves the foreground and gives the focus back.
     */
    void stop() {
        releasePlayer();
        currentItem = null;
        abandonFocus();
        stopForeground(true);
        setPlayerState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    /**
     * Asks for the audio focus again; without it nothing plays.
     */
    void resetToIdle() {
        serviceState = ServiceState.IDLE;
        if ((stateHelper != null) && stateHelper.request(AudioManager.STREAM_MUSIC)) {
            serviceState = ServiceState.ACQUIRED;
        }
    }

    /**
     * True when the focus is held after asking for it.
     */
    private boolean requestFocus() {
        resetToIdle();
        return serviceState == ServiceState.ACQUIRED;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayerState(PlaybackState.Playing);
        updateNotification(getSongTitle());
        startPlayback();
    }

    /**
     * Starts the prepared player, at startIndex for a new track.
     */
    void startPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if ((startIndex > 0) && player.supports(PlayerControl.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(startIndex);
        }
        startIndex = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setPlayerState(PlaybackState.Paused);
            updateNotification(getSongTitle());
            return;
        }
        mediaPlayer.start();
        sendPosition(mediaPlayer.getCurrentPosition());
    }

    private void resume() {
        setPlayerState(PlaybackState.Playing);
        updateNotification(getSongTitle());
        startPlayback();
    }

    /**
     * Loads the playlist's current track into a new player and prepares it; playback starts in
     * onPrepared.
     */
    private void playCurrentTrack() {
        releasePlayer();
        pauseWhenPrepared = false;
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        final AudioItem item = currentItem;
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            mp.release();
            String title = getSongTitle();
            stop();
            sendError(title + ": " + e.getMessage());
            return;
        }
        mediaPlayer = mp;
        player = new PlayerControl() {
            public boolean supports(Operation operation) {
                return (item.source == null) || !item.source.isLive();
            }

            public void seekTo(int ms) {
                mediaPlayer.seekTo(ms);
            }
        };
        onSourceChanged(item.uri);
        setPlayerState(PlaybackState.Preparing);
        sendNowPlayingText();
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        mp.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            player = null;
            onRelease();
        }
    }

    private void abandonFocus() {
        if (serviceState == ServiceState.ACQUIRED) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        }
        serviceState = ServiceState.RELEASED;
    }

    // Notification and broadcasts

    /**
     * The title of the loaded track (its uri when untitled), or the no-track text.
     */
    String getSongTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    /**
     * Shows text in the foreground notification, with play and pause buttons.
     */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(isPlaying())
                .addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play),
                        servicePendingIntent(getPlayAction(), getPlayRequestCode()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                        servicePendingIntent(getPauseAction(), getPauseRequestCode()))
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private PendingIntent servicePendingIntent(String action, int requestCode) {
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getService(this, requestCode,
                new Intent(action, null, this, getClass()), flags | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Stores the state, in the playlist too, and broadcasts STATE_CHANGED.
     */
    void setPlayerState(PlaybackState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent broadcast = newBroadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "STATE", state.name());
        broadcast.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        sendBroadcast(broadcast);
    }

    private void sendNowPlayingText() {
        Intent broadcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(broadcast);
    }

    private void sendPosition(int position) {
        Intent broadcast = newBroadcast("POSITION_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        sendBroadcast(broadcast);
        onPositionChanged((currentItem != null) ? currentItem.uri : null, position);
    }

    private void sendError(String message) {
        Intent broadcast = newBroadcast("ERROR");
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        return broadcast;
    }
}
