/*
 * An AudioService subclass that turns start intents into playback commands, matched by fixed
 * action strings. When the player is prepared, it marks the state as Playing, updates the
 * notification and starts playback. A play request while a sound is already playing seeks back to
 * zero first, so the sound restarts. The getters return the same action strings that
 * onStartCommand matches, plus request codes. resetToIdle asks the state helper for the music
 * stream.
 */
package com.garbevik.thecranberries;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * This and the next five hooks have empty bodies, so those events cause no extra work in this
     * service.
     */
    @Override
    protected final void onSourceChanged(String url) {

    }

    @Override
    protected final void onAudioFocusLost() {

    }

    @Override
    protected final void onAudioFocusGained() {

    }

    @Override
    protected final void onPositionChanged(String url, long position) {

    }

    @Override
    protected final void onRelease() {

    }

    @Override
    protected final void onCompletion() {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state becomes Playing before the notification is built and playback starts.
        setPlayerState(PlaybackState.Playing);
        // The notification text is the song title, a space, then the playing label in parentheses.
        String name = " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(getSongTitle() + name);
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. A null or unknown action matches no branch, because each
        // literal calls equals on the action.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garbevik.thecranberries.soundboard.action.PLAY".equals(action)) play(intent);
            else if ("com.garbevik.thecranberries.soundboard.action.PAUSE".equals(action)) pause(true);
            else if ("com.garbevik.thecranberries.soundboard.action.SKIP".equals(action)) skip();
            else if ("com.garbevik.thecranberries.soundboard.action.STOP".equals(action)) stop();
            else if ("com.garbevik.thecranberries.soundboard.action.REWIND".equals(action)) rewind();
            else if ("com.garbevik.thecranberries.soundboard.action.URL".equals(action)) playFromUrl(intent);
            else if ("com.garbevik.thecranberries.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
            else if ("com.garbevik.thecranberries.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
        }
        // START_NOT_STICKY means the system does not recreate this service after killing it just
        // to redeliver nothing.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {

        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public final String getPlayAction() {
        // These action strings must match the literals in onStartCommand, or intents built from
        // them will not be dispatched.
        return "com.garbevik.thecranberries.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.garbevik.thecranberries.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.garbevik.thecranberries.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.garbevik.thecranberries.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.garbevik.thecranberries.soundboard.action.REWIND";
    }

    @Override
    final int getPlayRequestCode() {
        // The play and pause request codes are 1 and 2, so the two requests stay distinct.
        return 1;
    }

    @Override
    final int getPauseRequestCode() {
        return 2;
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when the sound is already playing
        if (playerState == PlaybackState.Playing && player != null && player.supports(PlayerControl.Operation.SEEK_TO))
            player.seekTo(0);
        super.play(intent);
    }

    /**
     * This only moves to ACQUIRED when not already there and a request for the music stream
     * returns true. Otherwise serviceState stays unchanged.
     */
    @Override
    final void resetToIdle() {
        // Short-circuit order matters here: request is never called when the state is already
        // ACQUIRED or stateHelper is null.
        if (serviceState != ServiceState.ACQUIRED && stateHelper != null &&
                stateHelper.request(AudioManager.STREAM_MUSIC))
            serviceState = ServiceState.ACQUIRED;
    }
}
