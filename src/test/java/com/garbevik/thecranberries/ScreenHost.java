package com.garbevik.thecranberries;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does around a running screen, and no more: it serves the two binds every screen
 * makes in onStart with real services, and hands the intents a screen starts to their services.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    // The binders hold their services weakly; the system would hold them strongly.
    final AudioService player = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache;
    private final Intent playerBind = new Intent(
            "com.garbevik.thecranberries.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    ScreenHost() {
        // Android points java.io.tmpdir at the app's cache folder before it creates a service.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                playerBind.getComponent(), player.onBind(playerBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, cacheBind.getComponent(), cache.onBind(cacheBind));
    }

    /** Hands each intent the screen started to its service, then runs the main looper. */
    void deliver() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (intent.filterEquals(playerBind) || intent.filterEquals(cacheBind)) {
                continue; // Robolectric lists the binds too; a bind starts nothing.
            } else if (service.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                ServiceController<? extends IntentService> worker = Robolectric.buildService(
                        Class.forName(service).asSubclass(IntentService.class), intent).create().startCommand(0, 1);
                shadowOf(ReflectionHelpers.<Looper>getField(worker.get(), "mServiceLooper")).idle();
                worker.destroy();
            }
            idle(0);
        }
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first row's "Track info" pick, as the context menu delivers it: group 6, item 0. */
    static void askTrackInfo(Activity screen) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** The track shown in the screen's first row. */
    static AudioItem firstRow(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(0);
    }

    /** Makes the first row a live stream whose server has no status page (404). */
    static AudioItem deadStream(Activity screen, LocalHttpServer server) {
        AudioItem item = firstRow(screen);
        item.source = AudioItem.TrackType.STREAM;
        item.uri = server.url("/stream");
        return item;
    }

    /** Runs the main looper until a background task's result has been shown (10 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
