package adnetwork;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for an ad network's interstitial ad (no ad service can be had here): it loads at once and
 * shows {@link AdActivity}, a plain placeholder screen that can be closed.
 */
public class InterstitialAd {
    private boolean mLoaded;

    public void load(Context context) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show(Context context) {
        if (!mLoaded) return;
        mLoaded = false;
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
