/*
 * Holds at most one banner AdView for an activity and passes lifecycle steps to it. initAds finds
 * and loads the view only while none is held; destroyAds releases and forgets it, so a later
 * initAds loads it again. Pause, resume and destroy do nothing when no view is held, including
 * layouts without an ad view.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.co.melvovo.android.localplayer.free.R;

public class Ads {
    AdView adView;

    void initAds(Activity activity) {
        if (adView == null) {
            adView = (AdView) activity.findViewById(R.id.adView);
            if (adView != null) {
                // The listed devices and all emulators are sent the test form of the ad request.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // All emulators
                        .addTestDevice("TEST_DEVICE_ID_1")
                        .addTestDevice("TEST_DEVICE_ID_2")
                        .build();
                adView.loadAd(adRequest);
            }
        }
    }

    void destroyAds() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    void resumeAds() {
        if (adView != null) {
            adView.resume();
        }
    }

    void pauseAds() {
        if (adView != null) {
            adView.pause();
        }
    }

}
