/*
 * doInBackground fetches the page on a worker thread and parseStatus turns it into a
 * ShoutcastInfo. onPostExecute then hands that result, never null, to the OnTaskCompleted given at
 * construction. Failures also go to the optional resultListener, which is called from the worker
 * thread; that is why the field is volatile and report reads it once.
 */
package com.midatix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status page, /7.html on the stream's host. A SHOUTcast-style
 * server answers with one comma-separated line, possibly inside a bare HTML body: current
 * listeners, status, peak, max, unique listeners, bitrate, song title. Any other answer gives
 * ShoutcastInfo.empty() and is reported to the ResultListener's onMessage with the stream URL.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface OnTaskCompleted {
        void onTaskCompleted(ShoutcastInfo info);
    }

    interface ResultListener {
        void onResult(ShoutcastInfo shoutcastInfo);

        void onMessage(String message, int code);
    }

    /**
     * The server answered with an HTML page instead of its status.
     */
    static final int CODE_HTML_PAGE = -1;
    /**
     * The server could not be reached or read.
     */
    static final int CODE_IO_ERROR = -2;
    /**
     * The server answered, but not with a status line.
     */
    static final int CODE_NO_STATUS = -3;

    private final OnTaskCompleted onTaskCompleted;
    volatile ResultListener resultListener;

    ShoutcastInfoTask(OnTaskCompleted onTaskCompleted) {
        this.onTaskCompleted = onTaskCompleted;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String streamUrl = urls[0];
        try {
            URL statusUrl = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast serves its status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String contentType = connection.getContentType();
            String page;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Cancelling stops reading between chunks and whatever was read is still parsed,
                // though AsyncTask then calls onCancelled instead of onPostExecute.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The bytes are decoded as UTF-8 whatever charset the server names.
                page = bytes.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
            ShoutcastInfo info = parseStatus(page);
            if (info == null) {
                // Only a page labelled text/html, such as "text/html; charset=utf-8", that also
                // contains '<' counts as HTML; anything else without a status line gets
                // CODE_NO_STATUS.
                boolean html = contentType != null && contentType.startsWith("text/html") && page.contains("<");
                report(streamUrl, html ? CODE_HTML_PAGE : CODE_NO_STATUS);
                return ShoutcastInfo.empty();
            }
            return info;
        } catch (IOException e) {
            // getInputStream throws for error responses (400 and above) and for timeouts, so those
            // land here alongside unreachable hosts.
            report(streamUrl, CODE_IO_ERROR);
            return ShoutcastInfo.empty();
        }
    }

    /**
     * The status line, alone or as the whole text of a body element; null for any other page.
     */
    static ShoutcastInfo parseStatus(String page) {
        String text = page;
        // The search ignores case, so <BODY> matches too; a body tag with attributes is not found,
        // and the whole page is split instead.
        int bodyStart = text.toLowerCase().indexOf("<body>");
        if (bodyStart != -1) {
            text = text.substring(bodyStart + "<body>".length());
            int bodyEnd = text.toLowerCase().indexOf("</body>");
            text = bodyEnd != -1 ? text.substring(0, bodyEnd) : text;
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,Band, Song" gives the
        // title "Band, Song". Six fields give an empty title and fewer give null.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            // Any field that isn't a plain integer, such as HTML text that happens to contain
            // commas, rejects the whole page.
            return null;
        }
    }

    private void report(String url, int code) {
        // Reading the field once means a listener cleared between the check and the call can't
        // cause a NullPointerException.
        ResultListener listener = resultListener;
        if (listener != null) {
            listener.onMessage(url, code);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        onTaskCompleted.onTaskCompleted(info);
    }
}
