/*
 * Drives one audio screen: a track list with play, pause, skip, seek, shuffle and repeat controls,
 * plus per-track context actions for track info, sharing, cache downloads and setting a track as
 * ringtone, notification or alarm sound. Playback runs in a bound AudioService. This screen
 * controls it by starting it with action intents and follows it through the state broadcasts that
 * AudioServiceReceiver handles. The playlist is loaded, expanded and saved by a separate playlist
 * manager service, which answers with broadcasts and passes the list both ways through a static
 * current-playlist slot. onStart binds the audio service and registers the receivers, and onStop
 * saves the list, unbinds and unregisters them, so every callback that touches audioService must
 * cope with it being null. Shuffle and repeat modes persist in a named preferences file, while
 * scroll position and current track go to the activity's own preferences.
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

import com.meldetec.suarakatakmp3.AudioService.PlaybackState;
import com.meldetec.suarakatakmp3.Playlist.PlaylistExpander;
import com.meldetec.suarakatakmp3.Playlist.PlaylistSource;
import com.meldetec.suarakatakmp3.Playlist.PlaylistTrigger;
import com.meldetec.suarakatakmp3.Playlist.RepeatMode;
import com.meldetec.suarakatakmp3.Playlist.ShuffleMode;
import com.meldetec.suarakatakmp3.PlaylistAdapter.ContextMenuListener;
import com.meldetec.suarakatakmp3.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles the adapter's row clicks and context menus itself, so refreshList passes
 * this activity to the adapter three times. The item id of every context-menu entry carries the
 * list position back into onContextItemSelected, which is why positions, not fixed ids, appear as
 * menu item ids.
 */
public class Audio159804 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    /**
     * Context-menu group ids. onCreateContextMenu puts one of these in the group and the track
     * position in the item id, and onContextItemSelected switches on the group, so each value must
     * stay unique among the groups.
     */
    static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    static final int CONTEXT_MENU_GROUP_ALARM = 3;
    static final int CONTEXT_MENU_GROUP_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    static final int CONTEXT_MENU_PLAY = 14;
    static final int CONTEXT_MENU_CUE = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. They live
     * in a separate id space from the menu groups above, so sharing the value 2 with the
     * notification group does not collide.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes passed to the runtime permission request and kept in pendingRequestCode;
     * onRequestPermissionsResult maps each one back to a RingtoneManager sound type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult to resume a
     * waiting sound-setting request.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Named preferences file that stores the shuffle and repeat mode names; it is separate from
     * the activity-private preferences that savePlaylistState writes.
     */
    private static final String PREFS_NAME = "com.meldetec.suarakatakmp3.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Name given to every playlist built here. The in-place build in onCreate and expandPlaylist
     * both use this name and the same resource arrays, which keeps the two lists comparable with
     * matches.
     */
    private static final String PLAYLIST_NAME = "Audio159804/playlist_630083_417767_159804";
    private static final String PLAYLIST_FILE = "Audio159804_playlist.json";
    private static final String CACHE_FILENAME = "Audio159804_cache.dat";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Age limit in milliseconds sent with a load request: 86400000 ms is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Actions and broadcasts of the playlist manager service. The broadcast strings must match
     * those registered in onStart and tested in PlaylistManagerReceiver, or replies are lost.
     */
    private static final String PM_LOAD_ACTION = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.LOAD";
    private static final String PM_SAVE_ACTION = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.SAVE";
    private static final String PM_EXPAND_ACTION = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.EXPAND";
    private static final String PM_PLAYLIST_LOADED_BROADCAST = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PM_PLAYLIST_NOT_LOADED_BROADCAST = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PM_PLAYLIST_SAVED_BROADCAST = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PM_PLAYLIST_EXPANDED_BROADCAST = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PM_ERROR_BROADCAST = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extras read by the playlist manager. The resource-id extras name the string arrays
     * from which expandPlaylist asks it to build the list.
     */
    private static final String PM_EXTRA_FILENAME = "com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME";
    private static final String PM_EXTRA_MAX_AGE = "com.meldetec.suarakatakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_FILES_RES_ID = "com.meldetec.suarakatakmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String PM_EXTRA_TITLES_RES_ID = "com.meldetec.suarakatakmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.suarakatakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.suarakatakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.suarakatakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_STATUS = "com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS";

    /**
     * Actions and extras of the audio service. The five broadcast actions are the ones
     * AudioServiceReceiver is registered for in onStart.
     */
    private static final String AUDIO_ACTION_START = "com.meldetec.suarakatakmp3.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.meldetec.suarakatakmp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.meldetec.suarakatakmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.meldetec.suarakatakmp3.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.meldetec.suarakatakmp3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.meldetec.suarakatakmp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE";
    private static final String STATE_CHANGED = "com.meldetec.suarakatakmp3.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.meldetec.suarakatakmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.meldetec.suarakatakmp3.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.meldetec.suarakatakmp3.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.meldetec.suarakatakmp3.broadcast.ERROR";

    /**
     * Actions sent to the cache service by intent when it is not bound, so downloads and deletions
     * still reach it through startService.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.meldetec.suarakatakmp3.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.meldetec.suarakatakmp3.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.meldetec.suarakatakmp3.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.meldetec.suarakatakmp3.extra.AUTOPLAY";

    /**
     * Broadcasts and extras of the ringtone service; setAsSystemSound sends the item, its playlist
     * folder and the RingtoneManager type.
     */
    private static final String RINGTONE_SET_ACTION = "com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.meldetec.suarakatakmp3.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_TYPE = "com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_TYPE";

    private static boolean firstRunFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static ParentReachabilityChecker parentResolver = new ParentReachabilityChecker();

    /**
     * Resource id of the app label, looked up once in onCreate and used to build the fallback
     * share text when no track text is available.
     */
    int appLabelRes = -1;
    /**
     * Track-info dialog contents. The info receivers fill them before showDialog, onPrepareDialog
     * reads them, and they are saved and restored with the instance state, so a recreated dialog
     * shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog reads it to start the task, and cleared when a task finishes or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata fetch ended with a bad answer or an unreadable page;
     * isNewHtml compares against it. Declared volatile, so a write made on another thread is
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be showing; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Tint for active controls, overwritten by applyToolbarColors, which onCreate calls before the
     * controls are shown.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from the theme text color dimmed against activeColor.
     */
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Bound playback service; null until onServiceConnected and again after onDestroy, so every
     * use is null-checked.
     */
    private AudioService audioService;
    /**
     * Sound-type request code and list position waiting for a permission grant, with -1 in both
     * meaning nothing is waiting. The rationale dialog, the grant result and the settings result
     * each reset them when they finish.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Last title text set, kept even when the title view is not found. It is saved in the instance
     * state and compared with the no-track string when a stop arrives.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Replaced from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart therefore does not bind twice while a connection is pending,
     * and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True when the track resources need the manager service to build the list; it enables the
     * refresh action, file loading and saving, and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the list are ready; onCreate
     * clears it, so a recreated activity never inherits it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set when the instance is kept across a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * One toast reused by showToast, so quick mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleText;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Refresh menu item, null until the menu is built or when the menu has no refresh action;
     * progressPending remembers a spinner request made before the item exists.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Bound cache service and its sync task. While the service is not bound, cache actions fall
     * back to intents.
     */
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheStore cacheStore;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity on the main thread; info-task results are posted to it
     * before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Takes the service from the binder and reconciles playlists. If the service already holds a
     * non-empty list that matches this one, the activity adopts the service's instance, so both
     * share one object. If the service holds none or an empty one, the activity's list is handed
     * over. A different non-empty list is left playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio159804.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio159804.this.serviceBound = true;

            // The seek bar is synced first, so the controls reflect a track that may already be
            // playing.
            refreshSeekBar();

            // A track paused before binding starts the blinking time at once instead of waiting
            // for the next state broadcast.
            if (Audio159804.this.audioService.getState() == PlaybackState.Paused) {
                if (Audio159804.this.blinkHandler != null) {
                    Audio159804.this.blinkHandler.start();
                }
            }

            if (Audio159804.this.playlist != null && Audio159804.this.audioService != null) {
                Playlist playingPlaylist = 
                    Audio159804.this.audioService.getPlaylist();
                if ((playingPlaylist != null) &&
                    (playingPlaylist.size() != 0)) {
                    if (Audio159804.this.playlist.matches(playingPlaylist)) {
                        Audio159804.this.playlist = 
                            playingPlaylist;
                        // The retry start position and auto-resume are reset whenever the playlist
                        // is taken over or replaced, so a fresh binding starts without earlier
                        // retries or a pending resume.
                        Audio159804.this.audioService.startPosition = 0;
                        Audio159804.this.audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted object as well, or the rows would
                        // show the discarded copy's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio159804.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    Audio159804.this.audioService.setPlaylist(Audio159804.this.playlist);
                    Audio159804.this.audioService.startPosition = 0;
                    Audio159804.this.audioService.setAutoResume(false);
                }

                // A refresh requested before binding plays the first track now that the service is
                // available.
                if (Audio159804.this.pendingPlaylistRefresh) {
                    Audio159804.this.playTrackAt(0);
                    Audio159804.this.pendingPlaylistRefresh = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preference first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio159804.this.serviceBound = false;
        }
    };

    /**
     * On binding, switches the cache service to this screen's cache file; on loss, clears the flag
     * and drops the cache store.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio159804.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio159804.this.cacheServiceBound = true;
            Audio159804.this.audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio159804.this.cacheServiceBound = false;
            Audio159804.this.cacheStore = null;
        }
    };

    /**
     * Runnable that BlinkController runs repeatedly to alternate the current-time text while
     * paused. The state handling calls start on pause and stop otherwise, and forces the text
     * visible after stopping.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio159804.this.currentTimeText != null) {
                if (blinkVisible) {
                    Audio159804.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio159804.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after applying it; as it starts false, the first run hides the
                // text.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. Each run updates the bar and time
     * text and reposts itself only if the service still reports playing, so it ends by itself
     * after a pause or stop without being removed.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio159804.this.audioService != null) {
                if (Audio159804.this.seekBar != null) {
                    int msec = 
                        Audio159804.this.audioService.getCurrentPosition();

                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    if (msec != -1) {
                        Audio159804.this.seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        Audio159804.this.seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting on the seek bar ties the update to the view; refreshSeekBar starts
                    // the chain again when playback resumes.
                    if (Audio159804.this.audioService.isPlaying()) {
                        Audio159804.this.seekBar.postDelayed(
                            progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing sentence. With a title, the non-empty artist, album and
     * year follow in parentheses separated by commas, and a shareable URI is appended after a
     * space; without a title the URI alone is used. Example: title T, artist A, no album, year Y
     * gives "T (A, Y)". The result is placed into the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText;

        if ((item != null) &&
            (item.title != null) &&
            (item.title.length() > 0)) {
            boolean hasArtist, hasAlbum, hasYear;

            String trackTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            hasArtist = ((artist != null) && (artist.length() > 0));
            hasAlbum = ((album != null) && (album.length() > 0));
            hasYear = ((year != null) && (year.length() > 0));

            // Parentheses are added only when at least one of the three fields is present, so a
            // bare title never ends in an empty pair.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText = trackTitle + " (";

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
            } else {
                nowPlayingText = trackTitle;
            }

            if (item.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }

                nowPlayingText += item.uri;
            }
        } else {
            // With no usable title, the raw URI is used, or an empty argument for the format
            // string when there is no URI either.
            if ((item != null) &&
                (item.uri != null) &&
                (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            } else {
                nowPlayingText = "";
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first, because a grant arrives later in onRequestPermissionsResult, which
     * has only the request code and reads the position from pendingPosition. If the permission is
     * already held, the sound is set at once and the pending pair is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the permission is requested only after the
            // user confirms; declining or cancelling the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              // Uses pendingRequestCode from the field, which holds the same value
                              // as the parameter at this point.
                              ActivityCompat.requestPermissions(Audio159804.this,
                                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                      pendingRequestCode);
                              break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingRequestCode = -1;
                              pendingPosition = -1;
                              break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingPosition = -1;
                      }
                  }
              );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Already granted: dispatch directly. An unknown code does nothing but still clears
            // the pending pair.
            switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks for confirmation, then opens the system screen for changing system settings. Its result
     * arrives in onActivityResult under REQUEST_PERMISSION_WRITE_SETTINGS, which continues with
     * the storage permission using the stored code and position.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                      Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      // The data URI names this app's package, so the settings screen opens on
                      // this app's own entry.
                      intent.setData(Uri.parse("package:com.meldetec.suarakatakmp3"));
                      startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                      break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                      pendingRequestCode = -1;
                      pendingPosition = -1;
                      break;
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
              }
          }
      );
    }

    /**
     * Before Android 6.0 (API 23) there is no write-settings check, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back-press
     * or outside-touch cancellation goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio159804.this).setMessage(text).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).
            create().show();

    }

    /**
     * Null or empty text shows nothing. The single toast is created on first use and only its text
     * is replaced on later calls.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item present. It
     * then rejects live streams and rejects the ringtone type on devices without a phone radio.
     * Only when every check passes are the item, its playlist folder and the sound type sent to
     * SetRingtoneService; each failure shows a long toast instead.
     */
    private void setAsSystemSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_EXTRA_TYPE, type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names. Any other type throws, so
     * callers must pass one of these.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry gets the track position as its item id, which onContextItemSelected reads
        // back. The info entry is added only when the item exists, and the ringtone entry also
        // needs telephony; the other entries depend only on their enabled flags.
        if ((playlist != null) &&
            (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    CONTEXT_MENU_TRACK_INFO, 
                    position,
                    0, 
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                    CONTEXT_MENU_GROUP_RINGTONE, 
                    position,
                    0, 
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(
                    CONTEXT_MENU_GROUP_NOTIFICATION, 
                    position,
                    0, 
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(
                    CONTEXT_MENU_GROUP_ALARM, 
                    position,
                    0, 
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(
                    CONTEXT_MENU_GROUP_SHARE, 
                    position,
                    0, 
                    R.string.audio_context_menu_share);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // waiting, it continues to the storage step; otherwise the waiting request is dropped.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                    (pendingPosition != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        // Routes the player controls. Play hands this playlist to the service, resets the start
        // position and starts it at the list's current index; pause and stop send their actions.
        // Prev and next go to the service only while it plays this playlist; otherwise they just
        // move the local cursor and redraw the rows.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist on every play press, replacing whatever
                    // list it held before.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(
                        audioService.getPlayAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    i.putExtra(EXTRA_TRACK_INDEX, 
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(
                        audioService.getPauseAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, moving the cursor without sound lets the
                // user pick where play will start.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(
                        audioService.getRewindAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(
                        audioService.getSkipAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(PlaylistSource.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)  {
                ShuffleMode mode = getShuffleMode();

                // No dialog; simply toggle the shuffle mode
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)  {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            } 
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set in onCreateContextMenu; an id of -1 or an unknown
        // group is passed to the superclass. Every known group returns true, whether or not an
        // action was taken.
        boolean result;
        int position = menuItem.getItemId();

        if (position != -1) {
            result = true;

            switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // onPrepareDialog reads pendingTrackItem to pick and start the info task,
                        // so it is set before showDialog.
                        pendingTrackItem = trackItem;
                        showDialog(Audio159804.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs two grants in sequence: write-settings first,
                    // then storage. The write-settings path resumes into the storage step from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(Audio159804.REQUEST_PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(Audio159804.REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Audio159804.REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(Audio159804.REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Audio159804.REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(Audio159804.REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String nowPlayingText;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            nowPlayingText = formatNowPlaying(item);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, DisplayStrings.getAppName(this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY: {
                playTrackAt(position);
                break;
            }

            case CONTEXT_MENU_CUE: {
                playTrackAt(position);
                break;
            }

            // Stop and pause act only when the chosen row is the current track of the list the
            // service is playing; other rows are ignored.
            case CONTEXT_MENU_STOP: {
                if ((audioService != null) && 
                    (playlist != null)) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PAUSE: {
                if ((audioService != null) && 
                    (playlist != null)) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(
                            audioService.getPauseAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            case CONTEXT_MENU_RESET_PROGRESS:
                if ((audioService != null) && 
                    (playlist != null)) {
                    boolean changed;

                    // For the current track of the playing list the player also seeks to 0. The
                    // saved cache progress is reset whenever the cache service is bound, and the
                    // rows are redrawn only if something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getTrackUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getTrackUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only downloadable, non-live items are fetched. A bound cache service is
                    // called directly; otherwise an intent starts it with the URI and autoplay
                    // false.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri,
                                    false, false);
                        } else {
                            Intent i = new Intent(CACHE_ACTION_DOWNLOAD,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra(EXTRA_FROM_URI, item.uri);
                            i.putExtra(EXTRA_AUTOPLAY, false);
                            startService(i);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Same as download-only, but with autoplay true so playback can follow the
                    // download.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri,
                                    false, true);
                        } else {
                            Intent i = new Intent(CACHE_ACTION_DOWNLOAD,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra(EXTRA_FROM_URI, item.uri);
                            i.putExtra(EXTRA_AUTOPLAY, true);
                            startService(i);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deletion works whether the cache service is bound or not, using the
                        // delete action intent in the latter case.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent i = new Intent(CACHE_ACTION_DELETE, 
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(i);                            
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI, restores saved state and starts getting the playlist. Order matters: the
        // restored track-info fields and playlistExpandable are read before the loading decision,
        // which depends on whether a track-info dialog is showing or pending.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio159804_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)  {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View playerView = stub.inflate();

            if (playerView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = 
                (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = 
                (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's size, so the fixed-size hint lets the view skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = DisplayStrings.getAppLabelRes(this);
        }

        // Restores what onSaveInstanceState wrote; the key strings must match exactly between the
        // two methods.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                "StatusText");
            // A restored title is applied at once, so the bar is not blank until the next
            // broadcast.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");

            playlistExpandable = 	savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        // A recreated activity never inherits a pending autoplay.
        pendingPlaylistRefresh = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list once onStart has registered the receiver.
        if (!Audio159804_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio159804_track_types, 
                    R.array.Audio159804_track_files);

            // Expandable lists are loaded from the saved file through the manager. The normal age
            // limit is sent unless a track-info dialog is showing or pending, in which case 0 is
            // sent.
            if (playlistExpandable) {
                needRefreshAction = true;

                long threshold;
                if (!showingTrackInfo &&
                    (pendingTrackItem == null)) {
                    threshold = PLAYLIST_MAX_AGE;
                } else {
                    threshold = 0;
                }

                loadPlaylist(threshold);
            } else {
                // A list that needs no expansion is built directly from the resource arrays with
                // the stored shuffle and repeat modes and shown at once.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.name = PLAYLIST_NAME;
                PlaylistExpander expander = builder.loadResources(
                        this,
                        R.array.Audio159804_track_files,  
                        R.array.Audio159804_track_titles, 
                        R.array.Audio159804_track_descriptions,
                        R.array.Audio159804_track_types);               
                expander.trigger = PlaylistTrigger.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // First creation while the manager is busy: expandability is computed here because
            // nothing was restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio159804_track_types, 
                    R.array.Audio159804_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu is not built yet, the spinner request is remembered in progressPending.
            if (Audio159804_PlaylistManager.isExpanding(this)) {
                // We want to show progress when the activity is created while
                // expanding the playlist.
                showProgressIndicator();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        Display display = ((WindowManager)
            this.getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs once; later showings go through onPrepareDialog. The
        // info dialog's view is kept in trackInfoView for that step. Cancelling the progress
        // dialog cancels the running task and removes the dialog, so it is rebuilt fresh next
        // time.
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(Audio159804.this).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).
                create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(
                getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cleanup and removal happen only when a task exists.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the share action in the bar, or removes it when sharing is off. The refresh item
        // is kept only for expandable playlists and stored in refreshItem so a spinner can replace
        // it, including one requested earlier through progressPending.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Cancels any info task and drops the pending item and the service reference; unbinding
        // has already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Share prefers the service's now-playing text and its current item's URI when it has a
        // track; otherwise it formats the playlist's current item, and with neither it falls back
        // to the app name. Refresh saves the scroll and track state, then asks the manager to
        // rebuild the list. The shuffle items return false, so the call also reaches the
        // superclass.
        boolean result;

        int id = menuItem.getItemId();

        if (id == R.id.share) {
            String shareText = "";

            if ((audioService != null) &&
                audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                // The placeholder no-track text is never shared.
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                    (!(nowPlayingText.equals(getString(R.string.no_track))))) {
                    shareText += getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem trackItem = audioService.getCurrentItem();
                if ((trackItem != null) && (trackItem.hasShareableUri())) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += trackItem.uri;
                }
            } else {
                // No track is playing; choose one from the playlist,
                // if possible.
                if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                    shareText = formatNowPlaying(
                        playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, DisplayStrings.getAppName(this, appLabelRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(
                    audioService.getStopAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startService(i);
            }

            result = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so refreshList can restore it after the rebuilt
            // list arrives.
            savePlaylistState();
            expandPlaylist();

            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);

            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);

            result = false;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat choices need a playlist; without one they return false and fall through
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);

                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);

                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);

                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.goto_current_track) {
            // This item only reports that there is no current track.
            Toast.makeText(this,
                R.string.no_current_track, 
                Toast.LENGTH_LONG).show();

            result = true;
        } else {
            result = false;
        }

        return (result || super.onOptionsItemSelected(menuItem));
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // Saves scroll position, playback state and current index each time the screen leaves the
        // foreground.
        super.onPause();

        savePlaylistState();
        retainingConfig = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills each section from the trackInfo fields and hides the heading,
        // separator and text together when a value is empty. For the progress dialog, starts the
        // fetch for pendingTrackItem; results come back through the receivers built by
        // getMetadataReceiver and getAudioInfoReceiver.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is true, which the receivers set just before
            // showDialog.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(
                                trackInfoTitle);
                        } else {
                            // An empty title still shows a placeholder line, so the dialog never
                            // opens blank.
                            titleTextView.setText(
                                getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = null;
                    View separator = null;
                    TextView textView = null;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The same visible-or-gone pattern repeats for artist, album, year, stream
                    // status and description.
                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable because the dialog is
                            // not laid out yet at prepare time; trackInfoScrollY is 0 for fresh
                            // info and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @SuppressWarnings("synthetic-access")
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three kinds of fetch: live streams use MetadataTask unless their URL is the last
            // known bad one, bundled assets are opened from the asset folder, and anything else is
            // read remotely.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        MetadataReceiver receiver = getMetadataReceiver(trackItem);

                        final MetadataTask task = new MetadataTask(receiver);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        // This URL is known to be bad; show only the item's own info.
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    AudioInfoReceiver receiver = getAudioInfoReceiver(trackItem);

                    if (trackItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(receiver);

                        trackInfoTask = task;

                        try {
                            String filename = trackItem.uri;
                            String folderName = playlist.folder;

                            // Assets are looked up under the playlist's folder when one is set;
                            // for example, folder F and file a.mp3 give F/a.mp3.
                            if ((folderName != null) && (!"".equals(folderName))) {
                                filename = folderName + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                final Audio159804 activity = this;

                                handler.post(new Runnable() { 
                                    @SuppressWarnings("synthetic-access")
                                    @Override 
                                    public final void run() {
                                        new AlertDialog.Builder(activity).
                                            setTitle(R.string.io_error).
                                            setMessage(getString(R.string.sr_reader_io_error, trackItem.title)).
                                            setCancelable(true).
                                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @SuppressWarnings("synthetic-access")
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        }).
                                            create().show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(receiver);

                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed and a failure toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(Audio159804.DIALOG_GETTING_TRACK_INFO);

                            Toast.makeText(Audio159804.this, R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries matching the stored shuffle and
        // repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                item = submenu.findItem(
                        (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : 
                                R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int resID = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    resID = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    resID = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resID = R.id.repeat_mode_all;
                    break;
                }

                item = submenu.findItem(resID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Uses pendingPosition because the result carries only the request code; a denied or empty
        // result does nothing. The pending pair is cleared afterwards for every code, including
        // codes passed to the superclass.
        switch (requestCode) {
        case REQUEST_PERMISSION_SET_RINGTONE:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_PERMISSION_SET_ALARM_SOUND:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        // Returning from the stopped state: if the manager finished while the screen was away, the
        // result is requested again. EXPANDED repeats the expansion and SAVED loads the saved file
        // with the normal age limit; the ad banner is refreshed only for expandable lists.
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = 
                    Audio159804_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info-dialog state, loading flags and title so onCreate can rebuild them.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString(
            "TrackInfoTitle",
            trackInfoTitle);
        outState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);
        outState.putString(
            "TrackInfoArtist",
            trackInfoArtist);
        outState.putString(
            "TrackInfoYear",
            trackInfoYear);
        outState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast);
        outState.putString(
            "TrackInfoDescription",
            trackInfoDescription);

        outState.putBoolean(
            "StartProgressWhenActionReady",
            progressPending);

        outState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);

        outState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);

        outState.putString(
            "StatusText",
            statusText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        // Reads the player type, binds the audio service with its start action, registers the
        // three receivers under the app's broadcast permission, so only senders holding it reach
        // them, then syncs the seek bar.
        super.onStart();

        playerType = 
            PodcastPreferences.getPlayerType(
                this);

        Intent bindIntent;

        if (!serviceBound) {
            // bindRequested blocks a second bind between this call and onServiceConnected.
            if (!bindRequested) {
                bindRequested = true;

                bindIntent = new Intent(
                    AUDIO_ACTION_START, 
                    null, 
                    this, 
                    AudioService.class);
                bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(bindIntent, audioServiceConnection, 
                    Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                PM_PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PM_PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PM_PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PM_PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(PM_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }

        // While the service is still null the bar is disabled; onServiceConnected refreshes it
        // again.
        refreshSeekBar();
    }

    /** {@inheritDoc} */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void onStop() {
        // Mirrors onStart: saves the list, cancels the cache sync, unbinds the service and
        // unregisters the receivers.
        super.onStop();

        if (playlistExpandable) {
            // A save is not queued while the manager is already saving or expanding.
            if (!Audio159804_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when the bind was only requested releases a connection that never
        // arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek-bar views are dropped so the next refresh looks them up again and
        // refills the title.
        titleText = null;
        seekBar = null;

        hideProgressIndicator();
    }

    /** {@inheritDoc} */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        // A swatch of -1 means none; otherwise the control strip takes it as background, and
        // textSwatch is passed on for the icon and text tints.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }   
        }

        applyToolbarColors(textSwatch);
    }

    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint() {
    }

    /** {@inheritDoc} */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use the inactive tint; SHUFFLE only changes
     * the tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list when there is one,
     * shuffling on SHUFFLE. The service's list is shuffled only when its order differs from the
     * activity's, so a list already in the same order is left as it is. The mode name is then
     * stored, which is what getShuffleMode reads.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean differentPlaylist;
                if (playlist != null) {
                    differentPlaylist = !playingPlaylist.hasSameOrderAs(playlist);
                } else {
                    differentPlaylist = true;
                }

                if (differentPlaylist) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleMode call right afterwards sees the
                // new value.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
     * only by tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(Audio159804.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(Audio159804.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is told directly, the activity's list is updated, the indicator is redrawn and
     * the mode name is stored for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Preferences come first; with OFF as the stored default, the playlist and service fallbacks
     * are reached only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = 
                RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = 
                ShuffleMode.valueOf(prefs.getString(
                    PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * True only when the service exists and its playlist matches this activity's;
     * AudioServiceReceiver and the controls gate their service actions on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result;

        if ((audioService != null) &&
            (playlist != null)) {
            result = 
                playlist.matches(audioService.getPlaylist());
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes to the activity's own preferences the first fully visible row and, with a playlist,
     * its playback state name and current index; refreshList reads the row back to restore the
     * scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // When no row is fully visible, row 0 is stored instead of NO_POSITION.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, first);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, 
                            playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, 
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the bar up again each time, since onStop drops it. It is disabled when there is no
     * service or another list is playing. Otherwise it takes the track duration as range, shows
     * position and total time, restarts the one-second updater while playing, installs a listener
     * that seeks only on user drags, and syncs the play and pause buttons.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar); 
        if (seekBar != null) {
            if ((audioService == null) ||
                (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the cached view was dropped,
                    // which playTrackAt and onStop do for this reason.
                    if (titleText == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        // Don't set to -1 or it will look broken
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule a progress update.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the updater and broadcasts report fromUser false,
                        // so they never cause a seek.
                        if (fromUser) {
                            if (Audio159804.this.audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    Audio159804.this.audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is passed in and the
     * service is playing this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay;
        boolean showPause;

        if (playing && isPlayingThisPlaylist()) {
            showPlay = false;
            showPause = true;
        } else {
            showPlay = true;
            showPause = false;
        }

        if (playButton == null) {
            playButton = 
                (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = 
                (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate spinner; if the menu is not built yet, it
     * sets progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner request.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Phone type NONE means no voice radio. A missing telephony manager counts as having
     * telephony, so the ringtone option stays available.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephony = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            result = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * False for a null URL or for the URL last recorded as bad, in which case only the item's own
     * info is shown.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && 
                (!url.equals(lastBadHtml)));
    }

    /**
     * Stores the text in statusText even when the view is missing, so it survives in the instance
     * state and is applied on restore.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * With swatch -1 the active tint is derived from the toolbar theme's text color; otherwise the
     * swatch is used. The inactive tint starts equal to the active one and, when the theme
     * resolves, becomes the text color dimmed against it. Play, pause, prev, next, title and times
     * take the active tint; shuffle and repeat take the inactive one until their indicators are
     * updated.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int toolbarThemeID = 
                ThemeUtils.resolveResourceId(this, 
                    R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and the active color then keeps
            // its previous value.
            if (toolbarThemeID != 0) {
                int textColor = 
                    ThemeUtils.getThemeColor(this, 
                        toolbarThemeID);
                activeColor = ThemeUtils.toIconColor(textColor);
            }
        } else {
            activeColor = swatch;
        }

        inactiveColor = activeColor;
        int toolbarThemeID = 
            ThemeUtils.resolveResourceId(this, 
                R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            int textColor = 
                    ThemeUtils.getThemeColor(this, 
                            toolbarThemeID);
            inactiveColor = ThemeUtils.toDimmedColor(textColor, activeColor);
        }

        ImageView playIcon = 
            (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = 
            (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = 
            (TextView)
                findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView trackTimeView = 
            (TextView)
                findViewById(R.id.time_current);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(activeColor);
        }

        ImageView prevIcon = 
            (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = 
            (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = 
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = 
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackLengthView = 
            (TextView)
                findViewById(R.id.time_total);
        if (trackLengthView != null) {
            trackLengthView.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager to read the saved list file, passing maxAge as the age limit; the answer is
     * a LOADED or NOT_LOADED broadcast handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent(PM_LOAD_ACTION, null,
                this, 
                Audio159804_PlaylistManager.class);
        i.putExtra(PM_EXTRA_FILENAME, 
                PLAYLIST_FILE);
        i.putExtra(PM_EXTRA_MAX_AGE, maxAge);
        startService(i);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards, then
     * shows the spinner until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent(PM_EXPAND_ACTION, null,
                this.getApplicationContext(), 
                Audio159804_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = PLAYLIST_NAME;
        builder.trigger = PlaylistTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The list skeleton with name, modes and owner goes through the manager's static slot
        // rather than the intent, so the manager fills that same object.
        Audio159804_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra(PM_EXTRA_FILES_RES_ID, 
                R.array.Audio159804_track_files);
        i.putExtra(PM_EXTRA_TITLES_RES_ID, 
                R.array.Audio159804_track_titles);
        i.putExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 
                R.array.Audio159804_track_descriptions);
        i.putExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 
                R.array.Audio159804_track_types);
        i.putExtra(PM_EXTRA_FILENAME, 
                PLAYLIST_FILE);
        i.putExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, 
                true);
        this.startService(i);

        showProgressIndicator();
    }

    /**
     * The list to save is placed in the same static slot before the save intent is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent(PM_SAVE_ACTION, null,
                this, 
                Audio159804_PlaylistManager.class);
        i.putExtra(PM_EXTRA_FILENAME, 
                PLAYLIST_FILE);
        Audio159804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the row
     * stored by savePlaylistState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                     new PlaylistAdapter(
                         this, this, this, 
                         playlist, 
                         R.layout.audio_list_row_audio159804));
            } else {
                PlaylistAdapter adapter = 
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh plays the first track when the service is stopped, or paused on
            // another list. It stays pending while the service is not bound, for
            // onServiceConnected to handle.
            if (pendingPlaylistRefresh) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean stopped = audioService.isStopped();
                        if (stopped || 
                            (audioService.isPaused() && (!samePlaylist))) {
                            playTrackAt(0);
                        }

                        pendingPlaylistRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * Moves the list cursor, then starts playback only if the adapter has an item at that position
     * and the service exists. Setting titleText to null makes the next refreshSeekBar refill the
     * title.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Relies on recyclerView, which onCreate always assigns.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
            adapter.getItem(position) :
            null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(
                audioService.getPlayAction(), 
                null, 
                this, 
                audioService.getClass());
            i.putExtra(EXTRA_TRACK_INDEX, position);
            startService(i);

            titleText = null;

            // If the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected then syncs the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, 
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Moves a fresh list into the service while keeping the service's place. Example: the service
     * plays its own copy at index 3, but that row is not the service's current item; the current
     * item is found in the new list by item, then by URI, say at 5, and 5 becomes the new list's
     * index. The new list also takes the service's playback state.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                // When the service already shares the activity's object, there is no index to
                // carry over, only the state.
                if (curPlaylist != playlist) {
                    // A service playing a list that does not match is left untouched.
                    if (!curPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if its row is the track the service
                    // reports as current.
                    int pos = curPlaylist.getCurrentIndex();
                    boolean curCorrect = 
                        ((pos != -1) && 
                         (curPlaylist.getItem(pos).isSameTrack(
                            audioService.getCurrentItem())));
                    if (!curCorrect) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            pos = newPlaylist.indexOf(curItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The new list takes the live playback state so its rows show the right state.
                newPlaylist.playbackState = 
                        audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A metadata result goes to showTrackInfo; an error only records the URL when its code is one
     * of the two listed.
     */
    private MetadataReceiver getMetadataReceiver(final AudioItem trackItem) {
        MetadataReceiver receiver = new MetadataReceiver() {
            @SuppressWarnings("synthetic-access")
            @Override
            public final void onPostExecute(LoadResult loadResult) {
                showTrackInfo(trackItem, loadResult);
            }

            @Override
            public final void onLoadError(String url, int resultCode) {
                // A bad answer or an unreadable page records the URL, so it is not fetched again.
                if (resultCode == MetadataTask.ERROR_BAD_ANSWER || resultCode == MetadataTask.ERROR_UNREADABLE) {
                    lastBadHtml = url;
                }
            }
        };

        return receiver;
    }

    /**
     * Clears the task state, then on the main thread removes the progress dialog and either fills
     * the info fields and shows the info dialog, or shows an error dialog whose text depends on
     * the result code.
     */
    private AudioInfoReceiver getAudioInfoReceiver(final AudioItem trackItem) {
        AudioInfoReceiver receiver = new AudioInfoReceiver() {
            @SuppressWarnings("synthetic-access")
            @Override
            protected final void onPostExecute(final Integer result,
                                               final String artist,
                                               final String album,
                                               final String year,
                                               final String description) {
                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null) {
                    handler.post(new Runnable() { 
                        @Override
                        public final void run() {
                            removeDialog(Audio159804.DIALOG_GETTING_TRACK_INFO);

                            if (result.intValue() == AudioInfoReceiver.RESULT_OK) {
                                trackInfoTitle = trackItem.title;

                                // Missing artist, album or year become empty strings, which
                                // onPrepareDialog hides; a missing description falls back to the
                                // item's own.
                                trackInfoArtist = (artist != null) ? artist : "";
                                trackInfoAlbum = (album != null) ? album : "";
                                trackInfoYear = (year != null) ? year : "";
                                trackInfoDescription = 
                                    (description != null) ? description : trackItem.description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            } else {
                                String message;

                                // Media errors and unknown codes share the generic message.
                                switch (result.intValue()) {
                                case AudioInfoReceiver.RESULT_DURATION_NULL:
                                    message = getString(R.string.sr_reader_log_unable_to_read_duration, trackItem.title);
                                    break;

                                case AudioInfoReceiver.RESULT_EXTRACTOR_NULL:
                                    message = getString(R.string.sr_reader_log_extractor_is_null, trackItem.title);
                                    break;

                                case AudioInfoReceiver.RESULT_IO_ERROR:
                                    message = getString(R.string.sr_reader_io_error, trackItem.title);
                                    break;

                                case AudioInfoReceiver.RESULT_MEDIA_ERROR:
                                default:
                                    message = getString(R.string.sr_reader_unknown_error, trackItem.title);
                                    break;
                                }

                                new AlertDialog.Builder(Audio159804.this).
                                    setTitle(R.string.io_error).
                                    setMessage(message).
                                    setCancelable(true).
                                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("synthetic-access")
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                }).
                                    create().show();
                            }
                        }
                    });
                }
            }
        };

        return receiver;
    }

    /**
     * Formats stream metadata for the info dialog. With a null or empty result only the item title
     * is shown. Otherwise the song title follows after a blank line, and the status block lists
     * online or offline, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem trackItem, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() { 
                @Override
                public final void run() {
                    removeDialog(Audio159804.DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");

                    if ((loadResult == null) || 
                            (loadResult == LoadResult.empty())) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title R and song title S give R, an empty line, then S.
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + nl + nl + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        String status;
                        // Any non-zero stream status counts as online.
                        if (loadResult.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast =
                                status + nl +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }

                    // Not available for remote streams
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the list from the manager's
     * static slot, reapply the stored modes, reconcile it with the service and redraw. LOADED also
     * saves it and restarts the pause blink, EXPANDED hides the spinner, and NOT_LOADED falls back
     * to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PM_PLAYLIST_LOADED_BROADCAST.equals(action)) {
                boolean changePlaylist = false;
                Playlist listToUse = null;

                // Decided before playlist is replaced: the service is switched only if it has no
                // list or one matching the old list, so a different playing list is not
                // interrupted.
                if (audioService != null) {
                    changePlaylist = ((audioService.getPlaylist() == null) || 
                            (audioService.getPlaylist().matches(playlist)));
                } else {
                    changePlaylist = false;
                }

                RepeatMode repeatMode = Audio159804.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio159804.this.getShuffleMode();
                listToUse = Audio159804_PlaylistManager.getCurrentPlaylist();

                if (listToUse != null) {
                    playlist = listToUse;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the rows are redrawn, so the service's current index is copied
                    // into the new list first.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(Audio159804.this.getShuffleMode());
                    updateRepeatIndicator(Audio159804.this.getRepeatMode());
                    // The adopted list, with the current modes applied, is sent back for saving.
                    savePlaylist();

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshSeekBar();

                    if ((audioService != null) && 
                        isPlayingThisPlaylist()) {
                        if (audioService.getState() == 
                            PlaybackState.Paused) {
                            if (Audio159804.this.blinkHandler != null) {
                                Audio159804.this.blinkHandler.start();
                            }
                        }
                    }
                }
            } else if (PM_PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                expandPlaylist();
            } else if (PM_PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                boolean changePlaylist = false;
                Playlist listToUse = null;

                if (audioService != null) {
                    changePlaylist = ((audioService.getPlaylist() == null) || 
                            (audioService.getPlaylist().matches(playlist)));
                } else {
                    changePlaylist = false;
                }

                RepeatMode repeatMode = Audio159804.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio159804.this.getShuffleMode();
                listToUse = Audio159804_PlaylistManager.getCurrentPlaylist();

                if (listToUse != null) {
                    playlist = listToUse;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(Audio159804.this.getShuffleMode());
                    updateRepeatIndicator(Audio159804.this.getRepeatMode());

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no list.
                hideProgressIndicator();
            } else if (PM_PLAYLIST_SAVED_BROADCAST.equals(action)) {
                // No action
            } else if (PM_ERROR_BROADCAST.equals(action)) {
                // Only expansion errors need handling here, to stop the spinner.
                String statusString = intent.getStringExtra(PM_EXTRA_STATUS);

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideProgressIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts for this list: state changes update buttons, blink,
     * seek bar and title; position broadcasts move the bar; text broadcasts set the title; errors
     * show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's list.
            if (isPlayingThisPlaylist()) {
                if (STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);

                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                    // Preparing resets the time to zero and shows pause, since playback is about
                    // to start.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHandler != null) {
                            if (currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkHandler != null) {
                            if (currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused blinks the elapsed time until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            if (currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is blanked unless it already shows the no-track
                        // text.
                        if ((statusText != null) && 
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    }

                    // Every state change redraws all rows, so each row's play state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int seekPos = 
                            intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String status = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty text becomes the no-track string; a non-empty text arriving after a
                    // stop is blanked unless the title already reads no-track.
                    if ((status != null) && (status.length() != 0)) {
                        if ((audioService != null) &&
                            (audioService.getState() == PlaybackState.Stopped) && 
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            status = "";
                        }
                    } else {
                        status = getString(R.string.no_track);
                    }

                    setTitleText(status);
                } else if (TRACK_CHANGED.equals(action)) {
                } else if (ERROR.equals(action)) {
                    String message = 
                        intent.getStringExtra(
                            EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        setTitleText(message);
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

    /**
     * Brings the cache state of the playlist's items in line with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose list, player and cache service the scan reads.
         */
        Audio159804 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; a cancelled task ignores it so a stopped
            // activity is not touched.
            boolean playerStateChanged = ((Boolean) result).booleanValue();

            if (isCancelled()) {
                playerStateChanged = false;
            }

            if (playerStateChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item and returns true if any cache entry changed. With a bound
         * player, a downloaded flag is cleared when caching is off or the file is gone, queued
         * entries are downloaded when auto-download is on, and entries marked playing or streaming
         * that are not the current track become stopped. The current track's status is then set
         * from the player: streaming, playing or paused.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            int i;
            int count;
            AudioItem item;
            String fromUri;
            CacheItem.Status status;
            boolean result;

            // Starts false; any single change sets it true.
            result = false;

            if ((activity.playlist != null) && 
                (activity.audioCacheService != null)) {
                boolean keep = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatch =
                        activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    AudioItem curItem;
                    if (playlistMatch) {
                        curItem = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item matches no track, so no row counts as current while
                        // another list is playing.
                        curItem = AudioItem.empty();
                    }   

                    count = activity.playlist.size();
                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(curItem);

                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    // Example: with caching disabled, or the cached file deleted
                                    // from storage, the entry is marked as no longer downloaded.
                                    if (!keep ||
                                        (activity.audioCacheService == null) ||
                                        (fromUri == null) ||
                                        (fromUri.length() <= 0) ||
                                        (!(new File(activity.audioCacheService.getFilePath(fromUri)).exists()))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                }

                                status = cacheItem.status;

                                // Auto-download and the stopped reset are exclusive for an entry:
                                // a queued entry with auto-download on is never set to stopped
                                // here.
                                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else {
                                    // A row left in a playing state after playback moved elsewhere
                                    // is set to stopped.
                                    if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {

                                        if (!playlistMatch || !isCurrentTrack) {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // The player's live state is written last, so it wins over the reset
                            // above for the current track.
                            if (playlistMatch) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                            result = true;
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                            result = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked.
                    count = activity.playlist.size();
                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;

                            if (activity.audioCacheService.containsItem(fromUri)) {
                                if (activity.audioCacheService.getItem(fromUri).downloaded) {
                                    if (!keep ||
                                        (activity.audioCacheService == null) ||
                                        (fromUri == null) ||
                                        (fromUri.length() <= 0) ||
                                        (!(new File(activity.audioCacheService.getFilePath(fromUri)).exists()))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }
    }
}
