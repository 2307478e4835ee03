/*
 * Base for interstitial ads that runs a caller's callback once the ad no longer blocks the screen,
 * and refreshes the banner each time. show stores the callback and runs it at once if the last
 * attempt failed, if tryShow reports no display, or if the state is already SHOWING. Otherwise the
 * subclass's onDismissed or onFailed runs it later, depending on getState. A single static
 * receiver, shared by all instances, watches playback broadcasts and stores the item sent with the
 * next Paused state when awaitingCurrentItem is set.
 */
package com.meldetec.suarakatakmp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;

    boolean enabled = true;
    static boolean isShown;

    private static AudioServiceReceiver receiver;
    private Runnable pendingCallback;

    static AudioItem currentItem;
    static boolean awaitingCurrentItem;

    /**
     * The null check keeps repeated calls from registering a second receiver. Only senders holding
     * the named permission can deliver to it.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suarakatakmp3.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Android throws IllegalArgumentException if the receiver is not registered on
                // this context. The field is still cleared, so a later registerReceiver creates a
                // fresh one.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle broadcast
            if (intent != null) {
                String action = intent.getAction();
                if ("com.meldetec.suarakatakmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.STATE");
                    // stateName must match a PlaybackState constant exactly, because valueOf
                    // throws for an unknown name or null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            // Clearing the flag means only the first Paused broadcast after it is
                            // set replaces currentItem.
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.meldetec.suarakatakmp3.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    protected abstract boolean canShow(Activity activity);

    /**
     * Nulling the field after running means each stored callback runs at most once, even though
     * show may reach this twice.
     */
    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    protected abstract int getState();

    public final boolean show(Activity activity, Runnable pendingCallback) {
        this.pendingCallback = pendingCallback;
        //  if fails to show last time, callback
        if (getState() == AdState.FAILED) {
            runPendingCallback();
            AdBanner.refresh();
        }
        boolean shown = tryShow(activity);
        // If the ad failed to show, or is already SHOWING, the caller is not kept waiting for a
        // dismissal.
        if (!shown || getState() == AdState.SHOWING) {
            runPendingCallback();
            AdBanner.refresh();
        }
        return shown;
    }

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity activity);

    protected void onShowing(Activity activity){

    }

    protected final void onDismissed(){
        // If getState is neither READY nor COMPLETED, the callback stays pending and only the
        // banner is refreshed.
        if (getState() == AdState.READY || getState() == AdState.COMPLETED)
            runPendingCallback();
        AdBanner.refresh();
    }

    protected final void onFailed(){
        if (getState() == AdState.COMPLETED)
            runPendingCallback();
        AdBanner.refresh();
    }
}
