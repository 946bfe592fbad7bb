/*
 * Each test gets a new AppHost, so services come from host.service and time moves only when the
 * main looper is idled; with the host's 60 s media, play(61000) runs a track past its end. Tests
 * either hand a playlist to a service and send it intents, or drive the real screen by clicking
 * rows. Remote URLs on loopback port 9 still reach playing, while
 * playIfPausedResumesASoundPlayedByUrl serves 3000 bytes from a local HTTP server.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioService's playback rules, and SoundboardService's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final AppHost host = new AppHost();

    private static Playlist tones() {
        // Four parallel arrays with one entry per track, so index 1 is middle.mp3, titled Middle
        // tone.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio321360/tones", "Tones");
        return builder.addTracks(new String[]{"low.mp3", "middle.mp3", "high.mp3"}, new String[]{"Low tone", "Middle tone", "High tone"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    private void send(AudioService service, String action, int index) {
        // Every action carries the index in TRACK_INDEX; run then hands the intent to
        // onStartCommand and runs what it posted.
        host.app.startService(new Intent(action, null, host.app, service.getClass()).putExtra("com.midatix.extra.TRACK_INDEX", index));
        host.run();
    }

    private static void play(long millis) {
        // Advancing the looper's clock is what moves the shadow player's position and brings its
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        AudioService service = host.service(AudioService.class);
        Playlist playlist = tones();
        service.setPlaylist(playlist);
        // Index 2 is the last track, so ALL_TRACKS below has to wrap around to index 0.
        send(service, service.getPlayAction(), 2);

        // The repeat mode is changed on the playlist after playback has started, so it is read
        // when the track ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(61000);
        host.run();
        assertEquals("High tone", service.getTrackTitle());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(61000);
        host.run();
        assertEquals("Low tone", service.getTrackTitle());

        // Replaying the last track with repeat off makes its end stop playback, drop the track and
        // report position -1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service, service.getPlayAction(), 2);
        play(61000);
        host.run();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aPlayerErrorStopsAndIsShownOnTheScreen() {
        Audio321360 screen = host.start(Audio321360.class);
        AudioService service = host.service(AudioService.class);
        Fixtures.row(screen, 0).performClick();
        host.run();

        // Error 1, MediaPlayer's MEDIA_ERROR_UNKNOWN, is raised on the service's own player.
        shadowOf(service.player).invokeErrorListener(1, 0);
        host.run();

        assertTrue(service.isStopped());
        // The error replaces the track title line with a message naming the file.
        assertEquals("Unable to play low.mp3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void losingFocusPausesOrDucksAndRegainingItResumes() {
        AudioService service = host.service(AudioService.class);
        AudioManager audioManager = host.app.getSystemService(AudioManager.class);
        service.setPlaylist(tones());
        send(service, service.getPlayAction(), 0);
        // Normal playback asks for lasting focus, unlike the soundboard's transient request below.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // Focus changes are delivered by calling the request's listener directly.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking drops the volume to 0.2; regaining focus after a transient loss resumes playback
        // at full volume.
        assertEquals(0.2f, shadowOf(service.player).getLeftVolume(), 0.01f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0.01f);

        send(service, service.getStopAction(), 0);
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());

        send(service, service.getPlayAction(), 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a permanent loss, regaining focus leaves playback paused.
        assertTrue(service.isPaused());
    }

    @Test
    public void anUnknownPositionShowsAsZeroWhilePreparing() throws IOException {
        String url = "http://127.0.0.1:9/slow.mp3";
        // A 5,000 ms preparation delay keeps the player preparing until the clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 5000));
        Fixtures.saveScreenPlaylist(host.app, new String[]{url, "Slow", "", "remote"});
        Audio321360 screen = host.start(Audio321360.class);
        // The first row can take longer than one run to appear, so runUntil polls for it.
        assertTrue(host.runUntil(() -> Fixtures.row(screen, 0) != null));
        AudioService service = host.service(AudioService.class);

        Fixtures.row(screen, 0).performClick();
        host.run();

        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        // An unknown position and duration are -1, yet the screen's total reads 0:00 rather than a
        // negative time.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // Once the 5,000 ms delay has passed, preparation completes and playback runs as a stream.
        play(5000);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playIfPausedResumesASoundPlayedByUrl() throws IOException {
        HttpServer server = Fixtures.serve("audio/mpeg", new byte[3000], new AtomicInteger());
        SoundboardService soundboard = host.service(SoundboardService.class);
        try {
            host.app.startService(new Intent("com.midatix.soundboard.action.URL", Uri.parse(Fixtures.url(server, "/bell.mp3")), host.app, SoundboardService.class));
            host.run();
            send(soundboard, "com.midatix.soundboard.action.PAUSE_IF_PLAYING", -1);
            assertTrue(soundboard.isPaused());
            send(soundboard, "com.midatix.soundboard.action.PLAY_IF_PAUSED", -1);
            assertTrue(soundboard.isPlaying());
        } finally {
            // The server is stopped without delay even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theSoundboardPlaysRestartsAndAnswersItsActions() {
        SoundboardService soundboard = host.service(SoundboardService.class);
        soundboard.setPlaylist(tones());
        send(soundboard, SoundboardService.ACTION_PLAY, 0);
        assertTrue(soundboard.isPlaying());
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Low tone (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The soundboard asks for transient focus that lets others duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);

        play(10000);
        send(soundboard, SoundboardService.ACTION_PLAY, 0);
        // Playing the same index again restarts it: after 10 s of play the position is back under
        // one second.
        assertTrue(soundboard.getPosition() < 1000);

        send(soundboard, SoundboardService.ACTION_PAUSE, 0);
        assertTrue(soundboard.isPaused());
        // PLAY_IF_PAUSED resumes from paused, and PAUSE_IF_PLAYING pauses again.
        send(soundboard, "com.midatix.soundboard.action.PLAY_IF_PAUSED", 0);
        assertTrue(soundboard.isPlaying());
        send(soundboard, "com.midatix.soundboard.action.PAUSE_IF_PLAYING", 0);
        assertTrue(soundboard.isPaused());

        // Skip moves to the next track, index 1.
        send(soundboard, SoundboardService.ACTION_SKIP, 0);
        assertEquals("Middle tone", soundboard.getTitle());
        play(10000);
        send(soundboard, SoundboardService.ACTION_REWIND, 0);
        assertTrue(soundboard.getPosition() < 1000);

        // A URL action replaces the current item with one whose url is the intent's data,
        // unchanged, and plays it.
        host.app.startService(new Intent("com.midatix.soundboard.action.URL", Uri.parse("http://127.0.0.1:9/bell.mp3"), host.app, SoundboardService.class));
        host.run();
        assertEquals("http://127.0.0.1:9/bell.mp3", soundboard.getCurrentItem().url);
        assertTrue(soundboard.isPlaying());

        send(soundboard, SoundboardService.ACTION_STOP, 0);
        assertTrue(soundboard.isStopped());
    }
}
