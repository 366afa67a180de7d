package com.garbevik.thecranberries;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does around a running screen, and no more: it serves the two binds every screen
 * makes in onStart with real services, and hands the intents a screen starts to their services.
 * A test holds it as a rule, which puts java.io.tmpdir back after the test.
 */
final class ScreenHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    // The binders hold their services weakly; the system would hold them strongly.
    AudioService player;
    AudioCacheService cache;
    private final Intent playerBind = new Intent(
            "com.garbevik.thecranberries.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    @Override
    protected void before() {
        // Android points java.io.tmpdir at the app's cache folder before it creates a service.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                playerBind.getComponent(), player.onBind(playerBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, cacheBind.getComponent(), cache.onBind(cacheBind));
    }

    @Override
    protected void after() {
        System.setProperty("java.io.tmpdir", tmpdir);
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

    /** Runs the main looper until a background task's result has been shown (30 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
