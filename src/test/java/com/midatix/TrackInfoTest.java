/*
 * Tests the track-info menu item, which runs a TrackInfoTask behind a progress dialog and then
 * shows a dialog of text views for title, artist, album, year, description and stream status. Tags
 * for assets and remote files come from Robolectric's MediaMetadataRetriever shadow, keyed by data
 * source. Live streams are answered by a local HTTP server that counts its requests in hits.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info context menu item: the progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    /**
     * The server is null when a test started none; stop(0) closes it at once.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Waits for the row of the last track, the sign that the saved playlist has been shown.
     */
    private Audio321360 screenWith(String[]... tracks) throws IOException {
        Fixtures.saveScreenPlaylist(host.app, tracks);
        Audio321360 screen = host.start(Audio321360.class);
        assertTrue(host.runUntil(() -> Fixtures.row(screen, tracks.length - 1) != null));
        return screen;
    }

    /**
     * The info dialog is told from the progress dialog by its title_text view; returning null
     * keeps runUntil polling.
     */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private Dialog trackInfo(Audio321360 screen, int index) {
        Fixtures.contextMenu(host, Fixtures.row(screen, index), screen.getString(R.string.audio_context_menu_track_info));
        assertTrue(host.runUntil(() -> infoDialog() != null));
        return infoDialog();
    }

    /**
     * Hidden views read as empty, so an expected "" means hidden or blank.
     */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void anAssetShowsItsTagsAndDescription() {
        // The shadow keys a file-descriptor source through this transform, so an asset opened by
        // descriptor becomes "asset@" plus its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset;
        try {
            // Builds the same key from the asset's own offset, so the tags below match what the
            // screen's retriever asks for.
            asset = "asset@" + host.app.getAssets().openFd("Audio321360/middle.mp3").getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Midatix");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Launched through a controller so the activity can be recreated later; row 1 of the
        // default playlist is this asset.
        ActivityController<Audio321360> controller = host.launch(Audio321360.class);

        Dialog dialog = trackInfo(controller.get(), 1);

        assertEquals("Middle tone", field(dialog, R.id.title_text));
        assertEquals("Midatix", field(dialog, R.id.artist_text));
        assertEquals("Placeholder tones", field(dialog, R.id.album_text));
        assertEquals("2026", field(dialog, R.id.year_text));
        assertEquals("A one-second tone at 440 Hz.", field(dialog, R.id.description_text));
        assertEquals("", field(dialog, R.id.shoutcast_text));

        // After recreation the info dialog is shown again with the same tags.
        controller.recreate();
        host.run();
        assertEquals("Midatix", field(infoDialog(), R.id.artist_text));
    }

    @Test
    public void aRemoteFileShowsTheTagsReadFromItsUrl() throws IOException {
        // Tags are registered under the URL string the retriever is given.
        String url = "http://127.0.0.1:9/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Audio321360 screen = screenWith(new String[]{url, "Remote song", "A remote file", "remote"});

        Dialog dialog = trackInfo(screen, 0);

        assertEquals("Song", field(dialog, R.id.title_text));
        assertEquals("Band", field(dialog, R.id.artist_text));
        assertEquals("", field(dialog, R.id.album_text));
        assertEquals("A remote file", field(dialog, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws IOException {
        // Fields of the status line: 5 listeners, 1 online, 10 peak, 100 max, 4 unique, 128 kbps,
        // then the song.
        server = Fixtures.serve("text/html", "<html><body>5,1,10,100,4,128,Song A</body></html>", hits);
        Audio321360 screen = screenWith(new String[]{Fixtures.url(server, "/stream"), "Live radio", "A live stream", "live"});

        Dialog dialog = trackInfo(screen, 0);

        // The dialog joins lines with the platform separator; the title is the playlist title, a
        // blank line, then the song.
        String separator = System.getProperty("line.separator");
        assertEquals("Live radio" + separator + separator + "Song A", field(dialog, R.id.title_text));
        assertEquals("Online" + separator + "Listeners: 5 (4 unique)" + separator + "Peak listeners: 10" + separator
                + "Max listeners: 100" + separator + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", field(dialog, R.id.description_text));
    }

    @Test
    public void aStreamThatAnswersWithAPageIsRememberedAndSkipped() throws IOException {
        // A page with no status line yields no status, so the status view is empty and the URL is
        // stored in lastBadHtml.
        server = Fixtures.serve("text/html", "<html><head><title>Radio</title></head><body><h1>Welcome</h1></body></html>", hits);
        String url = Fixtures.url(server, "/stream");
        Audio321360 screen = screenWith(new String[]{url, "Live radio", "A live stream", "live"});

        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Live radio", field(dialog, R.id.title_text));
        assertEquals("", field(dialog, R.id.shoutcast_text));
        assertEquals(url, screen.lastBadHtml);

        dialog.dismiss();
        // The second lookup skips the remembered URL, so the server still counts one hit.
        assertEquals("A live stream", field(trackInfo(screen, 0), R.id.description_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws IOException {
        // Accepts connections into its backlog but never answers, so the lookup cannot finish on
        // its own.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Audio321360 screen = screenWith(new String[]{"http://127.0.0.1:" + silent.getLocalPort() + "/stream", "Live radio", "", "live"});
            Fixtures.contextMenu(host, Fixtures.row(screen, 0), screen.getString(R.string.audio_context_menu_track_info));
            TrackInfoTask task = screen.trackInfoTask;

            // The newest dialog here is the progress dialog; cancelling it must cancel the task,
            // clear the pending item and close the dialog.
            ShadowDialog.getLatestDialog().cancel();
            host.run();

            assertTrue(task.isCancelled());
            assertNull(screen.pendingTrackInfoItem);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void anAssetThatCantBeOpenedStillShowsTitleAndDescription() throws IOException {
        // Opening the asset fails, yet the playlist's title and description still fill the dialog.
        Audio321360 screen = screenWith(new String[]{"missing.mp3", "Missing", "Not shipped", "asset"});

        Dialog dialog = trackInfo(screen, 0);

        assertEquals("Missing", field(dialog, R.id.title_text));
        assertEquals("Not shipped", field(dialog, R.id.description_text));
    }

    @Test
    public void theStatusLineIsReadAloneOrInABodyAndNothingElseIs() {
        // A trailing comma gives an empty song, and for this offline status getDescription is
        // empty.
        ShoutcastInfo info = ShoutcastInfoTask.parseStatus("3,0,7,50,2,64,");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getDescription());
        // Uppercase HTML tags are stripped too, and the song keeps any commas after the sixth
        // field.
        assertEquals("A, B", ShoutcastInfoTask.parseStatus("<HTML><BODY>1,1,1,1,1,1,A, B</BODY></HTML>").songTitle);
        // A body without a status line, or a non-numeric field, gives null.
        assertNull(ShoutcastInfoTask.parseStatus("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfoTask.parseStatus("1,1,x,1,1,1"));
    }
}
