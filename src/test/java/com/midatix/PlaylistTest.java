/*
 * Builds a three-track Playlist and checks what advance and previous return and where the current
 * index lands under each shuffle and repeat mode. repeatMode is changed on the built object
 * partway through a test, so advance reads it at each call.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which track comes next under each shuffle and repeat mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The fourth array is the track kind, given in mixed case; the first test expects "Live" to
     * count as live.
     */
    private static Playlist threeTracks(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio321360/three", "Three");
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"asset", "REMOTE", "Live"}).build();
    }

    @Test
    public void inOrderWithoutRepeatTheListEndsAtBothEnds() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A new playlist sits before its first track: a MANUAL advance lands on 0, and previous
        // from 0 without repeat fails.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // With repeat OFF, an ended last track ends the list and the index stays 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(2).source.isLive());
    }

    @Test
    public void repeatingAllWrapsAndRepeatingOneKeepsAnEndedTrack() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 goes to 0 going forward, and 0 goes back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays an ended track in place, yet a MANUAL skip from the last index still
        // fails instead of wrapping.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEachTrackOnceInTheShuffledOrder() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Set<Integer> played = new HashSet<>();
        // Each ended track moves to the next entry of shuffledItems, a list of track indices, so
        // advance number i lands on shuffledItems.get(i); afterwards previous steps back one place
        // in that order.
        for (int position = 0; position < 3; position++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
            assertEquals(playlist.shuffledItems.get(position).intValue(), playlist.getCurrentIndex());
            played.add(playlist.getCurrentIndex());
        }
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffledItems.get(1).intValue(), playlist.getCurrentIndex());
    }
}
