/*
 * Builds test data and helpers for the test classes. It writes a playlist to the file the player
 * screen reads, starts loopback HTTP servers with fixed replies, and finds rows, context menu
 * items and broadcasts in a running app. Helpers that take an AppHost call host.run() after each
 * UI action, so its effects appear before the next step.
 */
package com.midatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test data: the screen's saved playlist, and HTTP servers on this machine's loopback.
 */
final class Fixtures {
    private Fixtures() {
    }

    /**
     * Saves a playlist with the screen's id as the screen's saved playlist; each track is
     * {file, title, description, type}.
     */
    static Playlist saveScreenPlaylist(Context context, String[]... tracks) throws IOException {
        // Turns rows into columns, tracks[i][c] to columns[c][i], because addTracks takes one
        // array per field; two tracks give four arrays of length 2. A track with fewer than four
        // entries throws ArrayIndexOutOfBoundsException.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = tracks[i][c];
            }
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio321360/playlist_802570_520027_321360", null);
        builder.ownerClassName = Audio321360.class.getName();
        Playlist playlist = builder.addTracks(columns[0], columns[1], columns[2], columns[3]).build();
        // MODE_PRIVATE replaces any existing file of this name.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio321360_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(playlist).write(out);
        }
        return playlist;
    }

    /**
     * A server on 127.0.0.1 that answers every path with this body; hits counts the requests.
     */
    static HttpServer serve(String contentType, byte[] body, AtomicInteger hits) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so any URL on this server gets the same body.
        server.createContext("/", exchange -> {
            // Counted before replying, so a request counts even if writing the body fails.
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives a length of 0, which HttpServer sends as a chunked reply.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static HttpServer serve(String contentType, String body, AtomicInteger hits) throws IOException {
        return serve(contentType, body.getBytes(StandardCharsets.UTF_8), hits);
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Long-presses a row and picks the context menu item with this title.
     */
    static void contextMenu(AppHost host, View row, String title) {
        row.performLongClick();
        host.run();
        // The long press must have shown an AlertDialog; if not, the cast or the next call fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their shown text, so the title must equal it exactly.
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                host.run();
                return;
            }
        }
        // Reached only when no item had this title.
        throw new AssertionError("no context menu item " + title);
    }

    static View row(Activity screen, int index) {
        // getChildAt counts the child views currently attached, so index is a position among rows
        // on screen, not an adapter position, and past the last row the result is null.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * The last broadcast sent with this action, or null.
     */
    static Intent lastBroadcast(Context context, String action) {
        Intent found = null;
        // Keeps overwriting found, so the last matching broadcast wins; it iterates a copy of the
        // record.
        for (Intent intent : new ArrayList<>(shadowOf((Application) context.getApplicationContext()).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
