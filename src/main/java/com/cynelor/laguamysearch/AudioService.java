package com.cynelor.laguamysearch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the activity hands over, one MediaPlayer a track: an
 * asset from the playlist's folder, a downloaded track from its cache file, any other by its URL.
 * It is driven by the PLAY, PAUSE, STOP, PREV and NEXT actions and tells the activity of every
 * change through local broadcasts. While a track plays it runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PLAY = "com.cynelor.laguamysearch.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cynelor.laguamysearch.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cynelor.laguamysearch.audio.action.STOP";
    private static final String ACTION_PREV = "com.cynelor.laguamysearch.audio.action.PREV";
    private static final String ACTION_NEXT = "com.cynelor.laguamysearch.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.cynelor.laguamysearch.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cynelor.laguamysearch.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.cynelor.laguamysearch.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.cynelor.laguamysearch.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.cynelor.laguamysearch.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.cynelor.laguamysearch.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.cynelor.laguamysearch.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.cynelor.laguamysearch.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.cynelor.laguamysearch.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.cynelor.laguamysearch.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.cynelor.laguamysearch.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.cynelor.laguamysearch.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.cynelor.laguamysearch.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cynelor.laguamysearch.extra.PLAYLIST_LOAD_INTENT";

    /** The download cache whose files are played instead of streaming the track. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service that is running, to which onPlaylistLoaded hands a playlist. Set and read on the
     * main thread only.
     */
    private static AudioService runningService;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;

    private Playlist playlist;
    /**
     * True while an autoplay waits for its playlist to load: the playlist with pendingPlaylistId
     * that onPlaylistLoaded hands over then plays pendingTrackIndex.
     */
    private boolean startPlaying;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    playIndex(playlist.previous());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playIndex(playlist.advance(Playlist.AdvanceReason.MANUAL));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the service's playlist; a paused track asked for again resumes. An
     * autoplay intent for a playlist the service does not hold sends its PLAYLIST_LOAD_INTENT and
     * waits for onPlaylistLoaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            startPlaying = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                startPlaying = false;
                sendError(getString(R.string.audio_error_cannot_play, pendingTitle));
            }
            return;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (playerState != PlayerState.Stopped && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (playerState == PlayerState.Paused) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playIndex(index);
    }

    /** Prepares the track at index of the playlist; -1 (no such track) leaves the player as it is. */
    private void playIndex(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        pendingTitle = null;
        streaming = false;
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        mediaPlayer = player;
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cache != null && cache.isCached(item.path)) {
                player.setDataSource(cache.getFilePath(item.path));
            } else {
                player.setDataSource(item.path);
                streaming = true;
            }
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose the next; none stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index != -1) {
            playIndex(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    /** The track cannot be played: Stopped goes first, so the error text is the last title shown. */
    private void failed() {
        String title = getTrackTitle();
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(getString(R.string.audio_error_cannot_play, title));
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Broadcasts the new state and keeps the service in the foreground while a track plays. */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlayerState.Paused) {
            stopForeground(false);
        } else if (state == PlayerState.Stopped) {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, Audio571694.class);
        open.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, flags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist != null ? playlist.name : null)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Hands a loaded playlist to a running service that waits for it to autoplay a track. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Like onPlaylistLoaded, for a playlist that the manager expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** The playlist manager calls from its worker thread; the service takes it on the main thread. */
    private static void handOver(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && p != null && service.startPlaying && TextUtils.equals(p.id, service.pendingPlaylistId)
                        && p.isValidIndex(service.pendingTrackIndex)) {
                    service.startPlaying = false;
                    service.playlist = p;
                    service.playIndex(service.pendingTrackIndex);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The position in the track, in milliseconds; -1 while none is prepared. */
    public int getPosition() {
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /** The track's length, in milliseconds; -1 while none is prepared. */
    public int getDuration() {
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /** True unless a paused track waits to resume: the player may start another track. */
    public boolean isActive() {
        return playerState != PlayerState.Paused;
    }

    /** True while the track comes by its URL rather than from the assets or the cache. */
    public boolean isStreaming() {
        return mediaPlayer != null && streaming;
    }

    public boolean hasTrack() {
        return mediaPlayer != null;
    }

    /** The current track's title (its path when it has none), or the awaited autoplay's title. */
    public String getTrackTitle() {
        if (currentItem != null) {
            return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.path;
        }
        return pendingTitle != null ? pendingTitle : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Moves a prepared track to the position; a track still preparing starts there. */
    public void seekTo(int position) {
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else if (playerState == PlayerState.Preparing) {
            startPosition = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
