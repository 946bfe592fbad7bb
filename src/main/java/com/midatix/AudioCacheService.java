/*
 * Runs as an Android Service that keeps a map of audio items keyed by source URI and answers
 * CacheLoader queries by forwarding them to that map. Downloads, saves and loads are handed to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services through intents. Three inner
 * receivers take their result broadcasts, update item state and send matching AudioCache
 * broadcasts to the app. The cache, the saving and loading flags with their file names, and the
 * queued load name are shared between the service methods and the receivers. onCreate must run
 * first, since it attaches the status listener and registers the receivers; onDestroy unregisters
 * them, starts a save under the last loaded name and drops the cache.
 */
package com.midatix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Also exposes the cache through CacheLoader, so callers holding the binder can query items
 * directly, while intent callers use onStartCommand.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Turns downloader progress into item state changes and AudioCache broadcasts for URIs this
     * cache already holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoplay;
            String fromUri;
            String toPath;
            // An intent carries one action, so at most one of the branches below runs per
            // broadcast.
            String action = intent.getAction();
            if ("com.midatix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.midatix.extra.FROM_URI");
                // URIs the cache does not know are ignored, so downloads started for other caches
                // or removed items leave no trace here.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    toPath = intent.getStringExtra("com.midatix.extra.TO_PATH");
                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    Intent receivingIntent = new Intent();
                    receivingIntent.setAction("com.midatix.AudioCache.broadcast.DOWNLOADING");
                    receivingIntent.addCategory("android.intent.category.DEFAULT");
                    receivingIntent.putExtra("com.midatix.extra.FROM_URI", fromUri);
                    receivingIntent.putExtra("com.midatix.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(receivingIntent);
                }
            }
            if ("com.midatix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.midatix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    toPath = intent.getStringExtra("com.midatix.extra.TO_PATH");
                    // The downloaded flag is set before the status, so any listener notified by
                    // the status change already sees the item as downloaded.
                    AudioCacheService.this.cache.setItemDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                    // Autoplay is passed back unchanged from the download request, so the receiver
                    // of DOWNLOADED can decide whether to start playback.
                    autoplay = intent.getBooleanExtra("com.midatix.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.midatix.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory("android.intent.category.DEFAULT");
                    downloadedIntent.putExtra("com.midatix.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.midatix.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.midatix.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.midatix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.midatix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                }
            } else if ("com.midatix.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.midatix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.ERROR);
                    // With no message a generic error with an empty FILE extra is sent; otherwise
                    // the message text itself is placed in the FILE extra.
                    String error = intent.getStringExtra("com.midatix.extra.ERROR_MESSAGE");
                    if (error == null || error.length() <= 0) {
                        AudioCacheService.this.sendErrorBroadcast();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.midatix.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.midatix.extra.FILE", error);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    }
                }
            }
        }
    }

    /**
     * Finishes a save started by saveCache and then runs any load that was queued while the save
     * was in progress.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.midatix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                // Only the name recorded by saveCache is accepted; results for any other file
                // name, or arriving after onDestroy cleared the name, are dropped.
                if (fName != null && fName.equals(AudioCacheService.this.savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.midatix.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.midatix.extra.FILENAME", fName);
                    AudioCacheService.this.sendBroadcast(savedIntent);

                    // Saving must be cleared before loadCache is called, otherwise loadCache would
                    // see a save still running and queue the name again instead of starting it.
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // A load requested while saving runs once the save is over
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        // Cleared after the call as well, so a queued name that loadCache ignores,
                        // for example because the same file is already loading, is not retried.
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.midatix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                if (fName != null && fName.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled save ends the same way as a saved one: the flag is cleared and
                    // the queued load runs.
                    AudioCacheService.this.sendCancelledBroadcast(fName);

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.midatix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                if (fName != null && fName.equals(AudioCacheService.this.savingFileName)) {
                    // Sends the generic error broadcast, which carries no file name, so listeners
                    // cannot tell from it which save failed.
                    AudioCacheService.this.sendErrorBroadcast();

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes a load started by loadCache; on success the loaded map replaces the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.midatix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                // Results are matched against loadingFileName, so a late broadcast for an earlier
                // load that was superseded by another name is ignored.
                if (fName != null && fName.equals(AudioCacheService.this.loadingFileName)) {
                    // Remembered so that onDestroy can write the cache back to the file it came
                    // from.
                    AudioCacheService.this.cacheFileName = fName;
                    // The parcel holds a new map object, so everything in the previous cache is
                    // discarded, including items added since the last save.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.midatix.extra.AUDIO_CACHE");

                    if (fName.equals(AudioCacheService.this.pendingLoadFileName)) {
                        AudioCacheService.this.pendingLoadFileName = "";
                    }

                    // The listener attached in onCreate belonged to the previous map object, so
                    // the loaded map needs its own to keep status broadcasts and the external
                    // listener working.
                    AudioCacheService.this.cache.setListener(new CacheLoader.CacheListener() {
                        @Override
                        public final void onStatusChanged(String fName, CacheItem.CacheItemState status) {
                            AudioCacheService.this.sendStatusBroadcast(fName, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fName, status);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.midatix.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedIntent.putExtra("com.midatix.extra.FILENAME", fName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.midatix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                if (fName != null && fName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendCancelledBroadcast(fName);

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.midatix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                if (fName != null && fName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendErrorBroadcast();

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
    /**
     * Empty until a load succeeds; while empty, the save in onDestroy is skipped by saveCache.
     */
    String cacheFileName = "";
    /**
     * Holds at most one load requested during a save; a newer request in the same save replaces
     * it.
     */
    String pendingLoadFileName = "";

    /**
     * Replaced on each successful load and set to null in onDestroy, which is why every delegate
     * below checks for null.
     */
    CacheLoader cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean saving;
    /**
     * Name of the save whose result broadcast is awaited; a second saveCache with a different name
     * overwrites it, so only the newest save's result is matched.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Name of the load whose result broadcast is awaited; loadCache refuses to start the same name
     * again while it is set.
     */
    private String loadingFileName;

    /**
     * External listener, called after each status broadcast; it is kept here rather than on the
     * map so it survives the map being replaced by a load.
     */
    private CacheLoader.CacheListener listener;

    private final Handler handler = new Handler();

    /**
     * Each query forwards to the current map and, once onDestroy has cleared it, returns an empty
     * item, NONE, false or an empty string instead.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return this.cache != null && this.cache.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null && this.cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheItemState getItemStatus(String fromUri) {
        return this.cache != null ? this.cache.getItemStatus(fromUri) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return this.cache != null ? this.cache.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemName(String fromUri) {
        return this.cache != null ? this.cache.getItemName(fromUri) : "";
    }

    @Override
    public final String generateItemPath(String fromUri) {
        return this.cache != null ? this.cache.generateItemPath(fromUri) : "";
    }

    @Override
    public final String getCachePath() {
        return this.cache != null ? this.cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheLoader.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Each setter forwards to the current map and does nothing after the cache has been cleared.
     */
    @Override
    public final void setItemLength(String fromUri, int length) {
        if (this.cache != null) {
            this.cache.setItemLength(fromUri, length);
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int index, CacheItem.CacheItemState status) {
        if (this.cache != null) {
            this.cache.setItemStatusAt(fromUri, index, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheItemState status) {
        if (this.cache != null) {
            this.cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (this.cache != null) {
            this.cache.setItemPath(fromUri, path);
        }
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean isDownloaded) {
        if (this.cache != null) {
            this.cache.setItemDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Returns false for a null cache, an empty URI or no connectivity; true means the item is
     * either already cached or a download was started. For example overwrite false, a cached item
     * and an existing file give READY plus ALREADY_IN_CACHE and no download, while overwrite true
     * always re-downloads when online.
     */
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!overwrite && this.cache.isCached(fromUri)) {
            String toPath = this.cache.getItemPath(fromUri);
            // An item recorded as cached whose file is gone falls through to a new download
            // instead of being reported as ready.
            if (new File(toPath).exists()) {
                this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.READY);
                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction("com.midatix.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory("android.intent.category.DEFAULT");
                alreadyInCacheIntent.putExtra("com.midatix.extra.FROM_URI", fromUri);
                alreadyInCacheIntent.putExtra("com.midatix.extra.TO_PATH", toPath);
                alreadyInCacheIntent.putExtra("com.midatix.extra.AUTOPLAY", autoplay);
                sendBroadcast(alreadyInCacheIntent);
                return true;
            }
        }

        if (ConnectivityHelper.isAvailable()) {
            // Marked QUEUED before the downloader starts, so later DOWNLOADING, DOWNLOADED,
            // CANCELLED or ERROR broadcasts move the item on from there.
            this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.QUEUED);

            File cacheDir = new File(this.cache.getCachePath());
            // The result is not checked, so an existing directory is not treated as an error.
            cacheDir.mkdirs();

            String toPath = this.cache.generateItemPath(fromUri);
            // The generated path is stored on the item first and then read back for the intent, so
            // the downloader and later getItemPath calls use the same path.
            this.cache.setItemPath(fromUri, toPath);

            Intent fileDownloader = new Intent(this, FileDownloader.class);
            fileDownloader.putExtra("com.midatix.extra.FROM_URI", fromUri);
            fileDownloader.putExtra("com.midatix.extra.TO_PATH", this.cache.getItemPath(fromUri));
            fileDownloader.putExtra("com.midatix.extra.ACCEPT_HEADER", "audio/*");
            fileDownloader.putExtra("com.midatix.extra.AUTOPLAY", autoplay);
            fileDownloader.putExtra("com.midatix.extra.OVERWRITE", overwrite);

            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");

            fileDownloader.putStringArrayListExtra("com.midatix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(fileDownloader);

            return true;
        }

        return false;
    }

    /**
     * Returns false unless there is a cache, a non-empty URI, connectivity and a cached item; true
     * only means the request was accepted, and the outcome of an actual file delete arrives later
     * as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityHelper.isAvailable() || !this.cache.isCached(fromUri)) {
            return false;
        }

        // Final so the delete callback can capture it; an empty path makes the method return true
        // without changing anything.
        final String toPath = this.cache.getItemPath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            if (new File(toPath).exists()) {
                DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            // After a successful delete the item stays in the cache, marked not
                            // downloaded and READY, so it can be downloaded again.
                            AudioCacheService.this.cache.setItemDownloaded(fromUri, false);
                            AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.READY);
                            Intent deletedIntent = new Intent();
                            deletedIntent.setAction("com.midatix.AudioCache.broadcast.DELETED");
                            deletedIntent.addCategory("android.intent.category.DEFAULT");
                            deletedIntent.putExtra("com.midatix.extra.FROM_URI", fromUri);
                            deletedIntent.putExtra("com.midatix.extra.TO_PATH", toPath);
                            AudioCacheService.this.sendBroadcast(deletedIntent);
                        } else {
                            // The error message names the file path, while the FILE extra carries
                            // the source URI so listeners can match it to an item.
                            String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.midatix.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.midatix.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.midatix.extra.FILE", fromUri);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        }
                    }
                });
                deleteTask.execute(toPath);
            } else {
                // When the file is already gone the item is reset at once, without a DELETED
                // broadcast.
                this.cache.setItemDownloaded(fromUri, false);
                this.cache.setItemStatus(fromUri, CacheItem.CacheItemState.READY);
            }
        }

        return true;
    }

    /**
     * Skipped for an empty name, a null cache, or a name that is already being saved. The cache is
     * cast to AudioCacheMap so it can travel as a parcelable extra to the saver.
     */
    final void saveCache(String fName) {
        if (fName != null && fName.length() > 0 && this.cache != null && !fName.equals(this.savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            saver.putExtra("com.midatix.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            saver.putExtra("com.midatix.extra.FILENAME", fName);

            // The flag is set before the saver starts, so a loadCache call made before the result
            // arrives is queued instead of replacing the cache mid-save.
            this.saving = true;
            this.savingFileName = fName;

            startService(saver);
        }
    }

    /**
     * Ignored for an empty name, a null cache, or the name already loading. While a save runs, the
     * name waits in pendingLoadFileName. The result is handled by AudioCacheLoaderReceiver.
     */
    final void loadCache(String fName) {
        // This check comes before any name check, so any name passed during a save replaces the
        // queued one and only the last request is loaded.
        if (this.saving) {
            this.pendingLoadFileName = fName;
            return;
        }
        if (fName != null && fName.length() > 0 && this.cache != null && !fName.equals(this.loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.midatix.extra.FILENAME", fName);

            this.loading = true;
            this.loadingFileName = fName;

            startService(loader);

            // The queued name is dropped once this call starts it, so it is not started a second
            // time when the save ends.
            if (fName.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME extra is the only way
     * listeners can tell them apart.
     */
    final void sendCancelledBroadcast(String fName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.midatix.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        cancelledIntent.putExtra("com.midatix.extra.FILENAME", fName);
        sendBroadcast(cancelledIntent);
    }

    final void sendErrorBroadcast() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.midatix.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // The FILE extra is empty, so this broadcast reports that something failed without naming
        // what.
        errorIntent.putExtra("com.midatix.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    final void sendStatusBroadcast(String fName, CacheItem.CacheItemState status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.midatix.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory("android.intent.category.DEFAULT");
        // The state travels as its enum name, for example DOWNLOADED becomes the string
        // "DOWNLOADED", so receivers convert it back with valueOf.
        statusChangeIntent.putExtra("com.midatix.extra.STATUS", status.name());
        statusChangeIntent.putExtra("com.midatix.extra.FILE", fName);
        sendBroadcast(statusChangeIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Initialised first because requestDownload and deleteItem check connectivity through this
        // helper.
        ConnectivityHelper.init(this);
        // Replace a missing or shared empty cache with a fresh one
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Every status change on the map is re-sent as a STATUS_CHANGE broadcast and then passed
        // to the external listener, if one is set.
        this.cache.setListener(new CacheLoader.CacheListener() {
            @Override
            public final void onStatusChanged(String fName, CacheItem.CacheItemState status) {
                AudioCacheService.this.sendStatusBroadcast(fName, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fName, status);
                }
            }
        });
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.midatix.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.midatix.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.midatix.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.midatix.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.midatix.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.midatix.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.midatix.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, saverFilter);
                // The saving state is reset together with registration so the receiver starts with
                // no save awaited.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.midatix.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.midatix.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.midatix.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loaderFilter);
                // The loading state is reset the same way, so loadCache can start any name right
                // after creation.
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and above receivers registered at runtime must declare whether they are exported;
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app, while older
     * versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * START and SET_ITEM only start the service and cause no work here. SAVE_CACHE and LOAD_CACHE
     * fall back to the default cache file name when none is given, so SAVE_CACHE without a name
     * writes com.midatix_cache.dat.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fromUri;
        String fName;
        if (!action.equals("com.midatix.AudioCache.action.START")) {
            if (action.equals("com.midatix.AudioCache.action.SAVE_CACHE")) {
                fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                if (fName == null || fName.length() == 0) {
                    fName = "com.midatix_cache.dat";
                }
                saveCache(fName);
            } else if (action.equals("com.midatix.AudioCache.action.LOAD_CACHE")) {
                fName = intent.getStringExtra("com.midatix.extra.FILENAME");
                if (fName == null || fName.length() == 0) {
                    fName = "com.midatix_cache.dat";
                }
                loadCache(fName);
            } else if (!action.equals("com.midatix.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.midatix.AudioCache.action.DOWNLOAD")) {
                    fromUri = intent.getStringExtra("com.midatix.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.midatix.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.midatix.extra.AUTOPLAY", false);
                    requestDownload(fromUri, overwrite, autoplay);
                } else if (action.equals("com.midatix.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.midatix.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            // Clearing the name lets the save below start, since saveCache refuses a name equal to
            // savingFileName.
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            this.loading = false;
            this.loadingFileName = "";
        }

        // The saver receiver is already unregistered, so this service no longer receives the
        // result of this save; nothing is saved when no load ever succeeded and cacheFileName is
        // still empty.
        saveCache(this.cacheFileName);

        if (this.cache != null) {
            // The listener is detached before the map is dropped, so later status changes on it
            // send no broadcasts from this destroyed service.
            this.cache.setListener(null);
        }
        this.cache = null;
    }
}
