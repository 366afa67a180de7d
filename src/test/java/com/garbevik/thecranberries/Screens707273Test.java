package com.garbevik.thecranberries;

import static com.garbevik.thecranberries.ScreenHost.askTrackInfo;
import static com.garbevik.thecranberries.ScreenHost.deadStream;
import static com.garbevik.thecranberries.ScreenHost.firstRow;
import static com.garbevik.thecranberries.ScreenHost.idleUntil;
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
}
