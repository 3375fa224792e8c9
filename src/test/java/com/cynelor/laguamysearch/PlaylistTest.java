/*
 * Tests Playlist, its expander and adapter, and Audio571694_PlaylistManager's load, save, expand
 * and cancel actions. run feeds one intent to the manager's onHandleIntent on the test thread and
 * idles the main looper so its broadcasts arrive. It then returns the stored status name followed
 * by the last dotted segment of each broadcast action, for example "FRESH PLAYLIST_LOADED". Other
 * tests build playlists with fixed and check advance, previous and shuffle under each repeat mode.
 * They also check a save and load round trip and a Parcel round trip, expand a remote M3U from a
 * local HTTP server, and lay out a RecyclerView with PlaylistAdapter.
 */
package com.cynelor.laguamysearch;

import static com.cynelor.laguamysearch.Audio571694_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.cynelor.laguamysearch.Playlist.AdvanceReason;
import com.cynelor.laguamysearch.Playlist.PlaylistExpander;
import com.cynelor.laguamysearch.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio571694_playlist.json";
    /**
     * One day in milliseconds, used as the load's maximum age.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private Audio571694_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Audio571694_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        for (String a : new String[]{BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String run(Intent intent) {
        // Cleared first so the returned string lists only this call's broadcasts.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored status is read after the broadcasts are delivered, so it reflects this call's
        // outcome.
        StringBuilder sb = new StringBuilder(getStoredStatus(app).name());
        for (Intent i : broadcasts) {
            sb.append(' ').append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return sb.toString();
    }

    private Intent load(long maxAge) {
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    // As the activity's expandPlaylist does it.
    private Intent expand() {
        PlaylistExpander e = new PlaylistExpander(app);
        e.key = "Audio571694/playlist_1011390_636870_571694";
        // An empty playlist with the bundled list's key is made current; the expand reads the four
        // resource arrays by id and saves the result to FILE.
        setCurrentPlaylist(e.build());
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio571694_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio571694_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio571694_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio571694_track_types)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static Playlist fixed(int n) {
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".ogg";
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        PlaylistExpander e = new PlaylistExpander(RuntimeEnvironment.getApplication());
        e.key = "k";
        // FIXED keeps the array entries as given, as fixedPlaylistKeepsTheArrayEntries shows.
        e.state = PlaylistExpander.ExpanderState.FIXED;
        e.setTracks(files, titles, descriptions, types);
        return e.build();
    }

    private static List<String> titles(Playlist p) {
        List<String> t = new ArrayList<>();
        for (AudioItem i : p.items) {
            t.add(i.title);
        }
        return t;
    }

    @Test
    public void firstStartExpandsAndSavesThenLoadsAndRefreshes() {
        assertTrue(Playlist.isExpandable(app));
        // With no file saved yet, the load reports NOT_FOUND.
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", run(load(DAY)));
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand()));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("[Morning Bell, Evening Chime, Low Hum, High Whistle]", titles(expanded).toString());
        // An asset track's path is the bare file name, and the playlist's folder is the asset
        // folder.
        assertEquals("low_hum.ogg", expanded.getItemPath(2));
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals(Playlist.ASSET_FOLDER, expanded.folder);
        assertEquals(0, expanded.getCurrentIndex());

        // Loading the file just saved is FRESH and gives a new instance with equal items.
        assertEquals("FRESH PLAYLIST_LOADED", run(load(DAY)));
        Playlist loaded = getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.items, loaded.items);

        // refresh: expanding again gives the same tracks, not twice as many
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand()));
        assertEquals(4, getCurrentPlaylist().size());
    }

    @Test
    public void fixedPlaylistKeepsTheArrayEntries() {
        Playlist p = fixed(3);
        assertEquals("[T0, T1, T2]", titles(p).toString());
        assertEquals("k", p.id);
        assertEquals(0, p.getCurrentIndex());
        // An index past the end gives null rather than throwing.
        assertNull(p.getItem(3));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist p = fixed(4);
        // Every field the file stores is set to a value other than its default, including a
        // shuffle order and artist and year on item 1.
        p.name = "Tones";
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        AudioItem tagged = p.getItem(1);
        tagged.artist = "Lagua Tone Ensemble";
        tagged.year = "2019";
        setCurrentPlaylist(p);
        assertEquals("SAVED PLAYLIST_SAVED", run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE)));
        assertEquals("FRESH PLAYLIST_LOADED", run(createLoadIntent(app, FILE)));
        Playlist q = getCurrentPlaylist();
        // Items and shuffle order survive the save and load, and an album that was never set stays
        // null.
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertNull(q.getItem(1).album);
        // The fields are joined into one string so that a single assertion checks them all.
        assertEquals("Tones|k|k|tracks|ALL_TRACKS|SHUFFLE|AUTOMATIC|2|Stopped",
                q.name + "|" + q.id + "|" + q.key + "|" + q.folder + "|" + q.repeatMode + "|" + q.shuffleMode
                        + "|" + q.expandMode + "|" + q.getCurrentIndex() + "|" + q.playerState);

        Parcel parcel = Parcel.obtain();
        tagged.writeToParcel(parcel, 0);
        // The read position must go back to the start before the item is read back.
        parcel.setDataPosition(0);
        assertEquals(tagged, AudioItem.CREATOR.createFromParcel(parcel));
    }

    /**
     * Rewrites the "timestamp" field of the saved JSON, so age checks need no waiting.
     */
    private void stamp(long timestamp) throws Exception {
        File f = app.getFileStreamPath(FILE);
        JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        o.put("timestamp", timestamp);
        Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void staleFutureAndBrokenFilesAreNotLoaded() throws Exception {
        setCurrentPlaylist(fixed(2));
        run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
        // 25 hours old exceeds one day, so the load reports STALE and the broadcast carries it as
        // EXTRA_STATUS.
        stamp(System.currentTimeMillis() - 25 * 3600000L);
        assertEquals("STALE PLAYLIST_NOT_LOADED", run(load(DAY)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        // A timestamp an hour in the future is also STALE.
        stamp(System.currentTimeMillis() + 3600000L);
        assertEquals("STALE PLAYLIST_NOT_LOADED", run(load(DAY)));
        // max age 0 loads whatever the age
        assertEquals("FRESH PLAYLIST_LOADED", run(load(0)));
        // An hour old is within the day, so the load is FRESH.
        stamp(System.currentTimeMillis() - 3600000L);
        assertEquals("FRESH PLAYLIST_LOADED", run(load(DAY)));

        // Text that is not a playlist gives ERROR_LOADING, and afterwards nothing is marked as
        // loading or expanding.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", run(load(DAY)));
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void cancelStopsLoading() {
        // A CANCEL received before the load makes that load end as CANCELLED_LOADING, with an
        // ERROR broadcast.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        assertEquals("CANCELLED_LOADING ERROR", run(load(DAY)));
    }

    private static void respond(HttpExchange x, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    @Test
    public void remotePlaylistIsFetchedAndAFailedOrCancelledOneGivesNone() throws Exception {
        // The expander is shared with the server handler, so the request itself can cancel it
        // while it is in flight.
        final PlaylistExpander cancelled = new PlaylistExpander("id", new ArrayList<AudioItem>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // #EXTINF gives the first entry its title, the relative song1.mp3 resolves against the
        // list's URL, the blank line is skipped, and the absolute URL without #EXTINF is titled by
        // its URL.
        server.createContext("/radio/list.m3u", x -> respond(x, "#EXTM3U\n#EXTINF:5,Remote One\nsong1.mp3\n\nhttp://127.0.0.1:1/abs.mp3\n"));
        // cancelled while its request runs
        server.createContext("/radio/cancel.m3u", x -> {
            cancelled.cancel();
            respond(x, "song1.mp3\n");
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
            String[] files = {base + "list.m3u", "morning_bell.ogg"};
            String[] texts = {"Radio", "Bell"};
            Playlist p = new PlaylistExpander("id", new ArrayList<AudioItem>())
                    .expand(files, texts, texts, new String[]{"playlist", "asset"}).build();
            // The remote list's entries replace its own row, ahead of the asset row.
            assertEquals("[Remote One, http://127.0.0.1:1/abs.mp3, Bell]", titles(p).toString());
            assertEquals(base + "song1.mp3", p.getItemPath(0));
            // A remote entry is streamable, and its source is not live.
            assertTrue(p.getItem(0).isRemote() && p.getItem(0).isStreamable() && !p.getItem(0).streamSource.isLive());

            PlaylistExpander e = new PlaylistExpander("id", new ArrayList<AudioItem>());
            String[] missing = {base + "missing.m3u"};
            // No context serves missing.m3u, so the server answers 404; build then returns null
            // and the expander is FAILED.
            assertNull(e.expand(missing, missing, missing, new String[]{"playlist"}).build());
            assertEquals(PlaylistExpander.ExpanderState.FAILED, e.state);

            String[] slow = {base + "cancel.m3u"};
            // Cancelled during its request, the expander builds null.
            assertNull(cancelled.expand(slow, slow, slow, new String[]{"playlist"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void advanceAndPreviousAtBothEndsByRepeatMode() {
        Playlist p = fixed(3);
        p.setCurrentIndex(2);
        // With OFF at the last track, both reasons return -1 and leave the index at 2, and
        // previous at 0 returns -1. Each call that returns a track moves the index to it, as the
        // later calls rely on.
        assertEquals(-1, p.advance(AdvanceReason.COMPLETED));
        assertEquals(-1, p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
        assertEquals(1, p.advance(AdvanceReason.COMPLETED));

        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // ONE_TRACK repeats on completion, but a manual advance from 2 wraps to 0, and previous
        // from 0 wraps to 2.
        assertEquals(2, p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.previous());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways; from index -1 a manual advance starts at 0, and an empty
        // list gives -1.
        assertEquals(0, p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());
        p.setCurrentIndex(-1);
        assertEquals(0, p.advance(AdvanceReason.MANUAL));
        assertEquals(-1, fixed(0).advance(AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndIsFollowed() {
        Playlist p = fixed(6);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> order = p.shuffleOrder;
        // The shuffle order starts with the current track 3 and holds all six indices once.
        assertEquals(3, (int) order.get(0));
        assertEquals(6, new HashSet<>(order).size());
        for (int i = 1; i < 6; i++) {
            assertEquals((int) order.get(i), p.advance(AdvanceReason.MANUAL));
        }
        // Under OFF the order's end gives -1; under ALL_TRACKS completion wraps to its start, 3,
        // and previous from there goes to its last entry.
        assertEquals(-1, p.advance(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(3, p.advance(AdvanceReason.COMPLETED));
        assertEquals((int) order.get(5), p.previous());

        // SHUFFLE set on a loaded playlist without an order: advance makes one
        Playlist q = fixed(4);
        q.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertTrue(q.advance(AdvanceReason.MANUAL) >= 0);
        assertEquals(4, new HashSet<>(q.shuffleOrder).size());
    }

    @Test
    public void rowsClickLongPressAndMarkTheCurrentTrack() {
        // A bare Activity hosts the RecyclerView, independent of the app's own screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        Playlist p = fixed(3);
        p.setCurrentIndex(1);
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        // The click and context-menu listeners only record the position, and whether a menu was
        // passed.
        rv.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> calls.add("menu " + position + " " + (menu != null)), p));
        activity.setContentView(rv);
        // Measuring and laying out by hand creates the three rows before getChildAt is used.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(2).performClick();
        rv.getChildAt(0).performLongClick();
        // A click on row 2 and a long press on row 0 reach the listeners with those positions and
        // a non-null menu.
        assertEquals("[click 2, menu 0 true]", calls.toString());
        TextView current = rv.getChildAt(1).findViewById(R.id.audio_row_title);
        TextView other = rv.getChildAt(0).findViewById(R.id.audio_row_title);
        assertEquals("T1", current.getText().toString());
        // The current row's title is bold and coloured differently from the other rows, whose
        // typeface is null or normal.
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
        assertTrue(other.getTypeface() == null || other.getTypeface().getStyle() == Typeface.NORMAL);
        assertNotEquals(current.getCurrentTextColor(), other.getCurrentTextColor());
    }
}
