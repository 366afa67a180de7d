/*
 * Runs per screen, Audio232869 to Audio232876, each with its own "<screen>_PlaylistManager"
 * service looked up by name. The main test seeds the manager's static playlist slot and sends an
 * EXPAND intent that names the screen's string-array resources and asks for a save to a json file.
 * It then sends LOAD and checks the broadcasts and each loaded item against those arrays. A
 * loopback server acting as the HTTP proxy serves the podcast feed. A second test sends CANCEL
 * before EXPAND and expects one cancelled error and nothing else.
 */
package com.garbevik.thecranberries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's manager expands its arrays (podcast feed included), saves, then loads the file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's extras, including the STATUS extra of its broadcasts.
     */
    static final String EXTRA = "com.garbevik.thecranberries.PlaylistManager.extra.";
    /**
     * Two feed items; the second has no description, which shows up as "null" in the expected
     * items.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Example</title>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://example.com/podcast/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title>"
            + "<enclosure url=\"http://example.com/podcast/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * "{0}" puts the screen name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Inclusive bounds: eight screens.
        for (int n = 232869; n <= 232876; n++) {
            screens.add(new Object[] {"Audio" + n});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    /** Starts the intent as the system would and waits until the worker has handled it. */
    static void run(ServiceController<? extends Service> manager, Intent intent) {
        // Each start uses start id 1; the intent is only queued on the manager's worker thread
        // until the next step.
        manager.withIntent(intent).startCommand(0, 1);
        // Assumes the manager keeps its worker looper in mServiceLooper, as IntentService does;
        // idling it handles every queued intent.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).idle();
    }

    /** The action suffixes of the manager broadcasts sent so far, with their STATUS extra. */
    static List<String> broadcasts(Application app) {
        List<String> sent = new ArrayList<>();
        // Nothing is cleared, so the list holds every broadcast since the test began.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The greedy pattern strips through the last dot, so "x.y.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            sent.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        return sent;
    }

    static Intent expand(Application app, String screen, Class<?> manager) {
        Resources res = app.getResources();
        Intent intent = new Intent("com.garbevik.thecranberries." + screen + ".PlaylistManager.action.EXPAND",
                null, app, manager);
        // Each array is passed by resource id, looked up as "<screen>_track_<kind>"; a missing
        // array gives id 0.
        for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(EXTRA + array[0] + "_RES_ID",
                    res.getIdentifier(screen + "_track_" + array[1], "array", app.getPackageName()));
        }
        // The manager saves the expanded list under "<screen>_playlist.json", the name the LOAD
        // intent reads back.
        return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String[] array(String kind) {
        Resources res = app.getResources();
        return res.getStringArray(res.getIdentifier(screen + "_track_" + kind, "array", app.getPackageName()));
    }

    private Method slot(Class<?> manager, Class<?> returns, Class<?>... params) {
        // Takes the first static method with the given return and parameter types: the setter is
        // (Playlist) returning void, the getter takes nothing and returns Playlist.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(manager + " has no playlist slot");
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() throws Exception {
        Class<? extends Service> manager = Class.forName(getClass().getPackage().getName() + "."
                + screen + "_PlaylistManager").asSubclass(Service.class);
        Resources res = app.getResources();
        int types = res.getIdentifier(screen + "_track_types", "array", app.getPackageName());
        int files = res.getIdentifier(screen + "_track_files", "array", app.getPackageName());
        // Playlist.isExpandable must be true for Audio232875 and false for every other screen.
        assertEquals(screen.equals("Audio232875"), Playlist.isExpandable(app, types, files));

        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        // substring(5) drops "Audio", so "Audio232869" puts "232869" at the end of the key.
        seed.key = screen + "/playlist_715442_547916_" + screen.substring(5);
        slot(manager, void.class, Playlist.class).invoke(null, seed.build());
        Playlist expanded;
        // The server is the JVM's HTTP proxy inside this block, so requests for the example.com
        // feed are answered locally; close clears the proxy properties.
        try (LocalHttpServer server = new LocalHttpServer().asProxy()) {
            server.serve("/podcast/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
            ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
            run(controller, expand(app, screen, manager));
            // The playlist right after expansion is kept, to show that LOAD later installs a
            // different object.
            expanded = (Playlist) slot(manager, Playlist.class).invoke(null);
            // LOAD reads back the file that the EXPAND step saved.
            run(controller, new Intent("com.garbevik.thecranberries." + screen
                    + ".PlaylistManager.action.LOAD", null, app, manager)
                    .putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
        }

        // Exactly these three broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                broadcasts(app));
        Playlist loaded = (Playlist) slot(manager, Playlist.class).invoke(null);
        assertNotSame(expanded, loaded);
        // The loaded list keeps the seed's key as its id and the screen name as its folder.
        assertEquals(seed.key, loaded.id);
        assertEquals(screen, loaded.folder);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < res.getStringArray(types).length; i++) {
            // A "podcast" row expands into the feed's two items; any other row becomes one ASSET
            // item built from the resource arrays.
            if (res.getStringArray(types)[i].equals("podcast")) {
                expected.add("http://example.com/podcast/1.mp3 One First PODCAST");
                expected.add("http://example.com/podcast/2.mp3 Two null PODCAST");
            } else {
                expected.add(res.getStringArray(files)[i] + " " + array("titles")[i] + " "
                        + array("descriptions")[i] + " ASSET");
            }
        }
        List<String> actual = new ArrayList<>();
        for (int i = 0; i < loaded.size(); i++) {
            AudioItem item = loaded.getItem(i);
            actual.add(item.uri + " " + item.title + " " + item.description + " " + item.source);
        }
        assertEquals(expected, actual);
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
        Class<? extends Service> manager = Class.forName(getClass().getPackage().getName() + "."
                + screen + "_PlaylistManager").asSubclass(Service.class);
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = screen + "/playlist_715442_547916_" + screen.substring(5);
        slot(manager, void.class, Playlist.class).invoke(null, seed.build());
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        // CANCEL is queued first but not run; the run call below handles it and then the EXPAND.
        controller.withIntent(new Intent("com.garbevik.thecranberries." + screen
                + ".PlaylistManager.action.CANCEL", null, app, manager)).startCommand(0, 1);
        run(controller, expand(app, screen, manager));
        // The cancel makes the following EXPAND end in a single ERROR broadcast with status
        // CANCELLED_EXPANDING, with no expand or save broadcast.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts(app));
    }
}
