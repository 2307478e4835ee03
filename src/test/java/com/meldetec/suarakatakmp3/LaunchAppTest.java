/*
 * Two checks run in the Robolectric application. One builds whatever activity the launch intent
 * names, then reads and prints the text of each row in its android.R.id.list. The other reads
 * Glide's private decodeFormat after Glide.get.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the launcher from the manifest's launch intent and prints the home screen, and Glide loads the app's module. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {
    @Test
    public void launcherShowsTheHomeScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage follows the manifest's launcher entry, so the activity is
        // never named in the test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(android.R.id.list);
        System.out.println("Launched " + launch.getComponent().flattenToShortString() + " \"" + home.getTitle() + "\"");
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must be a TextView, or the cast throws.
            String text = ((TextView) list.getChildAt(i)).getText().toString();
            System.out.println("  entry " + i + ": " + text);
            shown.append(text).append('|');
        }
        // Every row text is followed by '|', so the expected string ends with one.
        assertEquals("Audio159804|Audio159805|Audio159806|Audio159807|Market113194|Market125165|", shown.toString());
    }

    @Test
    public void glideLoadsTheAppModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so it is read by reflection after setAccessible.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
