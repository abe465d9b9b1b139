/*
 * Decides when to ask the user to rate the app and shows that request as a dialog. The decision
 * needs at least 10 launches and 3 days since the first recorded launch, read from the default
 * shared preferences. Either button sets a persisted flag that blocks the dialog for good. One
 * instance is kept in a static field and reused. showIfAllowed creates it if needed, runs the
 * check, and shows the dialog only when it is not already added.
 */
package ru.lordetro.android.squadtube.squadlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.persistence.ApplicationPreferences;

public class RateItFragment extends DialogFragment {
    private static final String TAG = "RateItFragment";

    /**
     * Created lazily by getInstance and reused on every later call, so all callers share its
     * fields.
     */
    private static RateItFragment sInstance = null;

    private static final int DAYS_UNTIL_RATE = 3;
    private static final int LAUNCHES_UNTIL_RATE = 10;

    /**
     * Application context used for every preference read and write, so the fragment does not hold
     * an activity.
     */
    Context mAppContext;

    private boolean isRateAllowed = false;

    /**
     * Returns null for a null context. The context is captured only when the instance is first
     * created, and later calls ignore their argument.
     */
    public static RateItFragment getInstance(Context ctx) {
        if(ctx == null) return null;

        if(sInstance == null) {
            sInstance = new RateItFragment();
            sInstance.mAppContext = ctx.getApplicationContext();
        }
        return sInstance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceData) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate, null);
        // A dialog recreated by the fragment manager did not come through getInstance.
        if (mAppContext == null) mAppContext = getActivity().getApplicationContext();

        Resources res = getResources();

        String rate = String.format(res.getString(R.string.rate_it), res.getString(R.string.app_name));

        TextView tv = view.findViewById(R.id.rate_it_textView);
        tv.setText(rate);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.rate_it_like, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Any failure here is swallowed, such as the ActivityNotFoundException
                            // thrown when nothing handles the market scheme. The flag is still set
                            // below.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.lordetro.android.squadtube")));
                        }
                        catch(Throwable th) {
                        }
                        dontShowRateAgain();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_it_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining also sets the flag, so both buttons end the prompts for good.
                        dontShowRateAgain();
                    }
                })
                .create();
    }

    /**
     * Recomputes isRateAllowed from the stored flag, the launch count and the first-launch time.
     * It records the first-launch time when none is stored yet. For example, with a count of 12
     * and a first launch 4 days ago it allows the dialog. With a count of 9 it never does,
     * whatever the age.
     */
    private void updateRatePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);

        boolean dontShow = prefs.getBoolean("rate_dontshowagain", false);

        isRateAllowed = !dontShow;
        // Once declined, nothing else is read or written, and no first-launch time is stored.
        if(!isRateAllowed) return;

        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = ApplicationPreferences.getLaunchCount(mAppContext);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
        // 0 is the default for a missing key and means no launch has been recorded yet.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        isRateAllowed = false;
        // Both conditions must hold. 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which fits in an
        // int.
        if(launch_count >= LAUNCHES_UNTIL_RATE)
        {
            // Wait at least n days before opening
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_RATE * 24 * 60 * 60 * 1000)) {
                isRateAllowed = true;
            }
        }

        // Persists the first-launch time if one was put. With no pending change it writes nothing
        // new.
        editor.apply();

    }

    /**
     * Reads preferences on every call, so the answer reflects the current launch count and flag.
     */
    public boolean isRateAllowed() {
        updateRatePreferences();
        return isRateAllowed;
    }

    /**
     * Clears the in-memory answer and persists the flag that updateRatePreferences checks first.
     */
    public void dontShowRateAgain() {
        isRateAllowed = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rate_dontshowagain", true);
        editor.apply();
    }

    public static void showIfAllowed(FragmentActivity activity) {

        // Ensures the shared instance exists, using the activity only as a context source.
        getInstance(activity);

        if(sInstance != null) {
            // isAdded keeps a second show from being attempted while the dialog is already
            // attached.
            if(sInstance.isRateAllowed() && !sInstance.isAdded()) {
                FragmentManager fm = activity.getSupportFragmentManager();
                sInstance.show(fm, activity.getString(R.string.rate_it_header));
            }
        }
    }

}
