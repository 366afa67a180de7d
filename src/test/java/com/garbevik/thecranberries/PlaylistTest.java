/*
 * Tests Playlist on its own and through two of the playlist manager services, under Robolectric.
 * Playlists are built with Playlist.PlaylistExpander, stepped with advance, previous and shuffle,
 * and written and read back through Playlist.PlaylistStore. The managers are started with intents,
 * and the test compares the broadcasts they send against expected lists. The intent extra prefix,
 * the broadcast capture, the run helper, the expand intent and the podcast FEED all come from
 * PlaylistManagerTest. The podcast tests place a seed playlist in the manager first, so they can
 * check that a failed or cancelled expansion leaves it in place.
 */
package com.garbevik.thecranberries;

import static com.garbevik.thecranberries.PlaylistManagerTest.EXTRA;
import static com.garbevik.thecranberries.PlaylistManagerTest.broadcasts;
import static com.garbevik.thecranberries.PlaylistManagerTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application serves as the context for saved files, intents and the broadcast
     * list.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of count asset tracks named t0.ogg, t1.ogg and so on, so tracks(3) holds
     * t0.ogg, t1.ogg and t2.ogg and tracks(0) is empty. The same name array fills all three string
     * columns of addTracks.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio232869/t", "t")
                .addTracks(files, files, files, types).build();
    }

    /**
     * Collects getUri for each position in order, so two orders can be compared as lists or as
     * sets.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist playlist = tracks(20);
        // Index 19 is the last of 20 tracks, so there is no item 20, and a manual advance returns
        // false and stays put.
        playlist.setCurrentIndex(19);
        assertNull(playlist.getItem(20));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(19, playlist.getCurrentIndex());
        // ONE_TRACK keeps an automatic advance on 19. ALL_TRACKS wraps 19 to 0, and previous wraps
        // 0 back to 19.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(19, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(19, playlist.getCurrentIndex());

        // same is a fresh, unshuffled copy of the same 20 tracks. After the shuffle the item at 5
        // is still the current one, but the order differs, so isSamePlaylist holds while
        // hasSameOrder and isEqualTo fail.
        Playlist same = tracks(20);
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        assertFalse(playlist.hasSameOrder(same));
        assertTrue(playlist.isSamePlaylist(same) && !playlist.isEqualTo(same));

        // The last track of a shuffled round starts a new random round.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(19);
        // round is the order before the wrap. After it, the order must differ, yet it must hold
        // exactly the same URIs.
        List<String> round = uris(playlist);
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(round.equals(uris(playlist)));
        assertEquals(new HashSet<>(round), new HashSet<>(uris(playlist)));
    }

    @Test
    public void storeKeepsTheWholePlaylist() throws Exception {
        // Sets every expander field and adds one asset and one live stream, so that each field,
        // the current index 1 and the Paused state must survive a save and a read.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio232869/p", "Songs");
        expander.description = "d";
        expander.author = "a";
        expander.category = "c";
        expander.version = "2";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.className = "Screen";
        Playlist playlist = expander.addTracks(new String[] {"a.ogg", "http://example.com/s"},
                new String[] {"A", "S"}, new String[] {"", "live"}, new String[] {"asset", "stream"})
                .build();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        new Playlist.PlaylistStore(playlist).save(app, "p.json");

        // A second, empty store opens the file and then reads it. Its timestamp must be the file's
        // modification time.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, "p.json");
        Playlist read = store.read(app);
        assertEquals(app.getFileStreamPath("p.json").lastModified(), store.timestamp);
        // folder is never set on the expander, yet it reads back as Audio232869, the id's part
        // before its slash. The last two values come from the stream at index 1.
        assertEquals(Arrays.asList("Audio232869/p", "Songs", "Audio232869", "d", "a", "c", "2",
                        "AUTOMATIC", "SHUFFLE", "ALL_TRACKS", "Paused", "Screen", "S", "live"),
                Arrays.asList(read.id, read.name, read.folder, read.description, read.author,
                        read.category, read.version, read.autoMode.name(), read.shuffleMode.name(),
                        read.repeatMode.name(), read.playerState.name(), read.className,
                        read.getCurrentItem().title, read.getCurrentItem().description));
        assertTrue(read.hasSameOrder(playlist) && read.getCurrentItem().source.isLive());
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // old.json is pushed 2 * 86400000 ms (two days) into the past. bad.json holds truncated
        // JSON, and none.json is never written.
        new Playlist.PlaylistStore(tracks(1)).save(app, "old.json");
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        ServiceController<Audio232869_PlaylistManager> manager =
                Robolectric.buildService(Audio232869_PlaylistManager.class).create();
        // The loop's order fixes the order of the expected broadcasts: missing, then stale, then
        // unreadable.
        for (String file : new String[] {"none.json", "old.json", "bad.json"}) {
            run(manager, new Intent("com.garbevik.thecranberries.Audio232869.PlaylistManager.action.LOAD",
                    null, app, Audio232869_PlaylistManager.class).putExtra(EXTRA + "FILENAME", file));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts(app));
    }

    @Test
    public void cancelStopsAPodcastExpansion() throws Exception {
        // An empty seed is set as the loaded playlist, so a cancelled expansion can be checked to
        // leave that very object in place.
        Playlist seed = tracks(0);
        Audio232875_PlaylistManager.setLoadedPlaylist(seed);
        ServiceController<Audio232875_PlaylistManager> manager =
                Robolectric.buildService(Audio232875_PlaylistManager.class).create();
        try (LocalHttpServer server = new LocalHttpServer().asProxy()) {
            // The feed is held back before its first episode until the server is released.
            server.serve("/podcast/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.getBytes("UTF-8"),
                    PlaylistManagerTest.FEED.indexOf("<item>"));
            manager.withIntent(PlaylistManagerTest.expand(app, "Audio232875",
                    Audio232875_PlaylistManager.class)).startCommand(0, 1);
            // awaitHeld confirms that the feed request has reached the hold before CANCEL is
            // started as a second command.
            assertTrue(server.awaitHeld());
            manager.withIntent(new Intent("com.garbevik.thecranberries.Audio232875.PlaylistManager.action.CANCEL",
                    null, app, Audio232875_PlaylistManager.class)).startCommand(0, 2);
            // The cancel did not wait for the rest of the feed, and the expansion stops at its next piece.
            assertTrue(server.release());
            // Idles the service's own looper, read through its mServiceLooper field, so the queued
            // expansion work runs to its end.
            shadowOf(ReflectionHelpers.<Looper>getField(manager.get(), "mServiceLooper")).idle();
        }
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts(app));
        assertSame(seed, Audio232875_PlaylistManager.getLoadedPlaylist());
        // No episode was read.
        assertEquals(-1, ReflectionHelpers.<Playlist.PlaylistExpander>getField(manager.get(), "playlistExpander")
                .build().indexOfUri("http://example.com/podcast/1.mp3"));
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansionAndKeepsTheSavedList() throws Exception {
        // Saves a playlist under the manager's file name and keeps its bytes, so the test can
        // prove the failed expansion wrote nothing over it.
        new Playlist.PlaylistStore(tracks(1)).save(app, "Audio232875_playlist.json");
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("Audio232875_playlist.json").toPath());
        Playlist seed = tracks(0);
        Audio232875_PlaylistManager.setLoadedPlaylist(seed);
        ServiceController<Audio232875_PlaylistManager> manager =
                Robolectric.buildService(Audio232875_PlaylistManager.class).create();
        // The server serves no feed, so it answers 404.
        try (LocalHttpServer server = new LocalHttpServer().asProxy()) {
            run(manager, PlaylistManagerTest.expand(app, "Audio232875", Audio232875_PlaylistManager.class));
        }
        // The manager broadcasts only an expansion error, and both the loaded playlist and the
        // saved file stay as they were.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts(app));
        assertSame(seed, Audio232875_PlaylistManager.getLoadedPlaylist());
        assertArrayEquals(saved, Files.readAllBytes(app.getFileStreamPath("Audio232875_playlist.json").toPath()));
    }
}
