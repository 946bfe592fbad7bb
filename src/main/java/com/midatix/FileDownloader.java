/*
 * Each queued intent is handled in turn on the IntentService worker thread, and every step is
 * announced as a broadcast whose action is the BROADCAST prefix plus the state name. Cancellation
 * crosses threads through cancelledUri: onStartCommand sets it on the main thread as soon as a
 * CANCEL arrives, and the copy loop checks it between chunks. Any IOException from the connection,
 * the copy or the rename deletes the part file and ends in an ERROR broadcast carrying the
 * exception's message.
 */
package com.midatix;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a ".part" file that takes the
 * final name only when complete. Reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A reply
 * whose MIME type is in UNACCEPTABLE_MIME_TYPES is refused. CANCEL stops the running download of
 * its FROM_URI.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.midatix.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.midatix.FileDownloader.broadcast.";

    /**
     * Compared by equals with each download's FROM_URI, so a CANCEL for another URI leaves the
     * running download alone.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts at once, not after the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.midatix.extra.FROM_URI");
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.midatix.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.midatix.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.midatix.extra.AUTOPLAY", false);
        File target = new File(toPath);
        // Without OVERWRITE, an existing target is reported as DOWNLOADED at once and no request
        // is made.
        if (!intent.getBooleanExtra("com.midatix.extra.OVERWRITE", false) && target.exists()) {
            sendDownloaderBroadcast("DOWNLOADED", fromUri, toPath, autoplay);
            return;
        }
        // Clears any cancel left over from an earlier download so it cannot stop this one.
        cancelledUri = null;
        sendDownloaderBroadcast("DOWNLOADING", fromUri, toPath, autoplay);

        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.midatix.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // A status of 400 or more becomes an IOException, which the outer catch turns into
                // an ERROR broadcast after deleting the part file.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.midatix.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so list entries must be lower case to match.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    sendError(fromUri, getString(R.string.unacceptable_content_type, type));
                    // Returning here still runs the finally that disconnects; no part file has
                    // been opened yet.
                    return;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked once per read of up to 8192 bytes, so a cancel takes effect
                        // within one chunk.
                        if (fromUri.equals(cancelledUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancelled download leaves no part file behind and never touches an existing
            // target.
            if (fromUri.equals(cancelledUri)) {
                part.delete();
                cancelledUri = null;
                sendDownloaderBroadcast("CANCELLED", fromUri, toPath, autoplay);
                return;
            }
            // The old target is removed first so that the rename can take its name.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
            sendDownloaderBroadcast("DOWNLOADED", fromUri, toPath, autoplay);
        } catch (IOException e) {
            part.delete();
            sendError(fromUri, e.getMessage());
        }
    }

    /**
     * ERROR broadcasts carry the URI and message but no TO_PATH or AUTOPLAY extras.
     */
    private void sendError(String fromUri, String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.midatix.extra.FROM_URI", fromUri);
        intent.putExtra("com.midatix.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void sendDownloaderBroadcast(String what, String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.midatix.extra.FROM_URI", fromUri);
        intent.putExtra("com.midatix.extra.TO_PATH", toPath);
        intent.putExtra("com.midatix.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
}
