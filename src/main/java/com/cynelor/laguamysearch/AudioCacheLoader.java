/*
 * Loads a saved cache map on the IntentService worker thread, registers it with AudioCacheService
 * under its file name and reports the outcome as a local broadcast whose action ends in the result
 * word. onDestroy sets a cancel flag, so a load that ends after the service is torn down is
 * reported but never registered.
 */
package com.cynelor.laguamysearch;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and MERGE_AND_DELETE passed on.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked after the read, so a cancel that arrives mid-load still discards the
            // finished map.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // A successful load, for example, sends the action ending in ".broadcast.LOADED".
        Intent broadcast = new Intent("com.cynelor.laguamysearch.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynelor.laguamysearch.extra.FILENAME", fileName);
        // Passed back as false when the starting intent lacks it.
        broadcast.putExtra("com.cynelor.laguamysearch.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cynelor.laguamysearch.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
