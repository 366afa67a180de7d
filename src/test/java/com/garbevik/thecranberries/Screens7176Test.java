package com.garbevik.thecranberries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Audio232871 and Audio232876 do in their own way: their track info runs through their
 * $16..$19 companions and the hooks those call. The jobs they share with the other screens are in
 * the shared screen test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens7176Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {Audio232871.class}, new Object[] {Audio232876.class});
    }

    private final Class<? extends Activity> screenClass;
    private Activity screen;
    // The binders hold their services weakly; the system would hold them strongly.
    private AudioService player;
    private AudioCacheService cache;

    public Screens7176Test(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    /** The screens bind both services in onStart; here they get the services' own binders. */
    @Before
    public void serveTheBinds() {
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent playerIntent = new Intent("com.garbevik.thecranberries.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerIntent, playerIntent.getComponent(), player.onBind(playerIntent));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(cacheIntent));
    }

    @Test
    public void theLookupEndsOnEveryPathAndADeadStreamIsNotAskedAgain() throws Exception {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioItem track = ((PlaylistAdapter) list.getAdapter()).getItem(0);

        // The tags are read ($17), then an asset that cannot be opened shows its own text ($18).
        askTrackInfoAndWait();
        assertNull(field("pendingTrackItem"));
        assertNull(field("trackInfoTask"));
        track.uri = "missing.ogg";
        askTrackInfoAndWait();
        assertNull(field("pendingTrackItem"));
        assertNull(shadowOf(screen).getDialogById(3));

        // With nothing to look up, the progress dialog closes and says so ($19).
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A stream without a status page is remembered ($16) and not asked again.
        try (LocalHttpServer server = new LocalHttpServer()) {
            track.source = AudioItem.TrackType.STREAM;
            track.uri = server.url("/stream");
            askTrackInfoAndWait();
            assertEquals(track.uri, field("lastBadHtml"));
            askTrackInfo();
            assertNull(field("trackInfoTask"));
        }
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(screen, name);
    }

    /** The first row's "Track info" pick, as the context menu delivers it: group 6, item 0. */
    private void askTrackInfo() {
        ReflectionHelpers.setField(screen, "showingTrackInfo", false);
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
    }

    /** Asks, then runs the main looper until the info dialog shows (10 s at most). */
    private void askTrackInfoAndWait() throws InterruptedException {
        askTrackInfo();
        for (int i = 0; i < 1000 && !this.<Boolean>field("showingTrackInfo"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(this.<Boolean>field("showingTrackInfo"));
    }
}
