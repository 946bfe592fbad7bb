/*
 * Works the player screen Audio321360 and its AudioService the way a user would: taps on rows and
 * buttons, toolbar menu actions, seek bar drags and the mode indicators. It then checks both the
 * service's state and what the screen shows. startScreen gives every test a fresh screen, and
 * click and menu call host.run() so the service and views catch up before the asserts. The
 * assertions expect three rows titled Low, Middle and High tone, with middle.mp3 one minute long.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The player screen's jobs as a user does them: tap a row, the controls, seek, modes, share.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private AppHost host;
    private Audio321360 screen;
    private AudioService service;

    @Before
    public void startScreen() {
        host = new AppHost();
        screen = host.start(Audio321360.class);
        service = host.service(AudioService.class);
    }

    private View row(int index) {
        return Fixtures.row(screen, index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        row(1).performClick();
        host.run();

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("middle.mp3", service.getCurrentItem().url);
        assertEquals("Middle tone", text(R.id.track_title));
        // The label 1:00 and a seek bar maximum of 60000 both come from the same 60-second length,
        // in milliseconds.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void controlsDriveTheServiceAndThePausedTimeBlinks() {
        row(0).performClick();
        host.run();

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shown(R.id.play));
        // While paused, the current time is hidden after 500 ms and shown again 500 ms later, a
        // one-second blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertTrue(shown(R.id.pause));

        // From row 0, next goes to Middle tone and prev back to Low tone.
        click(R.id.next);
        assertEquals("Middle tone", service.getTrackTitle());
        click(R.id.prev);
        assertEquals("Low tone", service.getTrackTitle());

        // Stop is a toolbar menu item, not a button; it also resets the current time to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextOnlyMoveTheFocusWhileAnotherPlaylistPlays() {
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("Other/playlist", "Other");
        // Gives the service a different playlist, so the screen's list is not the one playing.
        service.setPlaylist(other.addTracks(new String[]{"x.mp3"}, new String[]{"X"}, new String[]{""}, new String[]{"asset"}).build());

        // After two presses row 1 holds the focus, yet nothing starts playing; prev then moves the
        // focus back to row 0.
        click(R.id.next);
        click(R.id.next);

        assertTrue(row(1).isActivated());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        row(0).performClick();
        host.run();

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();

        // The position in milliseconds divided by 1000 gives 30 seconds, which matches the label
        // 0:30.
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceTheMenuAndThePreferences() {
        // The filter before any click is taken as the inactive look, so a different filter means
        // the indicator is on.
        ColorFilter inactive = ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(inactive, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // The repeat indicator steps through modes: the first click repeats the current song, the
        // second repeats all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Rebuilding the menu makes its check marks follow the modes set through the indicators.
        screen.supportInvalidateOptionsMenu();
        host.run();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The menu items set the modes directly, here both back to off.
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // From off, one click gives single-track repeat; a newly started screen must show that
        // mode checked, so the mode outlives the screen.
        click(R.id.indicator_repeat);
        Audio321360 restarted = host.start(Audio321360.class);
        screen = restarted;
        screen.supportInvalidateOptionsMenu();
        host.run();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // With nothing played yet, the share text uses the generic title "Audio".
        menu(R.id.share);
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        host.run();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Middle tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTracksContextMenuSharesThatTrack() {
        // Long-pressing row 2 and choosing share sends that track, although it is not playing.
        Fixtures.contextMenu(host, row(2), screen.getString(R.string.audio_context_menu_share));

        assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToItOrTellsThereIsNone() {
        // Nothing has played, so the screen toasts that there is no current track; the count of 1
        // below shows the later call toasts nothing.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        host.run();
        // Row 2 is scrolled into view, tapped to play and scrolled away again, so the menu item
        // has to bring it back.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        list.scrollToPosition(0);
        host.run();
        menu(R.id.goto_current_track);

        assertEquals(1, ShadowToast.shownToastCount());
        // The current track must end up at the first visible position.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void theModeIndicatorsShowTheKeptModesAtTheNextStart() {
        // The same baseline as above; both indicators on a newly started screen must show the
        // modes set by these clicks.
        ColorFilter inactive = ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);

        screen = host.start(Audio321360.class);
        assertNotEquals(inactive, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertNotEquals(inactive, ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }
}
