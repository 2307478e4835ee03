package com.meldetec.suarakatakmp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the store links: this build is for Google Play, so the Amazon and custom-store branches are off. */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isCustomStore() {
        return false;
    }

    /** Maps a Play sublink (details?id=P) to the Amazon form (android?p=P); "" when it has no app id. */
    public static String getAmazonAppId(String sublink) {
        // E.g. "details?id=a.b" gives "android?p=a.b". Any sublink in another form gives "".
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /** The custom store's URL of a sublink; null as no custom store is set. */
    public static String getStoreAppId(Context context, String sublink) {
        return null;
    }

    /** Views the uri; when no app takes it, views the fallback instead. */
    public static boolean openLink(Context context, String uri, String fallbackUri) {
        // Returns false only when neither the uri nor the fallback has an app that can view it.
        try {
            context.startActivity(viewIntent(context, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallbackUri));
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity keeps the new screen in its own task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
