package com.garbevik.thecranberries;

import static com.garbevik.thecranberries.ScreenHost.askTrackInfo;
import static com.garbevik.thecranberries.ScreenHost.deadStream;
import static com.garbevik.thecranberries.ScreenHost.firstRow;
import static com.garbevik.thecranberries.ScreenHost.idle;
import static com.garbevik.thecranberries.ScreenHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * What Audio232874 and Audio232875 do in their own way; the jobs they share with the other
 * screens are in the shared screen test.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens7475Test {
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private ScreenHost host;

    @Before
    public void host() {
        host = new ScreenHost();
    }

    @After
    public void restoreTmpdir() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void audio232875ExpandsItsPodcastRefreshesAndDownloadsAnEpisode() throws Exception {
        byte[] episode = "ID3 an episode".getBytes();
        try (LocalHttpServer server = new LocalHttpServer().asProxy()) {
            Audio232875 screen = expanded(server.serve("/podcast/1.mp3", "audio/mpeg", episode));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), PlaylistManagerTest
                    .broadcasts(host.app).stream().filter(b -> b.startsWith("PLAYLIST_")).limit(2).collect(Collectors.toList()));
            RecyclerView list = screen.findViewById(R.id.recycler);
            AudioItem episodeOne = ((PlaylistAdapter) list.getAdapter()).getItem(2);
            assertEquals("One", episodeOne.title);

            // The refresh menu expands the arrays again, with the spinner turning until it is done.
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            screen.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.deliver();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(4, list.getAdapter().getItemCount());

            // An episode's row menu offers the cache actions; "Download" fetches it.
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            list.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
            MenuItem download = null;
            for (int i = 0; i < menu.size(); i++) {
                download = (menu.getItem(i).getGroupId() == 12) ? menu.getItem(i) : download;
            }
            assertEquals(screen.getString(R.string.audio_context_menu_download), download.getTitle());
            screen.onContextItemSelected(download);
            host.deliver();
            assertTrue(host.cache.isCached(episodeOne.uri));
            assertArrayEquals(episode, Files.readAllBytes(new File(host.cache.getItemPath(episodeOne.uri)).toPath()));
        }
    }

    @Test
    public void audio232874TellsOfADeadStreamWithAToastAndDoesNotAskItAgain() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            Audio232874 screen = Robolectric.buildActivity(Audio232874.class).setup().get();
            AudioItem stream = deadStream(screen, server);

            askTrackInfo(screen);
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(screen.getString(R.string.no_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(stream.uri, screen.lastBadHtml);
            assertNull(shadowOf(screen).getDialogById(3));
            assertFalse(screen.showingTrackInfo);

            askTrackInfo(screen);
            assertNull(screen.trackInfoTask);
            idleUntil(() -> screen.showingTrackInfo);
        }
    }

    @Test
    public void audio232875RemembersADeadStreamThroughItsListener() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().asProxy()) {
            Audio232875 screen = expanded(server);
            AudioItem stream = deadStream(screen, server);

            askTrackInfo(screen);
            idleUntil(() -> screen.showingTrackInfo);
            assertEquals(stream.uri, screen.lastBadHtml);

            screen.showingTrackInfo = false;
            askTrackInfo(screen);
            assertNull(screen.trackInfoTask);
            idleUntil(() -> screen.showingTrackInfo);
        }
    }

    /** The tag lookup, an asset that will not open and an empty request all end the lookup. */
    @Test
    public void audio232875EndsTheLookupOnEveryPath() throws Exception {
        Audio232875 screen;
        try (LocalHttpServer server = new LocalHttpServer().asProxy()) {
            screen = expanded(server);
        }
        askTrackInfo(screen);
        idleUntil(() -> screen.showingTrackInfo);
        assertNull(screen.pendingTrackInfoItem);
        assertNull(screen.trackInfoTask);

        screen.showingTrackInfo = false;
        firstRow(screen).uri = "missing.ogg";
        askTrackInfo(screen);
        idleUntil(() -> screen.showingTrackInfo);
        assertNull(screen.pendingTrackInfoItem);
        assertNull(shadowOf(screen).getDialogById(3));

        screen.showDialog(3);
        idle(0);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Audio232875 after its first start: LOAD finds no saved playlist, so the screen asks for
     * EXPAND, which fetches the podcast feed through the server.
     */
    private Audio232875 expanded(LocalHttpServer server) throws Exception {
        server.serve("/podcast/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.getBytes("UTF-8"));
        Audio232875 screen = Robolectric.buildActivity(Audio232875.class).setup().get();
        host.deliver();
        return screen;
    }
}
