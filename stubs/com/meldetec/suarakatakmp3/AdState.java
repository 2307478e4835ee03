/*
 * Stand-in for the ad service's ad states, as InterstitialHelperBase reads them.
 */
package com.meldetec.suarakatakmp3;

final class AdState {
    static final int READY = 2;
    static final int SHOWING = 3;
    static final int COMPLETED = 4;
    static final int FAILED = 5;

    private AdState() {
    }
}
