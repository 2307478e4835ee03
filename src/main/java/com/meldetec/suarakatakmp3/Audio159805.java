/*
 * Runs a single-playlist audio screen. It builds or loads the track list, shows it in a
 * RecyclerView, and sends play, pause, skip, seek, shuffle and repeat requests to a bound
 * AudioService as start intents. Loading, expanding and saving the list happen in
 * Audio159805_PlaylistManager, which answers with broadcasts; PlaylistManagerReceiver puts the
 * result into the playlist field and hands it to the service. Audio service broadcasts drive the
 * seek bar, the time labels, the play/pause buttons and a blinking paused indicator. Call order
 * matters: onStart binds the service and registers receivers, onStop saves the list and undoes
 * both, and per-track context menus pass through write-settings and storage permission steps
 * before SetRingtoneService is started.
 */
package com.meldetec.suarakatakmp3;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is its own button, row-click and context-menu listener. PlaylistAdapter calls back
 * with a row index, and that same index is used with playlist.getItem, the context-menu item id
 * and the service TRACK_INDEX extra throughout.
 */
public class Audio159805 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * These keys belong to the instance-state Bundle written in onSaveInstanceState and read back
     * in onCreate. Despite the PREF_ prefix, none of them is a SharedPreferences key.
     */
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_PENDING_TRACK_INFO_TASK = "GettingTrackInfo";
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_STATUS_TEXT = "StatusText";
    private static final String PREF_REFRESH_SPINNER = "StartProgressWhenActionReady";
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The playlist file name goes to the manager with every LOAD, EXPAND and SAVE request. The
     * cache file name goes to switchCache each time the cache service connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio159805_playlist.json";
    private static final String CACHE_FILENAME = "Audio159805_cache.dat";

    private static boolean playbackReady = true;
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * These are ids for the managed dialogs. onCreateDialog builds each one once per id, and
     * onPrepareDialog runs on every showDialog, so the content for each showing is filled in
     * there.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_LOAD = 3;

    /**
     * Context-menu items carry these as their group id and the track index as their item id, so
     * onContextItemSelected switches on getGroupId and reads the row from getItemId. Values 1 to 3
     * are also passed as storage-permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RANDOM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 19;

    /**
     * These equal CONTEXT_MENU_RINGTONE, NOTIFICATION and ALARM. Because checkStoragePermission
     * passes the context-menu type as the request code, the result is routed to the matching case
     * in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * This is the request code for the system write-settings screen. onActivityResult acts only on
     * this code and passes all others to the superclass.
     */
    private static final int REQUEST_CHANGE_CAN_WRITE_SETTINGS = 50;

    /**
     * Runs a background pass over the playlist that brings each cache record in line with the
     * files on disk and with the player's state. It sets changed whenever it updates a record, so
     * onPostExecute redraws the list only then. The activity field must be set before execute,
     * because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio159805 activity;
        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean changed = false;
            // Without both a playlist and a connected cache service there is nothing to reconcile.
            // The task then returns false and the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read once per pass, so every track in the loop is judged against
                // the same cache settings even if they change partway through.
                boolean cachingEnabled = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds a different list, haveAudioPlayer is false and every
                    // player-track branch below is skipped, whatever isPlayerTrack turns out to
                    // be.
                    boolean haveAudioPlayer = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playerItem = haveAudioPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the pass between items instead of finishing the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayerTrack = audioItem.isSameTrack(playerItem);
                            CacheItem cacheItem = null;
                            // Tracks with no cache record skip the downloaded and status fixes.
                            // They can still receive the player status update further down,
                            // because setStatus there is not guarded by containsItem.
                            if (activity.cacheService.containsItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // a cached entry whose file is gone (or unreachable) is no longer cached
                                    if (!(cachingEnabled && activity.isCacheFilePresent(url))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable items that are not live streams. The
                                // download(uri, false, false) call has the same arguments as the
                                // download-only menu action, so nothing starts playing.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    if (!haveAudioPlayer || !isPlayerTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs after the reset so the player's own track ends with the
                            // service's status. isStreaming picks STREAMING over PLAYING, and a
                            // service that is neither playing nor paused leaves the status as it
                            // was.
                            if (haveAudioPlayer && isPlayerTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the missing-file check runs. Playback
                    // statuses are left as they are, since there is no player state to compare
                    // against.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCacheFilePresent(url))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Boolean result) {
            // The redraw is skipped after cancellation and when the pass changed nothing, so a
            // no-op pass does not rebind every visible row.
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only a null
     * receiver and onStop unregisters and nulls it, so each one is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * trackInfoTask holds the running metadata or file-info task. Cancelling the loading dialog
     * and onDestroy both cancel it. A live-stream uri equal to lastBadHtml skips the metadata
     * fetch, and lastBadHtml is saved and restored through the Bundle.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    /**
     * -1 means the label resource is not yet resolved. onCreate resolves it once, and the share
     * actions use it for the app-name fallback text.
     */
    int appLabelRes = -1;

    /**
     * When true, whichever sees it first plays track 0 and clears it: the service connection, when
     * a playlist already exists, or refreshTrackList, when the service is connected. onCreate
     * resets it to false on every creation.
     */
    private boolean pendingAutoPlay;
    /**
     * Decides between the load-or-expand path and building the list directly from resources. It is
     * stored in the Bundle so a recreated activity keeps the same path while the manager is still
     * busy.
     */
    private boolean playlistExpandable;

    /**
     * startProgressWhenReady records a spinner request made before the options menu existed, and
     * onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in the menu.
     * statusText is the last text given to the track title, and it is saved so the title survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    private boolean retainingConfig;
    private MenuItem refreshItem;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * bindRequested marks a bindService call whose connection has not arrived yet. onStart binds
     * only when neither flag is set, and onStop unbinds when either is set, so a bind that is
     * still pending is undone as well.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheStore cacheStore;
    /**
     * Both references come from the ServiceBinder in the connection callbacks and stay null until
     * the first connection. Most uses check for null first, because buttons and broadcasts can
     * arrive before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * applyColorTheme recomputes both values from the theme or the toolbar swatch before any icon
     * is tinted with them. updateShuffleIcon and updateRepeatIcon read them when the modes change.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * All of these start true. They decide which items onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled controls the toolbar share item
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;
    /**
     * new Handler() binds to the looper of the thread that constructs the activity, which is the
     * main thread. Runnables posted from task callbacks can therefore touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDark) {
        // -1 means there is no primary swatch, so the controls bar keeps its layout color.
        // applyColorTheme still runs with primaryDark, and a -1 there makes it fall back to the
        // toolbar theme attribute.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(primaryDark);
    }

    /**
     * Asks the manager service to LOAD the saved playlist file, with maxAge in the
     * MAX_AGE_MILLISECS extra. Callers pass 0, or 86400000 ms, which is one day. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
     * receiver call expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.action.LOAD", null, this, Audio159805_PlaylistManager.class);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Task callbacks call this with the result. The task and pending item are cleared at once, so
     * a rotation from here on neither saves nor restarts the lookup. The dialog work is posted to
     * handler, so it runs on the main thread's queue after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_LOAD);
                    // A null result, or one identical (by ==) to LoadResult.empty(), shows only
                    // the item title with an empty Shoutcast text. onPrepareDialog hides any
                    // section whose text is empty.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: an item titled Radio One with song title Song A gives Radio
                        // One, a blank line, then Song A. Without a song title, only the item
                        // title is shown.
                        final String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online. The status line and the four
                        // listener and bitrate lines are joined with the same separator into one
                        // block.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                                newLine + getString(R.string.metadata_current_listeners, new Integer(result.currentListeners), new Integer(result.uniqueListeners)) +
                                                newLine + getString(R.string.metadata_peak_listeners, new Integer(result.peakListeners)) +
                                                newLine + getString(R.string.metadata_max_listeners, new Integer(result.maxListeners)) +
                                                newLine + getString(R.string.metadata_bitrate, new Integer(result.bitrate));
                    }
                    // This path never fills artist, album or year, so they are cleared and their
                    // sections stay hidden. The scroll offset is reset to 0 so the new text opens
                    // at the top rather than at an offset left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused when the binding arrives, for instance after
            // recreation, the blinker is restarted so the paused time keeps flashing.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with an empty list is given this list without auto-resume. A service
                // whose list matches is adopted as is: the activity and the adapter switch to the
                // service's instance, so both share its current index and state. A non-empty,
                // different list is left alone, so that playback continues.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // The auto-play flag is used here only when a playlist already exists. Otherwise
                // refreshTrackList uses it once the list arrives.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // switchCache points the cache service at this screen's cache file on every
            // connection, including reconnections.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheStore is dropped together with the binding, because it is tied to the cache
            // service connection.
            cacheStore = null;
        }
    };

    /**
     * Each tick flips the current-time label. blinkVisible starts false, so the first tick hides
     * the label and sets the flag true, and the next tick shows it again. Callers that stop the
     * blinker set the label VISIBLE themselves, so it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms on the seek bar's queue while the service reports playing,
     * so the loop ends by itself after a pause or stop. A position of -1 means there is none: the
     * label shows 0:00 and ProgressBar clamps the -1 progress up to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * These hold a context-menu request while the permission dialogs and the settings screen are
     * in progress. -1 in either field means nothing is pending, and every outcome resets both
     * fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio159805_activity_title);
        // The control bar is inflated from a stub into music_controls. NO_ID leaves the inflated
        // view with the id from its own layout. The buttons below can only be found after this
        // inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        // The recycler view is assumed to exist; later code calls getAdapter on it without a null
        // check. setHasFixedSize lets it skip re-measuring itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = DisplayStrings.getAppLabelRes(this);
        }
        // Restores what onSaveInstanceState wrote. The track title is reapplied through
        // setTrackTitle so the title view shows it and statusText keeps it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PREF_PENDING_TRACK_INFO_TASK);
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PREF_REFRESH_SPINNER);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_EXPANDABLE);
        }
        pendingAutoPlay = false;
        // When the manager is not already busy, the resources decide. An expandable list is
        // requested from the saved file and answered by broadcast, with maxAge 0 while track info
        // is open or pending and one day otherwise. A plain list is built right away from the four
        // resource arrays and shown.
        if (! Audio159805_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159805_track_types, R.array.Audio159805_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                if (!showingTrackInfo && ! pendingTrackInfo()) {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio159805/playlist_630083_417767_159805";
                Playlist.PlaylistExpander tracks = pe.loadResources(this, R.array.Audio159805_track_files, R.array.Audio159805_track_titles, R.array.Audio159805_track_descriptions, R.array.Audio159805_track_types);
                // Repeat and shuffle come from the shared preferences rather than the resources,
                // so a rebuilt list keeps the user's modes.
                tracks.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // The manager is already loading or expanding, for example after a rotation, so no new
            // request is sent. With no saved state the flags are recomputed from resources;
            // otherwise the restored values stand. The spinner is reshown only while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio159805_track_types, R.array.Audio159805_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio159805_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Until a toolbar swatch arrives, the control colors come from the toolbar theme
        // attribute.
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track to preferences on every pause, so
        // refreshTrackList can scroll back to that row.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists act here. EXPANDED status re-expands the list, SAVED status
        // reloads the file with a one-day maxAge, and any other status does nothing.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio159805_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            // Play needs a bound service; before binding, the click does nothing. The list is
            // handed over and playback starts at the list's current index, or 0 with no list.
            // PLAYER_TYPE 0 is the same value onStart binds with.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio159805.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.meldetec.suarakatakmp3.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.meldetec.suarakatakmp3.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio159805.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio159805.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent serviceIntent = new Intent(audioService.getRewindAction(), null, Audio159805.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent serviceIntent = new Intent(audioService.getSkipAction(), null, Audio159805.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.PlaylistSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the track
     * the service is currently on when both playlists describe the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The identity test skips index repair when the service already holds this very
                // object. Callers assign playlist before calling, so that object is the new list.
                // A different object that does not match returns early, leaving the service on its
                // own list.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept only if its item is the player's
                    // current item. Otherwise the player's item is looked up in the new list,
                    // first as an item and then by uri. Example: service index -1 with the player
                    // on a track at row 6 of the new list gives 6.
                    int playerTrackIndex = servicePlaylist.getCurrentIndex();
                    if (playerTrackIndex == -1 || ! servicePlaylist.getItem(playerTrackIndex).isSameTrack(audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            playerTrackIndex = newPlaylist.indexOf(playerItem);
                            if (playerTrackIndex == -1) {
                                playerTrackIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            playerTrackIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the track is not found, leaves
                    // the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(playerTrackIndex)) {
                        newPlaylist.setCurrentIndex(playerTrackIndex);
                    }
                }
                // The playback state is copied whenever the service has any list. The handover
                // below also runs when the service has none, so the new list reaches the service
                // in every case except the early return.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceFollowsList is captured before playlist is replaced, because matches
                // compares against the old list. A service with no list counts as following.
                boolean serviceFollowsList = false;
                if (audioService != null) {
                    serviceFollowsList = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                boolean serviceFollowedList = serviceFollowsList;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through a static. If it is null, the screen,
                // the service and the saved file are all left unchanged.
                Playlist loadedPlaylist = Audio159805_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The repeat and shuffle modes from preferences override whatever the file
                    // stored, so the user's current modes survive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // A service that followed the old list takes the loaded list here even when
                    // syncServicePlaylist returned early because the new list did not match. It
                    // also starts again from position 0.
                    if (serviceFollowedList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // After the handover, a paused service on this list restarts the blinker,
                    // because a newly loaded list comes with freshly set controls.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker!= null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollowsList = false;
                if (audioService != null) {
                    serviceFollowsList = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                final boolean serviceFollowedList = serviceFollowsList;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio159805_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceFollowedList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner. A status name that is not a
                // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every audio broadcast is ignored unless the service is on this screen's list, so
            // playback from another list does not drive these controls.
            if (isPlaybackActive()) {
                if ("com.meldetec.suarakatakmp3.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateStr = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.STATE");
                    // The STATE extra must be a PlaybackState constant name: valueOf throws
                    // NullPointerException for a missing extra and IllegalArgumentException for an
                    // unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // onStop nulls seekBar, so it is looked up again here. The title is
                        // cleared unless it already shows the no-track text, which keeps that
                        // placeholder visible.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text at once and resets the
                        // position, since the new track has no position yet.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are rebound after every state change, so the list reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meldetec.suarakatakmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is written directly as progress, against the maximum that
                        // updateSeekBar set from getDuration, and formatted for the label.
                        int position = intent.getIntExtra("com.meldetec.suarakatakmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.meldetec.suarakatakmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. When the service is stopped and the
                    // title shows something else, the title is blanked, the same as in the Stopped
                    // case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.meldetec.suarakatakmp3.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.meldetec.suarakatakmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.meldetec.suarakatakmp3.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * This is the text shown by DIALOG_TRACK_INFO. It is set by showTrackInfo and the loader
     * callbacks, restored from the Bundle, and copied into the views by onPrepareDialog. A null or
     * empty field hides its section.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // trackInfoView is kept for onPrepareDialog and onSaveInstanceState. Both OK and
            // cancel clear showingTrackInfo, so the dialog is not shown again after a rotation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_LOAD:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the task and removes the dialog, so the next
                // request builds a fresh one. Nothing happens if the task has already finished.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_LOAD);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * A null uri counts as not new, so that live stream gets the empty result instead of a
     * metadata fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // This runs on every show, including a re-show after recreation. It stays idle
                // unless showingTrackInfo is set and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    // Each section's heading, divider line and text are shown or hidden together.
                    // Album, year, Shoutcast and description below follow the same pattern, with
                    // description also restoring the scroll offset.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Scrolling before layout would have no content height to
                                // move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_LOAD:
                // Choosing which loader runs. Live streams go through a metadata fetch. Asset
                // files are read from the APK assets, and other URIs are loaded by URI. A stream's
                // result arrives through showTrackInfo, a file's through Audio159805_TrackInfoListener.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri is not lastBadHtml is fetched, and the callback later
                        // reaches showTrackInfo. A stream whose uri equals it goes straight to
                        // showTrackInfo with the empty result.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataReceiver listener = new Audio159805_TrackLoadCallback(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        AudioInfoReceiver listener = new Audio159805_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Assets are opened relative to the playlist folder. For example,
                                // folder audio and uri a.mp3 give audio/a.mp3. openFd throws
                                // IOException when the asset cannot be opened.
                                String assetName = item.uri;
                                String prefix = playlist.folder;
                                if (prefix != null && ! "".equals(prefix)) {
                                    assetName = prefix + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio159805_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Being asked to prepare the spinner with no pending item dismisses it with a toast.
                    if (handler != null) {
                        handler.post(new Audio159805_TrackInfoError(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only while a lookup is in flight, so onCreate gets null and
        // no new lookup starts. The scroll offset is read from the live view only while the dialog
        // is showing; otherwise it is not written and restores as 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(PREF_PENDING_TRACK_INFO_TASK, pendingTrackInfoItem);
        }
        savedInstanceState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PREF_REFRESH_SPINNER, startProgressWhenReady);
        savedInstanceState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PREF_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(PREF_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items with the default id -1 are passed to the superclass. A handled group returns true
        // even when its enabled flag kept it from doing anything.
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // A sound needs both permissions. If settings can already be written, the storage
                // check runs now; otherwise the settings request runs first and onActivityResult
                // resumes with the stored type and index. Notification and alarm follow the same
                // steps.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(CONTEXT_MENU_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(CONTEXT_MENU_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(CONTEXT_MENU_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                    break;
                // The shared text is built from the selected row's item, not from the track
                // currently playing. The app-name fallback applies only if the formatted text is
                // empty.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, DisplayStrings.getAppName(this, appLabelRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The pending item is set before showDialog, because onPrepareDialog
                            // reads it to choose and start the loader.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_LOAD);
                        }
                    }
                    break;
                // When bound, the download goes through the cache service with autoplay as the
                // third argument. When unbound, a DOWNLOAD intent with AUTOPLAY true starts the
                // cache service instead. Live streams and items that cannot be downloaded are
                // ignored.
                case CONTEXT_MENU_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.meldetec.suarakatakmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.meldetec.suarakatakmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling a download needs a bound cache service. There is no intent route
                    // for it, unlike download and delete.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play and random play the selected row through playTrack.
                case CONTEXT_MENU_PLAY:
                    playTrack(id);
                    break;
                case CONTEXT_MENU_RANDOM:
                    playTrack(id);
                    break;
                // Pause applies only when the service is on this list and the row is that list's
                // current track. Any other row is ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        boolean pauseTrack = false;
                        if (playlist != null)  {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            pauseTrack = playlist.matches(servicePlaylist);
                            if (pauseTrack) {
                                pauseTrack = playlist.isCurrentIndex(id);
                            }
                        }
                        if (pauseTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio159805.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        boolean stopTrack = false;
                        if (playlist != null)  {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            stopTrack = playlist.matches(servicePlaylist);
                            if (stopTrack) {
                                stopTrack = playlist.isCurrentIndex(id);
                            }
                        }
                        if (stopTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio159805.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // If the row is the service's current track, playback seeks to 0 and the cached
                // progress is reset. For another row, only the cached progress is reset, and only
                // when the cache service is bound. Rows are redrawn only when something was reset.
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean restartTrack = playlist.matches(servicePlaylist);
                        if (restartTrack) {
                            restartTrack = playlist.isCurrentIndex(id);
                        }
                        if (restartTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(id), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(id), 0);
                                restartTrack = true;
                            }
                        }
                        if (restartTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CLEAR_CACHE:
                    if (playlist != null) {
                        // Deleting the cached file uses the bound cache service or, when unbound,
                        // a DELETE intent for the same uri.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.meldetec.suarakatakmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int i) {
        // A negative index from the adapter is ignored.
        if (i >= 0) {
            playTrack(i);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int i) {
        // Every item's id is the row index and its group is the action, matching what
        // onContextItemSelected reads. Track info appears only for a non-null item. The ringtone
        // entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(i)) {
            final AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding runs once per start. PLAYER_TYPE 0 matches the play button's extra, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.meldetec.suarakatakmp3.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.meldetec.suarakatakmp3.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.meldetec.suarakatakmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.meldetec.suarakatakmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.meldetec.suarakatakmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.meldetec.suarakatakmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.meldetec.suarakatakmp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // With a broadcast permission given, only senders that hold it are delivered to
                // this receiver.
                registerReceiver(audioReceiver, audioFilter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.meldetec.suarakatakmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }
        // Before the connection arrives, audioService may still be null, which leaves the seek bar
        // disabled. After a restart it can be the previous reference, and the bar is refreshed
        // from it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is saving or expanding, so the
        // next launch can load it without expanding again.
        if (playlistExpandable && ! Audio159805_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling here stops a running sync pass between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached view references are dropped, so they are looked up again on the next start.
        // hideRefreshSpinner also clears startProgressWhenReady, so the spinner is not replayed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the lookup and dropping the pending item keeps a late callback from acting
        // for this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when the share
        // action is disabled.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for the spinner methods, and a spinner requested before the menu
        // existed is shown now. Without the refresh action the item is removed and refreshItem
        // cleared, so the spinner calls only update the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // Share prefers the service's current track: the listening_to string with its
                // now-playing text, then a space and the uri when shareable. Failing that, it uses
                // the list's current item through buildNowPlayingText, and finally the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, DisplayStrings.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                ret = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio159805.this, audioService.getClass());
                    startService(serviceIntent);
                }
                ret = true;
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before expanding, so
                // refreshTrackList can scroll back once the new list arrives.
                savePlaybackState();
                expandPlaylist();
                ret = true;
                break;
            // The shuffle items return false, so they also reach the superclass through the final
            // or.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a list exists. Without one they return false and
                // reach the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                } else {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }
        // The superclass runs only when this method did not handle the item.
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu item for the current mode is checked, so the
        // check follows changes made with the on-screen buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null) {
                shuffleModeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeItem = sub.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void playTrack(int trackIndex) {
        // The index is set on the list before the handover, so the service receives the list
        // already on that track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the adapter must have a row at that index. Nothing
        // plays before the service has connected.
        final AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio159805.this, audioService.getClass());
            serviceIntent.putExtra("com.meldetec.suarakatakmp3.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing trackTitleView makes the next updateSeekBar look the title view up again
            // and refresh it with the service's now-playing text.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not bound. While
            // bound, the seek bar is refreshed right away instead.
            if (! serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only while the service holds a list that matches this activity's list.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A null or empty uri, or an unbound cache service, counts as no file.
     */
    private boolean isCacheFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only while playing this list; in every other case play shows. Exactly one of
        // the two buttons is visible after each call.
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Example: title Song A, artist X, no album, year 1999 gives Song A (X, 1999), then the uri
     * after a space if it is shareable. With no title, the uri alone is used. The result is always
     * passed through listening_to, even when it is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the title view is missing, so the text is saved and
        // restored anyway.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                // A service with no current track shows zero progress and keeps the previous max
                // and labels.
                boolean mediaIdle = ! audioService.hasCurrentTrack();
                if (mediaIdle) {
                    seekBar.setProgress(0);
                } else {
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTimeText(TimeFormatter.format(progress));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // The listener is replaced on every call. A drag seeks only while the service is
                // on this list, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The progress set by broadcasts and the updater
                        // does not send the position back to the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // The bar is disabled when there is no service or it is on another list, so it
                // cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    private void expandPlaylist() {
        // The manager's current list is first set to a list built without loadResources. The track
        // content comes from the resource ids in the extras. SAVE_AFTER_EXPANDING asks for the
        // result to be written to the playlist file, and the answer is PLAYLIST_EXPANDED or an
        // ERROR broadcast.
        Intent intent = new Intent("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio159805_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio159805/playlist_630083_417767_159805";
        pe.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio159805_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159805_track_files);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159805_track_titles);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159805_track_descriptions);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159805_track_types);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The SAVE intent carries only the file name. The list itself reaches the manager through
     * setCurrentPlaylist, which is set before the request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.action.SAVE", null, this, Audio159805_PlaylistManager.class);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio159805_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once and then only retargeted, so the recycler keeps its
            // layout manager and listeners.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio159805));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // This scrolls to the row saved by savePlaybackState, or to 0 if nothing has been
            // saved yet.
            SharedPreferences playerState = getPreferences(Context.MODE_PRIVATE);
            if (playerState != null) {
                int listIndex = playerState.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean serviceFollowsList = playlist.matches(audioService.getPlaylist());
                // The expression groups as stopped, or paused on a different list. So auto-play
                // starts when the service is stopped, or when it is paused while holding another
                // list. In every case the flag is cleared.
                if (audioService.isStopped() || audioService.isPaused() && ! serviceFollowsList) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void applyColorTheme(int color) {
        // -1 derives the active color from the toolbar theme attribute; any other value is used as
        // it is. The inactive color starts equal to the active one and is replaced by a dimmed
        // variant when the attribute resolves.
        if (color == -1) {
            int activeColorRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (activeColorRes != 0) {
                activeColor = ThemeUtils.toIconColor(ThemeUtils.getThemeColor(this, activeColorRes));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int inactiveColorRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveColorRef != 0) {
            inactiveColor = ThemeUtils.toDimmedColor(ThemeUtils.getThemeColor(this, inactiveColorRef), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currTime = (TextView) findViewById(R.id.time_current);
        if (currTime != null) {
            currTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
        // recolor them when their modes are set.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                // SHUFFLE only recolors and keeps the current drawable. The other cases reset the
                // drawable to the shuffle icon before dimming it.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain
                // repeat drawable and differ only in color.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible. commit writes
            // synchronously, so the values are on disk before onPause returns.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences playerState = getPreferences(Context.MODE_PRIVATE);
            if (playerState != null) {
                SharedPreferences.Editor editor = playerState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The preferences file is named after the audio activity and shared by every screen using
        // that name. A missing key gives OFF; a stored name that is not a RepeatMode constant
        // makes valueOf throw.
        SharedPreferences playerState = getSharedPreferences("com.meldetec.suarakatakmp3.AudioActivity", Context.MODE_PRIVATE);
        if (playerState != null) {
            repeatMode = Playlist.RepeatMode.valueOf(playerState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // This mirrors getRepeatMode, with SEQUENTIAL as the default for a missing PLAYLIST_MODE
        // key.
        SharedPreferences playerState = getSharedPreferences("com.meldetec.suarakatakmp3.AudioActivity", Context.MODE_PRIVATE);
        if (playerState != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(playerState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The mode is applied to the service, the list, the icon and the preferences, in that
        // order. The menu passes a null message, so only the control-bar button shows a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences playerState = getSharedPreferences("com.meldetec.suarakatakmp3.AudioActivity", Context.MODE_PRIVATE);
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles this list. The service's list is reshuffled only when
            // there is no activity list or its order differs from this one. Turning shuffle off
            // only records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrderAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences playerState = getSharedPreferences("com.meldetec.suarakatakmp3.AudioActivity", Context.MODE_PRIVATE);
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Toast toast = null;
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = null;
        // Only the three RingtoneManager types are named. Any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return soundTypeName;
    }

    /**
     * Set just before DIALOG_TRACK_LOAD is shown and cleared when the lookup ends. While it is
     * set, onCreate loads an expandable list with maxAge 0, and onSaveInstanceState stores it.
     */
    AudioItem pendingTrackInfoItem;

    private boolean pendingTrackInfo() {
        return pendingTrackInfoItem != null;
    }

    /**
     * The track-info request is over: its task and pending item are dropped.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * DIALOG_TRACK_INFO opens at its top for the track info just set.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void showRefreshSpinner() {
        // Before the options menu exists, refreshItem is null. The request is then remembered in
        // startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void setAsSystemSound(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // The checks run in order: storage mounted, list present, valid index, not a live stream,
        // and telephony for ringtones only. Each failure shows its own toast. Only when all pass
        // does SetRingtoneService receive the item, the list folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio159805.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio159805.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio159805.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio159805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio159805.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE turns it off.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void checkStoragePermission(int type, int trackIndex) {
        // The type and index are stored before any dialog, because the rationale dialog and
        // onRequestPermissionsResult read them later. With the permission already granted, the
        // sound is set at once and both are cleared.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio159805.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio159805.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingPermissionType, which is 1 to 3
                                    // here and equal to the PERMISSION_REQUEST codes, so the
                                    // result reaches the matching case.
                                    ActivityCompat.requestPermissions(Audio159805.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio159805.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // OK opens the system write-settings screen for this package, and the answer comes back in
        // onActivityResult. Cancel, back or dismissal clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.meldetec.suarakatakmp3"));
                            startActivityForResult(intent, REQUEST_CHANGE_CAN_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) the write-settings check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener onClick,
            final DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same click listener serves both buttons and tells them apart by which.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty grantResults, as from an interrupted request, sets nothing. Whatever
                // the outcome, the pending type and index are cleared afterwards.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is decided by asking canWriteSettings again, not by resultCode. If writing
        // is now allowed, the stored request goes on to the storage permission step; otherwise it
        // is dropped.
        if (requestCode == REQUEST_CHANGE_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
