package com.garbevik.thecranberries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
}
