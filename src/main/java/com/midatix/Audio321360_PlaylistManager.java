/*
 * Loads, expands and saves a playlist on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions. The current playlist lives in a static field shared with other
 * components. Each status change is persisted to private SharedPreferences, so the static status
 * queries work from any Context without binding. Results go out as broadcasts (loaded, not loaded,
 * expanded, saved or error) carrying filename, playlist id or status extras. EXPAND and SAVE act
 * on whatever playlist is current, so a successful LOAD or EXPAND must come first; CANCEL is
 * intercepted in onStartCommand so it can reach work already running.
 */
package com.midatix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321360_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; written only after a successful load or expand
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are written by onStartCommand and onDestroy on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.Serializer loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load failed, was cancelled, the file is missing or the saved copy is
     * too old; the status records which. A FAILED state returns without setting a status, leaving
     * it at LOADING.
     */
    private Playlist loadPlaylist(String internalFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Serializer();

        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load started.
                long currentTimeMillis = System.currentTimeMillis();
                // The loader is stored in the field before this blocking call, so a CANCEL
                // arriving meanwhile can mark it.
                loader.load(this, internalFilename);

                if (!loader.isCancelled()) {
                    if (loader.state == Playlist.Serializer.State.FAILED) {
                        return null;
                    }

                    long ageMillis = currentTimeMillis - loader.savedAtMillis;

                    // A maxAgeMillis of zero or below disables the age check; a negative age,
                    // meaning a save time in the future, counts as stale. Example: a one-day limit
                    // and a copy saved 25 hours ago give STALE and a null result.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);

                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.midatix.Audio321360.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // constant name.
                status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Rejects a null or empty filename or a null playlist with ERROR_SAVING. Otherwise it writes
     * the playlist to private app storage, replacing any earlier file, and broadcasts
     * PLAYLIST_SAVED; any IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String internalFilename) {
        if (playlistToSave == null || internalFilename == null || "".equals(internalFilename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(internalFilename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        loader = new Playlist.Serializer(playlistToSave);

        try {
            if (loader != null) {
                // Marking the write RUNNING lets CANCEL and onDestroy see an in-flight save.
                loader.state = Playlist.Serializer.State.RUNNING;
                DataOutputStream dos = null;

                try {
                    dos = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(internalFilename, Context.MODE_PRIVATE)));
                    loader.write(dos);
                    loader.state = Playlist.Serializer.State.COMPLETED;
                } catch (IOException e) {
                    loader.state = Playlist.Serializer.State.FAILED;
                    throw e;
                } finally {
                    // Flush and close run even when write threw. An IOException from either still
                    // reaches the outer catch, so it is reported as ERROR_SAVING.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }

                        dos = null;
                    }
                }

                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.midatix.PlaylistManager.extra.FILENAME", internalFilename);
                sendBroadcast(intent);
            }
            // Returning here keeps the success path out of the error reporting below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(internalFilename, null);
    }

    /**
     * Keeps the in-memory copy for broadcasts and persists it with a synchronous commit, so a
     * status query right after this call sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.midatix.Audio321360.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String internalFilename, String parentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.midatix.Audio321360.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so callers set the error status before calling this.
        intent.putExtra("com.midatix.PlaylistManager.extra.STATUS", status.name());

        if (internalFilename != null) {
            intent.putExtra("com.midatix.PlaylistManager.extra.FILENAME", internalFilename);
        }
        if (parentPlaylistId != null) {
            intent.putExtra("com.midatix.PlaylistManager.extra.PLAYLIST_ID", parentPlaylistId);

        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    public Audio321360_PlaylistManager() {
        super("Audio321360_PlaylistManager");
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a pending or running Serializer is left alone; otherwise it
        // is marked CANCELLED. A pending or running builder is cancelled regardless.
        if (status != PlaylistManagerStatus.SAVING && loader != null &&
                (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING)) {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }

        if (expander != null &&
                (expander.state == Playlist.PlaylistBuilder.PlaylistSourceType.PENDING
                        || expander.state == Playlist.PlaylistBuilder.PlaylistSourceType.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.midatix.Audio321360.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                String internalFilename = intent.getStringExtra("com.midatix.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                long maxAgeMillis = intent.getLongExtra("com.midatix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (internalFilename != null && !"".equals(internalFilename)) {
                    Playlist loaded = loadPlaylist(internalFilename, maxAgeMillis);

                    // Cancellation wins over a non-null result, so a cancelled load never replaces
                    // the current playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(internalFilename, null);
                    } else {
                        if (loaded != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new one.
                            Audio321360_PlaylistManager.setCurrentPlaylist(loaded);

                            messageIntent.putExtra("com.midatix.PlaylistManager.extra.FILENAME", internalFilename);
                            sendBroadcast(messageIntent);
                        } else {
                            // report failure
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra("com.midatix.PlaylistManager.extra.STATUS", status.name());
                            messageIntent.putExtra("com.midatix.PlaylistManager.extra.FILENAME", internalFilename);
                            sendBroadcast(messageIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(internalFilename, null);
                }
            } else if ("com.midatix.Audio321360.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand != null) {
                    String parentPlaylistId = playlistToExpand.playlistId;
                    // The four array ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException if any is left out.
                    int resIdForFiles = intent.getIntExtra("com.midatix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdForTitles = intent.getIntExtra("com.midatix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdForDescriptions = intent.getIntExtra("com.midatix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdForTrackTypes = intent.getIntExtra("com.midatix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String internalFilename = intent.getStringExtra("com.midatix.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here; a missing one still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(internalFilename))
                            && intent.getBooleanExtra("com.midatix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist p = null;

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    } else {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // The builder copies identity and metadata from the current playlist;
                            // the tracks come from the four parallel string arrays read from
                            // resources.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.name);
                            if (expander != null) {
                                String[] audioFilenames = resources.getStringArray(resIdForFiles);
                                String[] audioTitles = resources.getStringArray(resIdForTitles);
                                String[] audioDescriptions = resources.getStringArray(resIdForDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdForTrackTypes);
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.details = playlistToExpand.details;
                                expander.settings = playlistToExpand.settings;
                                expander.options = playlistToExpand.options;
                                expander.extras = playlistToExpand.extras;
                                p = expander.addTracks(audioFilenames, audioTitles,
                                        audioDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build gives
                    // CANCELLED_EXPANDING even if a playlist came back; a null playlist without
                    // cancellation is ERROR_EXPANDING.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio321360_PlaylistManager.setCurrentPlaylist(p);

                        messageIntent.putExtra("com.midatix.PlaylistManager.extra.PLAYLIST_ID",
                                p.playlistId);
                        sendBroadcast(messageIntent);

                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread after the EXPANDED broadcast,
                            // moving the status to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(p, internalFilename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.midatix.Audio321360.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                String internalFilename = intent.getStringExtra("com.midatix.PlaylistManager.extra.FILENAME");
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, internalFilename);
            } else if ("com.midatix.Audio321360.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag a load or expansion
        // that onHandleIntent is running. The flag belongs to this instance, so a service started
        // afresh later begins uncancelled.
        if (intent != null && "com.midatix.Audio321360.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.Serializer.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service; the CANCEL intent is still passed to super below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
