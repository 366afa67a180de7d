/*
 * Tests pieces of the framework that the screens share. MetadataFetchTask reads a stream server's
 * status page from a loopback server, and SetRingtoneService copies an asset into the media store
 * and makes it the default ringtone. The rest cover the context menus of PlaylistAdapter rows and
 * the output of TimeFormatter. fetch runs the async task, waits up to ten seconds for its
 * background work, then idles the main looper so the listener callbacks run, and returns them as
 * strings in call order.
 */
package com.garbevik.thecranberries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Rules of the screen framework that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /** Runs the task and returns its callbacks in order, as "error url code" and "ready …". */
    private static List<String> fetch(String streamUrl) throws Exception {
        // Records each callback as it happens, so the result shows both the order and the count of
        // calls.
        final List<String> calls = new ArrayList<>();
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onTrackInfoReady(ResolvedTrack info) {
                // Compared by identity, so "ready empty" appears only when the task passes the
                // very instance that ResolvedTrack.empty() returns.
                calls.add(info == ResolvedTrack.empty() ? "ready empty" : "ready " + info.online + " "
                        + info.currentListeners + "/" + info.uniqueListeners + " " + info.peakListeners + " "
                        + info.maxListeners + " " + info.bitrate + " " + info.getSongTitle());
            }

            @Override
            public void onError(String html, int code) {
                calls.add("error " + html + " " + code);
            }
        });
        task.execute(streamUrl);
        // get blocks until the background work ends and throws a TimeoutException after ten
        // seconds; the result callbacks are still queued on the main looper.
        task.get(10, TimeUnit.SECONDS);
        // Without this idle, the listener would not yet have been called and the list would be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void metadataFetchTaskReadsTheShoutcastStatusOfTheStreamServer() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The task is given /stream but reads /7.html from the same server; the fields come in
            // the order current, online, peak, max, unique, bitrate, title.
            server.serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Zombie, live</body></html>"
                    .getBytes(StandardCharsets.ISO_8859_1));
            // Traced: 12 current, 1 online, 30 peak, 100 max, 25 unique, 128 bitrate; the title
            // keeps its comma, so splitting stops after six fields.
            assertEquals("[ready 1 12/25 30 100 128 Zombie, live]", fetch(server.url("/stream")).toString());
        }
    }

    @Test
    public void metadataFetchTaskReportsTheStreamUrlAndCodeThenTheEmptyTrack() throws Exception {
        String url;
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", "text/html", "<html>Not here</html>".getBytes(StandardCharsets.US_ASCII));
            url = server.url("/live");
            // A page without status fields gives onError with the stream url and code -3, followed
            // by the empty track.
            assertEquals("[error " + url + " -3, ready empty]", fetch(url).toString());
        }
        // The server is closed by now, so the same url gives code -1, again followed by the empty
        // track.
        assertEquals("[error " + url + " -1, ready empty]", fetch(url).toString());
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem item = new AudioItem();
        item.title = "Tone";
        item.uri = "tone_1.ogg";
        item.source = AudioItem.TrackType.ASSET;
        // The item goes in with the asset folder and the ringtone type the service needs to find
        // and register the file.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio232869")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The service's resolver numbers its first insert 1; the copy is written to this stream.
        Uri copy = Uri.parse("content://media/external_primary/audio/media/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Writes the resolver makes to that uri land in copied, so the copied bytes can be
        // counted.
        shadowOf(app.getContentResolver()).registerOutputStream(copy, copied);

        // handleIntent runs the service's work on the test thread, so everything below is already
        // done.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

        // Checks the exact number of bytes written to the media-store copy.
        assertEquals(2957, copied.size());
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent must be RINGTONE_SET.
        assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void rowMenuOffersTheCacheActionsOnlyForDownloadableTracks() {
        // Two rows: an asset and a "file" track at an http url.
        Playlist playlist = new Playlist.PlaylistExpander("Audio232869/list", "list").addTracks(
                new String[] { "tone_1.ogg", "http://example.com/a.mp3" }, new String[] { "A", "B" },
                new String[] { "", "" }, new String[] { "asset", "file" }).build();
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), null,
                new PlaylistAdapter.PlaylistContextListener() {
                    @Override
                    public void populateContextMenu(ContextMenu menu, int position) {
                        // Each row's menu gets one item in group 6, with the row position as its
                        // id, so the group list shows which groups the adapter adds.
                        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    }
                }, playlist, R.layout.audio_list_row_audio232869);
        // A themed context, so the row layout can resolve its theme attributes when inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Measure and layout create the row views; without them getChildAt would find no child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // The asset row shows only the listener's group, while the http file row also gets the
        // adapter's groups.
        assertEquals("[6]", groups(list, 0));
        assertEquals("[6, 12, 13, 14, 16, 17, 18, 19]", groups(list, 1));
    }

    private static String groups(RecyclerView list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        // Builds the menu through the row view's own path, as a long press would.
        list.getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item in a row's menu must carry that row's position as its id.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    @Test
    public void timeFormatterAddsHoursFromOneHourOn() {
        // A negative time prints as "0:00"; 3599999 ms truncates to 59:59, and 3600000 ms is the
        // first value to show hours.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }
}
