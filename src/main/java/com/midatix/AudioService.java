/*
 * Runs playback as a service that is both started and bound. Commands arrive as start intents,
 * whose action onStartCommand matches against the overridable action getters, or as direct calls
 * from a client that reaches the instance through AudioBinder. Every track change goes through
 * playItem: it releases the old Player, builds a new one and prepares it asynchronously, then
 * takes focus and starts it once prepared. Each setState copies the state into
 * playlist.playerState and broadcasts STATE_CHANGED. A Handler ticker reports the position every
 * second while Playing, and onFocusChange pauses, resumes or ducks.
 */
package com.midatix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports every change as a broadcast with
 * category DEFAULT. Clients bind it through AudioBinder, hand it their playlist and send it the
 * command actions. Subclasses change a step by overriding its hook.
 */
public class AudioService extends Service {
    /**
     * The usual flow is Stopped, then Preparing in playItem, then Playing in onPrepared or resume,
     * moving between Playing and Paused, and back to Stopped on stop; name() goes out as the STATE
     * extra.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    enum FocusState {FOCUSED, UNFOCUSED}

    static final String ACTION_PLAY = "com.midatix.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.midatix.audio.action.PAUSE";
    static final String ACTION_STOP = "com.midatix.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.midatix.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.midatix.audio.action.NEXT";
    static final String ACTION_SKIP = "com.midatix.audio.action.SKIP";
    static final String ACTION_REWIND = "com.midatix.audio.action.REWIND";
    static final String EXTRA_TRACK_INDEX = "com.midatix.extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "com.midatix.audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * A MediaPlayer that knows which commands its source allows.
     */
    static class Player extends MediaPlayer {
        /**
         * A live player refuses SEEK_TO, so seekTo and rewind do nothing on a live stream.
         */
        final boolean live;

        Player(boolean live) {
            this.live = live;
        }

        boolean supports(MediaCommand.Type type) {
            return !(live && type == MediaCommand.Type.SEEK_TO);
        }
    }

    /**
     * Asks AudioManager for focus and passes focus changes to the service.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Resolved when onCreate builds the listener, once the service's Context is usable.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * The AudioFocusRequest form is used from Android O on; the stream-type form below serves
         * older releases.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getFocusGainType()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            onFocusChange(focusChange);
        }
    }

    /**
     * The index to play once a playlist arrives, when play was asked for before.
     */
    int startIndex;
    /**
     * Null whenever no track is loaded; each playItem replaces it.
     */
    Player player;
    FocusListener focusListener;
    /**
     * Records only the focus this service gained or gave up, so requestFocus asks only while
     * unfocused and abandonFocus acts only after a grant.
     */
    FocusState focusState = FocusState.UNFOCUSED;
    PlayerState state = PlayerState.Stopped;
    /**
     * Set when play arrives before a playlist; setPlaylist consumes it.
     */
    private boolean pendingPlay;
    /**
     * True only after a pause caused by a short focus loss; AUDIOFOCUS_GAIN then resumes and
     * clears it.
     */
    private boolean resumeOnFocusGain;
    private Playlist playlist;
    private AudioItem currentItem;
    private String notificationText = "";
    private AudioFocusRequest focusRequest;
    /**
     * Bound to the looper of the thread that builds the service, the main thread, so the ticker
     * runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms only while Playing with a track, so any other state ends
     * the chain at its next run. A position of 30000 ms in a track of 120000 ms gives 25 percent;
     * a duration of 0 or -1 gives 0.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing && currentItem != null) {
                int duration = getDuration();
                onTrackProgress(currentItem.url, duration > 0 ? getPosition() * 100L / duration : 0L);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that holds the service weakly.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Matching against the getter methods lets a subclass rename its actions; an intent
            // with an unknown action is ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                next();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop() releases the player, gives up focus and removes the notification before the
        // service goes away.
        stop();
        super.onDestroy();
    }

    //region Actions
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }
    //endregion

    //region State for clients
    PlayerState getPlayerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * The current track's title, or the "no track" text.
     */
    String getTrackTitle() {
        return hasTrack() ? getTitle() : getString(R.string.no_track);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A play that waited for a playlist starts now at startIndex.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a play that waited starts here; handing over a playlist without pendingPlay never
        // starts playback.
        if (pendingPlay && playlist != null) {
            pendingPlay = false;
            playAt(startIndex);
        }
    }

    void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Milliseconds into the track, or -1 while nothing is playing or paused.
     */
    int getPosition() {
        // The state check keeps getCurrentPosition away from a player that is still Preparing or
        // has been released.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when it is not known.
     */
    int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }
    //endregion

    //region Commands
    /**
     * Plays the track at TRACK_INDEX, or the focused one for -1. The track already loaded goes on
     * or resumes instead of starting again.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // With TRACK_INDEX 3 and no playlist, startIndex becomes 3 and pendingPlay is set, so
        // setPlaylist plays track 3 later.
        if (playlist == null || playlist.size() == 0) {
            startIndex = index;
            pendingPlay = true;
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // With no focused track either, a MANUAL advance lets the playlist choose the track.
        if (index == -1 && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // For the track already loaded, a paused one resumes, one still Preparing or Playing is
        // left alone, and only a Stopped one falls through to a fresh playAt.
        if (player != null && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                resume();
            }
            if (state != PlayerState.Stopped) {
                return;
            }
        }
        playAt(index);
    }

    /**
     * userRequest: a pause that the user asked for is not undone when focus comes back.
     */
    void pause(boolean userRequest) {
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            // A pause caused by focus loss (userRequest false) arms resumeOnFocusGain; a user
            // pause clears it, so regaining focus does not restart playback.
            resumeOnFocusGain = !userRequest;
            setState(PlayerState.Paused);
            onPause();
        }
    }

    void stop() {
        // onStop runs first, so subclasses still see the old state and player; setState(Stopped)
        // goes out last.
        onStop();
        resumeOnFocusGain = false;
        // releasePlayer calls onRelease, which clears currentItem, so hasTrack is false after
        // stop.
        releasePlayer();
        abandonFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        setState(PlayerState.Stopped);
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            playAt(playlist.getCurrentIndex());
        }
    }

    void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playAt(playlist.getCurrentIndex());
        }
    }

    void skip() {
        next();
    }

    void rewind() {
        seekTo(0);
    }

    void seekTo(int position) {
        // Ignored while Preparing or Stopped, and on a live player.
        if (player != null && (isPlaying() || isPaused()) && player.supports(MediaCommand.Type.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    /**
     * Plays the URL in the intent's data, outside the playlist.
     */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The URL doubles as the title, and the playlist's current index is left untouched, so
            // when this item ends onTrackEnded finds it is not the playlist's track and stops
            // instead of advancing.
            playItem(new AudioItem(url, url, "", AudioItem.Source.REMOTE));
        }
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            resume();
        }
    }
    //endregion

    //region Playback
    private void playAt(int index) {
        // The current index is set before loading, so a track end or a later play with -1 refers
        // to this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            playItem(item);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            onRelease();
        }
    }

    private void playItem(AudioItem item) {
        // Releasing first keeps only one Player alive; onRelease clears currentItem, which the
        // next line sets again.
        releasePlayer();
        currentItem = item;
        // A new Player for every track keeps the live flag matched to the item being played.
        player = new Player(item.source.isLive());
        player.setAudioStreamType(getStreamType());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Focus is requested when preparation finishes, not when loading begins, and start
                // follows whatever the request returns.
                requestFocus();
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Restarting the ticker right after a seek sends the new position without waiting
                // up to a second; while not Playing, the run sends nothing and does not
                // reschedule.
                handler.removeCallbacks(progressTicker);
                progressTicker.run();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayerError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : "";
                // With folder "music" and url "a.mp3" the asset "music/a.mp3" opens; an empty or
                // null folder opens "a.mp3".
                String fileName = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayerError();
            return;
        }
        setState(PlayerState.Preparing);
        sendAudioBroadcast(new Intent("com.midatix.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.midatix.extra.NOW_PLAYING_TEXT", item.title));
        sendAudioBroadcast(new Intent("com.midatix.broadcast.TRACK_CHANGED"));
    }

    private void resume() {
        // Focus is asked for again, since a lasting loss or a stop may have left it UNFOCUSED.
        requestFocus();
        player.start();
        setState(PlayerState.Playing);
        onPlay();
    }

    /**
     * The next track follows the playlist's repeat and shuffle modes; at the end playback stops.
     */
    private void onTrackEnded() {
        // Advances only if the playlist still points at the finished track; an item from loadUrl,
        // or a playlist whose focus moved meanwhile, stops instead.
        if (playlist != null && AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)
                && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playAt(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void onPlayerError() {
        // The url is taken before stop, because releasing the player clears currentItem through
        // onRelease.
        String url = currentItem != null ? currentItem.url : "";
        stop();
        onTrackError(url);
    }

    void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with this one.
            playlist.playerState = state;
        }
        sendAudioBroadcast(new Intent("com.midatix.broadcast.STATE_CHANGED")
                .putExtra("com.midatix.extra.STATE", state.name())
                .putExtra("com.midatix.extra.PLAYER_TYPE", 0));
    }

    private void sendAudioBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
    //endregion

    //region Hooks
    public void onPrepared(MediaPlayer mp) {
        // Runs after the prepared listener has started the player; an override that skips super
        // leaves the state at Preparing and shows no notification.
        setState(PlayerState.Playing);
        setNotificationText(getTitle());
        showNotification();
        onPlay();
    }

    /**
     * Starts the position reports.
     */
    protected void onPlay() {
        // Removing first keeps at most one ticker chain scheduled when onPlay runs twice.
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    protected void onPause() {
        handler.removeCallbacks(progressTicker);
    }

    protected void onStop() {
        handler.removeCallbacks(progressTicker);
    }

    /**
     * Reports the position while playing; percent is the part of the track played.
     */
    protected void onTrackProgress(String url, long percent) {
        // The broadcast sends the position in milliseconds from getPosition rather than the
        // percent.
        sendAudioBroadcast(new Intent("com.midatix.broadcast.POSITION_CHANGED")
                .putExtra("com.midatix.extra.SEEK_POSITION", getPosition()));
    }

    protected void onTrackError(String url) {
        // getString puts the url into the error_playing_track format.
        sendAudioBroadcast(new Intent("com.midatix.broadcast.ERROR")
                .putExtra("com.midatix.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, url)));
    }

    /**
     * The released player's track is no longer loaded.
     */
    protected void onRelease() {
        // An override must still clear currentItem, or hasTrack and the same-item test in play
        // would see a released track.
        currentItem = null;
    }
    //endregion

    //region Audio focus and notification
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        // Carries the legacy stream type, so the focus request from Android O on matches
        // getStreamType.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once and kept, because abandonAudioFocusRequest must get the same request object
        // that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusGainType()).setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener).build();
        }
        return focusRequest;
    }

    void requestFocus() {
        if (focusState != FocusState.FOCUSED && focusListener != null) {
            // From Android O on, focus goes through the AudioFocusRequest; older releases use the
            // listener form with the stream type.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(getAudioFocusRequest())
                    : focusListener.requestFocus(getStreamType());
            // A refused request leaves focusState UNFOCUSED, so the next requestFocus asks again.
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.FOCUSED && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(getAudioFocusRequest())
                    : focusListener.abandonFocus();
            if (abandoned) {
                focusState = FocusState.UNFOCUSED;
            }
        }
    }

    /**
     * A lasting loss pauses for good, a short one pauses until focus returns, and a loss that
     * allows ducking lowers the volume.
     */
    private void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores full volume after a loss that allowed ducking.
                if (player != null) {
                    player.setVolume(1.0f, 1.0f);
                }
                if (resumeOnFocusGain && state == PlayerState.Paused) {
                    resume();
                }
                resumeOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // focusState drops to UNFOCUSED so the next play asks again, and pause(true) keeps
                // focus gain from resuming.
                focusState = FocusState.UNFOCUSED;
                pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A short loss pauses with pause(false), which arms resumeOnFocusGain so
                // AUDIOFOCUS_GAIN restarts playback.
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    // Ducking lowers both channels to 20 percent and keeps playing.
                    player.setVolume(0.2f, 0.2f);
                }
                break;
            default:
                break;
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications need a channel from Android O on; creating the same id again on each
            // call is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // An ongoing notification cannot be swiped away; stop() cancels it by NOTIFICATION_ID.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build());
    }
    //endregion
}
