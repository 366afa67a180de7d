/*
 * Tests the audio cache service end to end under Robolectric. Each test sends an action intent to
 * the service, starts the worker service that the cache then asks for, and drains that worker's
 * looper and the main looper. It then checks the item's state, the file on disk and the last
 * broadcast of a given name. setUp points java.io.tmpdir at the app's cache folder, starts a
 * loopback server holding the track and builds the service; tearDown stops the server and restores
 * tmpdir. The service is read from its binder's serviceRef, so assertions see the instance that
 * handles the intents.
 */
package com.garbevik.thecranberries;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.garbevik.thecranberries.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Drives AudioCacheService through its intents and its binding. The workers it starts are run as
 * Android would run them, each IntentService on its own looper thread, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by action, extra and broadcast names; for example, send("DOWNLOAD",
     * "FROM_URI", url) builds the action P + "AudioCache.action.DOWNLOAD" with the extra P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.garbevik.thecranberries.";
    /**
     * Body the server returns for /a.mp3; the cached file is compared with it byte for byte.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, so tearDown can put back the value that setUp
     * replaces.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private LocalHttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir at the app's cache folder before it creates the service.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // serve returns the server itself, so chaining keeps the reference; with no head argument
        // the whole body is sent without holding anything back.
        server = new LocalHttpServer().serve("/a.mp3", "audio/mpeg", TRACK);
        // Runs after the property change, so the service is created in the same order as on a
        // device.
        startCache();
    }

    @After
    public void tearDown() {
        // close also releases any held answer, so a worker blocked on a slow body is not left
        // waiting.
        server.close();
        // Restoring the property keeps the cache folder from leaking into later test classes in
        // the same JVM.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** A fresh service, reached through its binder as the screens reach it. */
    private void startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cast assumes onBind returns a ServiceBinder; any other binder type fails here with a
        // ClassCastException.
        cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void send(String action, String extra, String value) {
        // Every send reuses the same controller with flags 0 and start id 1, so each intent
        // reaches the one service instance that the assertions read.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
    }

    /** Starts the next worker the cache asked for. */
    private ServiceController<? extends IntentService> startWorker() throws Exception {
        // Takes the oldest started-service intent not yet taken; if the cache started nothing,
        // this is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        // The worker class comes from the intent's component, so the test follows whichever worker
        // the cache chose; asSubclass throws if it is not an IntentService.
        return Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class), intent).create().startCommand(0, 1);
    }

    /** Waits until the worker has handled all its intents, then delivers its broadcasts. */
    private void finish(ServiceController<? extends IntentService> worker) {
        // An IntentService handles intents on its own thread, whose looper it keeps in
        // mServiceLooper; idling that looper runs every queued onHandleIntent before the service
        // is destroyed.
        shadowOf(ReflectionHelpers.<Looper>getField(worker.get(), "mServiceLooper")).idle();
        // Destroyed only after its queue is drained, so quitting the looper drops no pending work.
        worker.destroy();
        // Whatever the worker posted to the main thread, such as broadcast delivery, runs only
        // when the main looper is idled.
        shadowOf(getMainLooper()).idle();
    }

    private void runWorker() throws Exception {
        finish(startWorker());
    }

    private void awaitStatus(String url, CacheState status) throws InterruptedException {
        // Enum constants are unique, so comparing by identity is exact.
        ScreenHost.idleUntil(() -> cache.getItemStatus(url) == status);
    }

    private Intent lastBroadcast(String action) {
        // Later matches overwrite earlier ones, so the newest broadcast wins; with no match it
        // returns null, and the caller's getStringExtra fails the test.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheOnce() throws Exception {
        String url = server.url("/a.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // The DOWNLOAD intent only makes the cache start a worker; the fetch itself happens here.
        runWorker();

        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(cache.isCached(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));

        // The url is cached now, so the cache answers at once without starting a worker, and the
        // queue of started services stays empty.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(url, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerIsRefusedWithItsUrlAndMessage() throws Exception {
        // The page is added to the same server under /page; the text/html content type is what the
        // refusal message must name.
        String url = server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes()).url("/page");
        send("DOWNLOAD", "FROM_URI", url);
        runWorker();

        assertEquals(CacheState.ERROR, cache.getItemStatus(url));
        Intent error = lastBroadcast("ERROR");
        // The error broadcast carries the url under FILE, not under FROM_URI.
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(url));
        // Neither the cache flag nor a partial file is left behind.
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The server holds back the second half until the cancel has been given.
        String url = server.serve("/slow.mp3", "audio/mpeg", new byte[100], 50).url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // The worker is started but its looper is not drained, so the download runs on the worker
        // thread while the test continues.
        ServiceController<? extends IntentService> downloader = startWorker();
        // The server holds back the last 50 of the 100 bytes, so the download cannot finish before
        // the status reads DOWNLOADING.
        awaitStatus(url, CacheState.DOWNLOADING);

        // The cancel makes the cache start one more service intent, which the next line takes from
        // the queue.
        cache.cancelDownload(url);
        // It is delivered to the running downloader with start id 2, as the system delivers a
        // second start to a live service.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the held half go out, so the worker's read is not left blocked for the server's
        // 30-second limit.
        server.release();
        finish(downloader);

        // After the cancel, the status is CANCELLED and no partial file remains.
        assertEquals(CacheState.CANCELLED, cache.getItemStatus(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = server.url("/a.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        runWorker();
        File file = new File(cache.getItemPath(url));

        send("DELETE", "FROM_URI", url);
        // Once the delete has run, the item's status goes back to READY rather than the item
        // vanishing.
        awaitStatus(url, CacheState.READY);

        assertEquals(url, lastBroadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedCacheIsRestoredInAFreshService() throws Exception {
        String url = server.url("/a.mp3");
        // The file does not exist yet: it loads as an empty cache.
        send("LOAD_CACHE", "FILENAME", "t_cache.dat");
        // The worker loads the missing file as an empty cache, so the later download is the only
        // entry.
        runWorker();
        assertEquals("t_cache.dat", lastBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        send("DOWNLOAD", "FROM_URI", url);
        runWorker();
        // A value set by hand, distinct from anything the download would leave, proves the saved
        // file carries progress.
        cache.setItemProgress(url, 1234);
        send("SAVE_CACHE", "FILENAME", "t_cache.dat");
        runWorker();
        assertEquals("t_cache.dat", lastBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = cache.getItemPath(url);
        // The first service is destroyed and leftover started intents are cleared, so startWorker
        // cannot pop an intent meant for the old instance.
        controller.destroy();
        shadowOf(app).clearStartedServices();

        startCache();
        // A fresh service knows nothing of the url, so the state checked below can only come from
        // the saved file.
        assertFalse(cache.hasItem(url));
        send("LOAD_CACHE", "FILENAME", "t_cache.dat");
        runWorker();

        assertTrue(cache.isCached(url));
        // The reloaded item points at the same file path, with its status and progress as saved.
        assertEquals(path, cache.getItemPath(url));
        assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(url));
        assertEquals(1234, cache.getItem(url).progress);
    }
}
