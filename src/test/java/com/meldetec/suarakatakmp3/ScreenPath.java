package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The way the screen tests reach a screen as a user does: the playback service bound, the launcher, the home entry. */
final class ScreenPath {
    private ScreenPath() {
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The playback service the screens bind to, playing media of the given length. */
    static AudioService bindPlayer(int trackMillis) {
        // Every data source reports trackMillis as its duration and prepares with no delay, so
        // playback reaches its end at a known time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Bind calls for AudioService get this instance's binder. This must run before any screen
        // binds, so call it ahead of openFromHome.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /** The playback service dies while the screen shows and the user leaves: the binding is let go, and taken again on return. */
    static void serviceDiesThenTheUserLeaves(ActivityController<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric never reports a service death by itself, so each bound connection is told
        // here, as the system would tell it.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
            connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        screen.pause().stop();
        // Stop must unbind even after the disconnect; otherwise the dead connection would still be
        // listed.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        screen.start();
        // Exactly one binding after return: the earlier one is not kept or doubled.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Opens the screen as the app does: launcher, then the screen's entry on the home screen. */
    static <T extends Activity> ActivityController<T> openFromHome(Class<T> screen, int entry) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        idle();
        ListView list = home.getListView();
        // getChildAt counts laid-out rows, so entry must be a row visible without scrolling. It is
        // passed as both position and id.
        list.performItemClick(list.getChildAt(entry), entry, entry);
        idle();
        // Robolectric only records the started intent, so the screen is built from it here.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /** Long-presses a row and picks the context menu entry with the given title (the looper is not run after). */
    static void pickFromContextMenu(View row, String title) {
        row.performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Waits, running the looper, until a dialog other than the given one shows (a track-info task runs on its own thread). */
    static AlertDialog waitForDialog(AlertDialog before) throws InterruptedException {
        // 500 tries of 10 ms give up after about 5 s. The result may then still be `before`, so
        // callers must compare.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
