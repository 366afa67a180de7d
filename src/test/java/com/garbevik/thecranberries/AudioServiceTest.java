/*
 * Tests the playback service and its soundboard subclass on Robolectric's shadow MediaPlayer,
 * where by default each source is a one-second track with no preparation delay. Each test binds a
 * service and gives it a playlist of asset tracks built by Playlist.PlaylistExpander. It sends
 * action intents straight to onStartCommand and idles the main looper for a set number of
 * milliseconds, so preparation and completion run on simulated time. Checks cover the state the
 * service reports, its foreground notification, audio focus and its broadcasts. broadcasts() reads
 * the broadcasts as "NAME extra" strings and clears them after each read.
 */
package com.garbevik.thecranberries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.garbevik.thecranberries.";

    private Application app;

    @Before
    public void setUp() {
        // A fresh application per test, so broadcasts and started services from other tests are
        // not seen.
        app = RuntimeEnvironment.getApplication();
        // The host's part: every source is a one-second track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The shadow player names file-descriptor sources by a string key; this turns a descriptor
        // and offset into one, so asset sources can be set.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
    }

    private static Playlist playlist(String... files) {
        // Left with every entry null, so each track gets no description.
        String[] none = new String[files.length];
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Each track is an asset titled by its position: "Tone 1", "Tone 2" and so on, which
            // the notification and NOW_PLAYING_TEXT broadcasts echo.
            types[i] = "asset";
            titles[i] = "Tone " + (i + 1);
        }
        return new Playlist.PlaylistExpander("Audio232869/test", "test")
                .addTracks(files, titles, none, types).build();
    }

    private static <T extends AudioService> T bind(Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        // onBind gets the START action; the service is read from the binder's serviceRef, and
        // cls.cast fails if it is not of the requested class.
        return cls.cast(((ServiceBinder) service.onBind(new Intent(P + "audio.action.START"))).serviceRef.get());
    }

    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, service.getClass());
        // -2 means send no TRACK_INDEX extra at all, while -1 is still sent as a value.
        if (trackIndex != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // A zero-length idle runs only tasks already due, without moving the clock.
        idle(0);
    }

    private static void idle(long ms) {
        // Moves simulated time forward by ms and runs what falls due; for example, idle(1000) lets
        // a one-second track reach completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts sent since the last call, as "NAME extra". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry CATEGORY_DEFAULT and be limited to the app's own package,
            // or the read fails the test.
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
            assertEquals(app.getPackageName(), i.getPackage());
            // Strips the prefix: P + "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
            String name = i.getAction().substring((P + "broadcast.").length());
            // The first extra present wins, in the order STATE, NOW_PLAYING_TEXT, SEEK_POSITION
            // (read as a number, -1 if unset), ERROR_MESSAGE; with none, trim leaves the bare
            // name, as for TRACK_CHANGED.
            String extra = i.hasExtra(P + "extra.STATE") ? i.getStringExtra(P + "extra.STATE")
                    : i.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    : i.hasExtra(P + "extra.SEEK_POSITION") ? "" + i.getIntExtra(P + "extra.SEEK_POSITION", -1)
                    : i.hasExtra(P + "extra.ERROR_MESSAGE") ? i.getStringExtra(P + "extra.ERROR_MESSAGE") : "";
            sent.add((name + " " + extra).trim());
        }
        // Clearing makes each call return only what was sent since the previous one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void playsPausesResumesSkipsAndStopsAnAssetPlaylist() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist("tone_1.ogg", "tone_2.ogg");
        service.setPlaylist(list);
        service.startIndex = 0;

        // With no preparation delay, a single idle(0) takes the track from Preparing through
        // Playing to the first position report.
        send(service, service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Tone 1, TRACK_CHANGED,"
                + " STATE_CHANGED Playing, POSITION_CHANGED 0]", broadcasts().toString());
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals(1000, service.getDuration());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone 1", n.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the notification's second action carries the pause intent.
        assertEquals(service.getPauseAction(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());

        send(service, service.getPauseAction(), -2);
        // A play with index -1 resumes the current track: no new Preparing or TRACK_CHANGED, only
        // Playing and a position report.
        send(service, service.getPlayAction(), -1);
        assertEquals("[STATE_CHANGED Paused, STATE_CHANGED Playing, POSITION_CHANGED 0]",
                broadcasts().toString());

        service.seekTo(400);
        // The idle lets the seek complete, which also sends POSITION_CHANGED 400, seen in the next
        // check.
        idle(0);
        assertEquals(400, service.getPosition());
        // Next and Previous each load a new track, so each repeats the full Preparing-to-Playing
        // sequence.
        send(service, service.getNextAction(), -2);
        assertEquals("tone_2.ogg", service.getCurrentItem().uri);
        send(service, service.getPreviousAction(), -2);
        assertEquals("tone_1.ogg", service.getCurrentItem().uri);
        assertEquals("[POSITION_CHANGED 400, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Tone 2,"
                + " TRACK_CHANGED, STATE_CHANGED Playing, POSITION_CHANGED 0, STATE_CHANGED Preparing,"
                + " NOW_PLAYING_TEXT_CHANGED Tone 1, TRACK_CHANGED, STATE_CHANGED Playing,"
                + " POSITION_CHANGED 0]", broadcasts().toString());

        send(service, service.getStopAction(), -2);
        assertEquals("[STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED No track]", broadcasts().toString());
        // After a stop there is no current item and the position reads -1.
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPauseWhilePreparingLeavesTheReadyTrackPaused() {
        // Each source now needs 500 ms to prepare, so a pause can arrive while the track is still
        // preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("tone_1.ogg"));

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPreparing());
        send(service, service.getPauseAction(), -2);
        // When preparation ends, the pause given earlier holds, and the ready track waits instead
        // of starting.
        idle(500);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionAdvancesByRepeatAndShuffle() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist("tone_1.ogg", "tone_2.ogg");
        service.setPlaylist(list);

        send(service, service.getPlayAction(), 0);
        // Under the default repeat mode, completion of track 0 after one second moves on to index
        // 1.
        idle(1000);
        assertEquals(1, list.getCurrentIndex());
        // Completion of the last track ends playback, and the service stops.
        idle(1000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, completion restarts the same index, so the index stays 1 and the
        // service keeps playing.
        send(service, service.getPlayAction(), 1);
        idle(1000);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, completion of the last index wraps to index 0.
        idle(1000);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("tone_1.ogg", service.getCurrentItem().uri);

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Two seconds cover two more completions; with shuffle on, playback goes on, and the
        // current item is the one at index 0.
        idle(2000);
        assertTrue(service.isPlaying());
        assertEquals(list.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aMissingAssetIsReportedAndNothingPlays() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("missing.ogg"));
        send(service, service.getPlayAction(), 0);
        List<String> sent = broadcasts();
        assertEquals("STATE_CHANGED Stopped", sent.get(0));
        // The third broadcast must be the error naming the track title and asset path; the actual
        // text is given as the failure message.
        assertTrue(sent.get(2), sent.get(2).equals("ERROR Tone 1: Audio232869/missing.ogg"));
        assertTrue(service.isStopped());
    }

    @Test
    public void focusDecidesWhetherItPlays() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("tone_1.ogg"));
        AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
        // A refused focus request keeps autoplay from starting anything.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.setAutoPlay(true);
        idle(0);
        assertTrue(service.isStopped());

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        service.setAutoPlay(true);
        idle(0);
        assertTrue(service.isPlaying());
        // The listener comes from the last focus request: a transient loss pauses, and a later
        // gain resumes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardActions() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(playlist("tone_1.ogg"));
        // Soundboard actions use their own prefix, apart from the audio actions.
        String sb = P + "soundboard.action.";

        send(service, sb + "PLAY", 0);
        // The soundboard's notification title adds the play state to the track title.
        assertEquals("Tone 1 (playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        idle(600);
        // A PLAY for the track already playing, 600 ms in, restarts it from position 0.
        send(service, sb + "PLAY", 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // The conditional actions act only in the matching state, so the repeated PAUSE_IF_PLAYING
        // leaves the track paused.
        send(service, sb + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(service, sb + "PAUSE_IF_PLAYING", -2);
        assertTrue(service.isPaused());
        send(service, sb + "PAUSE_IF_PLAYING", -2);
        assertTrue(service.isPaused());
        send(service, sb + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());

        Intent url = new Intent(sb + "URL", null, service, SoundboardService.class);
        url.putExtra(P + "extra.FROM_URI", "http://example.com/bell.mp3");
        // The URL action plays the given address as the current item; it goes in with start id 2.
        service.onStartCommand(url, 0, 2);
        idle(0);
        assertEquals("http://example.com/bell.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, sb + "STOP", -2);
        assertTrue(service.isStopped());
    }
}
