package com.garbevik.thecranberries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio232875 does in its own way; the jobs it shares with the other screens are in the
 * shared screen test.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens75Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void audio232875ExpandsItsPodcastRefreshesAndDownloadsAnEpisode() throws Exception {
        byte[] episode = "ID3 an episode".getBytes();
        try (LocalHttpServer server = new LocalHttpServer().asProxy()) {
            // After its first start LOAD finds no saved playlist, so the screen asks for EXPAND,
            // which fetches the podcast feed through the server.
            server.serve("/podcast/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.getBytes("UTF-8"))
                    .serve("/podcast/1.mp3", "audio/mpeg", episode);
            Audio232875 screen = Robolectric.buildActivity(Audio232875.class).setup().get();
            host.deliver();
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
}
