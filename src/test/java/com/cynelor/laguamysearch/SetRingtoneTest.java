/*
 * Tests that SetRingtoneService copies a track into the media store and makes it the default sound
 * of the chosen type, and tests the activity's context-menu path that leads there. setUp registers
 * a local broadcast receiver that collects every RINGTONE_SET and ERROR broadcast into results, in
 * arrival order, for the tests to index. run builds the service, calls onHandleIntent on the test
 * thread, idles the main looper so the broadcast arrives, and returns the default URI for the
 * requested type; entry then checks that URI's media row and returns the copied file's bytes. The
 * activity tests inject a two-item playlist by reflection and drive menu items, dialogs and
 * permission results by hand.
 */
package com.cynelor.laguamysearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Actions and extras are all built by appending a name to this prefix, so its trailing dot is
     * part of every key.
     */
    private static final String SVC = "com.cynelor.laguamysearch.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();
    /**
     * The path is relative to the folder passed in the intent: asset() opens the same file as
     * "tracks/morning_bell.ogg".
     */
    private final AudioItem bell = new AudioItem("Morning Bell", "", "morning_bell.ogg", AudioItem.StreamSource.ASSET);

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost(app);
        // An intent's categories must all appear in the filter for it to match, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        IntentFilter filter = new IntentFilter(SVC + "RINGTONE_SET");
        filter.addAction(SVC + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // Storage is mounted by default; the refusal test sets MEDIA_REMOVED to get the no-storage
        // toast and then restores this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Uri run(Intent intent) {
        // Calling onHandleIntent directly runs the service's work synchronously, so the file copy
        // is finished when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so results stays empty until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A missing type extra gives -1; the failing alarm run relies on this returning null when
        // nothing was set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, intent.getIntExtra(SVC + "RINGTONE_TYPE", -1));
    }

    /**
     * folder may be null, as for a cached download.
     */
    private Uri run(AudioItem item, String folder, int type) {
        return run(new Intent(app, SetRingtoneService.class).putExtra(SVC + "AUDIO_ITEM", item)
                .putExtra(SVC + "AUDIO_FOLDER", folder).putExtra(SVC + "RINGTONE_TYPE", type));
    }

    /** The entry's flag, folder and finished state; returns the copied file's bytes. */
    private byte[] entry(Uri uri, String flag, String folder) throws Exception {
        // Columns are read by index: 0 file path, 1 title, 2 folder, 3 the type flag, 4 the
        // pending state.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_data", "title", "relative_path", flag, "is_pending"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // One joined string shows all four values on failure; for a ringtone it must read
            // "Morning Bell|Ringtones|1|0", where the final 0 means the entry is no longer
            // pending.
            assertEquals("Morning Bell|" + folder + "|1|0", c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
            return Files.readAllBytes(new File(c.getString(0)).toPath());
        }
    }

    private byte[] asset() throws Exception {
        try (InputStream in = app.getAssets().open("tracks/morning_bell.ogg")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesDefaultOfEachType() throws Exception {
        byte[] expected = asset();
        // Each type gets its own flag column and folder: is_ringtone/Ringtones,
        // is_notification/Notifications, is_alarm/Alarms.
        assertArrayEquals(expected, entry(run(bell, "tracks", RingtoneManager.TYPE_RINGTONE), "is_ringtone", "Ringtones"));
        assertArrayEquals(expected, entry(run(bell, "tracks", RingtoneManager.TYPE_NOTIFICATION), "is_notification", "Notifications"));
        assertArrayEquals(expected, entry(run(bell, "tracks", RingtoneManager.TYPE_ALARM), "is_alarm", "Alarms"));
        // One broadcast per run, so three runs leave three, the last a success.
        assertEquals(3, results.size());
        assertEquals(SVC + "RINGTONE_SET", results.get(2).getAction());
    }

    @Test
    public void remoteTrackIsFetchedDownloadedOneIsCopiedFailureIsBroadcast() throws Exception {
        byte[] body = asset();
        // Port 0 lets the system pick a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/morning_bell.ogg", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The query string does not change which handler answers, since the server's contexts
            // match on the path.
            AudioItem remote = new AudioItem("Morning Bell", "", base + "/morning_bell.ogg?x=1", AudioItem.StreamSource.URL);
            assertArrayEquals(body, entry(run(remote, "tracks", RingtoneManager.TYPE_RINGTONE), "is_ringtone", "Ringtones"));
            // No "ringtone" temp file may be left in the cache directory after the download is
            // copied.
            assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("ringtone")).length);

            // A downloaded track is copied from its cache file; the server has no such file.
            AudioItem gone = new AudioItem("Morning Bell", "", base + "/gone.ogg", AudioItem.StreamSource.URL);
            // These bytes differ from the asset, so matching them proves the copy came from the
            // cache file and not the network.
            File cached = new File(app.getFilesDir(), "gone.ogg");
            Files.write(cached.toPath(), new byte[]{1, 2, 3});
            AudioCacheMap map = new AudioCacheMap(null);
            map.setPath(gone.path, cached.getPath());
            map.setDownloaded(gone.path, true);
            // The map is registered statically under this name, so it must be cleared again; the
            // finally block does so even when an assertion fails.
            AudioCacheService.registerCacheMap("audio_cache.dat", map);
            assertArrayEquals(new byte[]{1, 2, 3}, entry(run(gone, null, RingtoneManager.TYPE_NOTIFICATION), "is_notification", "Notifications"));

            // With no map, the service must fetch /gone.ogg, and the server answers 404 because no
            // context matches that path.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            // Null because no alarm default was set in this test; the two earlier runs set only
            // the ringtone and notification types.
            assertNull(run(gone, null, RingtoneManager.TYPE_ALARM));
            Intent error = results.get(results.size() - 1);
            assertEquals(SVC + "ERROR", error.getAction());
            assertTrue(error.getStringExtra("com.cynelor.laguamysearch.extra.ERROR_MESSAGE").contains("404"));
        } finally {
            server.stop(0);
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    /**
     * Puts the asset bell at position 0 and a live stream at position 1; port 1 is not expected to
     * answer, so nothing here may reach it.
     */
    private Audio571694 activity(AndroidHost host) throws Exception {
        Audio571694 activity = Robolectric.buildActivity(Audio571694.class).setup().get();
        host.settle();
        AudioItem live = new AudioItem("Radio", "", "http://127.0.0.1:1/live", AudioItem.StreamSource.STREAM);
        java.lang.reflect.Field field = Audio571694.class.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(activity, new Playlist.PlaylistExpander("test", Arrays.asList(bell, live)).build());
        return activity;
    }

    /**
     * The group picks the sound type (1 ringtone, 2 notification, 3 alarm in these tests) and the
     * item id is the playlist position.
     */
    private void select(Audio571694 activity, int group, int position) {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, position, 0, ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid to allowed or errored.
     */
    private void setCanWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneThroughWriteSettingsAndStoragePermission() throws Exception {
        // Write access is off and a storage rationale is wanted, so each step of the flow shows a
        // dialog that must be confirmed.
        setCanWrite(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio571694 activity = activity(host);
        select(activity, 1, 0);
        clickPositive();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Confirming the first dialog must open the system write-settings screen with request code
        // 50.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);

        setCanWrite(true);
        // The result code is 0, yet the flow goes on, as the asserts below show, because the op is
        // now allowed.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        clickPositive();
        // Confirming the rationale dialog requests storage with code 1 for a ringtone.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The service's broadcast is only read after host.settle.
        host.settle();
        assertEquals(SVC + "RINGTONE_SET", results.get(0).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusalsSetNothingAndARefusedPermissionClearsThePendingRequest() throws Exception {
        // Storage is granted, so each refusal below comes from another check.
        shadowOf(app).grantPermissions(STORAGE);
        Audio571694 activity = activity(host);
        // Position 1 is the live stream, which cannot become a notification sound.
        select(activity, 2, 1);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, 3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With no phone radio the ringtone is refused before any service starts.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Storage denied for a notification: the request uses code 2.
        shadowOf(app).denyPermissions(STORAGE);
        select(activity, 2, 0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial drops the pending request, so the later write-settings result (code 50), even
        // with storage now granted, starts no service.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(STORAGE);
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
