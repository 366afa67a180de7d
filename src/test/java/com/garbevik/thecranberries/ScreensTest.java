/*
 * Runs every test once for each screen class in SCREENS, with the screen's simple name and class
 * as its two arguments. The name also prefixes the string arrays, strings, asset folder and
 * preference file each check looks up. Each test calls open, which builds the activity and lets
 * ScreenHost start the services the screen asks for while a local server answers for the podcast
 * host. It then drives rows, buttons, the options menu and row context menus, and checks the
 * player, the cache, dialogs and toasts. Fields the screen keeps to itself are read and set by
 * reflection.
 */
package com.garbevik.thecranberries;

import static com.garbevik.thecranberries.ScreenHost.idle;
import static com.garbevik.thecranberries.ScreenHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs every playlist screen offers, each driven through the screen as the program joins it:
 * its rows, buttons and menus, the services it binds and starts, and their broadcasts. The test
 * does the host's part only: it binds the services, hands them the intents the screen starts, and
 * says what the player and the tag reader find in the media.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /** The screens under test; each screen joins this list once it is in the build. */
    private static final Class<?>[] SCREENS = {Audio232869.class, Audio232870.class, Audio232871.class, Audio232872.class, Audio232873.class, Audio232874.class, Audio232875.class, Audio232876.class};

    /** Screens whose elapsed time blinks while paused; the others blink it while playing. */
    private static final List<Class<?>> BLINK_WHEN_PAUSED = Arrays.asList(Audio232870.class, Audio232873.class, Audio232874.class, Audio232875.class);

    /**
     * Each Object[] holds the simple name and the class, and the "{0}" pattern labels each run
     * with the name, such as Audio232869.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : SCREENS) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    /**
     * Served over HTTP in the download test, and expected back byte for byte in the cached file.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    private final String name;
    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ScreenHost host = new ScreenHost();
    /**
     * Copies of the rule's two services, set in host so the tests can use them directly.
     */
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreensTest(String name, Class<? extends Activity> screenClass) {
        this.name = name;
        this.screenClass = screenClass;
    }

    /** Every track lasts 2:05 and prepares at once. */
    @Before
    public void host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Keys a source opened from a file descriptor by its offset alone. A descriptor the screen
        // opens on an asset then matches the one the tag test registered metadata under, even
        // though they are different descriptor objects.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        player = host.player;
        cache = host.cache;
    }

    /**
     * The feed server runs only while the activity is set up and its started intents are
     * delivered. Tests that need HTTP later start their own server.
     */
    private void open() throws Exception {
        // The podcast feed of an expandable list (on example.com) is served from this machine.
        try (LocalHttpServer web = new LocalHttpServer().asProxy()) {
            web.serve("/podcast/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.getBytes("UTF-8"));
            controller = Robolectric.buildActivity(screenClass).setup();
            screen = controller.get();
            host.deliver();
        }
    }

    /**
     * Looks up the array resource named name + suffix, for example Audio232869_track_titles. An
     * unknown name gives identifier 0, and getStringArray then throws Resources.NotFoundException.
     */
    private String[] array(String suffix) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                name + suffix, "array", app.getPackageName()));
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns null for a row that is not laid out, which is why callers scroll to a position
        // and idle before using it.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private AudioItem item(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tests set uri and source on the returned item to turn a row into a missing asset, a
        // stream or a remote file before picking it.
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void menu(int id) {
        // Selects an options menu entry through Robolectric's activity shadow, as a tap on the
        // toolbar menu would.
        shadowOf(screen).clickMenuItem(id);
    }

    /** Opens the row's context menu (long press) and picks its entry of the given group. */
    private void pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // Selects the first entry in the group, and fails the test if the menu has none.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private <T> T field(String name) {
        // The result type is inferred from the caller, so assertTrue(field(...)) reads the field
        // as a Boolean.
        return ReflectionHelpers.getField(screen, name);
    }

    /** The screen's running info lookup, or null. */
    private Object task() {
        // Audio232873 keeps its lookup in trackInfoLoader, while the others keep it in
        // trackInfoTask.
        return field((screenClass == Audio232873.class) ? "trackInfoLoader" : "trackInfoTask");
    }

    /** No info lookup runs, and none is left to resume after a restart. */
    private void assertLookupEnded() {
        assertNull(task());
        Bundle saved = new Bundle();
        // A "GettingTrackInfo" parcelable in the saved state would let a restarted screen resume
        // the lookup, so it must be absent.
        controller.saveInstanceState(saved);
        assertNull(saved.getParcelable("GettingTrackInfo"));
    }

    private String toast() {
        // Holds the latest toast until ShadowToast.reset clears it, after which it is null.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithItsTracksListed() throws Exception {
        open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The expected title is the string resource name + "_activity_title".
        assertEquals(screen.getString(app.getResources().getIdentifier(
                name + "_activity_title", "string", app.getPackageName())), toolbar.getTitle().toString());
        List<String> titles = new ArrayList<>(Arrays.asList(array("_track_titles")));
        // A podcast row is listed as the episodes of its feed.
        int podcast = Arrays.asList(array("_track_types")).indexOf("podcast");
        // The feed's episodes One and Two replace the podcast row at its position. With titles [A,
        // P, B] and types [asset, podcast, asset], the expected list becomes [A, One, Two, B].
        if (podcast >= 0) {
            titles.remove(podcast);
            titles.addAll(podcast, Arrays.asList("One", "Two"));
        }
        assertEquals(titles.size(), ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.size(); i++) {
            ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(i); // rows below the screen
            idle(100);
            assertEquals(titles.get(i), ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void aRowTapPlaysItsTrackAndTheControlsFollowThePlayer() throws Exception {
        open();
        row(1).performClick();
        host.deliver();
        assertTrue(player.isPlaying());
        // The second row's URI must match the second entry of the screen's _track_files array.
        assertEquals(array("_track_files")[1], player.getCurrentItem().uri);
        assertEquals(player.getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The elapsed time blinks in one of the two states and is shown steadily in the other.
        boolean blinksWhenPaused = BLINK_WHEN_PAUSED.contains(screenClass);
        // Half a second after playback starts, a screen that blinks while playing has hidden the
        // time, and one that blinks while paused still shows it.
        idle(500);
        assertEquals(blinksWhenPaused ? View.VISIBLE : View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.pause);
        host.deliver();
        idle(500);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(blinksWhenPaused ? View.INVISIBLE : View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Closed while the time blinks, the screen stops the blinking.
        if (!blinksWhenPaused) {
            click(R.id.play);
            host.deliver();
        }
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        int shown = time.getVisibility();
        // After destroy, two more 500 ms ticks must leave the visibility as it was when the screen
        // closed.
        for (int tick = 0; tick < 2; tick++) {
            idle(500);
            assertEquals(shown, time.getVisibility());
        }
    }

    @Test
    public void theSeekBarShowsAndSeeksTheTrack() throws Exception {
        open();
        row(0).performClick();
        host.deliver();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // 125000 ms is the shadow player's duration, shown as 2:05.
        assertEquals(125000, bar.getMax());
        assertEquals("2:05", text(R.id.time_total));

        // A user change to 61000 ms seeks the player there, and the elapsed time reads 1:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        idle(0);
        assertEquals(61000, player.getPosition());
        assertEquals("1:01", text(R.id.time_current));
        // Playing on, both follow the player once a second.
        idle(3000);
        // After 3 s of playback the bar has moved past 62000, and the elapsed time is formatted
        // from the bar's own progress.
        assertTrue(bar.getProgress() > 62000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        open();
        // The button turns shuffle on, the menu turns it off, and the button turns it on again.
        // Each button tap is confirmed by a toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The modes must outlive the activity: after a fresh open, the toolbar menu shows shuffle
        // on and repeat all checked.
        controller.pause().stop().destroy();
        open();
        idle(100);
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void afterShuffleEachRowShowsTheTrackThatItsTapPlays() throws Exception {
        open();
        row(1).performClick();
        host.deliver();
        // Shuffling puts the playing track on top, so the order surely changes.
        click(R.id.indicator_shuffle);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Reads each row's title after the shuffle, scrolling so that rows below the screen are
        // laid out.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(100);
            shown.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Taps each row in turn and checks that the player plays the very title that row showed.
        for (int i = 0; i < shown.size(); i++) {
            list.scrollToPosition(i);
            idle(100);
            row(i).performClick();
            host.deliver();
            assertEquals(shown.get(i), player.getCurrentItem().title);
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Registers artist, album and year for the first track's asset, using the file descriptor
        // and byte range of name/file. The screen's own opening of the asset then finds these
        // tags.
        AssetFileDescriptor asset = app.getAssets().openFd(name + "/" + array("_track_files")[0]);
        DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1993");
        asset.close();
        open();
        pick(0, 6);
        // The lookup runs in the background, so the test waits until dialog 2 appears.
        idleUntil(() -> shadowOf(screen).getDialogById(2) != null);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals(array("_track_titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertLookupEnded();
        assertEquals("An Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("An Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1993", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void anAssetThatWillNotOpenOrNothingToLookUpEndsTheLookup() throws Exception {
        open();
        // A URI with no asset behind it makes the lookup fail to open the track.
        item(0).uri = "missing.ogg";
        pick(0, 6);
        idleUntil(() -> shadowOf(screen).getDialogById(3) == null);
        assertLookupEnded();
        // Audio232872 says so with a toast; the others show what the row tells.
        if (screenClass == Audio232872.class) {
            assertEquals(screen.getString(R.string.error_getting_track_info_failed), toast());
        } else {
            assertTrue(field("showingTrackInfo"));
        }

        // With the toast cleared, asking for dialog 3 directly must create no dialog. Audio232871,
        // Audio232875 and Audio232876 toast unable_to_get_track_info, Audio232872 toasts
        // no_track_info and Audio232874 toasts getting_track_info_failed. The other screens toast
        // nothing.
        ShadowToast.reset();
        screen.showDialog(3);
        idle(0);
        assertNull(shadowOf(screen).getDialogById(3));
        int said = Arrays.asList(Audio232871.class, Audio232875.class, Audio232876.class).contains(screenClass)
                ? R.string.unable_to_get_track_info : (screenClass == Audio232872.class) ? R.string.no_track_info
                : (screenClass == Audio232874.class) ? R.string.getting_track_info_failed : 0;
        assertEquals((said != 0) ? screen.getString(said) : null, toast());
    }

    @Test
    public void aDeadStreamIsRememberedAndNotAskedAgain() throws Exception {
        open();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The first row becomes a live stream whose server has no status page.
            AudioItem stream = item(0);
            stream.source = AudioItem.TrackType.STREAM;
            stream.uri = server.url("/stream");
            pick(0, 6);
            // The wait ends once the screen has stored the stream's URI in lastBadHtml and dialog
            // 3 is gone.
            idleUntil(() -> stream.uri.equals(field("lastBadHtml")) && shadowOf(screen).getDialogById(3) == null);
            // Audio232874 tells of it with a toast alone; the others show the stream's title.
            if (screenClass == Audio232874.class) {
                assertEquals(screen.getString(R.string.no_track_info), toast());
                assertFalse(field("showingTrackInfo"));
            } else {
                assertTrue(field("showingTrackInfo"));
            }

            // Setting showingTrackInfo to false lets the next pick show its result again.
            ReflectionHelpers.setField(screen, "showingTrackInfo", false); // the dialog was closed
            pick(0, 6);
            // The second pick starts no lookup for the remembered URI, yet the info is shown after
            // one idle.
            assertNull(task());
            idle(0);
            assertTrue(field("showingTrackInfo"));
        }
    }

    @Test
    public void setAsRingtoneSetsTheDefaultAndALiveStreamIsRefused() throws Exception {
        // Gives the app storage write permission, a GSM phone and mounted external storage before
        // the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        pick(0, 1);
        host.deliver();
        // Row 0 becomes the default ringtone, and the last MediaStore insert carries its title.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(array("_track_titles")[0], inserts.get(inserts.size() - 1)
                .getContentValues().getAsString(MediaStore.MediaColumns.TITLE));

        // Once the second row is a live stream, its pick is refused with a toast that names the
        // alarm sound.
        item(1).source = AudioItem.TrackType.STREAM;
        pick(1, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.alarm_sound)), toast());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        row(0).performClick();
        host.deliver();
        menu(R.id.share);
        // Share starts an ACTION_SEND activity whose text is listening_to, filled in with the
        // player's now-playing text.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, player.getNowPlayingText()),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() throws Exception {
        open();
        row(0).performClick();
        host.deliver();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), toast());
        // Stop resets the elapsed time to 0:00 and hides the first row's state indicator.
        menu(R.id.stop);
        host.deliver();
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void aDownloadFromTheRowMenuReachesTheCache() throws Exception {
        // This server is not a proxy; the track's URI points straight at it.
        try (LocalHttpServer server = new LocalHttpServer().serve("/a.mp3", "audio/mpeg", TRACK)) {
            open();
            AudioItem track = item(0);
            track.source = AudioItem.TrackType.FILE;
            track.uri = server.url("/a.mp3");
            // The row menu's download goes to the cache service, which deliver starts. The file at
            // getItemPath must then hold TRACK.
            pick(0, 12);
            host.deliver();
            assertTrue(cache.isCached(track.uri));
            assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getItemPath(track.uri)).toPath()));
        }
    }

    @Test
    public void withoutAPlaylistOrASelectedTrackTheScreenSaysSo() throws Exception {
        open();
        // Its id is the row count, one past the last position, so the selection finds no row. With
        // 5 rows, for example, the id is 5.
        RoboMenuItem gone = new RoboMenuItem(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        gone.setGroupId(4);
        screen.onContextItemSelected(gone);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
        controller.pause().stop().destroy();

        // A process killed while the playlist manager was loading leaves its status behind.
        app.getSharedPreferences("com.garbevik.thecranberries." + name + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), toast());
    }
}
