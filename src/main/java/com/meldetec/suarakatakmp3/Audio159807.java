/*
 * Shows one fixed audio playlist with player controls, plays it through a bound AudioService, and
 * keeps the screen in step with broadcasts from that service, from SetRingtoneService and from
 * Audio159807_PlaylistManager. The playlist is either built straight from resource arrays in
 * onCreate, or, when it is expandable, loaded or expanded by the manager service; the
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then replace the displayed playlist and sync it
 * with the audio service. Shuffle and repeat modes live in a named preferences file and are pushed
 * to both the displayed and the service's playlist. Setting a track as a sound chains a
 * write-settings check, a storage permission check and setRingtone, with request codes 1 to 3 and
 * pendingRequestCode/pendingTrackIndex carrying the choice between steps. The service binding and
 * all three receivers are set up in onStart and torn down in onStop.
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

import com.meldetec.suarakatakmp3.Playlist.RepeatMode;
import com.meldetec.suarakatakmp3.Playlist.ShuffleMode;
import com.meldetec.suarakatakmp3.Playlist.PlaylistTrigger;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener; refreshList passes this
 * same instance three times to the PlaylistAdapter, so row taps and long presses come back to
 * onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Audio159807
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs; showDialog with either id runs onCreateDialog once and
     * onPrepareDialog on every showing, until removeDialog drops the cached dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult only acts on results
     * carrying this code.
     */
    private static final int SET_RINGTONE_ACTIVITY = 50;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    private static boolean firstLaunch = true;
    /**
     * Named preferences file for shuffle and repeat modes, kept apart from
     * getPreferences(MODE_PRIVATE), which savePreferences and refreshList use for the list
     * position and last track.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.meldetec.suarakatakmp3.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written by savePreferences; refreshList reads this one back to scroll the list to the first
     * row that was fully visible.
     */
    private static final String PREF_LAST_PLAYLIST_POSITION = "listIndex";
    private static final String PREF_LAST_PLAYER_STATE = "playerState";
    private static final String PREF_LAST_TRACK = "currentTrack";
    /**
     * Bundle keys for onSaveInstanceState and the restore block in onCreate; KEY_SCROLLY is
     * written only while the info dialog is showing, and onCreate reads it with a default of 0.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TITLE = "TrackInfoTitle";
    private static final String KEY_ALBUM = "TrackInfoAlbum";
    private static final String KEY_ARTIST = "TrackInfoArtist";
    private static final String KEY_YEAR = "TrackInfoYear";
    private static final String KEY_STATION_DETAILS = "TrackInfoShoutcast";
    private static final String KEY_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Starts at -1 as a "not looked up yet" mark; onCreate fills it once, and it is passed to
     * DisplayStrings.getAppName for the share text used when a track has nothing to describe.
     */
    int appLabelRes = -1;
    /**
     * Text shown by the track-info dialog: showTrackInfo fills these fields, onPrepareDialog reads
     * them, and onSaveInstanceState keeps them across recreation; showTrackInfo always empties
     * artist, album and year, so those sections stay hidden unless a restored bundle brings them
     * back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null between the context-menu choice and the end of
     * the lookup, and saved as a Parcelable so the progress dialog's onPrepareDialog can restart
     * the lookup after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which a status page was found unreadable; differsFromLastHtml compares against it so
     * a live stream with that uri skips the network, and volatile makes a write from another
     * thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; both the OK button and cancelling clear it, and a restored
     * true value forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Both are -1 when no sound-setting request is pending; they hold the request code (1
     * ringtone, 2 notification, 3 alarm) and track index while a permission dialog or settings
     * screen is out, and every outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist; // the playlist as it is displayed in the activity
    private TextView titleView;
    /**
     * Views looked up lazily and cached; onStop nulls titleView and seekBar, so the next access
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * One Toast reused by showToast, so a quick run of mode changes replaces the text instead of
     * queuing toasts.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting values only; applyThemeColors at the end of onCreate overwrites both, and again
     * when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call made
     * before the connection arrives, so onStart does not bind twice and onStop unbinds in either
     * case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu actions; all four are true and no method in this class changes
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between pinning the share item on the action bar and removing it in
     * onCreateOptionsMenu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Toggled by the blinkHelper runnable on each run, so the current-time label alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each receiver is non-null exactly while registered; onStart creates and registers it, onStop
     * unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver

            playlistManagerReceiver;
    /**
     * The status text currently being displayed.
     * We store it so we can restore it when needed.
     */
    private String statusText;
    /**
     * Whether to start the first track once the playlist and the audio service are both ready.
     */
    private boolean pendingPlaybackSync;
    private boolean isRetaining;
    /**
     * Set in onCreate; several handlers call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reference to the Refresh menu item when it exists on the action bar.
     * We use it to show or hide a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether to show an indeterminate progress indicator on the Refresh menu item
     * as soon as it appears on the action bar.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the Refresh action is included in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is loaded, expanded and saved by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Toolbar primary color, applied as the controls' background in onToolbarSwatchReady.
     */
    private int controlsColor;
    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles playback broadcasts registered in onStart; every broadcast is ignored unless the
     * service is playing a list that matches the displayed one, so another list's events never
     * touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            // The extra must hold the exact name of a PlaybackState constant, because Enum.valueOf
            // throws for any other string, null included.
            if ("com.meldetec.suarakatakmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and, while
                        // playing, schedules progressUpdater for one-second refreshes.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // The current-time label blinks during Playing, Preparing and Stopped;
                        // only Paused stops the blinking.
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // A new track is being prepared, so its now-playing text is shown at
                            // once and the bar and time are reset to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        // Paused shows the play button and hides pause, since
                        // updatePlayPauseButtons(false) always does that.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;
                    case Stopped:
                        // seekBar is null after onStop, so it is looked up again before resetting
                        // it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text; for
                        // example a "no track" message survives the stop while a track name is
                        // cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so their playing, paused or stopped look follows the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.meldetec.suarakatakmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in the same units as getCurrentPosition, so it feeds the bar and
                    // TimeFormatter directly.
                    int pos = intent.getIntExtra("com.meldetec.suarakatakmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.meldetec.suarakatakmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a non-empty text arriving
                // while the service is Stopped is blanked, unless the title already shows
                // no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.meldetec.suarakatakmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("com.meldetec.suarakatakmp3.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the status line; a broadcast without the
                // extra changes nothing.
                String s = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.suarakatakmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager service's answers to LOAD, EXPAND and SAVE requests and installs the
     * resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, against the list shown so far: true when
                // the service has no playlist or one matching it, false with no bound service.
                boolean audioServiceHasThisList;
                if (audioService != null) {
                    Playlist thePlaylist = audioService.getPlaylist();
                    audioServiceHasThisList = (thePlaylist == null || thePlaylist.matches(playlist));
                } else {
                    audioServiceHasThisList = false;
                }

                // Modes come from the preferences file, so the user's last choice overrides
                // whatever the loaded list carried.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the result over through a static getter; a null result leaves
                // the displayed list as it was.
                Playlist pl = Audio159807_PlaylistManager.getPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced before refreshList, so the adapter already shows the service's
                    // current track and playback state.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The freshly loaded list is written back through the manager, carrying the
                    // current modes.
                    savePlaylist();

                    // The service is switched to the new object only when it was on the old copy
                    // of this list or had none; a different list playing in the service stays.
                    if (audioServiceHasThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Paused playback on this list keeps the time label steady rather than
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                    }
                }
            } else if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources; the answer
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as PLAYLIST_LOADED minus the save, since expandPlaylist asks
                // the manager to save after expanding; the spinner is hidden even when no list
                // came back.
                boolean audioServiceHasThisList;
                if (audioService != null) {
                    Playlist thePlaylist = audioService.getPlaylist();
                    audioServiceHasThisList = (thePlaylist == null || thePlaylist.matches(playlist));
                } else {
                    audioServiceHasThisList = false;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist pl = Audio159807_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (audioServiceHasThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgress();
            } else if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING ends the refresh spinner.
                String s = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries of the displayed list with the files on disk
     * and with the audio service's playback; it returns a Boolean saying whether anything changed,
     * and onPostExecute redraws the rows only then. Its activity field must be set before execute,
     * since doInBackground dereferences it at once.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio159807 activity;

        @Override
        final protected Object doInBackground(Object... args) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CachePreferences.isEnabled();
                boolean resumeWhenRestarting = CachePreferences.isAutoDownloadEnabled();

                int count;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    // The current item is only taken from the service when the service plays this
                    // same list; currentTrack is used only together with haveCurrentList below.
                    boolean haveCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (haveCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, leaving later items
                    // unchecked.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    // A downloaded flag is dropped when keeping downloads is off,
                                    // the uri is empty, or the file at getFilePath is gone; for
                                    // example with keeping off, an item is marked not downloaded
                                    // even though its file still exists.
                                    if (!(keepDownloads && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0)
                                            || !(new File(activity.audioCacheService.getFilePath(uri))).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = ci.status;
                                // Queued downloads are restarted only when auto-download is on,
                                // and only for downloadable items that are not live streams.
                                if (resumeWhenRestarting && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // Clear the playing state from items that are no longer current.
                                    if (!haveCurrentList ||
                                            !currentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // set above.
                            if (haveCurrentList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the downloaded-file check runs; playback
                    // statuses are left alone.
                    count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if (!(keepDownloads && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0)
                                            || !(new File(activity.audioCacheService.getFilePath(uri))).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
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
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            // A cancelled task never redraws, and an uncancelled one redraws only when
            // doInBackground reported a change.
            Boolean b = (Boolean) result;
            if (isCancelled()) {
                // do nothing
            } else {
                if (b == true && activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, the same codes the
     * context menu groups use; an empty grantResults array, as after a cancelled request, sets
     * nothing, and the pending fields are reset on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from pendingTrackIndex, stored when the request was
                    // made, because the permission result carries only the request code.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Wraps the task of showing and dismissing the refresh progress indicator in the option menu.
     */
    private void showProgress() {
        // When the Refresh item does not exist yet, the spinner is only remembered, and
        // onCreateOptionsMenu calls this again once the item is there.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady as well keeps a later menu rebuild from showing a spinner
     * that is no longer wanted.
     */
    void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the share text for one track: the title, then in brackets whichever of artist, album
     * and year are present, joined by commas, then a shareable uri; with no title only the uri is
     * used. For example title "T" with only album "B" gives "T (B)".
     */
    private String describeTrack(AudioItem ai) {
        String s = null;
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable uri goes after a space, so "T (B)" becomes "T (B) " followed by the
                // uri.
                if (ai.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                s = title;
            } else {
                String str = ai.uri;
                if (str != null && str.length() > 0) {
                    str = ai.uri;
                } else {
                    str = "";
                }
                s = str;
            }
        } else {
            s = "";
        }

        // Whatever was built is wrapped in the listening_to format string; an empty result stays
        // empty, so the callers fall back to the app's name.
        return (s.length() > 0) ? getString(R.string.listening_to, s) : s;
    }

    /**
     * Stores the pending code and track first, because the permission answer arrives later in
     * onRequestPermissionsResult; when permission is already granted the sound is set at once and
     * the pending fields are cleared.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the request is only made after the
            // user presses OK in the explanation dialog; Cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the method's argument, since
                                        // the listener runs later; both hold the same value at
                                        // that point.
                                        ActivityCompat.requestPermissions(Audio159807.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                // No explanation needed, so the request goes straight out and its answer comes to
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Same code-to-type mapping as onRequestPermissionsResult: 1 ringtone, 2 notification,
            // 3 alarm; any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean differsFromLastHtml(String uri) {
        // A null uri gives false, so a live stream without a uri shows empty station details
        // instead of fetching.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Asks the manager service to read the saved playlist file, passing the age limit in
     * milliseconds; callers pass 0 or one day, 24 × 60 × 60 × 1000 = 86,400,000 ms. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.LOAD", null,
                Audio159807.this, Audio159807_PlaylistManager.class);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", "Audio159807_playlist.json");
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from a task callback, so the dialog work is posted to handler, which was
     * created with the activity; with a null handler nothing is shown, though the lookup state is
     * still cleared.
     */
    void showTrackInfo(final AudioItem item, final LoadResult res) {
        // Clear track info task and item regardless of whether we cancel.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");
                    String shoutcast;
                    // A null result, or the very object LoadResult.empty() returns, gives the
                    // plain title and an empty station section, which onPrepareDialog then hides.
                    if (res != null && res != LoadResult.empty()) {
                        // The song title is placed under the title, separated by a blank line.
                        if (res.getSongTitle().length() > 0) {
                            // For example title "Radio" and song title "Song" give "Radio", two
                            // line separators, then "Song".
                            trackInfoTitle = item.title + separator + separator +
                                    res.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one station line after another: online status, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        shoutcast = (res.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator + getString(R.string.metadata_current_listeners,
                                res.currentListeners, res.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, res.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners,
                                res.maxListeners) + separator + getString(R.string.metadata_bitrate, res.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so their dialog sections are
                    // hidden after a lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens scrolled to the top, and showDialog runs onPrepareDialog,
                    // which copies these fields into the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Ends the lookup: the task and the item are cleared, so the lookup is not started again.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * A new item opens the track-info dialog scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                final AudioItem track = playlist.getItem(itemIndex);
                if (track != null) {
                    // A null track gets a generic header and no info entry, but the sound and
                    // share entries are still offered for its index.
                    contextMenu.setHeaderTitle(track.title);
                    contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a telephony-capable device; notification and alarm
                // sounds do not.
                if (ringtoneEnabled && hasPhone()) {
                    contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the displayed list to the service and starts its current index, or 0
                // with no list; with no bound service the button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio159807.this,
                            audioService.getClass());
                    intent.putExtra("com.meldetec.suarakatakmp3.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.meldetec.suarakatakmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio159807.this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio159807.this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the displayed list's position moves and rows redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null, Audio159807.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio159807.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null, Audio159807.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.PlaylistSource.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio159807.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle starts from the saved mode, not from the playlist's field, so the
                // button and the preferences file stay in agreement.
                ShuffleMode s = loadShuffleMode();
                if (s == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode s = loadRepeatMode();
                // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (s) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is a row index; NO_POSITION sends the item to the superclass.
        int position = item.getItemId();
        // The item id is the track position chosen in onCreateContextMenu.
        if (position != RecyclerView.NO_POSITION) {
            AudioItem ai;
            Intent i;
            switch (item.getGroupId()) {
                // On a device that needs it, write-settings permission is asked first through the
                // settings screen, and onActivityResult resumes with the storage check; otherwise
                // the storage check runs now. A disabled action is still reported as handled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Builds a text/plain share intent from describeTrack, falling back to "listening
                // to" plus the app name when the track has nothing to describe; with no item or no
                // list a toast is shown and nothing is started.
                case 4:
                    i = null;
                    if (shareEnabled) {
                        String message;
                        if (playlist != null) {
                            ai = playlist.getItem(position);
                            if (ai != null) {
                                message = describeTrack(ai);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            DisplayStrings.getAppName(this, appLabelRes));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast toast = Toast.makeText(Audio159807.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(Audio159807.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    handled = true;
                    break;
                // Only the item is stored and the progress dialog shown; onPrepareDialog for that
                // dialog starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            gettingTrackInfo = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 both download a downloadable, non-live item, 11 asking for
                // autoplay and 12 not; without a bound cache service the request goes to
                // AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.meldetec.suarakatakmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.meldetec.suarakatakmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row.
                    playTrackAt(position);
                    handled = true;
                    break;
                case 15:
                    playTrackAt(position);
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service plays; auto-resume is turned off first so the service does not
                    // continue on its own.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio159807.this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio159807.this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 18:
                    // Starts the track over: for the service's current track it seeks to 0 and
                    // also resets cached progress; for any other row only the cached progress is
                    // reset, and that needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Deletes the cached file through the bound cache service, or with a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent intent = new Intent("com.meldetec.suarakatakmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters here: the controls are inflated before buttons are looked up, the list
        // view is set up before refreshList can run, and state is restored before choosing how to
        // load the playlist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio159807_activity_title);
        boolean justCreated = (savedInstanceState == null);
        boolean restoringTrackInfo;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the music_controls layout; with NO_ID as the inflated id the
            // inflated view keeps the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = DisplayStrings.getAppLabelRes(this);
        }

        // Restored state decides the loading below: a lookup in progress or an open info dialog
        // makes restoringTrackInfo true.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_BAD_HTML);

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            restoringTrackInfo = (gettingTrackInfo != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(KEY_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_STATION_DETAILS);
            trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The restored status text is shown and stored again through setTrackTitle.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        pendingPlaybackSync = false;

        // While the manager is already loading or expanding, no new request is sent; the
        // expandable flags are only recomputed on a fresh create, since a recreated activity got
        // them from the bundle, and the spinner is shown during an expansion.
        if (Audio159807_PlaylistManager.isLoadingOrExpanding(this)) {
            if (justCreated) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio159807_track_types,
                        R.array.Audio159807_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio159807_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159807_track_types,
                    R.array.Audio159807_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An info dialog being restored forces a fresh load with max age 0; otherwise a
                // saved list up to one day old, 86,400,000 ms, is requested.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A list that is not expandable is built here straight from resources, with no
                // manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // Same name and trigger as expandPlaylist uses, so both ways of building the list
                // give matching playlists.
                pe.name = "Audio159807/playlist_630083_417767_159807";
                pe = pe.loadResources(this, R.array.Audio159807_track_files,
                        R.array.Audio159807_track_titles,
                        R.array.Audio159807_track_descriptions,
                        R.array.Audio159807_track_types);
                pe.trigger = PlaylistTrigger.AUTOMATIC;
                pe.shuffleMode = loadShuffleMode();
                pe.repeatMode = loadRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are written each time the activity leaves the
        // foreground.
        savePreferences();
        isRetaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, so the manager has it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.SAVE", null,
                Audio159807.this, Audio159807_PlaylistManager.class);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", "Audio159807_playlist.json");
        Audio159807_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would write the file anyway.
        if (playlistExpandable && !Audio159807_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the cache pass at its next loop check, and onPostExecute then skips the
        // redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether or not the connection has arrived, since bindRequested covers a bind
        // still in flight.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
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
        // Cached views are dropped so later code looks them up again, and the Refresh spinner is
        // cleared.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled; audioService is dropped so no later callback uses
        // the old service object.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        // -1 means no primary color came with the swatch, so the controls keep their background;
        // the icons are recolored either way.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(primaryColorDark);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on return: a manager status of EXPANDED triggers a
        // new expansion, SAVED a load of a file up to one day old, any other status leaves the
        // list.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio159807_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, as with an empty list or no fully
            // visible row, is stored as 0.
            int n = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == RecyclerView.NO_POSITION) {
                n = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // We store the index of the first visible item in the list.
                    prefsEditor.putInt(PREF_LAST_PLAYLIST_POSITION, n);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_LAST_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_LAST_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs, so a restore with no key leaves
        // gettingTrackInfo null.
        if (gettingTrackInfo != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(KEY_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TITLE, trackInfoTitle);
        outState.putString(KEY_ALBUM, trackInfoAlbum);
        outState.putString(KEY_ARTIST, trackInfoArtist);
        outState.putString(KEY_YEAR, trackInfoYear);
        outState.putString(KEY_STATION_DETAILS, trackInfoShoutcast);
        outState.putString(KEY_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio159807.this);
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads the scroll from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog by OK or by back clears showingTrackInfo, so
                        // recreation does not reopen it.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                d = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling during a lookup cancels the task, forgets the item and removes the
                // dialog so the next lookup starts from a new one; with no task running nothing
                // happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface unused) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            }
            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        // Fills each section of the info dialog from its field: a non-empty value shows the
        // heading, divider line and text, an empty or null value hides all three; an empty title
        // shows the track_has_no_title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0) {
                            tv.setText(title);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String s = trackInfoArtist;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    s = trackInfoAlbum;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    s = trackInfoYear;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    s = trackInfoShoutcast;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    s = trackInfoDescription;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after layout,
                            // when the content height is known; this happens only when there is a
                            // description.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs on every showing of the progress dialog, including the managed dialog re-shown
            // after recreation, which is why gettingTrackInfo is saved in the bundle.
            final AudioItem ai = gettingTrackInfo;
            if (ai != null) {
                // Live streams get station metadata from MetadataTask, unless the uri was already
                // found unreadable, in which case empty details are shown without a fetch.
                if (ai.type.isLiveStream()) {
                    boolean fetchNeeded = differsFromLastHtml(ai.uri);
                    if (fetchNeeded) {
                        gettingTrackInfo = ai;
                        // A bad answer or an unreadable status page marks the url as bad, and the
                        // next request for it skips the network.
                        TrackLoadCallback callback = new TrackLoadCallback(this, ai);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.uri});
                    } else {
                        LoadResult res = LoadResult.empty();
                        showTrackInfo(ai, res);
                    }
                } else {
                    gettingTrackInfo = ai;
                    TrackInfoReceiver callback = new TrackInfoReceiver(this, ai);
                    // Asset tracks are read from the app's assets through AssetInfoTask; any other
                    // track goes to RemoteInfoTask with its uri.
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = ai.uri;
                            // A non-empty playlist folder is prefixed, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as
                            // is.
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                assetName = path + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // info dialog is shown from the item alone, posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, ai));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ai.uri});
                    }
                }
            } else {
                // No item to look up, as after a lookup already finished, so the stale progress
                // dialog is removed and the user told.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its share icon, or removed when
        // shareOnActionBar is off.
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The Refresh item exists only for expandable lists; keeping its reference lets
        // showProgress and hideProgress swap its action view, and a spinner requested earlier is
        // applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the saved shuffle and repeat modes each time the menu
        // opens; an unknown repeat mode checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                ShuffleMode s = loadShuffleMode();
                int id = (s == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode r = loadRepeatMode();
                int id;
                switch (r) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {

            // Prefers the service's now-playing text, treating the no_track string as empty, then
            // adds a shareable uri of the service's current item; without a current track in the
            // service it describes the displayed list's current item, and with nothing at all it
            // shares "listening to" plus the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 &&
                            !message.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, message);
                    } else {
                        message = "";
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += ai.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        // -1 means the displayed list has no current track, so the message stays
                        // empty and the app-name fallback applies.
                        if (index != -1) {
                            AudioItem ai = playlist.getCurrentItem();
                            message = describeTrack(ai);
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DisplayStrings.getAppName(this, appLabelRes));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio159807.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position is saved first, so refreshList can restore it once the expanded
                // list arrives.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also sees these ids.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast toast = Toast.makeText(Audio159807.this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
        }
        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty, named playlist carrying the current modes, then passes
        // the resource array ids so the manager can fill it; the manager is told to save after
        // expanding, and the spinner stays until a PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast hides it.
        Intent intent = new Intent("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio159807_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio159807/playlist_630083_417767_159807";
        pe.trigger = PlaylistTrigger.AUTOMATIC;
        pe.shuffleMode = loadShuffleMode();
        pe.repeatMode = loadRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio159807_PlaylistManager.setPlaylist(pe.build());

        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159807_track_files);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159807_track_titles);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159807_track_descriptions);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159807_track_types);
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", "Audio159807_playlist.json");
        intent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Takes over the current track and playback state from the audio service's copy of the given playlist,
     * then hands the playlist to the service.
     */
    private void syncPlaylistWithService(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service holds this very object, the current index is already shared and
                // only the playback state needs copying.
                if (audioServicePlaylist != playlist) {
                    // A service playing a different list is left alone and its playlist is not
                    // replaced.
                    if (!audioServicePlaylist.matches(pl)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // When the service list's current index does not hold the service's current
                    // item, the item is looked up in the new list, first as an item and then by
                    // uri; for example a track at index 4 before a reload that is now at index 2
                    // gives index 2.
                    if (index == -1 ||
                            !audioServicePlaylist.getItem(index).isSameTrack(audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            index = pl.indexOf(audioServiceCurrentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid for the new list, -1 included, leaves its current index
                    // unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * @return whether the user is listening on the same playlist that is currently being displayed in the activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean have = false;
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            have = true;
        }
        return have;
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls only hand the adapter the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio159807));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the position savePreferences stored, or 0 when none was saved.
                int n = prefs.getInt(PREF_LAST_PLAYLIST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(n);
                }
            }

            // A deferred start runs only when the service is stopped, or is paused on a
            // different list. The flag is then cleared either way.
            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean haveSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !haveSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Reads the saved mode, defaulting to OFF; a stored name that is not a RepeatMode constant
     * makes valueOf throw. The fallback chain below is only reached if no preferences object is
     * returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode r = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            r = RepeatMode.valueOf(s);
        }
        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            } else if (audioService != null) {
                r = audioService.getRepeatMode();
            } else {
                r = RepeatMode.OFF;
            }
        }
        return r;
    }

    /**
     * Applies the mode to the service and the displayed list, updates the indicator, saves it, and
     * shows the message as a toast; the menu passes null, so menu changes show no toast.
     */
    private void setRepeatMode(RepeatMode r, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(r);
        }
        if (playlist != null) {
            playlist.repeatMode = r;
        }
        updateRepeatIndicator(r);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, r.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as loadRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode s = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String sm;
            sm = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            s = ShuffleMode.valueOf(sm);
        }
        if (s == null) {
            if (playlist != null) {
                s = playlist.shuffleMode;
            } else if (audioService != null) {
                s = audioService.getShuffleMode();
            } else {
                s = ShuffleMode.SEQUENTIAL;
            }
        }
        return s;
    }

    /**
     * Turning shuffle on reshuffles the displayed list; turning it off only changes the mode field
     * here and does not reorder either list.
     */
    private void setShuffleMode(ShuffleMode s, String message) {
        if (playlist != null) {
            playlist.shuffleMode = s;
            if (s == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = s;
            // Reshuffle the service's playlist unless it already follows ours.
            if (s == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(s);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, s.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and dim it; SHUFFLE keeps the current
     * drawable and tints it with the active color.
     */
    private void updateShuffleIndicator(ShuffleMode s) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (s) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the active
     * color; OFF and unknown modes use the plain icon dimmed.
     */
    private void updateRepeatIndicator(RepeatMode r) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (r) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Colors the player controls and indicators.
     *
     * @param primaryColorDark color for the active controls, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int primaryColorDark) {
        if (primaryColorDark == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                activeColor = ThemeUtils.toIconColor(ThemeUtils.getThemeColor(this, themeResource));
            }
        } else {
            activeColor = primaryColorDark;
        }

        // The inactive color starts equal to the active one and is dimmed from the toolbar theme
        // color only when the theme attribute resolves to a non-zero resource.
        inactiveColor = activeColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.toDimmedColor(ThemeUtils.getThemeColor(this, themeResource), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; the update indicator methods recolor
        // them once a mode is known.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String uriOrTitle) {
        // The text is stored even when the view is missing, so onSaveInstanceState keeps it and
        // other handlers can compare it with the no_track string.
        statusText = uriOrTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(uriOrTitle);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        // Null and empty messages are ignored; otherwise the shared toast's text is replaced and
        // shown.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The displayed list's position moves first; the item is then read through the
            // adapter, and with no adapter or no such item nothing plays.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = (adapter != null ? adapter.getItem(index) : null);
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio159807.this, audioService.getClass());
                intent.putExtra("com.meldetec.suarakatakmp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes the next updateSeekBar write the service's now-playing
                // text into the title.
                titleView = null;
                // The play intent doubles as the bind intent when the service is not bound yet;
                // once bound the bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as a phone; one reporting PHONE_TYPE_NONE,
        // such as a wifi-only tablet, is not.
        boolean hasPhone = (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Ringtones are only set when external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast toast = Toast.makeText(Audio159807.this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio159807.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its outcome is broadcast as RINGTONE_SET or ERROR.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast toast = Toast.makeText(Audio159807.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(Audio159807.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Audio159807.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from task
     * callbacks run where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private void updateSeekBar() {
        // Looked up on every call, since onStop may have nulled the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list; with no current track it
            // rests at 0, and a position or duration of -1 shows 0:00.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService a = audioService;
                seekBar.setEnabled(true);
                if (a.hasCurrentTrack()) {
                    // The maximum is the duration in the same units as getCurrentPosition, so progress
                    // and max line up.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int n = a.getCurrentPosition();
                    if (n != -1) {
                        seekBar.setProgress(n);
                        setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    n = a.getDuration();
                    if (n != -1) {
                        setTotalTimeText(TimeFormatter.format(n));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (a.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every call; only drags by the user seek, and
                // only when the service plays this list, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(a.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 write-settings permission is granted at install, so this is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then explains why the permission is needed; OK opens the system
     * page for this app's write-settings permission, and the answer comes back in onActivityResult
     * under SET_RINGTONE_ACTIVITY.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meldetec.suarakatakmp3"));
                                startActivityForResult(intent, SET_RINGTONE_ACTIVITY);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SET_RINGTONE_ACTIVITY) {
            // The permission is checked again rather than taken from resultCode; if granted and a
            // request is still pending, the chain goes on to the storage check, otherwise the
            // request is dropped.
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons; its which argument tells OK from Cancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this list, and exactly one of the two buttons is
        // visible after each call.
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action, but only when no bind is active or in flight; the
        // connection arrives later in playerConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.meldetec.suarakatakmp3.audio.action.START",
                    null, Audio159807.this,
                    AudioService.class);
            intent.putExtra("com.meldetec.suarakatakmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suarakatakmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.suarakatakmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.suarakatakmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.suarakatakmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.suarakatakmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Each receiver is registered with the app's broadcast permission, so only senders
                // holding that permission reach it.
                registerReceiver(audioServiceReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.suarakatakmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }

        // Called before the service connection may exist; then the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; most handlers check it for null because
     * broadcasts and clicks can arrive before the connection.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheStore;
    /**
     * Running cache pass, cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Each run flips the current-time label between visible and invisible, alternating with every
     * call.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The service object comes from the binder's reference; bindings survive into onStop,
            // where they are released.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Paused playback shows a steady time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays a copy of the displayed list, the service's
                    // object is adopted, so both sides share one current index and state.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopt the service's copy of the playlist we are showing.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so start it on ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (pendingPlaybackSync) {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
            }

            // Indicators are refreshed from the saved modes, since the service might have been
            // playing with other settings.
            ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode r = loadRepeatMode();
            updateRepeatIndicator(r);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Switches the cache service to this activity's own cache file once connected.
            audioCacheService.switchCache("Audio159807_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Repeats every second only while the service is playing; a null seekBar, as after
            // onStop, or a stopped service ends the loop until updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int n = audioService.getCurrentPosition();
                    if (n != -1) {
                        seekBar.setProgress(n);
                        setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        seekBar.setProgress(n);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
