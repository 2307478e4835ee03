/*
 * Opens Activity000 under Robolectric and taps entries of its list. Entries 4 and 5 must start
 * VIEW intents for market URIs. MarketLinks.openLink is also called directly: it falls back to the
 * second URI when no activity takes the first, and it returns false when no activity takes either.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity000 openHome() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // Idles after setup so that any list work posted to the main looper has run before its
        // children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private void tap(Activity000 home, int position) {
        ListView list = home.getListView();
        // Passes the position as both the position and the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeLinkEntriesViewTheStorePages() {
        Activity000 home = openHome();
        tap(home, 4);
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=com.meldetec.suarakatakmp3", sent.getDataString());
        tap(home, 5);
        assertEquals("market://developer?id=Meldetec", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void marketLinksFallBackWhenNoAppTakesTheFirstUri() {
        // With checkActivities on, a start succeeds only for intents that have a registered
        // resolver. The market URI has none, so only the web URI, given a ResolveInfo here, can be
        // opened.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=x"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        assertTrue(MarketLinks.openLink(app, "market://details?id=x", web.getDataString()));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(web.getDataString(), sent.getDataString());
        // The start is made from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // neither uri taken: nothing opens
        assertFalse(MarketLinks.openLink(app, "market://details?id=y", "http://example.invalid/y"));
        // A failed attempt starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
