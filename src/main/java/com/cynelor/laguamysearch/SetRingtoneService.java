package com.cynelor.laguamysearch;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound, one intent at a time on
 * the IntentService worker thread. The track (an asset of AUDIO_FOLDER, a downloaded file, or a
 * remote file fetched now) is copied into the shared Ringtones, Notifications or Alarms folder of
 * external storage and added to MediaStore as that kind of sound. The result is broadcast as
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.cynelor.laguamysearch.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cynelor.laguamysearch.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.cynelor.laguamysearch.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        File download = null;
        try {
            InputStream in;
            if (audioItem.isAsset()) {
                // Asset paths are relative to the playlist folder: folder "music" and path "a.mp3"
                // open "music/a.mp3".
                String path = audioItem.path;
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
                if (cacheMap != null && cacheMap.isCached(audioItem.path)) {
                    in = new FileInputStream(cacheMap.getFilePath(audioItem.path));
                } else {
                    // Not downloaded: fetched into a temporary file that is deleted afterwards.
                    download = File.createTempFile("ringtone", null, getCacheDir());
                    DownloadHelper.download(audioItem.path, download, "audio/*",
                            Collections.singletonList("text/html"), new DownloadHelper.ProgressListener() {
                                @Override
                                public boolean onProgress(long bytes) {
                                    // Never cancelled: the sound is set once the file is complete.
                                    return false;
                                }

                                @Override
                                public void setTotalBytes(long totalBytes) {
                                    // No progress is shown, so the total is not kept.
                                }

                                @Override
                                public int getBufferSize() {
                                    return 64 * 1024;
                                }
                            });
                    in = new FileInputStream(download);
                }
            }
            Uri uri;
            try {
                uri = saveSound(audioItem, type, in);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction("com.cynelor.laguamysearch.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // A missing asset, a failed download, a refused insert or a settings write without
            // permission all end here.
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            result.setAction("com.cynelor.laguamysearch.SetRingtoneService.ERROR");
            result.putExtra("com.cynelor.laguamysearch.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, reason));
        } finally {
            if (download != null) {
                download.delete();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder of its sound type and adds it to MediaStore with
     * the flag of that type. From Android Q on, MediaStore places the file (RELATIVE_PATH) and it
     * is written through the new entry; before, the file is written to the public folder and
     * entered by its path (DATA). Returns the new entry.
     */
    private Uri saveSound(AudioItem audioItem, int type, InputStream in) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                directory = Environment.DIRECTORY_ALARMS;
                break;
            }
            default: {
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            }
        }
        // The name comes from the track's path (for a URL without its query), not from a cache
        // file's generated name.
        String name = Uri.parse(audioItem.path).getLastPathSegment();
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Pending while the file is written, so no other app sees it half done.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(uri);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        // DATA is unique: an entry left by an earlier copy of this file is replaced.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()});
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
