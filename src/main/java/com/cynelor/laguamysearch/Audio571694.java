/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks with play, pause, previous,
 * next, shuffle and repeat controls, a seek bar, and per-track context actions such as
 * downloading, deleting, showing track info and setting a track as ringtone, notification or alarm
 * sound. onCreate builds the controls and gets a playlist, either built at once from resource
 * arrays or loaded or expanded by Audio571694_PlaylistManager, which replies through local
 * broadcasts and hands the result over through its static current playlist. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop saves,
 * cancels the cache task, unbinds and unregisters, so each start and stop pair does the setup
 * once. The local playlist and the service's playlist are kept in step, and shuffle and repeat
 * modes persist in a named preferences file. Permission requests and the track info fetch keep
 * their pending state in fields that survive dialogs and, in part, activity recreation.
 */
package com.cynelor.laguamysearch;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the transport buttons and as item click and context menu listener for
 * PlaylistAdapter, so both the controls and the list rows call back into this class.
 */
public class Audio571694 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; saved in the
     * instance state so a recreated activity knows the dialog was open and loads the playlist with
     * max age 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; showTrackInfo fills them, and a null or empty
     * value hides that row's heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3); it is parcelled into the
     * instance state, and a non-null value on restore counts as a pending track info request.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch; onDestroy and cancelling the progress dialog cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    InfoTask infoTask;
    /**
     * Compared by isNewHtml: a live item whose path equals this value skips the network fetch and
     * shows the info dialog at once. Volatile makes a write from any thread visible to the UI
     * thread's read.
     */
    volatile String lastBadHtml;

    private int toolbarColor;

    /**
     * True when the playlist comes through the playlist manager service rather than straight from
     * resources; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by the service connection and refreshAdapter, which start track 0 when it is set;
     * onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set while the framework retains a non-configuration instance and reset in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view shows refresh progress; null when the menu is not built yet or
     * the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a requested refresh animation that could not start because refreshItem was still
     * null, so onCreateOptionsMenu can start it once the menu exists; it is saved across
     * recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved in the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Index of this class in the activity_000_classes array, used for the fallback share text; -1
     * until onCreate finds a match, and stays -1 if there is none.
     */
    int parentClassIndex = -1;

    private CacheSyncTask cacheTask;
    /**
     * The playlist shown in the list. After a service connection it may be the very object the
     * service holds, so index and state changes are then shared with playback.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceApi pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A sound-setting request waiting on a permission: the code is 1 for ringtone, 2 for
     * notification and 3 for alarm, with the track index beside it. Both are -1 when nothing is
     * pending, and every result or dialog path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for transport buttons and time text; applyControlColors replaces it in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyControlColors derives it
     * from controlColor.
     */
    private int accentColor = 0xdfffffff;
    private String statusText;
    /**
     * serviceBound turns true on connection; serviceBinding turns true when bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Set true right after bindService in onStart and again on connection; onStop unbinds the
     * cache connection when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Feature switches, all true here; they decide which context menu entries are added and
     * whether each sound or share action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; the blinker flips it each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so it posts to the main thread's looper; used to move
     * dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is read only on
     * a fresh start, and the connection or refreshAdapter clears it after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run shows or hides the current time view and then flips blinkVisible, so with the
     * initial false the first tick hides the time and the next shows it. startBlinking schedules
     * the task and stopBlinking removes it, leaving the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it refreshes the UI, then reconciles playlists and
     * runs any pending auto-play, which needs both a service and a playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder's serviceReference; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the controls reflect whatever the service
            // is doing right away, even if it plays another playlist.
            updatePlayerUi();
            // A paused service on this playlist makes the elapsed time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Three cases follow. If the service holds a non-empty playlist that
                // isSamePlaylist of ours, ours is replaced by the service's object and the adapter
                // switches to it. If the service's playlist is null or empty, ours is handed over.
                // If it holds a different non-empty playlist, the service keeps it.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // startPosition 0 with setStartPlaying(false) resets these service fields
                        // before any play command, the same pair set before each play, pause or
                        // stop below.
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);
                }
                // An explicit launch track wins over the generic pending start of track 0; both
                // flags are cleared so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators read the persisted modes, so they show the stored choice even before a
            // playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the service at the shared cache file,
     * asks for this activity's own cache file to be merged in, then starts a CacheSyncTask to
     * reconcile item statuses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving any other open cache first
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // When the service has a cache map and another file is current, that file is saved
                // and closed before switching. setCurrentFile receives true only when a map exists
                // but no current file name is set.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFile.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.setCurrentFile(cacheFile, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.closeCache(audioCacheService.currentFileName);
                            audioCacheService.setCurrentFile(cacheFile, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(cacheFile, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            // The merge starts once per file: it is skipped when already merged, or when that file
            // is itself the current cache, which would merge it into itself.
            String ownCacheFile = "Audio571694_cache.dat";
            if (ownCacheFile.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, ownCacheFile)
                    && !ownCacheFile.equals(audioCacheService.currentFileName)) {
                // AudioCacheLoader receives the file name and MERGE_AND_DELETE as extras; it is
                // started through the cache service's context.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.cynelor.laguamysearch.extra.FILENAME", ownCacheFile);
                intent.putExtra("com.cynelor.laguamysearch.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The activity field is set before execute because doInBackground reads playlist,
            // services and the recycler through it; onStop cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio571694.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Polls the service position once a second while playing and mirrors it into the seek bar and
     * time text. It stops reposting when playback stops or when seekBar is null, which onStop
     * ensures.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar ties the next tick to that view's message queue;
                    // updatePlayerUi starts the first tick.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tears down in reverse of onStart: save the playlist, cancel the sync task, unbind both
     * services, unregister the three receivers, then drop cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saved only for manager-backed playlists, and skipped while the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio571694_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection is released too.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet, since serviceBinding alone
            // counts.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle looks the view up again after restart, and so progressUpdater,
        // which checks seekBar for null, stops touching it.
        trackTitleView = null;
        seekBar = null;
        // Collapses the action view and clears showRefreshProgress, so a refresh still running
        // shows no progress when the activity returns unless an expansion restarts it.
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent names the START action with player type 0; BIND_AUTO_CREATE creates the
        // service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cynelor.laguamysearch.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cynelor.laguamysearch.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.cynelor.laguamysearch.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is created and registered only when its field is null; onStop nulls them,
        // so a registration is never doubled.
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.cynelor.laguamysearch.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelor.laguamysearch.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelor.laguamysearch.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelor.laguamysearch.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelor.laguamysearch.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguamysearch.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelor.laguamysearch.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts for load, failed load, save, expand and error, handled
            // by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws the controls with whatever is known; if the service is not yet bound this shows
        // the idle state until onServiceConnected runs.
        updatePlayerUi();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed. The refresh item stays
     * only when needRefreshAction is set, and a refresh requested before the menu existed starts
     * animating now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571694_activity_title);
    }

    /**
     * Checks the submenu entry that matches the stored modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and repeat OFF, ONE_TRACK and ALL_TRACKS map to off, single and all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;}
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;}
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;}
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled marks the item as consumed. The two shuffle items leave it false, so they are
        // passed on to super as well.
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                // Scrolls only when the playlist has a valid current index, else explains with a
                // toast.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    // Stop goes through the service's own stop action sent with startService.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                handled = true;
                String text = "";
                // Share text prefers the service's live track: "listening to" plus the title,
                // unless the title is empty or the no-track text, followed by the path for remote
                // items. Without a service track it falls back to the playlist's current item, and
                // with nothing at all to the activity name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.getName(this, parentClassIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                handled = true;
                // Saves the scroll position and player state before asking the manager to rebuild
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                break;
            }

            // Shuffle and repeat
            case R.id.shuffle_mode_on: {
                // Shuffle entries apply with no toast and leave handled false.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries are consumed only when a playlist exists; otherwise they go to
                // super.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Context menu items carry the track position as their item id and the action as their group
     * id, as set in onCreateContextMenu; an id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {

                case 14: // Play
                case 15: {
                    // Groups 14 and 15 both play the track at the item's position.
                    playTrack(position);
                    break;
                }

                case 16: { // Pause
                    // Pause and stop act only when this playlist is the service's and the item is
                    // its current track, so the menu cannot pause a different track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: { // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the service also seeks to 0 and the cache progress
                        // is cleared; for any other track only the cached progress is cleared. The
                        // list is redrawn only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemPath(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemPath(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 11: { // Download and play
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    // Only streamable, non-live items can be downloaded.
                    if (audioItem == null || !audioItem.isStreamable() || audioItem.streamSource.isLive()) {
                        break;
                    }
                    // Two fresh request codes from RequestCodes.next() keep the play and load
                    // PendingIntents distinct, since PendingIntents that differ only in extras
                    // would otherwise match and overwrite each other.
                    final int autoplayActionRequest = RequestCodes.next();
                    final String autoplayTitle = audioItem.title;
                    // The PLAY intent fired after download carries the track index, player type 0,
                    // playlist id, manager prefix, the title when non-empty, and a pending load of
                    // the playlist JSON.
                    Intent autoplayIntent = new Intent("com.cynelor.laguamysearch.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.cynelor.laguamysearch.extra.TRACK_INDEX", position);
                    autoplayIntent.putExtra("com.cynelor.laguamysearch.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        autoplayIntent.putExtra("com.cynelor.laguamysearch.extra.PLAYLIST_ID", playlist.id);
                    }
                    final String playlistManagerPrefix = Audio571694_PlaylistManager.getPrefix();
                    autoplayIntent.putExtra("com.cynelor.laguamysearch.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                    if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.cynelor.laguamysearch.extra.TITLE", autoplayTitle);
                    }
                    final String playlistFilename = "Audio571694_playlist.json";
                    Intent loadIntent = Audio571694_PlaylistManager.createLoadIntent(this, playlistFilename);
                    final int autoplayLoadRequest = RequestCodes.next();
                    PendingIntent autoplayLoadPendingIntent = PendingIntent.getService(this, autoplayLoadRequest, loadIntent, 0);
                    autoplayIntent.putExtra("com.cynelor.laguamysearch.extra.PLAYLIST_LOAD_INTENT", autoplayLoadPendingIntent);
                    PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayActionRequest, autoplayIntent, 0);
                    if (autoplayPendingIntent != null) {
                        // With the cache service bound the download is queued directly; otherwise
                        // the DOWNLOAD action is sent to a new service start with the autoplay
                        // intent as an extra.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.path, false, true, autoplayPendingIntent);
                        } else {
                            String action = "com.cynelor.laguamysearch.AudioCache.action.DOWNLOAD";
                            Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", audioItem.path);
                            intent.putExtra("com.cynelor.laguamysearch.extra.AUTOPLAY", true);
                            intent.putExtra("com.cynelor.laguamysearch.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(intent);
                        }
                    } else {
                        // Returns true at once, so this failure is still reported as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;
                }

                case 12: { // Download
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isStreamable() || audioItem.streamSource.isLive()) {
                        break;
                    }
                    // A plain download without autoplay, through the bound service when possible.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.path);
                    } else {
                        String action = "com.cynelor.laguamysearch.AudioCache.action.DOWNLOAD";
                        Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", audioItem.path);
                        intent.putExtra("com.cynelor.laguamysearch.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }

                case 13: { // Cancel download
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    String uri = audioItem.path;
                    // A cancel is sent only for items whose cache status is QUEUED or DOWNLOADING.
                    // The intent goes to FileDownloader with the current time and the current
                    // cache file name.
                    if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.ItemStatus status = audioCacheService.cacheMap.getItemStatus(uri);
                        if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                            String action = "com.cynelor.laguamysearch.FileDownloader.action.CANCEL";
                            Intent intent = new Intent(action, null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", uri);
                            intent.putExtra("com.cynelor.laguamysearch.extra.TIMESTAMP", System.currentTimeMillis());
                            intent.putExtra("com.cynelor.laguamysearch.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                            audioCacheService.startService(intent);
                        }
                    }
                    break;
                }

                case 1: { // Ringtone
                    // Each sound entry first needs the write-settings right, then storage
                    // permission in setSoundWithPermission; the code 1, 2 or 3 travels through
                    // both steps.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: { // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: { // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case 4: { // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // An item with no title and no path yields empty text, so the
                                // activity name stands in as what is being listened to.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityNames.getName(this, parentClassIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound service or, if none, through a
                            // DELETE action start.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.path);
                            } else {
                                String action = "com.cynelor.laguamysearch.AudioCache.action.DELETE";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynelor.laguamysearch.extra.FROM_URI", audioItem.path);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 6: { // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.streamSource.isLive();
                            // Dialog 3 is the progress dialog; its onPrepareDialog reads
                            // gettingTrackInfo and starts the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups fall to super; every group handled above returns true.
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571694_activity_title);

        ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout; if inflation yields
            // nothing the stub is hidden.
            musicControlsView.setInflatedId(View.NO_ID);
            View controlsView = musicControlsView.inflate();
            if (controlsView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later methods, so the layout must
        // contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the fully qualified class name. An entry "Audio571694" matches
        // "com.cynelor.laguamysearch.Audio571694". The index stays -1 when no entry matches.
        if (parentClassIndex == -1) {
            int index = -1;
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String mine = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (mine.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            parentClassIndex = index;
        }

        // trackInfoPending is true when the dialog was showing or a fetch was in flight; either
        // case makes the playlist load with max age 0 below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title line as it was shown before recreation.
                setTrackTitle(statusText);
            }

            // Refresh flags come back so the menu rebuilds with the same refresh action and
            // animation state.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // A recreated activity has played the launch's track already.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // When the manager is idle, an expandable playlist is loaded from its file and arrives
        // later by broadcast, while a fixed playlist is built here from the resource arrays and
        // shown at once.
        startPlaybackPending = false;
        if (!Audio571694_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or 0 while restoring a track info dialog.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Resources res = getResources();
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist, so both ways of building produce
                // playlists with one identity.
                expander.key = "Audio571694/playlist_1011390_636870_571694";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FIXED;
                // The four arrays give each track's file, title, description and type, matched by
                // position.
                expander.setTracks(res.getStringArray(R.array.Audio571694_track_files),
                    res.getStringArray(R.array.Audio571694_track_titles),
                    res.getStringArray(R.array.Audio571694_track_descriptions),
                    res.getStringArray(R.array.Audio571694_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are set only on a fresh start, since a restore
            // already brought them back; the pending result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio571694.this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio571694_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyControlColors to take the colour from the toolbar theme.
        applyControlColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the result of the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a request is pending, it
        // continues to the storage permission step; if not, the pending request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode == -1 || pendingTrackIndex == -1) {
                        break;
                    }
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the sound codes passed to requestPermissions by
     * setSoundWithPermission; a grant starts the matching sound type. The pending request is
     * cleared after every result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll and player state are saved on every pause, so refreshAdapter can restore the list
        // position later.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only entries for valid positions are built. Group ids choose the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the position. Ringtone
     * also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands our playlist to the service and starts the current index, or 0 with no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.cynelor.laguamysearch.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cynelor.laguamysearch.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev){
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next){
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Builds the share text. Title "Song" with artist "A", album "B" and year "Y" gives "Song (A,
     * B, Y)". Album and year alone give "Song (B, Y)". A title alone gives "Song". Remote items
     * append " " and the path. Without a title, the path is used; without either, the text is
     * empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title;
                    // The divider opens the bracket for the first part and becomes ", " for each
                    // later one.
                    String divider = " (";
                    if (hasArtist) {
                        text += divider + artist;
                        divider = ", ";
                        if (hasAlbum) {
                            text += divider + album;
                        }
                        if (hasYear) {
                            text += divider + year;
                        }
                    } else if (hasAlbum) {
                        text += divider + album;
                        divider = ", ";
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += divider + year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.path;
                }
            } else {
                String path = audioItem.path;
                if (path != null && path.length() > 0) {
                    text = audioItem.path;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text comes back unchanged so
        // callers can test its length and fall back.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        // False when there is no service or no playlist; otherwise it asks whether the service's
        // playlist isSamePlaylist of ours.
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise the key is not
        // written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentSwatchColor) {
        // -1 means no toolbar swatch, so the controls background keeps its colour; the accent
        // swatch, which may also be -1, goes to applyControlColors.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout buttonLayout = findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(accentSwatchColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the framework is retaining a non-configuration instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are reloaded after a restart. A stored EXPANDED status
        // re-expands, SAVED loads with a one-day max age, and any other status does nothing.
        if (!playlistExpandable) {
            return;
        }
        AdLoader.refresh();

        PlaylistStatus status = Audio571694_PlaylistManager.getStoredStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long maxAge = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAge);
        }
    }

    /**
     * Asks the manager to load the JSON playlist file with the given max age. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final String filename = "Audio571694_playlist.json";
        String action = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, Audio571694.this, Audio571694_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registers an empty playlist with this key and the stored modes as the manager's current one,
     * then sends the track resource ids to expand into it and save afterwards. The reply is
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the animation started here.
     */
    private void expandPlaylist() {
        String action = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Audio571694_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio571694/playlist_1011390_636870_571694";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Audio571694_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571694_track_files);
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571694_track_titles);
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571694_track_descriptions);
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571694_track_types);
        String filename = "Audio571694_playlist.json";
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With the menu item present the action view expands and the pending flag clears; without
        // it the flag records the request for onCreateOptionsMenu.
        boolean shouldUpdate = true;
        if (refreshItem != null) {
            shouldUpdate = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        showRefreshProgress = shouldUpdate;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls swap the playlist into the existing one.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio571694.this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position comes from the "listIndex" value savePlaybackState wrote to the
            // activity's private preferences.
            int topVisibleItemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisibleItemPosition);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // An auto-play track or a pending start begins playback only when the service reports
        // isActive(), or is paused on a different playlist. For example, with autoPlayTrack 2 and
        // the service paused on this same playlist, nothing plays but the request is still
        // cleared.
        if (autoPlayTrack >= 0) {
            boolean pausedPlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !pausedPlaylistMatches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!startPlaybackPending) {
                return;
            }
            boolean pausedPlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !pausedPlaylistMatches)) {
                playTrack(0);
            }
        }
        startPlaybackPending = false;
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            Playlist.prepare();
            // same stays true when our playlist is the service's own object or matches it field by
            // field, current index included.
            boolean same = true;
            if (playlist != svcPlaylist) {
                if (playlist != null) {
                    Playlist other = playlist;
                    if (!EqualityUtils.areEqual(svcPlaylist.key, other.key)
                            || !EqualityUtils.areEqual(svcPlaylist.id, other.id)
                            || !EqualityUtils.areEqual(svcPlaylist.name, other.name)
                            || !EqualityUtils.areEqual(svcPlaylist.folder, other.folder)
                            || !EqualityUtils.areEqual(svcPlaylist.shuffleMode, other.shuffleMode)
                            || !EqualityUtils.areEqual(svcPlaylist.expandMode, other.expandMode)
                            || !EqualityUtils.areEqual(svcPlaylist.repeatMode, other.repeatMode)
                            || !EqualityUtils.areEqual(svcPlaylist.ownerClassName, other.ownerClassName)
                            || !EqualityUtils.areEqual(svcPlaylist.items, other.items)
                            || !EqualityUtils.areEqual(svcPlaylist.shuffleOrder, other.shuffleOrder)
                            || svcPlaylist.getCurrentIndex() != other.getCurrentIndex()) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            if (!same) {
                // A new playlist that is not the same playlist as the service's returns here,
                // leaving the service untouched.
                if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int index = svcPlaylist.getCurrentIndex();
                // The service's index is kept when its item is the one playing. Otherwise the
                // playing item is searched for in the new list, first by equals, then by path
                // ignoring case; for example a playing path "Song.MP3" matches an entry
                // "song.mp3".
                if (index == -1 || !AudioItem.isSameItem(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null && newPlaylist.items != null) {
                        int size = newPlaylist.items.size();
                        for (int n = 0; n < size; n++) {
                            if (currentItem.equals(newPlaylist.items.get(n))) {
                                index = n;
                                break;
                            }
                        }
                        String currentPath = currentItem.path;
                        if (index == -1 && currentPath != null) {
                            for (int n = 0; n < size; n++) {
                                if (currentPath.equalsIgnoreCase(newPlaylist.items.get(n).path)) {
                                    index = n;
                                    break;
                                }
                            }
                        }
                    }
                }
                // An index of -1 or out of range leaves the new playlist's own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes the service's player state so row rendering matches playback.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // Also reached when the service has no playlist; in every case past the early returns the
        // service ends up holding newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen shows only its own
            // playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cynelor.laguamysearch.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.cynelor.laguamysearch.extra.STATE");
                intent.getIntExtra("com.cynelor.laguamysearch.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);
                switch (state) {
                    case Stopped: {
                        // Stopped resets the bar and time, shows play, stops blinking, and blanks
                        // the title unless it already reads the no-track text.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the new title and the pause button and zeroes the time
                        // before audio starts.
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi also restarts the once-a-second progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }
                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelor.laguamysearch.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cynelor.laguamysearch.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cynelor.laguamysearch.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cynelor.laguamysearch.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track text; a non-empty one is blanked
                // when the service is stopped and the title is not already the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cynelor.laguamysearch.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cynelor.laguamysearch.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cynelor.laguamysearch.extra.ERROR_MESSAGE");
                // An error message replaces the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds one matching the old local playlist, so playback follows the freshly
                // loaded copy.
                boolean doAutoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio571694_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the persisted repeat and shuffle modes, then is
                    // synced to the service, shown, written back with savePlaylist, and the
                    // controls are redrawn.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (doAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as for a load, but without savePlaylist since the expand
                // request already asked the manager to save. The animation stops even when no
                // playlist came back.
                boolean doAutoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio571694_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (doAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cynelor.laguamysearch.Audio571694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.cynelor.laguamysearch.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string maps to a PlaylistStatus; only an expansion error stops
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguamysearch.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cynelor.laguamysearch.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so it does not
            // reopen after recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3 so the next showDialog(3) builds
                // it again and onPrepareDialog starts a new fetch; with no task running, cancel
                // does nothing extra.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(cancel);
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showTrackInfo has marked the dialog as showing and the view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView trackInfoText = trackInfoView.findViewById(R.id.title_text);
            if (trackInfoText != null) {
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                trackInfoText.setText(title);
            }

            View heading;
            View line;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            trackInfoText = trackInfoView.findViewById(R.id.artist_text);
            // Each of the artist, album, year, stream and description rows is shown with its text
            // when the value is non-empty, and its heading, line and text are hidden otherwise.
            boolean hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (hasText) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoArtist);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            trackInfoText = trackInfoView.findViewById(R.id.album_text);
            hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (hasText) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoAlbum);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            trackInfoText = trackInfoView.findViewById(R.id.year_text);
            hasText = trackInfoYear != null && trackInfoYear.length() > 0;
            if (hasText) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoYear);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
            hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (hasText) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoShoutcast);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            trackInfoText = trackInfoView.findViewById(R.id.description_text);
            boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (hasDescription) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoDescription);
                    trackInfoText.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position once the view is laid out
                    ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the new text is laid out; scrolling
                        // now would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                             public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (trackInfoText != null) {
                    trackInfoText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = gettingTrackInfo;
            // With no item to fetch, dialog 3 is removed in a later message rather than from
            // within its own prepare call.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else {
                // A live stream fetches stream info only when its path differs from lastBadHtml;
                // otherwise the dialog opens at once with empty info.
                if (audioItem.streamSource.isLive()) {
                    if (isNewHtml(audioItem.path)) {
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback(Audio571694.this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.path});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    // For non-live items the tags read from the file are shown with the title and
                    // description.
                    TrackInfoLoadedListener callback = new TrackInfoLoadedListener(Audio571694.this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = audioItem.path;
                            // Asset paths are prefixed with the playlist folder when it is set;
                            // for example folder "audio" and path "a.mp3" open "audio/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(Audio571694.this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets have their tags read over HTTP
                        // from their path.
                        HttpInfoTask httpTask = new HttpInfoTask(callback);
                        infoTask = httpTask;
                        httpTask.execute(new String[]{audioItem.path});
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);
    }

    private boolean isNewHtml(String url) {
        // False for a null url, so a null path never starts a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped, so later callbacks find
        // no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Fetch state is cleared at once and the dialog work is posted to the main thread, so this
        // may be called from any thread.
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastPlainText = "";
                    // ShoutcastInfo.empty() is compared by identity, so only real results add
                    // stream lines. A non-empty song title is appended after two line separators;
                    // for example title "Radio" and song "Tune" give "Radio", a blank line, then
                    // "Tune".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        int statusResId = R.string.metadata_status_offline;
                        // Any non-zero online value counts as online.
                        if (shoutcastInfo.online != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        shoutcastPlainText = getString(statusResId) + newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastPlainText;
                    // Artist, album and year are cleared so rows from an earlier file-tag result
                    // do not linger; the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.path);
                }
            });
        }
    }

    /**
     * The request is recorded first so the permission and dialog callbacks know what to finish.
     * Storage permission is required: with it the sound is set now; without it a rationale dialog
     * or a direct request follows, and onRequestPermissionsResult finishes with the same request
     * code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Don't continue without this permission
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog's OK requests the permission with the pending code; cancel or
            // any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio571694.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String requestFileSaveMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestFileSaveMessage, onClick, onCancel);
 
            } else {

                String[] permissions = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm types; any other code only
        // clears the pending request.
        switch (requestCode) {
            case 1: {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Checks in order that external storage is mounted, that the index is valid, that the item is
     * not a live stream, and that a ringtone has a phone radio; each failure shows a toast naming
     * the sound type. On success SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void startSetRingtone(int index, int type) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }
        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.streamSource.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();


                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();


                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cynelor.laguamysearch.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.cynelor.laguamysearch.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.cynelor.laguamysearch.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }
        
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string and throws for any other; every call in
     * this class passes one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    private boolean canWriteSettings() {
        boolean allow = true;
        // Before Android M writing system settings needs no runtime grant, so this is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package. The screen's result returns to onActivityResult with code 50; cancelling clears the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelor.laguamysearch"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String permissionText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionText, onClick, onCancel);
    }

    private void showPermissionDialog(String permissionText, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(permissionText).setPositiveButton(android.R.string.ok, onClick);
        // Cancel button shares the click listener
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * Pause is shown only when playing and this playlist is the service's; otherwise play shows.
     * Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String filePath) {
        // Requires the cache service to be bound and a non-empty path; it checks the file on disk
        // and is called from CacheSyncTask's background thread.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(filePath).exists();
    }

    private void savePlaylist() {
        String action = "com.cynelor.laguamysearch.Audio571694.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, Audio571694.this, Audio571694_PlaylistManager.class);
        String filename = "Audio571694_playlist.json";
        intent.putExtra("com.cynelor.laguamysearch.PlaylistManager.extra.FILENAME", filename);
        // The manager reads the playlist from its static current slot, so it is set before the
        // service starts.
        Audio571694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Our playlist is reshuffled whenever shuffle is chosen. The service's playlist gets a
        // copy of our order when sizes match or it is empty; for example our 10-entry order is
        // copied onto a 10-item service list, while a 12-item list shuffles itself.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderSet = false;
                if (playlist != null) {
                    // Reuse our shuffle order so both playlists play in the same order
                    if (playlist != null && playlist.shuffleOrder != null && (svcPlaylist.items == null || svcPlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == svcPlaylist.items.size())) {
                        // A new list, so later changes to one playlist's order do not alter the
                        // other.
                        svcPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        orderSet = true;
                    }
                }
                if (!orderSet) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and tints it with the control colour; SEQUENTIAL
            // and any other mode reset the icon and tint it with the accent.
            switch (shuffleMode) {
                case SHUFFLE: {
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    Resources resources = getResources();
                    int shuffleIcon = R.drawable.ic_shuffle_black_24dp;
                    Drawable shuffleDrawable = resources.getDrawable(shuffleIcon);
                    indicator.setImageDrawable(shuffleDrawable);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Resources resources = getResources();
                    int shuffleIcon = R.drawable.ic_shuffle_black_24dp;
                    Drawable shuffleDrawable = resources.getDrawable(shuffleIcon);
                    indicator.setImageDrawable(shuffleDrawable);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service and local playlist get the mode, the indicator follows, and the mode is
        // persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved, or 0 when none is fully visible. These values go
        // to the activity's private preferences, apart from the getPrefs file that holds shuffle
        // and repeat.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    String playerState = playlist.playerState.name();
                    editor.putString("playerState", playerState);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL; Enum.valueOf throws on an unknown name. The
            // playlist, the service and SEQUENTIAL are used in turn only when no preferences
            // object is returned.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The same lookup for repeat, defaulting to OFF and falling back to the playlist, the
            // service and OFF.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The single Toast is reused, so each new message replaces the text of the same toast
            // rather than creating another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ALL_TRACKS and ONE_TRACK use the control colour with the repeat and repeat-one
            // icons; OFF and any other mode use the plain repeat icon in the accent colour.
            switch (repeatMode) {
                case ALL_TRACKS: {
                    Resources resources = getResources();
                    int repeatIcon = R.drawable.ic_repeat_black_24dp;
                    Drawable repeatDrawable = resources.getDrawable(repeatIcon);
                    indicator.setImageDrawable(repeatDrawable);
                    indicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;}
                case ONE_TRACK: {
                    Resources resources = getResources();
                    int repeatIcon = R.drawable.ic_repeat_one_black_24dp;
                    Drawable repeatDrawable = resources.getDrawable(repeatIcon);
                    indicator.setImageDrawable(repeatDrawable);
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;}
                case OFF: {
                    Resources resources = getResources();
                    int repeatIcon = R.drawable.ic_repeat_black_24dp;
                    Drawable repeatDrawable = resources.getDrawable(repeatIcon);
                    indicator.setImageDrawable(repeatDrawable);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;}
                default: {
                    Resources resources = getResources();
                    int repeatIcon = R.drawable.ic_repeat_black_24dp;
                    Drawable repeatDrawable = resources.getDrawable(repeatIcon);
                    indicator.setImageDrawable(repeatDrawable);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;}
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity preferences used by savePlaybackState.
        return getSharedPreferences("com.cynelor.laguamysearch.AudioActivity", Context.MODE_PRIVATE);
    }

    private void applyControlColors(int swatchColor) {
        // With -1 the control colour comes from the toolbar theme's primary colour when the theme
        // attribute resolves, otherwise it stays as it was. The accent is then the theme's
        // contrast colour against it, or the control colour itself without a theme.
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                swatchColor = ThemeHelper.getPrimaryColor(ThemeHelper.createTheme(this, toolbarThemeResId));
                this.controlColor = swatchColor;
            }
        } else {
            this.controlColor = swatchColor;
        }

        this.accentColor = controlColor;

        int toolbarThemeResId = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeHelper.getContrastColor(ThemeHelper.createTheme(this, toolbarThemeResId), controlColor);
        }

        // Transport buttons and time texts take the control colour; shuffle and repeat indicators
        // take the accent until their update methods tint them again.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the lookup, and the item is read from the adapter's
            // playlist; without an item or a service nothing is sent.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            if (adapter.playlist != null) {
                audioItem = adapter.playlist.getItem(trackIndex);
            }
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStartPlaying(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.cynelor.laguamysearch.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes updatePlayerUi refresh the title from the service.
            trackTitleView = null;
            // Before a connection exists, the same play intent is also used to bind, so
            // onServiceConnected later redraws the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void updatePlayerUi() {
        final SeekBar seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call and cached for progressUpdater and the
        // receiver; without one nothing else is updated.
        this.seekBar = seekBar;
        if (seekBar == null) {
            return;
        }
        // Without a service, or with the service on another playlist, the controls go idle: bar
        // disabled at 0, play shown, times 0:00, no-track title, no blinking.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's max is the track duration, so progress values are positions in the
                // same unit the service reports.
                seekBar.setMax(audioService.getDuration());
                boolean needUpdate = trackTitleView == null;
                // The title is refreshed when the view was dropped or the status still shows the
                // no-track text.
                if (!needUpdate) {
                    needUpdate = statusText == null || statusText.equals(getString(R.string.no_track));
                }
                if (needUpdate) {
                    String nowPlaying = audioService.getTrackTitle();
                    setTrackTitle(nowPlaying);
                }
                String timeText;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // Starts the once-a-second progress loop only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags seek, and only when this playlist is the service's; the time
                    // text follows the drag either way.
                    if (fromTouch && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(listener);
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // The running flag keeps repeated calls from scheduling the task more than once.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        if (blinker == null) {
            return;
        }
        // Callbacks are removed only when the time view is known; the view is then left visible.
        if (currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;

            // Set it visible in case it was blinking
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String text) {
        // The time view is looked up on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, because other code compares it with
        // the no-track text and saves it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or the phone type is not NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reconciles cache item statuses with files on disk and with playback, off the UI thread, and
     * returns whether any item changed so onPostExecute can redraw the list. The loops stop early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio571694 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return hasChanged;
            }
            String state = Environment.getExternalStorageState();
            // Both mounted and read-only storage count as present for checking cached files.
            boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean autoDownload = ConnectivityChecker.isAutoDownloadAllowed();
            if (activity.audioService != null) {
                Playlist svcPlaylist = activity.audioService.getPlaylist();
                // When another playlist is playing, playingThisPlaylist is false and every status
                // update guarded by it is skipped.
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(svcPlaylist);
                AudioItem currentItem;
                if (playingThisPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int playlistSize = activity.playlist.size();
                int i = 0;
                boolean playing;
                boolean streaming;
                boolean paused;
                for (; i < playlistSize && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String itemPath = audioItem.path;
                        boolean currentTrack = false;
                        // Paths are compared after AudioItem.normalize and ignoring case, so two
                        // spellings of one path match the same row.
                        if (currentItem != null && audioItem.path != null && currentItem.path != null) {
                            String normalizedItemPath = AudioItem.normalize(audioItem.path);
                            String normalizedCurrentPath = AudioItem.normalize(currentItem.path);
                            if (normalizedItemPath.equalsIgnoreCase(normalizedCurrentPath)) {
                                currentTrack = true;
                            }
                        }

                        if (activity.audioCacheService.isDownloaded(itemPath)) {
                            CacheItem item = activity.audioCacheService.getItem(itemPath);
                            // A pinned item whose file is gone, or whose storage is missing, is
                            // marked not downloaded. An unpinned DOWNLOADED item is re-marked
                            // downloaded when its file exists, or reset to NONE when it does not.
                            if (item.pinned) {
                                boolean isGoodStatus = hasStorage && activity.cachedFileExists(item.filePath);
                                if (!isGoodStatus) {
                                    activity.audioCacheService.setItemDownloaded(itemPath, false);
                                    hasChanged = true;
                                }
                            } else {
                                if (item.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean isGoodStatus = hasStorage && activity.cachedFileExists(item.filePath);
                                    if (isGoodStatus) {
                                        activity.audioCacheService.setItemDownloaded(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.ItemStatus.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                            CacheItem.ItemStatus status = item.status;
                            // A QUEUED item starts downloading when auto-download is allowed and
                            // it is streamable and not live. A PLAYING or STREAMING item that is
                            // not the current track of this playlist becomes STOPPED.
                            if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                if (audioItem.isStreamable() && !audioItem.streamSource.isLive()) {
                                    activity.audioCacheService.startDownload(audioItem.path);
                                }
                            } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                if (!playingThisPlaylist || !currentTrack) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.ItemStatus.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING or PLAYING by the service's
                        // streaming flag while playing, and PAUSED while paused; a stopped service
                        // leaves it as is.
                        if (playingThisPlaylist && currentTrack) {
                            playing = activity.audioService.isPlaying();
                            streaming = true;
                            if (playing) {
                                if (!activity.audioService.isStreaming()) {
                                    streaming = false;
                                }
                                if (streaming) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.ItemStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.ItemStatus.PLAYING);
                                }
                                hasChanged = true;
                            } else {
                                paused = activity.audioService.isPaused();
                                if (paused) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.ItemStatus.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a playback service only the file checks run, with the same pinned and
                // DOWNLOADED rules as above.
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String itemPath = audioItem.path;
                        if (activity.audioCacheService.isDownloaded(itemPath)) {
                            CacheItem item = activity.audioCacheService.getItem(itemPath);
                            if (item.pinned) {
                                boolean isGoodStatus = hasStorage && activity.cachedFileExists(item.filePath);
                                if (!isGoodStatus) {
                                    activity.audioCacheService.setItemDownloaded(itemPath, false);
                                    hasChanged = true;
                                }
                            } else if (item.status == CacheItem.ItemStatus.DOWNLOADED) {
                                boolean isGoodStatus = hasStorage && activity.cachedFileExists(item.filePath);
                                if (isGoodStatus) {
                                    activity.audioCacheService.setItemDownloaded(itemPath, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.ItemStatus.NONE);
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when it is
            // true, the task was not cancelled and the recycler still exists.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
}
