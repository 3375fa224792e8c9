/*
 * Tests AudioService playback and the Audio571694 activity under Robolectric. ShadowMediaPlayer
 * gives every source ten seconds of length, or no media info at all while failing is set. setUp
 * records each state, error or track-change broadcast into events: the STATE extra if present,
 * else ERROR_MESSAGE, else "track". The activity tests drive an AndroidHost and call settle after
 * each step before asserting. The service-only tests build AudioService directly, send it action
 * intents through send, and advance the main looper clock with idle so that a track's ten seconds
 * run out.
 */
package com.cynelor.laguamysearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cynelor.laguamysearch.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the player's action names, such as PLAY, PAUSE, NEXT and PREV.
     */
    private static final String A = "com.cynelor.laguamysearch.audio.action.";
    private static final String X = "com.cynelor.laguamysearch.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * While true, the media info provider returns null for every source, so the next track cannot
     * be played.
     */
    private boolean failing;

    @Before
    public void setUp() {
        DeviceMedia.install();
        // MediaInfo(10000, 0) is ten seconds of duration with no preparation delay, so prepare
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> failing ? null : new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "ERROR", "TRACK_CHANGED"}) {
            filter.addAction("com.cynelor.laguamysearch.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "STATE");
                String error = intent.getStringExtra(X + "ERROR_MESSAGE");
                // Track-change broadcasts carry neither extra, so they are recorded as "track".
                events.add(state != null ? state : error != null ? error : "track");
            }
        }, filter);
    }

    private static Playlist playlist(String id, int tracks) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = id;
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://127.0.0.1/" + i + ".ogg";
            titles[i] = "T" + i;
            types[i] = "url";
        }
        expander.setTracks(files, titles, titles, types);
        return expander.build();
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock and runs delayed tasks such as a track's completion;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(AudioService service, String action, int index) {
        // Actions that need no track pass -1 as TRACK_INDEX.
        service.onStartCommand(new Intent(A + action).putExtra(X + "TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private String text(Audio571694 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(Audio571694 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The job through the activity: tap a row, pause, next, previous, stop, a failing source. */
    @Test
    public void playsTheTappedTrackThroughTheActivity() {
        AndroidHost host = new AndroidHost(app);
        Audio571694 activity = Robolectric.buildActivity(Audio571694.class).setup().get();
        host.settle();
        AudioService service = host.service(AudioService.class);

        // Row 0 of the bundled list is "Morning Bell"; its ten-second length shows as "0:10".
        activity.onItemClick(0);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Morning Bell", text(activity, R.id.track_title));
        assertEquals("0:10", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        assertFalse(shadowOf(service).isForegroundStopped());
        // The foreground notification's content intent carries fromNotification true, so a tap on
        // it can be told apart from a normal launch.
        assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()
                .getBooleanExtra("fromNotification", false));

        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(service.isPaused());
        assertTrue(shown(activity, R.id.play));

        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Chime", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // Stop clears the track, resets the current time to "0:00" and brings the play button
        // back.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertFalse(service.hasTrack());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(shown(activity, R.id.play));

        // With failing set, the next source has no media info; playback ends Stopped and the title
        // shows "Cannot play" followed by the track name.
        failing = true;
        activity.onItemClick(1);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Cannot play Evening Chime", text(activity, R.id.track_title));
    }

    /** A refresh under a playing track keeps that track current in the new list; next follows it. */
    @Test
    public void refreshUnderAPlayingTrackKeepsItCurrent() {
        AndroidHost host = new AndroidHost(app);
        Audio571694 activity = Robolectric.buildActivity(Audio571694.class).setup().get();
        host.settle();
        AudioService service = host.service(AudioService.class);
        // Row 2 plays; after refresh the playlist is a new instance but row 2 is still current, so
        // next goes to row 3, "High Whistle".
        activity.onItemClick(2);
        host.settle();
        Playlist before = service.getPlaylist();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertNotSame(before, service.getPlaylist());
        assertSame(Audio571694_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("High Whistle", text(activity, R.id.track_title));
    }

    /** A launch's AutoPlayTrack plays once; a rotation does not start it again. */
    @Test
    public void launchTrackPlaysOnceNotOnRotation() {
        AndroidHost host = new AndroidHost(app);
        // AutoPlayTrack 1 makes the launch play row 1; next then moves to row 2.
        Intent launch = new Intent(app, Audio571694.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio571694> controller = Robolectric.buildActivity(Audio571694.class, launch).setup();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        controller.get().findViewById(R.id.next).performClick();
        host.settle();

        // recreate runs the activity again with the same launch intent; the index staying at 2
        // shows the autoplay was not repeated.
        controller.recreate();
        host.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Low Hum", text(controller.get(), R.id.track_title));
    }

    /** "Go to current track" scrolls a long list to the playing row; with none it says so. */
    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() {
        AndroidHost host = new AndroidHost(app);
        Audio571694 activity = Robolectric.buildActivity(Audio571694.class).setup().get();
        host.settle();
        // A 40-track list is made current and announced, so the activity rebinds its rows to it.
        Audio571694_PlaylistManager.setCurrentPlaylist(playlist("long", 40));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio571694_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        host.settle();
        activity.onItemClick(30);
        host.settle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the top takes row 30 out of the laid-out views, which the following
        // assertion confirms.
        list.scrollToPosition(0);
        host.settle();
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.settle();
        // A non-null view at position 30 means the menu item scrolled the list far enough to lay
        // that row out, with no toast shown.
        assertNotNull(((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(30));
        assertNull(ShadowToast.getLatestToast());

        // An empty list has no current track, so the same menu item shows the no_current_track
        // toast instead.
        Audio571694_PlaylistManager.setCurrentPlaylist(playlist("empty", 0));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio571694_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** A track's end follows the repeat mode; next and previous move by hand. */
    @Test
    public void advancesAtTheEndOfATrackByTheRepeatMode() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist p = playlist("p", 3);
        service.setPlaylist(p);

        send(service, "PLAY", 1);
        // Playing a new track broadcasts Preparing, then the track change, then Playing.
        assertEquals("[Preparing, track, Playing]", events.toString());
        // Ten seconds later track 1 has ended and playback has gone on to track 2.
        idle(10000);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays track 2 at its end.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        idle(10000);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last track to 0; PREV from 0 wraps to 2, and NEXT from 2 back
        // to 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        idle(10000);
        assertEquals(0, p.getCurrentIndex());
        send(service, "PREV", -1);
        assertEquals(2, p.getCurrentIndex());
        send(service, "NEXT", -1);
        assertEquals(0, p.getCurrentIndex());

        // With OFF, PREV at the first track does nothing and sends no broadcast.
        service.setRepeatMode(RepeatMode.OFF);
        events.clear();
        send(service, "PREV", -1);
        assertEquals(0, p.getCurrentIndex());
        assertEquals("[]", events.toString());
        send(service, "PLAY", 2);
        // NEXT at the last track stays on track 2.
        send(service, "NEXT", -1);
        assertEquals(2, p.getCurrentIndex());
        send(service, "PAUSE", -1);
        // PLAY for the paused track resumes it, giving only Playing, with no new Preparing or
        // track change.
        send(service, "PLAY", 2);
        assertEquals("[Preparing, track, Playing, Paused, Playing]", events.toString());
        // With OFF, the end of the last track stops playback, sets the playlist's own playerState
        // to Stopped and clears the track.
        idle(10000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(AudioService.PlayerState.Stopped, p.playerState);
        assertFalse(service.hasTrack());
    }

    /** A source that fails while preparing (the activity's test covers one that cannot be opened). */
    @Test
    public void sourceFailingToPrepareSendsError() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist("p", 2));
        // A preparation delay of -1 means the shadow player never finishes preparing, so the error
        // can be injected while it is still preparing.
        ShadowMediaPlayer.MediaInfo never = new ShadowMediaPlayer.MediaInfo(10000, -1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/1.ogg"), never);
        ShadowMediaPlayer[] made = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the player the service makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = shadow);
        send(service, "PLAY", 1);
        // Error extra -1004 is MediaPlayer's MEDIA_ERROR_IO, with what 1 being
        // MEDIA_ERROR_UNKNOWN.
        made[0].invokeErrorListener(1, -1004);
        idle(0);
        // The failure stops playback first, then sends "Cannot play" with the track title.
        assertEquals("[Preparing, track, Stopped, Cannot play T1]", events.toString());
        assertFalse(service.isPlaying());
    }

    /** A downloaded track plays from its cache file; one not downloaded streams from its URL. */
    @Test
    public void playsADownloadedTrackFromItsFile() {
        // A map registered as audio_cache.dat marks track 0 as downloaded at /cache/0.ogg.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath("http://127.0.0.1/0.ogg", "/cache/0.ogg");
        cache.setDownloaded("http://127.0.0.1/0.ogg", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist("p", 2));
        List<ShadowMediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        send(service, "PLAY", 0);
        assertEquals(DataSource.toDataSource("/cache/0.ogg"), made.get(0).getDataSource());
        assertFalse(service.isStreaming());
        // Track 1 is not in the map, so it plays from its URL and counts as streaming.
        send(service, "NEXT", -1);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/1.ogg"), made.get(1).getDataSource());
        assertTrue(service.isStreaming());
        // The map is unregistered so that later tests find no cache.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * The autoplay PLAY intent for a playlist the service lacks sends its load intent; the
     * manager loads the file and the service plays the asked track.
     */
    @Test
    public void autoplayAfterThePlaylistLoads() throws IOException {
        // The saved playlist has three tracks and an id that differs from the one the service
        // holds.
        Playlist saved = playlist("Audio571694/list", 3);
        try (DataOutputStream os = new DataOutputStream(app.openFileOutput("Audio571694_playlist.json", 0))) {
            new Playlist.PlaylistFileStore(saved).write(os);
        }
        AndroidHost host = new AndroidHost(app);
        AudioService service = host.service(AudioService.class);
        // Because the service's playlist id does not match PLAYLIST_ID, PLAY fires the
        // PendingIntent that loads the file, and then plays track 2 from the loaded playlist.
        service.setPlaylist(playlist("other", 1));
        Intent load = Audio571694_PlaylistManager.createLoadIntent(app, "Audio571694_playlist.json");
        Intent play = new Intent(A + "PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", "Audio571694/list")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        app.startService(play);
        host.settle();
        assertEquals("Audio571694/list", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("T2", service.getTrackTitle());

        // Once the activity has taken over (setStartPlaying(false)), the load plays nothing.
        service.setPlaylist(playlist("other", 1));
        events.clear();
        // setStartPlaying(false) comes after PLAY but before settle lets the load finish, so when
        // it finishes nothing plays and the playlist stays "other".
        service.onStartCommand(play, 0, 9);
        service.setStartPlaying(false);
        host.settle();
        assertEquals("other", service.getPlaylist().id);
        assertEquals("[]", events.toString());
    }
}
