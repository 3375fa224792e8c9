/*
 * Keeps the in-memory map of downloaded audio for the current cache file and drives, by intents,
 * the helper services that download files and save, load and update cache files. Their results
 * come back as local broadcasts to four receivers registered in onCreate, which update item
 * status, the pending-URI set and the active-download counter, then relay AudioCache broadcasts to
 * the app. Each status change stamps lastUpdateTime and a confirmed save moves lastSaveTime, so
 * saveIfChanged can skip saves with nothing new. A download holds the foreground notification from
 * queueDownload until a terminal broadcast brings the counter to zero, which saves the cache and
 * drops the foreground. A static registry keyed by file name holds maps for saves and for merges
 * of loaded files.
 */
package com.cynelor.laguamysearch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through a ServiceBinder made for each bind, and started
 * clients send actions that onStartCommand handles. The four receivers are inner classes that read
 * and write the service's fields directly.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Set in onCreate and used for every relay broadcast and every receiver registration, so
     * nothing here may send before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock milliseconds of the latest item status change or finished load, and 0 until the
     * first one.
     */
    private long lastUpdateTime;
    /**
     * Wall-clock milliseconds covered by the last confirmed save, and 0 until the first one.
     */
    private long lastSaveTime;
    /** When the running save started; a confirmed save covers the changes made before it. */
    private long savingStartTime;
    /**
     * Name of the cache file that cacheMap belongs to, or empty when none is open. Save and load
     * requests without a file name use it, and each download is tagged with it so its results can
     * be routed back.
     */
    String currentFileName = "";
    /**
     * Built once and reused, so progress updates rewrite the same foreground notification instead
     * of adding new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File name of the load in flight, or empty. A second loadCache for the same name is skipped,
     * and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for other names are ignored.
     */
    private String loadingFileName;
    /**
     * File name of the save in flight, or empty. A second save of the same name is skipped, and
     * saver broadcasts for other names are ignored.
     */
    private String savingFileName;
    /**
     * File to load once the running save ends. Each saver outcome loads and clears it, and
     * loadCache clears it when it starts that file itself.
     */
    private String queuedFileName = "";
    /**
     * Optional in-process listener that hears each status change after the STATUS_CHANGE
     * broadcast; when null, only the broadcast goes out.
     */
    private CacheServiceApi.StatusListener statusListener;
    /**
     * Number of downloads holding the foreground notification. queueDownload adds one per download
     * it starts, and a terminal broadcast for a pending URI takes one off. At zero or below it is
     * reset to 0, the cache is saved if changed, and the foreground is dropped.
     */
    private int activeDownloads;
    /**
     * URIs with a download under way, or null when there are none. The receivers set it back to
     * null when they remove the last entry, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Shared by every instance in the process. It is created on first registration as a
     * ConcurrentHashMap, so entries can be read and written from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty file name. A non-null map replaces any map already under that name,
     * and a null map removes the entry, so registerCacheMap("a", null) forgets "a".
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap){
        if(fileName != null && fileName.length()>0){
            if(AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null){
                if(cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registration has created the registry.
     */
    public static AudioCacheMap getCacheMap(String fileName){
        AudioCacheMap result = null;
        if(fileName != null && fileName.length()>0){
            if(cacheMaps != null)
                result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Turns a map's delete result into a DELETED broadcast on success, or into an ERROR broadcast
     * carrying the key and a message that names the path.
     */
    private final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if(success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as a fresh map, and onCreate keeps it unless it is null or the EMPTY instance.
     * closeCache and onDestroy set it to null, which the public getters and setters check for.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helper classes keep a static Context, and they are given the application context
        // because it outlives this service.
        ConnectivityChecker.context = getApplicationContext();
        AudioCacheMap.context = getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the "audio_cache" id must match the
        // one the builder uses. Low importance with no lights, vibration or badge keeps the
        // download notice quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // An existing map is kept; a null or EMPTY one is replaced by a fresh map that carries the
        // delete listener.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(this.mapListener);
        // Hooks every status change of the map to the timestamp, the STATUS_CHANGE broadcast and
        // the optional listener.
        this.cacheMap.statusListener = this.itemListener;
        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice. All four go through LocalBroadcastManager, so
        // they hear only broadcasts sent inside this process.
        if(downloaderReceiver == null){
            final IntentFilter filter = new IntentFilter("com.cynelor.laguamysearch.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cynelor.laguamysearch.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cynelor.laguamysearch.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cynelor.laguamysearch.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguamysearch.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                this.broadcastManager.registerReceiver(downloaderReceiver,filter);
        }
        if(saverReceiver == null){
            final IntentFilter saverFilter = new IntentFilter("com.cynelor.laguamysearch.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cynelor.laguamysearch.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cynelor.laguamysearch.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // With no save in flight at start, the first saveCache of any name passes the
                // duplicate check.
                this.savingFileName = "";
            }
        }
        if(loaderReceiver == null){
            final IntentFilter loaderFilter = new IntentFilter("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                this.broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset for loads, so the first loadCache of any name goes through.
                this.loadingFileName = "";
            }
        }
        // Hears AudioCacheUpdater, which is started for downloads tagged with a cache file other
        // than the current one.
        if(updaterReceiver == null){
            final IntentFilter updaterFilter = new IntentFilter("com.cynelor.laguamysearch.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cynelor.laguamysearch.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cynelor.laguamysearch.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                this.broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the platform to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no late broadcast reaches a map that is being released.
     * Clearing savingFileName before saveIfChanged keeps the duplicate check in saveCache from
     * skipping this final save.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null){
            this.broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            this.broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFileName = "";
        }
        if(loaderReceiver != null){
            this.broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFileName = "";
        }
        if(updaterReceiver != null){
            this.broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        this.saveIfChanged();
        // The map can stay in the static registry after this service ends, so its listeners are
        // cut to stop it calling back into a destroyed service.
        if(this.cacheMap!=null){
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only ensure that the service is running.
     * START_NOT_STICKY tells the system not to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.cynelor.laguamysearch.AudioCache.action.START")){
        }else if(action.equals("com.cynelor.laguamysearch.AudioCache.action.SAVE_CACHE")){
            String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName, and if both are empty,
            // saveCache ignores the request.
            if((fileName == null || fileName.length() == 0) &&
                    this.currentFileName != null && this.currentFileName.length() > 0 )
                fileName = this.currentFileName;
            // With ONLY_IF_CHANGED true, the save is skipped unless a status change came after the
            // last confirmed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.cynelor.laguamysearch.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || this.isChangedSinceSave())
                this.saveCache(fileName);
        }else if(action.equals("com.cynelor.laguamysearch.AudioCache.action.LOAD_CACHE")){
            String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
            // Same fallback for loads; an empty name makes loadCache do nothing.
            if((fileName == null || fileName.length() == 0) &&
                    this.currentFileName != null && this.currentFileName.length() > 0 )
                fileName = this.currentFileName;
            this.loadCache(fileName);
        }else if(action.equals("com.cynelor.laguamysearch.AudioCache.action.SET_ITEM")){
        }else if(action.equals("com.cynelor.laguamysearch.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and a missing AUTOPLAY_INTENT arrives as
            // null, which queueDownload accepts.
            this.queueDownload(intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cynelor.laguamysearch.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cynelor.laguamysearch.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cynelor.laguamysearch.extra.AUTOPLAY_INTENT")
            );
        }else if(action.equals("com.cynelor.laguamysearch.AudioCache.action.DELETE")){
            // The result of deleteDownload is dropped here; callers learn the outcome only through
            // DELETED or ERROR broadcasts.
            this.deleteDownload(intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI"));
        }
        return AudioCacheService.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Saves the current map under currentFileName when isChangedSinceSave holds. It is called when
     * the last download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if(this.isChangedSinceSave()) {
            this.saveCache(this.currentFileName, this.cacheMap);
        }
    }

    private boolean isChangedSinceSave() {
        // Both times start at 0, so a new service counts as unchanged until its first status
        // change. For example, an update at 1000 ms and a confirmed save started at 1200 ms give
        // false, and a later update at 1500 ms gives true. Equal times count as unchanged.
        // lastSaveTime moves, to the save's start, only when AudioCacheSaver reports SAVED for
        // savingFileName.
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Saves the current map; the two-argument form holds the checks.
     */
    final void saveCache(final String cacheFileName) {
        this.saveCache(cacheFileName, this.cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map or a name already being saved. A different name
     * replaces savingFileName: with "a" saving, saveCache("b") makes a later SAVED for "a"
     * ignored, so lastSaveTime moves only once "b" is confirmed.
     */
    private void saveCache(final String cacheFileName, AudioCacheMap map) {
        if(cacheFileName != null && cacheFileName.length()>0 && map != null && !cacheFileName.equals(this.savingFileName)){
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, replacing any map
            // already registered there.
            AudioCacheService.registerCacheMap(cacheFileName, map);
            intent.putExtra("com.cynelor.laguamysearch.extra.FILENAME", cacheFileName);
            this.savingFileName = cacheFileName;
            this.savingStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on platform levels that require it and
            // startService below them. On the former, the saver must move to the foreground soon
            // after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips empty names and a name already loading; otherwise it starts the loader and records the
     * name. Clearing queuedFileName here stops the saver receiver from loading the same file a
     * second time.
     */
    final void loadCache(final String cacheFileName) {
        if(cacheFileName != null && cacheFileName.length()>0) {
            if(!cacheFileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cynelor.laguamysearch.extra.FILENAME", cacheFileName);
                this.loadingFileName = cacheFileName;
                startService(intent);
                if(cacheFileName.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

    /**
     * Created on first use with the "audio_cache" channel. It is ongoing, so it cannot be swiped
     * away while it is the foreground notification, and alert-once, so progress updates do not
     * alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when a cached copy still exists on disk, or
     * when a new download was started. Returns false for a null or empty URI, for no current map,
     * or for no connectivity. Example: an uncached URI with the network up starts a download, adds
     * 1 to activeDownloads and returns true; the same call again finds the URI pending and returns
     * true without counting it twice.
     */
    public final boolean queueDownload(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        boolean ok = false;
        if(isPending(fromUri)){
            ok = true;
        }else {
            if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // overwrite true skips this lookup and downloads again even when a copy exists.
                if (!overwrite && this.cacheMap.isCached(fromUri)) {
                    final String foundPath = this.cacheMap.getFilePath(fromUri);
                    File foundFile = new File(foundPath);
                    if (foundFile.exists()) {
                        // Setting READY fires itemListener, which updates lastUpdateTime before
                        // ALREADY_IN_CACHE goes out with the found path.
                        this.cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
                        intent.putExtra("com.cynelor.laguamysearch.extra.TO_PATH", foundPath);
                        this.broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // a cached entry whose file is gone is downloaded again
                ok = ConnectivityChecker.isAvailable();
                if (ok) {
                    // Only a download sent to the downloader holds the counter and the foreground.
                    final Notification downloadNotification = this.getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each started download counts once here. Using the same id in startForeground
                    // makes later downloads replace the notification instead of adding one, and
                    // clearing the text drops the previous file name.
                    this.activeDownloads++;
                    startForeground(R.id.audio_download_notification, downloadNotification);
                    this.cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                    // The result of mkdirs is not checked; an existing directory is fine.
                    final File dir = new File(this.cacheMap.getCacheDir());
                    dir.mkdirs();
                    // The generated path is stored in the map first, and TO_PATH is read back from
                    // the map, so the two agree.
                    final String toPath = this.cacheMap.generateFilePath(fromUri);
                    this.cacheMap.setPath(fromUri, toPath);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cynelor.laguamysearch.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.cynelor.laguamysearch.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.cynelor.laguamysearch.extra.AUTOPLAY", autoplay);
                    // The tag lets the downloader receiver tell results for this map from results
                    // for a cache file opened later, which go to the updater.
                    intent.putExtra("com.cynelor.laguamysearch.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.cynelor.laguamysearch.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.cynelor.laguamysearch.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The caller's overwrite only decides the cache lookup above; the downloader
                    // is sent false here.
                    intent.putExtra("com.cynelor.laguamysearch.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.cynelor.laguamysearch.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // The DOWNLOADING broadcast adds the URI again, and the set absorbs the
                    // duplicate.
                    addPendingDownload(fromUri);
                }
            }
        }
        return ok;
    }

    /**
     * Creates the set on first use, since readers treat null as empty.
     */
    private void addPendingDownload(String fromUri) {
        if(this.pendingDownloads == null)
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return
                (this.pendingDownloads != null) &&
                        (fromUri != null) &&
                        this.pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean startDownload(String url) {
        return queueDownload(url, false, false, null);
    }

    /**
     * Returns whether the URI was cached, not whether its file was deleted; deletion happens later
     * in FileDeleter and is reported by a DELETED or ERROR broadcast. A cached entry whose file is
     * already gone is marked not downloaded and READY, with no broadcast. Returns false with no
     * current map or for a null or empty URI.
     */
    public final boolean deleteDownload(final String fromUri) {
        boolean result = false;
        if(this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            result = this.cacheMap.isCached(fromUri);
            if (result) {
                final String path = this.cacheMap.getFilePath(fromUri);
                if(path != null && path.length()>0){
                    if (new File(path).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean deleted) {
                                if(deleted) {
                                    // The entry is kept, with its downloaded flag cleared and its
                                    // status READY, so the URI can be downloaded again.
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                }else{
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }else {
                        this.cacheMap.setDownloaded(fromUri, false);
                        this.cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() when no cache is open.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if(this.cacheMap != null){
            result = this.cacheMap.getItem(fromUri);
        }else{
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * True when the map has any entry for the URI, which is a different test from isCached below;
     * false with no open cache.
     */
    public final boolean isDownloaded(String fromUri) {
        boolean result = false;
        if(this.cacheMap != null){
            result = this.cacheMap.hasItem(fromUri);
        }
        return result;
    }

    /**
     * False with no open cache.
     */
    public final boolean isCached(String fromUri) {
        return this.cacheMap != null && this.cacheMap.isCached(fromUri);
    }

    /**
     * Empty string with no open cache.
     */
    public final String getFilePath(String fromUri){
        return this.cacheMap != null ?this.cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * DOWNLOADED relay carrying the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String path){
        final Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguamysearch.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED relay, used both by the map's delete listener and by deleteDownload.
     */
    final void broadcastDeleted(String fromUri, String path){
        final Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguamysearch.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED relay naming the cache file.
     */
    final void broadcastLoaded(String fileName){
        final Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguamysearch.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED relay for a save or load of the named cache file.
     */
    final void broadcastCancelled(String fileName){
        final Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguamysearch.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR relay with a message; the key goes in the FILE extra.
     */
    final void broadcastErrorMessage(String key, String message){
        final Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguamysearch.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cynelor.laguamysearch.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR relay with no message and an empty FILE, for failures that carry neither.
     */
    final void broadcastError(){
        final Intent intent = new Intent();
        intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguamysearch.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current cache. With no map registered for it, a fresh map is registered
     * and a load is started. With one registered, that map takes over the listeners, and if merge
     * is true and it differs from the current map, merge is called on it with the current map
     * before it becomes cacheMap. Example: the current map holds URI X and "f" has a registered
     * map; setCurrentFile("f", true) calls merge on the "f" map with the one holding X, then makes
     * the "f" map current.
     */
    final void setCurrentFile(String fileName, boolean merge){
        final AudioCacheMap existing = AudioCacheService.getCacheMap(fileName);
        if(existing == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.itemListener;
            AudioCacheService.registerCacheMap(fileName, this.cacheMap);
            this.loadCache(fileName);
        }else{
            existing.deleteListener = this.mapListener;
            existing.statusListener = this.itemListener;
            if(merge && this.cacheMap != null && existing != this.cacheMap)
                existing.merge(this.cacheMap);
            this.cacheMap = existing;
        }
        // Set last, so a loader LOADED broadcast for fileName that arrives later passes the
        // currentFileName check.
        this.currentFileName = fileName;
    }

    /**
     * Stops using the named cache file as the current one. Its map stays registered, so a save
     * under way still finds it, but it no longer reports to this service.
     */
    final void closeCache(String fileName){
        // Names other than the current file are ignored, and so is null.
        if(fileName != null && fileName.equals(this.currentFileName)){
            if(this.cacheMap != null){
                this.cacheMap.statusListener = null;
                this.cacheMap.deleteListener = null;
            }
            this.cacheMap = null;
            this.currentFileName = "";
        }
    }

    /**
     * This setter and the two after it do nothing when no cache is open.
     */
    public final void setProgress(String fromUri, int progress) {
        if(this.cacheMap != null){
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if(this.cacheMap != null){
            this.cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if(this.cacheMap != null){
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * Each status change stamps lastUpdateTime, which is what makes isChangedSinceSave true. It
     * then broadcasts STATUS_CHANGE with the status enum name before calling statusListener.
     */
    private final CacheServiceApi.StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cynelor.laguamysearch.extra.STATUS", status.name());
            intent.putExtra("com.cynelor.laguamysearch.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Routes downloader results: a broadcast applies to this map when its AUDIO_CACHE_FILENAME tag
     * matches currentFileName or the map already has the URI. A DOWNLOADED tagged with another
     * cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (cacheFileName != null && cacheFileName.equals(currentFileName));
            // Marks the item DOWNLOADING and relays the path. Adding the URI to the pending set
            // here also covers downloads this instance did not queue; their terminal broadcast
            // then takes one off the counter, and the reset to 0 absorbs the extra decrement.
            if ("com.cynelor.laguamysearch.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cacheMap.hasItem(fromUri)){
                        final String toPath = intent.getStringExtra("com.cynelor.laguamysearch.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        final Intent relayIntent = new Intent();
                        relayIntent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.DOWNLOADING");
                        relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        relayIntent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", fromUri);
                        relayIntent.putExtra("com.cynelor.laguamysearch.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(relayIntent);
                    }
                }
            }
            // This is a plain if, but an action matches at most one branch, so the chain behaves
            // like else-if.
            if ("com.cynelor.laguamysearch.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.cynelor.laguamysearch.extra.TO_PATH");
                        // The status change stamps lastUpdateTime, so the save that follows the
                        // last download includes this entry.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        // A PendingIntent sent with the request is fired once the file is in
                        // place; a cancelled one is ignored.
                        if (intent.getBooleanExtra("com.cynelor.laguamysearch.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguamysearch.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Taken before the URI is removed. A download tagged with the current file
                        // counts even when it is not in the set.
                        boolean isPending = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two pending downloads give activeDownloads 2. The first
                        // DOWNLOADED leaves 1 and keeps the foreground; the second reaches 0,
                        // saves the cache if changed, then removes the notification with
                        // stopForeground(true).
                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads for another cache file are recorded in that file by the updater
                    if(!isCurrentCache) {
                        final String toPath = intent.getStringExtra("com.cynelor.laguamysearch.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri.length() > 0 && toPath != null && toPath.length() > 0){
                            Intent updateIntent = new Intent("com.cynelor.laguamysearch.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied onto the update request.
                            if(intent!=null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.cynelor.laguamysearch.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.cynelor.laguamysearch.extra.KEY", fromUri);
                            updateIntent.putExtra("com.cynelor.laguamysearch.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the notification text and bar; the map is not touched, so progress
                // does not count as a change to save.
                final String fromUri = intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cacheMap.hasItem(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.cynelor.laguamysearch.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.cynelor.laguamysearch.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.cynelor.laguamysearch.extra.TO_PATH");
                        // The text is the last path part after '/' or, failing that, after '\'.
                        // Example: "/cache/a1.mp3" gives "a1.mp3", "C:\x\b.mp3" gives "b.mp3", and
                        // a path with neither separator keeps the whole string.
                        String tickerText = "";
                        if (toPath != null) {
                            tickerText = toPath;
                            String divider = "/";
                            int dividerIndex = tickerText.lastIndexOf('/');
                            if (dividerIndex < 0) {
                                dividerIndex = tickerText.lastIndexOf('\\');
                                if (dividerIndex >= 0)
                                    divider = "\\";
                            }
                            if (dividerIndex >= 0) {
                                tickerText = tickerText.substring(tickerText.lastIndexOf(divider) + 1);
                            }
                        }
                        // setProgress takes int values, so the byte counts are cast from long.
                        final Notification downloadNotification = getNotificationBuilder()
                                .setContentText(tickerText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting with the foreground id updates the notification shown by
                        // startForeground.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Here only a URI in the pending set counts; unlike DOWNLOADED and ERROR, a
                // current-cache tag alone does not take one off the counter.
                final String fromUri = intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        // FileDownloader reports a cancel twice (at the CANCEL and when the
                        // download stops), so only a pending URI drops the counter.
                        boolean isPending = isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty message is relayed with the URI; otherwise the generic ERROR with no
                // message goes out.
                final String fromUri = intent.getStringExtra("com.cynelor.laguamysearch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.cynelor.laguamysearch.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            final Intent relayIntent = new Intent();
                            relayIntent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.ERROR");
                            relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            relayIntent.putExtra("com.cynelor.laguamysearch.extra.FILE", fromUri);
                            relayIntent.putExtra("com.cynelor.laguamysearch.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(relayIntent);
                        }else
                            broadcastError();
                        // Same counter rule as DOWNLOADED: a current-cache tag or a pending URI
                        // takes one off.
                        boolean isPending = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag for the name from the "AudioCacheService" preferences; false for
     * an empty name or one never marked.
     */
    static boolean isNotFound(Context context, String fileName){
        boolean result = false;
        if(fileName.length() > 0){
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null){
                result = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag with apply, which writes to disk in the background, and ignores null or empty
     * names. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName){
        if(fileName != null && fileName.length() > 0){
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Listens only for the file in savingFileName. All three outcomes clear it and start the
     * queued load, if any, but only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynelor.laguamysearch.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // Example: a save starts at 2000 ms, an item changes at 2500 ms and SAVED
                    // arrives at 3000 ms; lastSaveTime becomes 2000, so isChangedSinceSave still
                    // returns true.
                    lastSaveTime = savingStartTime;
                    final Intent relayIntent = new Intent();
                    relayIntent.setAction("com.cynelor.laguamysearch.AudioCache.broadcast.SAVED");
                    relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    relayIntent.putExtra("com.cynelor.laguamysearch.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(relayIntent);
                    // Cleared after the relay, so a new save of the same file may start.
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0){
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // CANCELLED and ERROR leave lastSaveTime as it is, so the changes stay pending
                    // for the next save.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0){
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0){
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED for the current file adopts its registered map. A LOADED with
     * MERGE_AND_DELETE folds a second file's map into the current one and removes that file.
     * Failures of merge loads are not relayed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
                if(fileName != null && fileName.length()>0){
                    // Merge loads are handled only for a name other than the current file, and
                    // only when a map is registered under that name.
                    if(intent.getBooleanExtra("com.cynelor.laguamysearch.extra.MERGE_AND_DELETE", false)){
                        // merge the loaded cache into the current one, then delete its file
                        boolean updated = false;
                        if(fileName != null && fileName.length()>0){
                            if(!fileName.equals(currentFileName)){
                                final AudioCacheMap secondaryCacheMap = getCacheMap(fileName);
                                if(secondaryCacheMap != null){
                                    secondaryCacheMap.deleteListener = mapListener;
                                    secondaryCacheMap.statusListener = itemListener;
                                    // merge is called on the loaded map with the current one, and
                                    // the loaded map then replaces cacheMap.
                                    if(secondaryCacheMap != cacheMap && cacheMap != null)
                                        secondaryCacheMap.merge(cacheMap);
                                    cacheMap = secondaryCacheMap;
                                    // Registering under currentFileName means the next save of the
                                    // current file writes the merged map.
                                    AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. Deletion runs in FileDeleter, and its
                                    // result is ignored.
                                    File mergedFile = getFileStreamPath(fileName);
                                    String mergedPath = mergedFile.getAbsolutePath();
                                    if(mergedFile.exists()){
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(boolean deleted) {}
                                        }).execute(mergedPath);
                                    }
                                    // The name is flagged as not found and dropped from the
                                    // registry, so later lookups for it come back empty.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if(fileName != null && fileName.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                    updated = true;
                                }
                            }
                        }
                        if(updated) {
                            // Stamping lastUpdateTime makes the merged entries count as unsaved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }else{
                        // A plain LOADED for any file other than the current one is ignored.
                        if(fileName.equals(currentFileName)) {
                            // setCurrentFile with merge true adopts the map registered for this
                            // file and merges the in-memory map into it. If none is registered, it
                            // registers a fresh map and starts a new load instead.
                            AudioCacheService.this.setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing loadingFileName lets a later loadCache of this file run.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
                // Only the load in flight is cancelled, and its name is cleared so it can be
                // loaded again.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
                // For a merge load, a missing file is only recorded, with no error relayed; for
                // the load in flight, it is relayed as a generic ERROR.
                if(intent.getBooleanExtra("com.cynelor.laguamysearch.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.cynelor.laguamysearch.extra.FILENAME");
                // Errors from merge loads are dropped.
                if(!intent.getBooleanExtra("com.cynelor.laguamysearch.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Hears AudioCacheUpdater. Example: a download tagged with file "f" is queued, so
     * activeDownloads is 1 and the URI is pending. Then "g" becomes current, and the DOWNLOADED
     * broadcast goes to the updater. Its SAVED here removes the URI, brings the counter to 0,
     * saves if changed and drops the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynelor.laguamysearch.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cynelor.laguamysearch.extra.KEY");
                if(key != null && key.length()>0){
                    final String path = intent.getStringExtra("com.cynelor.laguamysearch.extra.PATH");
                    // Autoplay fires even when the URI is not pending.
                    if (intent.getBooleanExtra("com.cynelor.laguamysearch.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguamysearch.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // Only a pending URI takes one off the counter; DOWNLOADED is relayed either
                    // way.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater relay nothing; they only release a pending
                // URI and its count.
                final String key = intent.getStringExtra("com.cynelor.laguamysearch.extra.KEY");
                if(key != null && key.length()>0) {
                    if(isPending(key)){
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.cynelor.laguamysearch.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cynelor.laguamysearch.extra.KEY");
                if(key != null && key.length()>0) {
                    if(isPending(key)){
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
