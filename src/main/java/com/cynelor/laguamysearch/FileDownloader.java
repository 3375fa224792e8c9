/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as
 * local broadcasts: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls downloadFile, which holds a Wi-Fi lock while
 * DownloadHelper fetches the data. The inner listener turns byte counts into PROGRESS broadcasts.
 * Cancel requests arrive on the main thread through onStartCommand, which matches them against the
 * shared sourceUri and timestamp and raises volatile cancelled flags on the service and on the
 * current listener. Each broadcast copies the extras of the intent that triggered it.
 */
package com.cynelor.laguamysearch;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate, so it is ready before any intent is handled.
     */
    LocalBroadcastManager broadcastManager = null;

    /**
     * Identifies the download in progress so that a CANCEL intent can check whether it targets
     * this download; it is read on the main thread and written on the worker thread, hence
     * volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Kept in a field so that onStartCommand and onDestroy can flag the running download's
     * listener directly.
     */
    DownloadProgressListener progressListener;

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // When given a directory, the name comes from the URI, so "downloads/" plus a URI ending
        // in "a.pdf" saves to "downloads/a.pdf".
        if (toFile.isDirectory()) {
            // toPath is a directory; add file name
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, name);
        }

        // An existing file is returned as if it had just been downloaded, so the caller still
        // broadcasts DOWNLOADED, but no DOWNLOADING broadcast is sent.
        if (! overwrite && toFile.exists()) {
            // Don't download file if it already exists and 'overwrite' is false
            return toFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Acquire wifi lock
                wifiLock.setReferenceCounted(false);
                // With reference counting off, the single release in the finally block frees the
                // lock however often it was acquired.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Ignore; continue anyway
                    e.printStackTrace();
                }
            }

            String toFilePath = toFile.getAbsolutePath();

            // Broadcast file download started
            Intent intent = new Intent();
            intent.setAction("com.cynelor.laguamysearch.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                Bundle extras = sourceIntent.getExtras();
                intent.putExtras(extras);
            }
            // Set after the copied extras so that they override any same-named keys from the
            // request; the resolved absolute path replaces the requested one.
            intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
            intent.putExtra("com.cynelor.laguamysearch.extra.TO_PATH", toFilePath);
            broadcastManager.sendBroadcast(intent);

            progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
            DownloadHelper.download(fromUri, toFile, acceptHeader,
                    unacceptableMimeTypes, progressListener);

            // The file is returned even if cancellation stopped the transfer, so the caller checks
            // the cancelled flag before treating it as done.
            return toFile;
        }
        catch (IOException e) {
            // An I/O failure becomes an ERROR broadcast and a null result, so the caller sends no
            // DOWNLOADED.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        }
        finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                // Release wifi lock
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        // Broadcast file download cancelled
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        // Broadcast file download error
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguamysearch.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also flags any download still running, so its listener stops
        // sending progress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A CANCEL was handled in onStartCommand; each download starts uncancelled.
        if ("com.cynelor.laguamysearch.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        cancelled = false;
        sourceUri = intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.cynelor.laguamysearch.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.cynelor.laguamysearch.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cynelor.laguamysearch.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cynelor.laguamysearch.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.cynelor.laguamysearch.extra.OVERWRITE", true);

        // These two values are required; without them, only an ERROR broadcast is sent.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes precedence over success, so a cancelled download yields CANCELLED
        // rather than DOWNLOADED even if a file came back.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        if (file != null) {
            // Broadcast download finished
            Intent i = new Intent();
            i.setAction("com.cynelor.laguamysearch.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                i.putExtras(extras);
            }
            i.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", sourceUri);
            i.putExtra("com.cynelor.laguamysearch.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) { 
            String action = intent.getAction();
            if (action != null && action.equals("com.cynelor.laguamysearch.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI");
                long ts = intent.getLongExtra("com.cynelor.laguamysearch.extra.TIMESTAMP", 0);
                // The cancel counts as stale only when both timestamps are known and the cancel is
                // older: ts 100 against a running timestamp of 200 gives latest false and is
                // ignored; a 0 on either side keeps it.
                boolean latest = ! (ts != 0 && timestamp != 0 && ts < timestamp);
                // A cancel with no URI stops whatever is running; an empty URI never matches, and
                // a non-empty one must equal the current URI and not be stale.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && latest)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // CANCEL intents are still queued through the superclass, which is why onHandleIntent has
        // to skip them.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {

        /**
         * Set from the main thread and read on the worker thread during progress callbacks.
         */
        volatile boolean cancelled;
        private Intent intent;
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, which makes getBufferSize fall back to its
         * minimum.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.intent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (! cancelled) {
                // Broadcast current file download progress
                Intent intent = new Intent();
                intent.setAction("com.cynelor.laguamysearch.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    Bundle extras = this.intent.getExtras();
                    intent.putExtras(extras);
                }
                intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
                intent.putExtra("com.cynelor.laguamysearch.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.cynelor.laguamysearch.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns the flag to DownloadHelper on every call, including the calls that send no
            // broadcast after a cancel.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {

            // 5% of total bytes, but at least 2MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }
}
