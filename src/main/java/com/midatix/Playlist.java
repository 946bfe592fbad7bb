/*
 * Keeps the tracks in items and the focus as an index into them, with -1 meaning none. advance and
 * previous work in play-order positions: positionOf turns the focused index into a position, and
 * indexAt turns the new position back into an index. Both go through shuffledItems under SHUFFLE
 * and return their argument unchanged otherwise. The shuffled order is made when a SHUFFLE
 * playlist is built, or lazily whenever it is missing or its size differs from items.
 * PlaylistBuilder assembles a playlist from arrays, Serializer converts one to and from JSON, and
 * the loading constructor copies the loaded fields into a fresh object.
 */
package com.midatix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, with the focused track and the shuffle and repeat modes that decide
 * which track comes next. The activity and AudioService may share one object.
 */
public class Playlist {
    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a previous or next request; TRACK_ENDED follows the end of a track and repeats it
     * under ONE_TRACK.
     */
    enum AdvanceReason {MANUAL, TRACK_ENDED}

    enum PlaylistCreationMode {AUTOMATIC}

    /**
     * One generator shared by all playlists, so successive shuffles continue a single random
     * sequence until reset replaces it.
     */
    private static Random random = new Random();

    String playlistId;
    String name;
    String ownerClassName;
    /**
     * Assets are read from this folder; it is the part of the id before the first '/'.
     */
    String folder = "";
    String details;
    String settings;
    String options;
    String extras;
    PlaylistCreationMode creationMode;
    PlaylistBuilder.PlaylistSourceType sourceType;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * The play order under SHUFFLE, as indexes into items.
     */
    List<Integer> shuffledItems;
    /**
     * Not copied by the loading constructor nor written by Serializer, so a loaded playlist starts
     * Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * setCurrentIndex accepts any value, while selectIfValid only accepts an index into items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over the playlist that the serializer has loaded.
     */
    Playlist(Serializer loader, Context context) {
        // Requires loader.playlist to be set, as it is after a COMPLETED load or with the
        // Serializer(Playlist) constructor.
        Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        name = loaded.name;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        details = loaded.details;
        settings = loaded.settings;
        options = loaded.options;
        extras = loaded.extras;
        creationMode = loaded.creationMode;
        sourceType = loaded.sourceType;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // The list object is shared with the loaded playlist, not copied; shuffledItems is not
        // taken over, so a SHUFFLE order is rebuilt on first use.
        items = loaded.items;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the screen given as context has saved its playlist, as "ClassName_playlist.json".
     */
    static boolean hasSaved(Context context) {
        // Uses the simple class name, whereas PlaylistBuilder records the fully qualified name as
        // owner.
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Starts a new random sequence for the next shuffle.
     */
    static void reset() {
        random = new Random();
    }

    /**
     * The same playlist: the same id and the same owning screen.
     */
    boolean matches(Playlist other) {
        // Tracks and focus are not compared; two playlists with null ids and the same owner match.
        return other != null
                && EqualityUtils.areEqual(playlistId, other.playlistId)
                && EqualityUtils.areEqual(ownerClassName, other.ownerClassName);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Returns false and keeps the focus for -1 or any index at or past size().
     */
    boolean selectIfValid(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
            return true;
        }
        return false;
    }

    void shuffle() {
        // A permutation of 0..size-1, e.g. [2, 0, 1] for three tracks; the focused track is not
        // moved to the front.
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledItems.add(i);
        }
        Collections.shuffle(shuffledItems, random);
    }

    /**
     * Moves the focus to the next track in play order. Returns false, leaving the focus, at the
     * end of the list unless all tracks repeat.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The focus is left unchanged and true tells the caller to replay it; with no valid focus
        // this falls through to a normal move.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no focus, positionOf(-1) gives -1, so the move lands on position 0, the first track
        // in play order. Under SHUFFLE [2, 0, 1] with focus 0, the position is 1 + 1 = 2, so the
        // focus becomes index 1.
        int position = positionOf(currentIndex) + 1;
        // E.g. three tracks with the focus at the last position: position 3 is past the end, so
        // OFF and ONE_TRACK return false and ALL_TRACKS wraps to position 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the focus to the previous track in play order; without a focus it goes to the first.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From position 0 the result is -1, which returns false unless ALL_TRACKS wraps to the
        // last position.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean inShuffledOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The size check catches tracks added or removed since the last shuffle and reshuffles all
        // of them, discarding the old order; a change that keeps the size keeps the old order.
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // indexOf gives -1 for an index not in the order, such as -1 itself.
        return inShuffledOrder() ? shuffledItems.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return inShuffledOrder() ? shuffledItems.get(position) : position;
    }

    /**
     * Builds a playlist from the resource arrays of a screen. The playlist manager also uses one
     * to expand a playlist on its worker thread, and may cancel it from the main thread.
     */
    static class PlaylistBuilder {
        enum PlaylistSourceType {RESOURCES, PENDING, RUNNING, COMPLETED, CANCELLED}

        String playlistId;
        String name;
        String ownerClassName;
        String details;
        String settings;
        String options;
        String extras;
        PlaylistSourceType sourceType;
        PlaylistCreationMode creationMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so the worker's loop sees a cancel made on another thread before its next
         * track.
         */
        volatile PlaylistSourceType state = PlaylistSourceType.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(Context context) {
            // Only the owner is set; playlistId and name stay null, so build leaves folder empty.
            ownerClassName = context.getClass().getName();
        }

        PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Replaces the tracks gathered so far instead of appending to them.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track per file; each type names an AudioItem.Source in any case.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING replaces any earlier state, including CANCELLED, so only a cancel made after
            // this point stops the loop.
            state = PlaylistSourceType.RUNNING;
            // The titles, descriptions and types arrays must be at least as long as files; a
            // cancel stops the loop before the next track and keeps those already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Locale.ROOT keeps the upper-casing independent of the device language; a name
                // with no matching constant throws IllegalArgumentException.
                AudioItem.Source source = AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT));
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            // E.g. id "jazz/live" gives folder "jazz"; an id with no '/' or starting with '/'
            // keeps the empty folder.
            if (playlistId != null && playlistId.indexOf('/') > 0) {
                playlist.folder = playlistId.substring(0, playlistId.indexOf('/'));
            }
            playlist.details = details;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            playlist.creationMode = creationMode;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so later changes to the builder's tracks do not reach the built playlist.
            playlist.items = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Only a RUNNING build becomes COMPLETED; a cancelled builder stays CANCELLED but
            // still returns a playlist of the tracks added before the cancel.
            if (state == PlaylistSourceType.RUNNING) {
                state = PlaylistSourceType.COMPLETED;
            }
            return playlist;
        }

        void cancel() {
            state = PlaylistSourceType.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistSourceType.CANCELLED;
        }
    }

    /**
     * Writes a playlist to a JSON file with the time it was saved, and reads one back. A missing
     * file is a FileNotFoundException; a file that is not such JSON leaves the state FAILED.
     */
    static class Serializer {
        enum State {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        volatile State state = State.PENDING;
        long savedAtMillis;
        private Playlist playlist;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Any IOException from opening or reading leaves state RUNNING. Cancellation is checked
         * before every read of up to 4096 chars, and a cancelled load returns with state CANCELLED
         * and keeps its previous playlist.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing savedAt throws JSONException, so the whole file counts as FAILED.
                savedAtMillis = json.getLong("savedAt");
                playlist = fromJson(json);
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /**
         * Neither flushes nor closes out, since the caller owns the stream; savedAtMillis is not
         * updated by a write.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = toJson(playlist);
                json.put("savedAt", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A null field is left out, since JSONObject.put with a null value removes the key, and
         * fromJson's optString and has checks bring such fields back as null. Enums are written as
         * their names and read back with valueOf.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("owner", playlist.ownerClassName);
            json.put("folder", playlist.folder);
            json.put("details", playlist.details);
            json.put("settings", playlist.settings);
            json.put("options", playlist.options);
            json.put("extras", playlist.extras);
            json.put("creationMode", playlist.creationMode);
            json.put("sourceType", playlist.sourceType);
            json.put("shuffleMode", playlist.shuffleMode);
            json.put("repeatMode", playlist.repeatMode);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("source", item.source);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * shuffleMode, repeatMode, tracks and each track's url and source are required, and a
         * missing one throws JSONException; other fields fall back to null, to "" for folder, or
         * to -1 for currentIndex.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.ownerClassName = json.optString("owner", null);
            playlist.folder = json.optString("folder", "");
            playlist.details = json.optString("details", null);
            playlist.settings = json.optString("settings", null);
            playlist.options = json.optString("options", null);
            playlist.extras = json.optString("extras", null);
            if (json.has("creationMode")) {
                playlist.creationMode = PlaylistCreationMode.valueOf(json.getString("creationMode"));
            }
            if (json.has("sourceType")) {
                playlist.sourceType = PlaylistBuilder.PlaylistSourceType.valueOf(json.getString("sourceType"));
            }
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
