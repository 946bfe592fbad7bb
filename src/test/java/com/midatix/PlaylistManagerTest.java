/*
 * Checks how the player screen and Audio321360_PlaylistManager handle the saved playlist file. The
 * manager is driven by intents whose action is ACTION plus a command name. Tests read its result
 * by polling getStatus and by finding its broadcasts with lastBroadcast. Files are written with
 * Fixtures.saveScreenPlaylist and made older by rewriting their savedAt field, so freshness can be
 * tested without waiting. Row titles tell the saved playlist ("Saved ...") apart from one rebuilt
 * from the resources ("... tone").
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The saved playlist: the screen's use of it and the playlist manager's LOAD, EXPAND, SAVE and
 * CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.midatix.Audio321360.PlaylistManager.action.";
    private final AppHost host = new AppHost();

    private static String rowTitle(Audio321360 screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Null when fewer rows are attached than index needs, so a test can assert that a row does
        // not exist.
        return index < list.getChildCount() ? ((TextView) list.getChildAt(index).findViewById(R.id.item_title)).getText().toString() : null;
    }

    private PlaylistManagerStatus status() {
        return Audio321360_PlaylistManager.getStatus(host.app);
    }

    /**
     * maxAge is in milliseconds: a file aged 90000000 ms is STALE against 86400000, while 0 lets
     * the same file load as FRESH.
     */
    private Intent load(String fileName, long maxAge) {
        return new Intent(ACTION + "LOAD", null, host.app, Audio321360_PlaylistManager.class)
                .putExtra("com.midatix.PlaylistManager.extra.FILENAME", fileName)
                .putExtra("com.midatix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    private Intent lastBroadcast(String action) {
        return Fixtures.lastBroadcast(host.app, "com.midatix.Audio321360.PlaylistManager.broadcast." + action);
    }

    /**
     * Replaces only savedAt with now minus ageMillis, so the file looks that old while the rest
     * stays as written.
     */
    private void ageSavedPlaylist(long ageMillis) throws Exception {
        File file = new File(host.app.getFilesDir(), "Audio321360_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theScreenUsesAFreshSavedPlaylistRefreshesItAndSavesItWhenLeft() throws Exception {
        Fixtures.saveScreenPlaylist(host.app, new String[]{"low.mp3", "Saved low", "", "asset"},
                new String[]{"high.mp3", "Saved high", "", "asset"});
        ActivityController<Audio321360> controller = host.launch(Audio321360.class);
        Audio321360 screen = controller.get();
        assertTrue(host.runUntil(() -> "Saved high".equals(rowTitle(screen, 1))));
        // Only the two saved rows, so the screen used the file instead of the resources.
        assertNull(rowTitle(screen, 2));

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while refreshing and collapses once the
        // three-row list from the resources appears.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.runUntil(() -> "High tone".equals(rowTitle(screen, 2))));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // A refresh ends with the manager saving the new list.
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.SAVED));

        // The file is deleted before leaving, so hasSaved turning true again shows that pause and
        // stop wrote it anew.
        new File(host.app.getFilesDir(), "Audio321360_playlist.json").delete();
        controller.pause().stop();
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.SAVED && Playlist.hasSaved(screen)));
    }

    @Test
    public void aRefreshDuringPlaybackKeepsThePlayingTrackCurrent() throws Exception {
        Fixtures.saveScreenPlaylist(host.app, new String[]{"low.mp3", "Saved low", "", "asset"},
                new String[]{"middle.mp3", "Saved middle", "", "asset"}, new String[]{"high.mp3", "Saved high", "", "asset"});
        Audio321360 screen = host.start(Audio321360.class);
        assertTrue(host.runUntil(() -> "Saved high".equals(rowTitle(screen, 2))));
        // Plays row 1 before refreshing; afterwards row 1 is still activated and next goes to
        // high.mp3, so the playing position survived the new list.
        Fixtures.row(screen, 1).performClick();
        host.run();

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(host.runUntil(() -> "High tone".equals(rowTitle(screen, 2))));
        assertTrue(Fixtures.row(screen, 1).isActivated());
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("high.mp3", host.service(AudioService.class).getCurrentItem().url);
    }

    @Test
    public void aStaleSavedPlaylistIsExpandedAgainAndSaved() throws Exception {
        Fixtures.saveScreenPlaylist(host.app, new String[]{"low.mp3", "Saved low", "", "asset"});
        // Two days in milliseconds (86400000 per day); the screen is expected to treat the file as
        // stale and rebuild the list from the resources.
        ageSavedPlaylist(2 * 86400000L);

        Audio321360 screen = host.start(Audio321360.class);

        assertTrue(host.runUntil(() -> "High tone".equals(rowTitle(screen, 2))));
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.SAVED));
        // Row 0 now shows the resource title, not "Saved low".
        assertEquals("Low tone", rowTitle(screen, 0));
    }

    @Test
    public void loadTellsFreshStaleMissingAndCorruptFilesApart() throws Exception {
        Fixtures.saveScreenPlaylist(host.app, new String[]{"low.mp3", "Saved low", "", "asset"});
        // A file written just now, with a one-day limit, loads as FRESH and is broadcast as
        // PLAYLIST_LOADED.
        send(load("Audio321360_playlist.json", 86400000L));
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.FRESH && lastBroadcast("PLAYLIST_LOADED") != null));
        assertEquals("Saved low", Audio321360_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // 90000000 ms is 25 hours, past the 24-hour limit of 86400000.
        ageSavedPlaylist(90000000L);
        send(load("Audio321360_playlist.json", 86400000L));
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.STALE));
        send(load("Audio321360_playlist.json", 0L));
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.FRESH));

        // Kept so the wait below can tell a new reply from this one by identity.
        Intent staleReply = lastBroadcast("PLAYLIST_NOT_LOADED");
        send(load("none.json", 86400000L));
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.NOT_FOUND && lastBroadcast("PLAYLIST_NOT_LOADED") != staleReply));
        assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra("com.midatix.PlaylistManager.extra.STATUS"));

        try (FileOutputStream out = host.app.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            // JSON cut off inside the tracks array.
            out.write("{\"savedAt\": 1, \"tracks\": [".getBytes(StandardCharsets.UTF_8));
        }
        // The wait is for any new broadcast; the reply for the unreadable file carries the status
        // LOADING.
        int before = shadowOf(host.app).getBroadcastIntents().size();
        send(load("corrupt.json", 0L));
        assertTrue(host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().size() > before));
        assertEquals("LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra("com.midatix.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void expandBuildsFromTheResourcesAndSavesAndCancelStopsALoad() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio321360/playlist_802570_520027_321360", "Tones");
        // Starts from an empty playlist with the screen's id; EXPAND fills it from four parallel
        // string-array resources and then saves it to "expanded.json".
        Audio321360_PlaylistManager.setCurrentPlaylist(builder.build());
        send(new Intent(ACTION + "EXPAND", null, host.app, Audio321360_PlaylistManager.class)
                .putExtra("com.midatix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321360_track_files)
                .putExtra("com.midatix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321360_track_titles)
                .putExtra("com.midatix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321360_track_descriptions)
                .putExtra("com.midatix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321360_track_types)
                .putExtra("com.midatix.PlaylistManager.extra.FILENAME", "expanded.json")
                .putExtra("com.midatix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.SAVED));
        assertNotNull(lastBroadcast("PLAYLIST_EXPANDED"));
        // The resources hold three tracks.
        assertEquals(3, Audio321360_PlaylistManager.getCurrentPlaylist().size());

        // CANCEL is sent before LOAD, and the load still has to end as CANCELLED_LOADING with an
        // ERROR broadcast.
        send(new Intent(ACTION + "CANCEL", null, host.app, Audio321360_PlaylistManager.class));
        send(load("expanded.json", 0L));
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.CANCELLED_LOADING && lastBroadcast("ERROR") != null));
        assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra("com.midatix.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void aPlaylistSurvivesASaveAndLoadUnchanged() throws Exception {
        Playlist saved = Fixtures.saveScreenPlaylist(host.app, new String[]{"low.mp3", "Low", "First", "asset"},
                new String[]{"http://127.0.0.1:9/a.mp3", "A", "Remote", "remote"}, new String[]{"http://127.0.0.1:9/live", "L", "", "live"});
        // These changes come after the fixture's own write, so only the second write below holds
        // them.
        saved.getItem(1).artist = "Band";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("copy.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(saved).write(out);
        }

        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(host.app, "copy.json");
        // The Playlist is built from the data the loader read.
        Playlist loaded = new Playlist(loader, host.app);

        // The items must compare equal, and the artist added after creation must survive too.
        assertEquals(saved.items, loaded.items);
        assertEquals("Band", loaded.getItem(1).artist);
        assertTrue(loaded.matches(saved));
        // folder equals the part of the playlist id before the slash.
        assertEquals("Audio321360", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        // savedAtMillis is stamped at write time, so it falls within the last minute.
        assertTrue(loader.savedAtMillis > System.currentTimeMillis() - 60000);
    }
}
