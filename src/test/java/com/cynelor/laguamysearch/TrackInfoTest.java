/*
 * Tests the track-info dialog that context-menu group 6 opens: tags of asset tracks, the status of
 * a live SHOUTcast stream read from its 7.html page, how failed fetches are recorded and not
 * repeated, cancelling a fetch, and ShoutcastInfo.parse on its own. launch starts the activity and
 * waits until its playlist is loaded. serve starts a local HttpServer that counts requests in
 * hits. add appends items to the playlist, read by reflection. Fetches finish off the test thread,
 * so await polls while idling the main looper.
 */
package com.cynelor.laguamysearch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Seven comma fields: listeners 12, online 1, peak 30, max 100, unique 25, bitrate 128, then
     * the song, which may contain commas.
     */
    private static final String PAGE = "<html><body>12,1,30,100,25,128,Artist - Song, Live</body></html>";
    /**
     * Shared by every server a test starts, so counts add up across serve calls.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Each serve replaces this field, so tests stop earlier servers themselves; stopServer only
     * stops the last.
     */
    private HttpServer server;
    private Audio571694 activity;

    @Before
    public void launch() throws InterruptedException {
        DeviceMedia.install();
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Audio571694.class).setup().get();
        host.settle();
        // The playlist loads asynchronously, so tests would find no rows before it is set.
        await(() -> playlist() != null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndAnUntaggedOneItsTitle() throws Exception {
        // A tagged asset fills artist, album and year; the SHOUTcast row is hidden for
        // non-streams.
        showInfo(position("evening_chime.ogg"));
        assertEquals("Evening Chime", text(R.id.title_text));
        assertEquals("Lagua Tone Ensemble", text(R.id.artist_text));
        assertEquals("Search Signals", text(R.id.album_text));
        assertEquals("2019", text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
        assertTrue(text(R.id.description_text).startsWith("A fading chime"));
        closeInfo();

        // Untagged: the title and description come from the playlist item.
        showInfo(position("morning_bell.ogg"));
        assertEquals("Morning Bell", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.year_text));
        assertEquals("A plucked bell tone of three seconds.", text(R.id.description_text));
        closeInfo();

        // An asset that cannot be opened: title and description.
        showInfo(add("missing.ogg", AudioItem.StreamSource.ASSET));
        assertEquals("Added", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsStatusAndSong() throws Exception {
        // The item's URL is a stream path, yet hits shows the status came from /7.html on the same
        // host.
        String url = serve(200, PAGE, null) + "/;stream.mp3?type=.mp3";
        showInfo(add(url, AudioItem.StreamSource.STREAM));
        String nl = System.getProperty("line.separator");
        // The title row is the item's title, a blank line, then the song from the page.
        assertEquals("Added" + nl + nl + "Artist - Song, Live", text(R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (25 unique)" + nl + "Peak listeners: 30" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertNull(text(R.id.artist_text));
        assertEquals("A test track.", text(R.id.description_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void badStatusPageFailsAndIsNotFetchedAgain() throws Exception {
        // No line of seven numeric fields, so the page does not parse.
        String url = serve(200, "<html><body>Server busy</body></html>", null);
        int position = add(url, AudioItem.StreamSource.STREAM);
        failInfo(position, 1);
        // The failed URL is recorded in lastBadHtml, and the progress dialog is dismissed.
        assertEquals(url, activity.lastBadHtml);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Known bad: the item's title and description without a fetch.
        showInfo(position);
        assertEquals("Added", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        // hits stays 1: a known bad URL is not fetched again.
        assertEquals(1, hits.get());
        closeInfo();

        // An HTTP error status is recorded too; a network failure is not, so it is tried again.
        server.stop(0);
        String notFound = serve(404, "Not found", null);
        failInfo(add(notFound, AudioItem.StreamSource.STREAM), 2);
        assertEquals(notFound, activity.lastBadHtml);
        server.stop(0);
        failInfo(add(url, AudioItem.StreamSource.STREAM), 3);
        assertEquals(notFound, activity.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        // The handler waits on this latch, so the fetch is still running when the progress is
        // cancelled.
        CountDownLatch release = new CountDownLatch(1);
        String url = serve(200, PAGE, release);
        trackInfo(add(url, AudioItem.StreamSource.STREAM));
        // Waiting for the request to arrive makes sure the cancel hits an active fetch.
        await(() -> hits.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        release.countDown();
        // Gives the released fetch time to finish before its result, if any, is run on the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // After cancelling: no dialog, no task, no toast, and nothing recorded as bad.
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.infoTask);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void statusPageRules() {
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,0,5,32,2,64,</body></html>\n");
        // Markup and white space around the line are dropped; an offline stream has no title.
        assertEquals(0, info.online);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getSongTitle());
        // The title is the rest of the line, commas and all.
        assertEquals("A , B ,C", ShoutcastInfo.parse(" 1, 1,1,1,1,1, A , B ,C ").getSongTitle());
        // Fewer than seven fields, a field that is no number, or no line at all: not a status page.
        assertNull(ShoutcastInfo.parse("12,1,30,100,25"));
        assertNull(ShoutcastInfo.parse("12,1,thirty,100,25,128,Song"));
        assertNull(ShoutcastInfo.parse("<html><body></body></html>"));
    }

    /** A SHOUTcast server on 127.0.0.1 whose 7.html answers with the status and page, once release opens. */
    private String serve(int status, String page, CountDownLatch release) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                if (release != null) {
                    // Waits at most 10 seconds, then answers anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                byte[] body = page.getBytes(UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            // Closed in every case so the client is never left waiting.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private int position(String path) {
        for (int i = 0; i < playlist().size(); i++) {
            if (path.equals(playlist().getItem(i).path)) {
                return i;
            }
        }
        // Fails the test at once rather than showing info for a wrong row.
        throw new AssertionError(path + " is not in the playlist");
    }

    private int add(String path, AudioItem.StreamSource source) {
        // The new row goes at the end, so its position is size - 1.
        playlist().items.add(new AudioItem("Added", "A test track.", path, source));
        return playlist().size() - 1;
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /** The context menu's "Track info" on a row. */
    private void trackInfo(int position) {
        // The item id is the playlist position; group 6 is "Track info".
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private void showInfo(int position) throws InterruptedException {
        trackInfo(position);
        await(() -> activity.showingTrackInfo);
    }

    private void closeInfo() {
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void failInfo(int position, int toasts) throws InterruptedException {
        trackInfo(position);
        // Toast counts add up within a test, so the expected total grows with each failure.
        await(() -> ShadowToast.shownToastCount() == toasts);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with a 10 ms sleep, about 10 seconds, idling the main looper so
        // results posted from other threads are applied.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    /** A row's text in the track-info dialog, or null when the row is hidden. */
    private String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
