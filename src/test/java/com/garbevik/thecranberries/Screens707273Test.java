package com.garbevik.thecranberries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * What Audio232870, Audio232872 and Audio232873 do in their own way; the jobs they share with
 * the other screens are in the shared screen test.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens707273Test {
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    /** Serves the two binds each screen makes in onStart, and keeps their services alive. */
    private final ScreenHost host = new ScreenHost();

    @After
    public void restoreTmpdir() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void audio232872ClosesTheProgressDialogWhenThereIsNothingToRead() {
        Audio232872 screen = Robolectric.buildActivity(Audio232872.class).setup().get();
        firstRow(screen).uri = "missing.ogg";

        askTrackInfo(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.error_getting_track_info_failed), ShadowToast.getTextOfLatestToast());

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.no_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio232870RemembersADeadStreamAndDoesNotAskItAgain() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            Audio232870 screen = Robolectric.buildActivity(Audio232870.class).setup().get();
            AudioItem stream = deadStream(screen, server);

            askTrackInfo(screen);
            idleUntil(() -> screen.showingTrackInfo);
            assertEquals(stream.uri, screen.lastBadHtml);

            askTrackInfo(screen);
            assertNull(screen.trackInfoTask);
        }
    }

    @Test
    public void audio232873RemembersADeadStreamAndDoesNotAskItAgain() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            Audio232873 screen = Robolectric.buildActivity(Audio232873.class).setup().get();
            AudioItem stream = deadStream(screen, server);

            askTrackInfo(screen);
            idleUntil(() -> screen.showingTrackInfo);
            assertEquals(stream.uri, screen.lastBadHtml);

            askTrackInfo(screen);
            assertNull(screen.trackInfoLoader);
        }
    }

    /** The first row's "Track info" pick, as the context menu delivers it: group 6, item 0. */
    private static void askTrackInfo(Activity screen) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** The track shown in the screen's first row. */
    private static AudioItem firstRow(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(0);
    }

    /** Makes the first row a live stream whose server has no status page (404). */
    private static AudioItem deadStream(Activity screen, LocalHttpServer server) {
        AudioItem item = firstRow(screen);
        item.source = AudioItem.TrackType.STREAM;
        item.uri = server.url("/stream");
        return item;
    }

    /** Runs the main looper until the lookup's result has been shown (10 s at most). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
