package com.cynelor.laguamysearch;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in another cache file (AUDIO_CACHE_FILENAME): the
 * registered map of that file, or the file loaded (a new map when it does not exist yet), gets KEY
 * marked downloaded at PATH and is saved. SAVED, CANCELLED or ERROR is broadcast with the
 * incoming extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cynelor.laguamysearch.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cynelor.laguamysearch.extra.KEY");
        final String path = intent.getStringExtra("com.cynelor.laguamysearch.extra.PATH");
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            if (!cancelled) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cynelor.laguamysearch.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
