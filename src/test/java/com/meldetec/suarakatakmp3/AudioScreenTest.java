package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio159804> controller;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the app does: launcher, then its entry on the home screen. */
    private Audio159804 openScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        idle();
        ListView list = home.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Intent open = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio159804.class, open).setup();
        idle();
        return controller.get();
    }

    /** Hands the intents the screen started to the playback service, as the system does. */
    private void deliverToService() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (AudioService.class.getName().equals(i.getComponent().getClassName()))
                service.onStartCommand(i, 0, 1);
        idle();
    }

    private static String text(Audio159804 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void homeEntryOpensTheScreenWithItsTracksAndPlayerBar() {
        Audio159804 screen = openScreen();
        assertEquals(app.getString(R.string.Audio159804_activity_title), screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Suara Katak 2", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio159804 screen = openScreen();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        deliverToService();
        assertTrue(service.isPlaying());
        assertTrue(text(screen, R.id.track_title).contains("Suara Katak 2"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }
}
