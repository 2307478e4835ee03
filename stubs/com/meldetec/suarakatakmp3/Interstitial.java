/*
 * Stand-in for the ad service's interstitial: the concrete InterstitialHelperBase. The ad service
 * is not rebuilt, so no ad is ever loaded; show(activity, callback) runs the callback at once.
 */
package com.meldetec.suarakatakmp3;

import android.app.Activity;

final class Interstitial extends InterstitialHelperBase {
    private static final Interstitial INSTANCE = new Interstitial();

    static Interstitial getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return AdState.FAILED;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}
