/*
 * Drives AudioCacheService through intents against HTTP servers on the loopback address, then
 * checks the cache's entries, its files on disk and its broadcasts. Each test starts a server,
 * either through Fixtures or by hand, and keeps it in server so stopServer can close it
 * afterwards. It then sends an action with send and polls host.runUntil until the expected
 * broadcast or state shows up; runUntil is wrapped in assertTrue, so a test fails if that never
 * happens. broadcasts() reduces the recorded actions to short names such as DOWNLOADED. hits
 * counts requests, which shows whether a repeated download went to the network.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService's downloads, deletes, saves and loads, and the screen's cache-update pass.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Prefix shared by every cache broadcast action; broadcasts() strips it, so
     * "com.midatix.AudioCache.broadcast.DOWNLOADED" is reported as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.midatix.AudioCache.broadcast.";
    private final AppHost host = new AppHost();
    /**
     * Request counter handed to Fixtures.serve; a value of 1 after two DOWNLOAD requests proves
     * the second one was answered from the cache.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Null in tests that open no server; otherwise closed by stopServer so the next test does not
     * inherit it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of zero closes the server at once, without waiting for exchanges still open.
            server.stop(0);
        }
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void send(String action, String fromUri) {
        // The explicit component makes the intent reach AudioCacheService whatever its action; the
        // same URI goes in as both the source and the file name.
        host.app.startService(new Intent("com.midatix.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.midatix.extra.FROM_URI", fromUri).putExtra("com.midatix.extra.FILENAME", fromUri));
        host.run();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Walks a copy of the recorded broadcasts rather than the live list.
        for (Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            // Intents with no action, or with another prefix, are skipped.
            if (intent.getAction() != null && intent.getAction().startsWith(BROADCAST)) {
                actions.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        return actions;
    }

    private String download(String contentType) throws IOException {
        // 3000 zero bytes with the given content type; the wait below accepts either outcome, and
        // callers check which one came.
        server = Fixtures.serve(contentType, new byte[3000], hits);
        String url = Fixtures.url(server, "/track.mp3");
        send("DOWNLOAD", url);
        assertTrue(host.runUntil(() -> broadcasts().contains("DOWNLOADED") || broadcasts().contains("ERROR")));
        return url;
    }

    @Test
    public void aDownloadFillsTheCacheAndASecondOneFindsItThere() throws IOException {
        String url = download("audio/mpeg");

        assertTrue(broadcasts().contains("DOWNLOADING"));
        assertTrue(cache().isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getItemStatus(url));
        assertEquals(3000, new File(cache().getItemPath(url)).length());

        // The same URL a second time must be answered with ALREADY_IN_CACHE while the hit count
        // stays at 1.
        send("DOWNLOAD", url);
        assertTrue(broadcasts().contains("ALREADY_IN_CACHE"));
        assertEquals(1, hits.get());
    }

    @Test
    public void anOverwritingDownloadFetchesTheChangedFileAgain() throws IOException {
        // The handler keeps a reference to this array, so filling it later changes what the next
        // request returns.
        byte[] body = new byte[3000];
        server = Fixtures.serve("audio/mpeg", body, hits);
        String url = Fixtures.url(server, "/track.mp3");
        send("DOWNLOAD", url);
        assertTrue(host.runUntil(() -> cache().isCached(url)));

        // Every byte becomes 7, so the file's last byte tells the second download apart from the
        // first, all-zero one.
        Arrays.fill(body, (byte) 7);
        // No FILENAME extra here; with OVERWRITE set, the test expects a second fetch although the
        // URL is already cached.
        host.app.startService(new Intent("com.midatix.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.midatix.extra.FROM_URI", url).putExtra("com.midatix.extra.OVERWRITE", true));
        // Waits for a second DOWNLOADED, because the first one is still in the record.
        assertTrue(host.runUntil(() -> broadcasts().stream().filter("DOWNLOADED"::equals).count() == 2));
        assertEquals(2, hits.get());
        // Index 2999 is the last of the 3000 bytes.
        assertEquals(7, Files.readAllBytes(new File(cache().getItemPath(url)).toPath())[2999]);
    }

    @Test
    public void anHtmlReplyIsRefused() throws IOException {
        // The reply has status 200 but an HTML type, and it must end as ERROR with no file left
        // behind.
        String url = download("text/html; charset=utf-8");

        assertTrue(broadcasts().contains("ERROR"));
        assertEquals(CacheItem.CacheItemState.ERROR, cache().getItemStatus(url));
        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getItemPath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws IOException {
        // Port 0 lets the system pick a free port; the handler streams 200 chunks of 1000 bytes,
        // 20 ms apart, about four seconds in all, so the download is still running when the cancel
        // arrives.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked reply with no declared size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        String url = Fixtures.url(server, "/long.mp3");
        send("DOWNLOAD", url);
        // The cancel is sent only once the entry reports DOWNLOADING.
        assertTrue(host.runUntil(() -> cache().getItemStatus(url) == CacheItem.CacheItemState.DOWNLOADING));

        // The cancel goes to FileDownloader, not to the cache service, and is matched by the same
        // source URI.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class).putExtra("com.midatix.extra.FROM_URI", url));
        assertTrue(host.runUntil(() -> cache().getItemStatus(url) == CacheItem.CacheItemState.CANCELLED));
        // Neither the finished file nor a ".part" file may remain after cancelling.
        assertFalse(new File(cache().getItemPath(url)).exists());
        assertFalse(new File(cache().getItemPath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndAFileAlreadyGoneOnlyResetsTheEntry() throws IOException {
        String url = download("audio/mpeg");
        send("DELETE", url);
        assertTrue(host.runUntil(() -> broadcasts().contains("DELETED")));
        assertFalse(new File(cache().getItemPath(url)).exists());
        assertFalse(cache().isCached(url));

        // Marks the entry as downloaded although its file was just deleted, which exercises the
        // second path of DELETE.
        cache().setItemDownloaded(url, true);
        send("DELETE", url);
        // With no file to remove, the entry goes back to READY, and no second DELETED is
        // broadcast, so the count stays 1.
        assertEquals(CacheItem.CacheItemState.READY, cache().getItemStatus(url));
        assertFalse(cache().isCached(url));
        assertEquals(1, broadcasts().stream().filter("DELETED"::equals).count());
    }

    @Test
    public void theMapIsSavedAndLoadedAndALoadAskedForDuringASaveFollowsIt() throws IOException {
        String url = download("audio/mpeg");
        // A save, then a LOAD_CACHE command handed straight to onStartCommand, back to back.
        cache().saveCache("first.dat");
        cache().onStartCommand(new Intent("com.midatix.AudioCache.action.LOAD_CACHE").putExtra("com.midatix.extra.FILENAME", "first.dat"), 0, 0);
        // The load must not have started AudioCacheLoader while the save is still outstanding; the
        // wait below then expects both SAVED and LOADED.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
        assertTrue(host.runUntil(() -> broadcasts().contains("SAVED") && broadcasts().contains("LOADED")));
        // cacheFileName records the file that was last loaded.
        assertEquals("first.dat", cache().cacheFileName);
        assertTrue(cache().isCached(url));

        // A second service instance loading the same file must find the entry, which shows the
        // saved file holds it.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.loadCache("first.dat");
        assertTrue(host.runUntil(() -> restarted.isCached(url)));

        cache().saveCache("second.dat");
        // A saver broadcast naming a different file arrives while "second.dat" is being saved; the
        // loop below asserts that no cache SAVED broadcast carries "other.dat".
        host.app.sendBroadcast(new Intent("com.midatix.AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.midatix.extra.FILENAME", "other.dat"));
        host.run();
        assertTrue(host.runUntil(() -> broadcasts().stream().filter("SAVED"::equals).count() == 2));
        for (Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            // Broadcasts other than the cache's SAVED compare "", which never equals "other.dat".
            assertNotEquals("other.dat", (BROADCAST + "SAVED").equals(intent.getAction()) ? intent.getStringExtra("com.midatix.extra.FILENAME") : "");
        }
    }

    @Test
    public void statusChangesReachTheListenerAndTheBroadcast() {
        List<CacheItem.CacheItemState> heard = new ArrayList<>();
        // The listener receives the file name and the new status; only the status is kept.
        cache().setListener((fName, status) -> heard.add(status));

        // Only a status is set here, and nothing is downloaded.
        cache().setItemStatus("http://127.0.0.1:9/a.mp3", CacheItem.CacheItemState.PAUSED);
        host.run();

        assertEquals(CacheItem.CacheItemState.PAUSED, heard.get(0));
        assertTrue(broadcasts().contains("STATUS_CHANGE"));
    }

    @Test
    public void theScreensCachePassRequeuesInterruptedDownloadsOnWifiAndFollowsFilesAndPlayback() throws IOException {
        // Reports a connected Wi-Fi network as the active one before the screen starts.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = Fixtures.serve("audio/mpeg", new byte[2000], hits);
        String first = Fixtures.url(server, "/first.mp3");
        String second = Fixtures.url(server, "/second.mp3");
        // Each array is {file, title, description, type}; both tracks are remote URLs on the local
        // server.
        Fixtures.saveScreenPlaylist(host.app, new String[]{first, "First", "", "remote"}, new String[]{second, "Second", "", "remote"});
        ActivityController<Audio321360> controller = host.launch(Audio321360.class);
        // Waits until row 1 exists and the service has loaded the screen's own cache file.
        assertTrue(host.runUntil(() -> Fixtures.row(controller.get(), 1) != null && "Audio321360_cache.dat".equals(cache().cacheFileName)));

        // first is left QUEUED, like an interrupted download; second is PLAYING and marked
        // downloaded, although it has no file.
        cache().setItemStatus(first, CacheItem.CacheItemState.QUEUED);
        cache().setItemStatus(second, CacheItem.CacheItemState.PLAYING);
        cache().setItemDownloaded(second, true);
        // Pausing, stopping and restarting the activity makes the screen run its cache pass.
        controller.pause().stop().restart();

        assertTrue(host.runUntil(() -> cache().isCached(first)));
        // After the pass first has been downloaded, while second is STOPPED and not cached, since
        // its file is missing.
        assertEquals(CacheItem.CacheItemState.STOPPED, cache().getItemStatus(second));
        assertFalse(cache().isCached(second));

        // Tapping row 1 plays second, and the next restart's pass must then mark it STREAMING.
        Fixtures.row(controller.get(), 1).performClick();
        host.run();
        controller.pause().stop().restart();
        assertTrue(host.runUntil(() -> cache().getItemStatus(second) == CacheItem.CacheItemState.STREAMING));
    }
}
