/*
 * Runs a screen that lists an audio playlist and controls its playback through a bound
 * AudioService. The list is either built straight from string-array resources or loaded and
 * expanded as JSON by Audio321360_PlaylistManager, whose results come back as broadcasts. Play,
 * pause, stop, previous and next become intents to the service, and service broadcasts update the
 * seek bar, time labels, title and play/pause buttons. A second bound service, AudioCacheService,
 * holds per-track cache records, and CacheUpdateTask reconciles them in the background with files
 * on storage and with what the service is playing. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the screen's playlist and the service's playlist. Context menu
 * actions open a track info dialog, share text, manage downloads, or go through write-settings and
 * storage permission steps before handing a track to SetRingtoneService.
 */
package com.midatix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for every player button and is passed to PlaylistAdapter as
 * both its track-click and its context-menu listener in refreshPlaylistView, so list taps and long
 * presses come back to onTrackClick and onCreateTrackContextMenu here.
 */
public class Audio321360 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    //region Static fields
    private static boolean animationsEnabled = true;
    /**
     * Static, so it is shared by every instance of the screen; isParentReachable asks it whether
     * the "material" navigation style is active for this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    //endregion

    //region Instance fields
    // state
    int activityIndex = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. The same number is passed to requestPermissions as the request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound; every path that ends or declines a
     * request sets it back to -1 together with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Background color of the music control bar, taken from the toolbar swatch when
     * onToolbarSwatchReady gives one other than -1.
     */
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle. It is saved in the instance state and compared with the
     * no-track string so a stale title can be cleared when playback stops.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once on first use and reused by showToast, so a new status message replaces the text
     * of the toast already on screen.
     */
    private Toast toast = null;
    /**
     * Tint for the player buttons, time labels, title and for shuffle or repeat when they are on;
     * applyColorTheme replaces it from the toolbar theme or the swatch text color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyColorTheme starts it from
     * activeColor and then tints it through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Set when bindService is called and cleared in onStop after unbinding, so onStart does not
     * issue a second bind while one is already on its way.
     */
    private boolean serviceBinding = false;
    /**
     * The four flags below decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; a tick that reads true shows the current-time label and one that
     * reads false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Built with the thread's looper during construction, so posted runnables run on the UI
     * thread; it is used to move task callbacks and dialog switches out of the callback that
     * triggered them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Completes the AudioService bind: stores the service, refreshes the player controls and makes
     * the service and this screen agree on one playlist object where they describe the same list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        //region Event handlers
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be an AudioBinder; the cast throws ClassCastException for any other
            // IBinder.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            // Set before updateSeekBar, which only enables the bar when audioService is set and
            // playing this screen's list.
            serviceBound = true;

            // update UI
            updateSeekBar();
            // A service that is already paused when we connect gets the same blinking time label
            // the Paused broadcast would have started.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Make sure service playlist matches Activity playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // No list in the service yet: it adopts ours, starts from index 0 and is told not
                // to play by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if the Service doesn't have a playlist,
                    // give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // if the Service playlist matches the Activity playlist,
                    // use the Service's one instead
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);

                    // The adapter can be absent if refreshPlaylistView has not run yet, for
                    // example while the manager is still loading.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A play requested before the connection existed is carried out now and then
                // cleared, so it happens only once.
                if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }

            // Icons follow the saved preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops here; audioService keeps its reference and is set to null in
            // onDestroy.
            serviceBound = false;
        }
        //endregion
    };
    /**
     * Completes the AudioCacheService bind: makes the service work on this screen's cache file and
     * then starts a cache pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        //region Event handlers
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Like the audio connection, the binder must be an AudioBinder holding the service.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();

            // onStart checks this flag and binds only while it is false.
            cacheServiceBound = true;

            // load my cache file explicitly after the service connects
            if ("Audio321360_cache.dat".length() > 0) {
                // The service has no cache file name yet, so it loads this screen's file directly.
                if (audioCacheService.cacheFileName == null || audioCacheService.cacheFileName.length() == 0) {
                    // Service doesn't have a cache filename, load my cache file
                    audioCacheService.loadCache("Audio321360_cache.dat");
                } else if (!"Audio321360_cache.dat".equals(audioCacheService.cacheFileName)) {
                    // my cache file is different from the Service's cache file:
                    // save the old cache file and then load mine
                    audioCacheService.pendingLoadFileName = "Audio321360_cache.dat";
                    // Another screen's cache file is loaded: this screen's file name was queued in
                    // pendingLoadFileName just above, and the loaded one is saved under its own
                    // name first.
                    audioCacheService.saveCache(audioCacheService.cacheFileName);
                } else {
                    // Service is already sharing my cache file
                    audioCacheService.pendingLoadFileName = "";
                }
            }
            // Starts a new CacheUpdateTask, cancelling one already running, now that
            // audioCacheService is set for the task to read.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache service reference itself is left as it is; only the flag and the loader
            // are dropped.
            cacheServiceBound = false;
            cacheLoader = null;
        }
        //endregion
    };
    /**
     * True between a cache connection and onStop or a disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Makes the current-time label blink while playback is paused. startBlinking posts this
     * runnable after blinkTimer.interval and stopBlinking removes it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so a tick that comes before
            // that lookup does nothing.
            if (currentTimeView == null) {
                return;
            }

            if (blinkOn)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);

            blinkOn = !blinkOn;
        }
    });
    /**
     * Polls the service once a second while it plays: the position goes into the seek bar and the
     * time label, and the runnable reposts itself only while isPlaying is true, so pausing or
     * stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null, so a tick still pending after stop returns here.
            if (audioService == null || seekBar == null)
                return;

            // -1 means the service reports no position; the bar is given -1, which ProgressBar
            // clamps to its minimum, and the label shows 0:00.
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // keep updating seek bar while playing
            if (audioService.isPlaying()) {
                // Posted on the seek bar view, so the next tick runs on the UI thread one second
                // later.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    // loaders and tasks
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    // services
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop or a disconnect; audioService itself stays set
     * until onDestroy.
     */
    private boolean serviceBound;
    // service receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and set
     * back to null after unregistering in onStop, so none is registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // data
    private Playlist playlist;
    // views
    protected RecyclerView recyclerView;
    /**
     * Vertical list layout; also used to read the first fully visible row in saveViewState and to
     * scroll back to it in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Play and pause share one slot; updatePlayPauseButtons shows exactly one of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on each updateSeekBar and set to null in onStop.
     */
    private SeekBar seekBar;
    /**
     * Cached lookup for the title; playTrackAt and onStop set it to null so the next setTrackTitle
     * or updateSeekBar finds it again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Held only while the refresh action is in the menu; when null, showRefreshProgress records
     * the request in refreshAnimationPending instead.
     */
    private MenuItem refreshMenuItem;
    // dialogs
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. They are filled before showDialog(2) and
     * saved in the instance state, so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and its presence after recreation makes onPrepareDialog(3) fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when dialog 3 is cancelled and when the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml; // keeps track of URLs that caused an HTML page to be returned
    // state
    boolean showingTrackInfo;
    /**
     * Set when the activity is handed over for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh progress request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress then.
     */
    private boolean refreshAnimationPending;
    /**
     * Whether the options menu keeps the refresh item; it is true when a saved playlist exists.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track plays as soon as the audio service connects or the list view is
     * refreshed with a bound service; onCreate sets it to false.
     */
    private boolean playOnConnect;
    /**
     * True when a saved JSON playlist exists, so the list comes from the playlist manager rather
     * than straight from resources; it also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    //endregion

    //region Public methods
    //region PlaylistAdapter.TrackClickListener methods
    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as -1 for no adapter position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    //endregion

    //region PlaylistAdapter.TrackContextMenuListener methods
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // No playlist yet means no menu is built at all.
        if (playlist == null) {
            return;
        }
        // An index outside the playlist also leaves the menu empty, header included.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        // The track-info entry is only offered when the item can be read; otherwise a generic
        // header is used.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry carries the action as its group id (6 here) and the playlist index as its
            // item id; onContextItemSelected decodes both.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when isPhoneAvailable finds a phone radio, and only if
        // ringtones are enabled.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        // Notification and alarm sound entries depend only on their flags, not on the phone radio.
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    //endregion

    //region android.app.Activity method overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsFor.
        if (requestCode == 50) {
            // The permission is checked again rather than trusting resultCode; once granted, the
            // remembered request moves on to the storage permission step.
            if (canWriteSettings()) {
                // Both values must still be set, since a dialog path may already have cleared
                // them.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionFor(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Still no write access: the pending request is dropped.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title comes from the same string resource as getActivityTitleForAnalytics.
        setToolbarTitle(R.string.Audio321360_activity_title);

        // The control bar is a stub that is inflated here; when inflation yields nothing the stub
        // is hidden.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares, instead of giving it
            // the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if the field is still null, and a layout without it is
        // skipped rather than failing.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are not kept in fields; onClick tells them apart by
        // view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes don't change its own size, so it can skip
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because saveViewState and refreshPlaylistView read
        // and set its scroll row.
        recyclerView.setLayoutManager(layoutManager);

        // find this activity's index in the parent class list
        if (activityIndex == -1) {
            // The index found here is passed to ActivityNameHelper to name the activity in share
            // text.
            String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = this.getClass().getName();
            String rootClassName = this.getPackageName() + ".";
            // Entries are class names without the package prefix, which is added on each
            // comparison.
            int length = parentClassNames.length;

            int value;
            // Example: with package com.midatix, the entry "Audio321360"
            // matches the class name com.midatix.Audio321360.
            for (value = 0; value < length; ++value) {
                if (currentClassName.equals(rootClassName + parentClassNames[value])) {
                    activityIndex = value;
                    break;
                }

                activityIndex = -1;
            }
        }

        // Set when a track info fetch was running at save time; it forces a fresh playlist load
        // below.
        boolean needToGetTrackInfo = false;

        // get previously saved instance state
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Non-null means dialog 3 was up when the state was saved; the fetch restarts when
            // that dialog is prepared again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needToGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top of the info view, when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so a refresh spinner and the refresh item survive
            // recreation.
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // flag to signal that service should start playing after receiving a playlist
        playOnConnect = false;

        // load previously expanded playlist or build the playlist from resources
        if (!Audio321360_PlaylistManager.isLoadingOrExpanding(this)) {
            // Manager idle: a saved playlist is loaded asynchronously and arrives through
            // PlaylistManagerReceiver; without one, the list is built synchronously from the
            // string arrays below.
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or 0 while track info is showing or pending.
                long maxAge = (showingTrackInfo || needToGetTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                // The reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
                // receiver expand the playlist from resources.
                loadPlaylist(maxAge);
            } else {
                // The builder uses the same playlist id as expandPlaylist and the four track
                // arrays from resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio321360/playlist_802570_520027_321360";
                builder.sourceType = Playlist.PlaylistBuilder.PlaylistSourceType.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio321360_track_files),
                        resources.getStringArray(R.array.Audio321360_track_titles),
                        resources.getStringArray(R.array.Audio321360_track_descriptions),
                        resources.getStringArray(R.array.Audio321360_track_types));
                // Creation mode, the two last-used modes and the owner class are set just as
                // expandPlaylist sets them.
                builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();  // last used
                builder.repeatMode = this.getRepeatMode();    // last used
                builder.ownerClassName = this.getClass().getName();

                // Built synchronously, so the list can be shown at once.
                this.playlist = builder.build();
                // Shows the list, restores the saved scroll row and starts a cache pass.
                refreshPlaylistView();
            }
        } else {
            // determine if we need to show the refresh action
            if (savedInstanceState == null) {
                // First start while the manager is busy: whether a saved playlist exists decides
                // both flags; after recreation the saved flags are kept.
                needRefreshAction = Playlist.hasSaved(this);
                playlistExpandable = needRefreshAction;
            }

            // start the refresh progress if the playlist is being expanded
            if (Audio321360_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, in which case showRefreshProgress defers the
                // spinner.
                showRefreshProgress();
            }
        }

        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner goes into contentAdLayout from the inflated layout.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the toolbar theme color is used; onToolbarSwatchReady
        // applies colors again later.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated with no parent; the AlertDialog becomes the view's container.
                trackInfoView = LayoutInflater.from(Audio321360.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio321360.this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the sheet either way clears the flag, so it isn't shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and forgets the item, so
                        // onSaveInstanceState won't store it and no restart follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removed so the next request builds a new progress dialog.
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh entries are adjusted after inflation.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Shown as a toolbar icon at all times.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for screens with a saved playlist; otherwise it is
        // removed.
        if (needRefreshAction) {
            // keep the MenuItem object to show the refresh progress later
            refreshMenuItem = menu.findItem(R.id.refresh);

            // showRefreshProgress may have been called
            // before the menu was created, so check for that
            if (refreshAnimationPending) {
                // A progress request made before the menu existed is honored now.
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // hide the refresh item
            menu.removeItem(R.id.refresh);
        }

        // Base class overload takes the inflater and the menu along with a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the pending item forgotten as the activity goes
        // away.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // clear any outdated references
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids fall through to the base class at the end.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track, or reports that there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    if (layoutManager != null) {
                        // The list scrolls only if the layout manager exists; the toast appears
                        // only when there is no valid current index.
                        layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // always be able to refresh playlist
                saveViewState();
                // Expansion always runs here, even while a refresh is already showing.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only with a playlist and otherwise pass to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                // The shuffle entries leave handled false, so the base class is also called for
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            // Share text is chosen in order: the list's current track when the service has no
            // track, otherwise the service's title and URL, and finally the activity name.
            case R.id.share: {
                String trackDescription = "";
                if (audioService == null || !audioService.hasTrack()) {
                    // playlist view
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // The list's current index must be set, that is not -1.
                        trackDescription = getTrackDescription(playlist.getCurrentItem());
                    }
                } else {
                    // player view
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.url;
                    }
                }
                // An empty description falls back to the listening_to text with the activity name.
                final String text = (trackDescription.length() == 0
                        ? getString(R.string.listening_to, ActivityNameHelper.getActivityName(this, activityIndex))
                        : trackDescription);
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // Sent with ACTION_SEND, no chooser.
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent with its own stop action; before the
                    // service connects, this entry does nothing but is still marked handled.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // The scroll row is saved on each pause so a return or recreation comes back to the same
        // place.
        super.onPause();

        // save the last known list view scroll state
        saveViewState();

        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including the redisplay after recreation.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // only fill in the values while the dialog is meant to be showing
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    // display title
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows a placeholder; the optional fields below instead
                        // hide their heading, divider and text together when empty.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    // display artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Null or empty artist hides heading, divider and text; otherwise all three
                    // show with the text.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // display album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    // Album follows the same hide-or-show rule.
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // display year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    // Year follows the same hide-or-show rule.
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // display shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream status follows the same hide-or-show rule; it is filled only by
                    // showTrackInfo for live items.
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // display description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    // Description follows the same rule, and also restores the saved scroll
                    // offset.
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text has its
                            // height; scrolling earlier would be clamped to the top.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the fetch for pendingTrackInfoItem. Results reach
            // showTrackInfo or the callback below, which removes dialog 3 and opens dialog 2.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live sources get stream server status; other items get their tags read.
                if (audioItem.source.isLive()) {
                    // The status query is skipped when this URL is the one recorded in
                    // lastBadHtml; basic info is shown instead.
                    if (hasNewBadHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(
                                new ShoutcastInfoTask.OnTaskCompleted() {
                                    @Override
                                    public void onTaskCompleted(final ShoutcastInfo info) {
                                        showTrackInfo(audioItem, info);
                                    }
                                }
                        );
                        // The task is kept so dialog 3's cancel listener and onDestroy can cancel
                        // it.
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.resultListener = new TrackInfoShoutcastListener(this, audioItem);
                        // The stream URL is the task's only argument.
                        shoutcastInfoTask.execute(audioItem.url);
                    } else {
                        // this URL returned an HTML page last time
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live items go through AssetInfoTask for assets or StreamInfoTask for
                    // other URLs, both with the callback below.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.OnTaskCompleted onTaskCompleted = new TrackInfoTask.OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(final AudioItem info) {
                            // Task state is cleared at once, before the UI work is posted.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Dialog changes are posted to handler, which runs them on the UI
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // Tag fields fall back to the playlist item when the task
                                        // returns null; the description always comes from the
                                        // playlist item.
                                        AudioItem source = (info != null ? info : audioItem);
                                        trackInfoTitle = source.title;
                                        trackInfoArtist = source.artist;
                                        trackInfoAlbum = source.album;
                                        trackInfoYear = source.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        // A new result opens at the top.
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the app's assets, prefixed with the playlist folder
                    // when one is set. Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onTaskCompleted);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetInfoTask.execute(getAssets().openFd(fileName));
                        } catch (IOException ex) {
                            // An asset that can't be opened ends the fetch, and the playlist
                            // item's own info is shown instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowItemTrackInfo(this, audioItem));
                            }
                        }
                    } else {
                        // Any non-asset, non-live item is read from its URL.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(onTaskCompleted);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.url);
                    }
                }
            } else if (handler != null) {
                // No pending item, for example after the fetch was cancelled: the progress dialog
                // is removed once this prepare pass is over, with a message that there is no info.
                handler.post(new ShowNoTrackInfo(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the saved mode is checked each time the menu is about to
        // show.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // A mode without its own entry checks "off".
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only screens with a saved playlist resync with the manager on return.
        if (playlistExpandable) {
            AdManager.refresh();

            // playlist manager status may have changed while stopped
            PlaylistManagerStatus status = Audio321360_PlaylistManager.getStatus(this);
            // EXPANDED runs expansion again; SAVED reloads the JSON with a one-day maximum age.
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a running fetch is saved; its presence restarts the fetch after recreation.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved under the same key onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The offset is read from the live scroll view, since the field only changes
                    // when the sheet is filled or opened.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh flags are saved so onCreate and onCreateOptionsMenu can restore
        // them.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in flight isn't sent twice.
        if (!serviceBound && !serviceBinding) {
            // bind to service, so we can control playback
            serviceBinding = true;
            // The bind intent carries the start action and a PLAYER_TYPE extra of 0.
            Intent intent = new Intent("com.midatix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.midatix.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the rest of the setup happens in
            // onServiceConnected.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache bind completes in cacheServiceConnection.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // connect to Audio service
        if (audioServiceReceiver == null) {
            // The five player broadcasts go to AudioServiceReceiver.
            IntentFilter broadcastFilter = new IntentFilter("com.midatix.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.midatix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.midatix.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.midatix.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.midatix.broadcast.ERROR");
            // Receiver filters need the default category to match the broadcasts sent with it.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        // connect to Set Ringtone service
        if (setRingtoneReceiver == null) {
            // Ringtone results go to SetRingtoneReceiver.
            IntentFilter broadcastFilter = new IntentFilter("com.midatix.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.midatix.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        // connect to Playlist Manager service
        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen go to PlaylistManagerReceiver.
            IntentFilter broadcastFilter = new IntentFilter("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.midatix.Audio321360.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // With a bound service the bar shows its state; otherwise the bar is disabled until the
        // connection calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // save the playlist, but only if the PlaylistManager isn't busy with it
            if (!Audio321360_PlaylistManager.isSavingOrExpanding(this)) {
                // Only when the manager is neither saving nor expanding, so an in-progress job
                // isn't overlapped.
                savePlaylist();
            }
        }

        // The cache pass is cancelled before the services it reads are unbound.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // disconnect from services
        if (serviceBound) {
            // Only connections that completed are unbound.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            // Each receiver registered in onStart is unregistered here and nulled, so onStart
            // registers it again.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release references to views
        trackTitleView = null;
        // Dropping seekBar also stops progressUpdater at its next tick.
        seekBar = null;

        // stop the refresh progress animation
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color; the text color is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // The inflated control bar is expected to be a LinearLayout with id music_controls.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        // Passing the swatch text color makes it the active tint.
        applyColorTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }
    //endregion

    //region AndromoActivity abstract and virtual methods
    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the analytics title, the same string as the toolbar title.
        return (getString(R.string.Audio321360_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array onCreate searches for activityIndex.
        return (this.getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only under the "material" style.
        return (navigationHelper.hasStyle(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, the music_controls stub and contentAdLayout used
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    //endregion
    //endregion

    //region Event handlers

    //region System event handlers
    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play sends our playlist to the service and asks it to start at the list's current index,
        // or index 0 without a playlist; nothing happens before the service connects.
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }

            // update our service's playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // tell service to play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = 0;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }
            // The track index and a PLAYER_TYPE of 0 travel as extras.
            intent.putExtra("com.midatix.extra.TRACK_INDEX", index);
            intent.putExtra("com.midatix.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            // Pause and stop only send intents when the service is bound.
            if (audioService != null) {
                // tell service to pause
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // tell service to stop
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays our list it moves to the previous track; otherwise only the
            // list's own selection moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // No playlist at all: a toast reports it.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next mirrors previous, with a manual advance of the list when the service isn't
            // playing it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toast text follows the new mode.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // toggle repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // get index of item chosen in context menu list
        int index = item.getItemId();
        // Items with id -1 are not track actions and go to the base class.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // set as ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access comes first; with it, the storage permission step
                        // follows, otherwise the system settings page is offered.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsFor(1, index);
                        }
                    }
                    break;
                case 2:
                    // set as notification sound
                    if (notificationSoundEnabled) {
                        // Notification sound uses the same two steps with type 2.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsFor(2, index);
                        }
                    }
                    break;
                case 3:
                    // set as alarm sound
                    if (alarmSoundEnabled) {
                        // Alarm sound uses the same two steps with type 3.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsFor(3, index);
                        }
                    }
                    break;
                case 4:
                    // share track description
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The item must exist in the playlist; otherwise a toast explains and
                            // nothing is shared.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = getTrackDescription(audioItem);
                                // Empty text falls back to the listening_to text with the activity
                                // name.
                                trackDescription = (trackDescription.length() == 0
                                        ? getString(R.string.listening_to, ActivityNameHelper.getActivityName(this, activityIndex))
                                        : trackDescription);
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored and dialog 3 shown; onPrepareDialog(3) starts the
                            // fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads apply only to downloadable items that aren't live.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // Group 11 requests a download with autoplay; without a bound
                                // cache service, a DOWNLOAD intent with the same request is sent
                                // to it instead.
                                audioCacheService.requestDownload(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.midatix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.midatix.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.midatix.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Group 12 is the same download without autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.midatix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.midatix.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.midatix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service with a cache.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // cancel a running download
                            String url = audioItem.url;
                            if (audioCacheService.cache != null && url != null && url.length() > 0) {
                                CacheItem.CacheItemState state = audioCacheService.cache.getItemStatus(url);
                                // The cancel goes to FileDownloader only when the cache reports
                                // the item as DOWNLOADING.
                                if (state == CacheItem.CacheItemState.DOWNLOADING) {
                                    Intent intent = new Intent("com.midatix.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.midatix.extra.FROM_URI", url);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean selectedTrack = false;
                        // Only when the service plays the same list is the track selected and the
                        // service paused.
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.selectIfValid(index)) {
                                selectedTrack = true;
                            }
                        }
                        if (selectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);

                            // pause if playing
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean selectedTrack = false;
                        // Group 17 selects the same way and then stops the service.
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.selectIfValid(index)) {
                                selectedTrack = true;
                            }
                        }
                        if (selectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);

                            // stop if playing
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // Rewind: in the shared list the track is selected and the service seeks
                        // to 0; either way the cached length is reset to 0 when the cache service
                        // is bound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.selectIfValid(index)) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemLength(playlist.getItemUrl(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemLength(playlist.getItemUrl(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            // The list is redrawn only if something was reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy, through the bound service or a DELETE
                                // intent to it.
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.midatix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.midatix.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base result directly.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types used as codes by requestStoragePermissionFor; a
        // grant goes to setAsSound with the remembered index.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    //endregion

    //region Receivers and Receiver event handlers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to handle
        }
    }

    /**
     * Turns the service's broadcasts into UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        //region Event handlers
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list other than this screen's are dropped.
            if (!Audio321360.this.isPlayingPlaylist()) {
                // ignore messages if we're not playing our playlist
                return;
            }

            if ("com.midatix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.midatix.extra.STATE");
                // The extra must hold a PlayerState name; Enum.valueOf throws for anything else,
                // null included.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        // Playing resyncs the bar, shows pause and stops blinking.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows play and starts blinking the time.
                        startBlinking();
                        break;
                    case Stopped:
                        // reset seek bar and current time
                        if (seekBar == null) {
                            // The bar may have been dropped in onStop, so it is looked up again.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        String noTrackString = Audio321360.this.getString(R.string.no_track);
                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(noTrackString)) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button before playback
                            // begins, and resets the time.
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset seek bar and current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // refresh playlist view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the playing row shows its state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.midatix.broadcast.POSITION_CHANGED".equals(action)) {
                // update progress bar
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.midatix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.midatix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update now playing text
                String currentTrackTitle = intent.getStringExtra("com.midatix.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder.
                if (currentTrackTitle == null || currentTrackTitle.length() == 0) {
                    currentTrackTitle = Audio321360.this.getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Stopped) {
                            // leftover text after playback stopped
                            String noTrackString = Audio321360.this.getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrackString)) {
                                // Text arriving after playback stopped is cleared unless the title
                                // already reads no-track.
                                currentTrackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(currentTrackTitle);
            } else if ("com.midatix.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.midatix.broadcast.ERROR".equals(action)) {
                // show error encountered by the player
                String errorMessage = intent.getStringExtra("com.midatix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The player's error message replaces the title.
                    setTrackTitle(errorMessage);
                }
            }
        }
        //endregion
    }

    /**
     * LOADED and EXPANDED both replace the list with the manager's current playlist, keep the
     * saved modes, and hand it to the service; ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        //region Event handlers
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String statusString;
            PlaylistManagerStatus status;
            boolean wasPlaying = false;

            action = intent.getAction();
            if ("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if the service is playing our playlist
                if (audioService != null) {
                    // wasPlaying is true when the service has no list or one matching ours, so it
                    // receives the new one.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        wasPlaying = true;
                    }
                }

                // Modes are read before the swap so the new list takes the saved ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio321360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging keeps the service on the track it plays.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // restore saved playlist state
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back right away.
                    savePlaylist();

                    if (wasPlaying) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    updateSeekBar();
                    // Blinking resumes if the service is paused on our list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist: expand it from the resources
                expandPlaylist();
            } else if ("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio321360_PlaylistManager.getCurrentPlaylist();
                // Same steps as LOADED, without the save; the manager was asked to save after
                // expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // restore saved playlist state
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                }

                // The spinner stops whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.midatix.Audio321360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.midatix.Audio321360.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.midatix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistManagerStatus; valueOf throws
                    // otherwise.
                    status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // clear the progress left over from expansion
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        //endregion
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        //region Event handlers
        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to handle
        }
        //endregion
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on storage and
     * with what the service plays. It returns true when any record changed, and the list is then
     * redrawn.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheUpdate before execute; the pass reads the playlist and both services
         * through it.
         */
        Audio321360 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // Read-only media still count, since files only need to be checked.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean downloadAllowed = ConnectivityHelper.isDownloadAllowed();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // Playing states are kept only for the service's current item in a matching
                    // list.
                    boolean matchingPlaylists = activity.playlist.matches(servicePlaylist);
                    AudioItem serviceCurrentItem;
                    if (matchingPlaylists) {
                        serviceCurrentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For a different list, the current-item comparison is against
                        // AudioItem.getDefault().
                        serviceCurrentItem = AudioItem.getDefault();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked for each item so cancel(true) ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemURL = audioItem.url;
                            boolean isServiceCurrentItem = false;
                            if (serviceCurrentItem != null) {
                                if (audioItem.url != null) {
                                    if (serviceCurrentItem.url != null) {
                                        // URLs compare after normalizeUrl and ignoring case.
                                        isServiceCurrentItem = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(serviceCurrentItem.url));
                                    }
                                }
                            }
                            // only update the cache info
                            if (activity.audioCacheService.hasItem(audioItemURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemURL);
                                // A record marked downloaded is flipped back when storage isn't
                                // mounted or its file is gone.
                                if (cacheItem.downloaded && !(externalStorageAvailable && activity.audioCacheService != null && audioItemURL != null && audioItemURL.length() > 0 && new File(activity.audioCacheService.getItemPath(audioItemURL)).exists())) {
                                    activity.audioCacheService.setItemDownloaded(audioItemURL, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // A QUEUED record with downloading allowed is requested again.
                                if (downloadAllowed && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    // interrupted download
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.requestDownload(audioItem.url, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) &&
                                        !(matchingPlaylists && isServiceCurrentItem)
                                        ) {
                                    // PLAYING or STREAMING on anything other than the service's
                                    // current item in this list becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(audioItemURL, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // if this is the item being played...
                            if (matchingPlaylists && isServiceCurrentItem) {
                                // ...and it is playing now
                                if (activity.audioService.isPlaying()) {
                                    // The current item's state follows the service: STREAMING or
                                    // PLAYING while it plays, PAUSED while paused.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioItemURL, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioItemURL, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioItemURL, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service: only check whether downloaded files are still there
                    int count = activity.playlist.size();
                    // Without the audio service, only missing downloaded files are checked.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemURL = audioItem.url;
                            if (activity.audioCacheService.hasItem(audioItemURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemURL);
                                if (cacheItem.downloaded && !(externalStorageAvailable && activity.audioCacheService != null && audioItemURL != null && audioItemURL.length() > 0 && new File(activity.audioCacheService.getItemPath(audioItemURL)).exists())) {
                                    activity.audioCacheService.setItemDownloaded(audioItemURL, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True if any record changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw after cancel or when nothing changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //endregion

    //region Private methods
    private String getTrackDescription(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the URL for
        // remote items, and wraps the result in listening_to. Example: title "T", album "A", year
        // "Y", no artist gives "T (A, Y)".
        String trackTitle = (audioItem != null) ? audioItem.title : "";
        if (trackTitle != null && trackTitle.length() > 0) {
            // build and append description
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean needArtist = (artist != null && artist.length() > 0);
            boolean needAlbum = (album != null && album.length() > 0);
            boolean needYear = (year != null && year.length() > 0);
            // Parentheses are added only if at least one of the three parts is present.
            if (needArtist || needAlbum || needYear) {
                StringBuilder description = new StringBuilder("");
                description.append(trackTitle);
                description.append(" (");
                if (needArtist) {
                    description.append(artist);
                    if (needAlbum) {
                        description.append(", ");
                        description.append(album);
                    }
                    if (needYear) {
                        description.append(", ");
                        description.append(year);
                    }
                } else if (needAlbum) {
                    description.append(album);
                    if (needYear) {
                        description.append(", ");
                        description.append(year);
                    }
                } else if (needYear) {
                    description.append(year);
                }
                description.append(")");
                trackTitle = description.toString();
            }

            // append url if this is a remote track
            if (audioItem.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += audioItem.url;

            }
        } else {
            // Without a title, only the URL is used, or an empty string.
            trackTitle = (audioItem != null && audioItem.url != null && audioItem.url.length() > 0
                    ? audioItem.url
                    : "");
        }

        return getString(R.string.listening_to, trackTitle);
    }

    // requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermissionFor(final int requestType, int index) {
        // The request is remembered because the grant arrives later in onRequestPermissionsResult.
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains first; OK then requests with
            // pendingRingtoneType as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface clickedDialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio321360.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface cancelledDialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: request at once with the type as the code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Already granted: the sound is set now and the pending state cleared.
            switch (requestType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved JSON file, passing the age limit as an extra; the
        // reply comes as a broadcast.
        final Intent intent = new Intent("com.midatix.Audio321360.PlaylistManager.action.LOAD", null, this, Audio321360_PlaylistManager.class);
        intent.putExtra("com.midatix.PlaylistManager.extra.FILENAME", "Audio321360_playlist.json");
        intent.putExtra("com.midatix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Finishes a live-stream info fetch: fills the sheet's fields on the UI thread and swaps
     * dialog 3 for dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // always clear the references to the pending item and task
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Compared by identity with ShoutcastInfo.empty(); empty or missing info shows
                    // the title alone.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        String description = shoutcastInfo.getDescription();
                        if (description.length() > 0) {
                            // A non-empty stream description goes under the title after a blank
                            // line.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A nonzero online value counts as online.
                        String trackStatus = (shoutcastInfo.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));

                        // Status, listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = trackStatus + lineSeparator
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(audioItem.url);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            // The mode is stored on our list, and entering shuffle reshuffles it.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            // set shuffle mode in the service object playlist
            servicePlaylist.shuffleMode = shuffleMode;

            // reuse shuffledItems if our playlist and servicePlaylist match
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean dupedShuffledItems = false;
                if (playlist != null && playlist.shuffledItems != null) {
                    // Our order is copied when the counts agree or the service list is empty, so
                    // both shuffle the same way; otherwise the service shuffles on its own.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        dupedShuffledItems = true;
                    }
                }
                if (!dupedShuffledItems) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // save shuffle mode
        SharedPreferences appPrefs = getSharedPreferences("com.midatix.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                // The mode is stored by name, where getShuffleMode reads it.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            // Toast only when a message is given; the menu paths pass null.
            showToast(statusMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Icon is a black drawable recolored to the active or inactive tint.
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // always use black icon and change the color
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only changes the tint and keeps the drawable already set.
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // Repeat mode goes to the service and to our list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // save repeat mode
        SharedPreferences appPrefs = getSharedPreferences("com.midatix.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                // Stored by name, where getRepeatMode reads it.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable; the others use the plain repeat drawable.
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // always use black icon and change the color
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE means no phone.
        boolean phoneAvailable = true;
        final TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }

        return (phoneAvailable);
    }

    private void showRefreshProgress() {
        // The refresh item's action view is expanded as the progress indicator; without the item
        // the request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    private void hideRefreshProgress() {
        // The pending flag is cleared whether or not the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimationPending = false;
    }

    private void updateSeekBar() {
        // Resyncs bar, times, title and play/pause with the service; the bar is disabled unless
        // the service plays our list.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // update the seek bar maximum and current position
                    seekBar.setMax(audioService.getDuration());
                    // The title is only fetched when the view hasn't been looked up, which
                    // playTrackAt forces by nulling it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    // -1 positions and durations show as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // keep updating seek bar while playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // register the seekbar events
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek; setProgress calls from code also fire this
                                // listener, but with fromUser false.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // Shows pause while the service plays.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // nothing loaded to play
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // save the last expanded playlist for later
        final Intent intent = new Intent(
                "com.midatix.Audio321360.PlaylistManager.action.SAVE",
                null,
                Audio321360.this,
                Audio321360_PlaylistManager.class
        );
        intent.putExtra("com.midatix.PlaylistManager.extra.FILENAME", "Audio321360_playlist.json");
        // The list goes to the manager through its static current playlist, not through the
        // intent.
        Audio321360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrackAt(int index) {
        // set the playlist focus index and get the audio item
        if (playlist != null) {
            // Our list's current index moves even if playback can't start.
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter's playlist; with no adapter or no item, nothing is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null)
                : null);

        if (audioItem != null && audioService != null) {
            // update our service's playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The service gets our list, starting from 0 and without a pending play, before the
            // play intent names the index.
            audioService.setPendingPlay(false);

            // tell service to play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.midatix.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces a fresh title lookup in updateSeekBar.
            trackTitleView = null;

            // Not bound yet: bind with the same intent, and the connection refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void showToast(final String statusMessage) {
        // Empty or null messages show nothing.
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored even when the view can't be found, so it survives recreation.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeValue) {
        // The label is looked up once and kept.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as both listeners; later calls
            // only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the saved scroll position in the list view
            SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                // Scrolls back to the row saveViewState stored, 0 by default.
                int listIndex = activityPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // if the playOnConnect flag is set,
            // play the first item in the list
            if (playOnConnect && playlist != null && audioService != null) {
                boolean keepCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play only when the service is stopped, or paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !keepCurrentPlaylist)) {
                    playTrackAt(0);
                }
                playOnConnect = false;
            }
            // Each refresh starts a new cache pass over the list shown.
            startCacheUpdate();
        }
    }

    // runs the cache-update pass over the list shown
    private void startCacheUpdate() {
        // A running pass is cancelled before the new one starts.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    private Playlist.RepeatMode getRepeatMode() {
        // get saved repeat mode
        Playlist.RepeatMode mode = null;
        SharedPreferences appPrefs = getSharedPreferences("com.midatix.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            // The saved preference wins, defaulting to OFF; valueOf throws if the stored name
            // isn't a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(
                    appPrefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return (mode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // get saved shuffle mode
        Playlist.ShuffleMode mode = null;
        SharedPreferences appPrefs = getSharedPreferences("com.midatix.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            // Same as getRepeatMode, defaulting to SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(
                    appPrefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    private void expandPlaylist() {
        // start a service to expand this activity's playlist resources into a JSON playlist
        final Intent intent = new Intent("com.midatix.Audio321360.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio321360_PlaylistManager.class);

        // A playlist with this screen's id, modes and owner but no tracks set is parked in the
        // manager, which fills it from the four resource arrays and saves it as JSON;
        // PLAYLIST_EXPANDED delivers the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio321360/playlist_802570_520027_321360";
        builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();  // last used
        builder.repeatMode = getRepeatMode();    // last used
        builder.ownerClassName = this.getClass().getName();
        Audio321360_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.midatix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321360_track_files);
        intent.putExtra("com.midatix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321360_track_titles);
        intent.putExtra("com.midatix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321360_track_descriptions);
        intent.putExtra("com.midatix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321360_track_types);

        intent.putExtra("com.midatix.PlaylistManager.extra.FILENAME", "Audio321360_playlist.json");
        intent.putExtra("com.midatix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
        showRefreshProgress();
    }

    // hands newPlaylist to the service, keeping the service's current track and player state
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new list are needed; without a service list, the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                Playlist activityPlaylist = playlist;
                boolean samePlaylist;
                // Our list equals the service's when it is the same object or every listed field
                // is equal.
                if (activityPlaylist == servicePlaylist) {
                    samePlaylist = true;
                } else if (activityPlaylist instanceof Playlist) {
                    samePlaylist = EqualityUtils.areEqual(servicePlaylist.playlistId, activityPlaylist.playlistId)
                            && EqualityUtils.areEqual(servicePlaylist.ownerClassName, activityPlaylist.ownerClassName)
                            && EqualityUtils.areEqual(servicePlaylist.creationMode, activityPlaylist.creationMode)
                            && EqualityUtils.areEqual(servicePlaylist.folder, activityPlaylist.folder)
                            && EqualityUtils.areEqual(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode)
                            && EqualityUtils.areEqual(servicePlaylist.sourceType, activityPlaylist.sourceType)
                            && EqualityUtils.areEqual(servicePlaylist.repeatMode, activityPlaylist.repeatMode)
                            && EqualityUtils.areEqual(servicePlaylist.name, activityPlaylist.name)
                            && EqualityUtils.areEqual(servicePlaylist.items, activityPlaylist.items)
                            && EqualityUtils.areEqual(servicePlaylist.shuffledItems, activityPlaylist.shuffledItems);
                } else {
                    samePlaylist = false;
                }

                if (!samePlaylist) {
                    // If the service plays an unrelated list, it is left alone.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int focusIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index doesn't point at the item it plays, the new list is
                    // searched: first with equals, then by URL ignoring case.
                    if (focusIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(focusIndex), audioService.getCurrentItem())) {
                        // look up the item the service is playing
                        AudioItem itemToFind = audioService.getCurrentItem();
                        focusIndex = -1;
                        if (itemToFind != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (itemToFind.equals(newPlaylist.items.get(i))) {
                                        focusIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (focusIndex == -1) {
                                String url = itemToFind.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            focusIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is applied only if it lies in the new list.
                    if (newPlaylist.isValidIndex(focusIndex)) {
                        newPlaylist.setCurrentIndex(focusIndex);
                    }
                }

                // The new list takes the service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // The service receives the new list, starting from 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        // Both the service and our list must exist; matches decides the rest.
        if (this.audioService != null && this.playlist != null) {
            // check if the service is playing this activity's playlist
            isPlaying = playlist.matches(this.audioService.getPlaylist());
        }

        return (isPlaying);
    }

    private void updatePlayPauseButtons(boolean usePauseButton) {
        // Pause shows only while the service plays our list.
        usePauseButton = usePauseButton && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewBadHtml(String audioURL) {
        // checks whether this URL differs from the last one that caused HTML to be returned
        boolean hasNewBadHtml = false;

        // Null URL gives false. Example: lastBadHtml "x" and URL "y" give true; URL "x" gives
        // false.
        if (audioURL != null) {
            if (!audioURL.equals(lastBadHtml)) {
                hasNewBadHtml = true;
            }
        }

        return (hasNewBadHtml);
    }

    private void setTotalTimeText(String timeValue) {
        // The label is looked up once and kept.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    private void requestWriteSettingsFor(final int requestType, int index) {
        // The request is remembered for onActivityResult.
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface clickedDialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package; the
                                // result returns with code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.midatix"));
                                Audio321360.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        // the cancel button uses the same click listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        // Back or an outside tap reaches cancelListener instead of the click listener.
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void applyColorTheme(int swatchTextColor) {
        // use the toolbar theme's color unless a swatch text color was given
        if (swatchTextColor == -1) {
            int activeColorResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (activeColorResId != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.obtainTheme(this, activeColorResId));
            }
        } else {
            activeColor = swatchTextColor;
        }

        // Inactive starts as active and is then tinted through the toolbar theme when one
        // resolves.
        inactiveColor = activeColor;
        int toolbarThemeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            inactiveColor = ThemeUtils.getToolbarTint(ThemeUtils.obtainTheme(this, toolbarThemeResourceId), activeColor);
        }

        // Each control is tinted only if the layout has it.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Each update looks up its indicator and skips it when the layout lacks one.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());

        final TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            // The total time label takes the active color too.
            totalView.setTextColor(activeColor);
        }
    }

    private void setAsSound(int index, int soundType) {
        String extStorageState = Environment.getExternalStorageState();
        // Only writable media count; read-only storage shows a toast.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState);
        if (externalStorageAvailable) {
            if (playlist == null) {
                Toast.makeText(Audio321360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null and shows the could-not-get toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem == null) {
                    Toast.makeText(Audio321360.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams can't become sounds.
                    if (audioItem.source.isLive()) {
                        String typeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio321360.this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work with the item, folder and
                        // RingtoneManager type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.midatix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.midatix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.midatix.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(Audio321360.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName = null;
        // Only the three RingtoneManager types have names; any other throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    private void saveViewState() {
        if (this.layoutManager == null) {
            return;
        }

        // -1 when no row is fully visible, saved as 0.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        // save the list view state, so we can return to where we were
        SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor prefsEditor = activityPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);

                // if there's a playlist, save where we are in it
                if (playlist != null) {
                    // The player state and current index are stored too when there is a playlist.
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            // The running flag keeps the blink from being posted twice.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            // Cancels the next tick and leaves the label visible.
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // The next track's info opens at its top.
    void setSongInfo() {
        trackInfoScrollY = 0;
    }

    // The info view, once dialog 2 has made it, shows the saved scroll position.
    void setTrackInfoLayout() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, trackInfoScrollY);
        }
    }

    // This screen's music controls always stay on screen, so there is nothing to hide.
    void hideOnScreenControlsDelayed() {
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //endregion
}
