package ru.lordetro.android.squadtube.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import adnetwork.InterstitialAd;

/**
 * Process-wide interstitial ad: an ad may show when ADS_INTERVAL_MILLIS have passed since the last one (or
 * since the start) and one is loaded. showAfterMe shows one when the next screen resumes, that is once the
 * calling screen is left. Whether the user is subscribed is checked by STBillingViewModel.isAdsReady.
 */
public class Ads {
    public static final long ADS_INTERVAL_MILLIS = 5 * 60 * 1000;
    private static Ads sInstance;
    private final Application mApplication;
    private final InterstitialAd mInterstitialAd = new InterstitialAd();
    private boolean mShowOnNextResume;
    private long mLastShownMillis = SystemClock.elapsedRealtime();

    private Ads(Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (mShowOnNextResume) {
                    mShowOnNextResume = false;
                    showAdsIfAllowed();
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static Ads getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Ads((Application) context.getApplicationContext());
        }
        return sInstance;
    }

    public static boolean isAdsAllowedByTime() {
        return sInstance != null && SystemClock.elapsedRealtime() - sInstance.mLastShownMillis >= ADS_INTERVAL_MILLIS;
    }

    public static boolean isAdsReady() {
        return sInstance != null && sInstance.mInterstitialAd.isLoaded();
    }

    public void load() {
        mInterstitialAd.load(mApplication);
    }

    /** Returns whether an ad was shown. */
    public boolean showAdsIfAllowed() {
        if (!isAdsAllowedByTime() || !isAdsReady()) {
            return false;
        }
        mInterstitialAd.show(mApplication);
        mLastShownMillis = SystemClock.elapsedRealtime();
        load();
        return true;
    }

    public void showAfterMe() {
        mShowOnNextResume = true;
    }
}
