/*
 * Acts on the extras of a tapped push message. A redirect value opens that URL, and the refresh
 * key reloads the squad list in MainActivity.
 */
package ru.lordetro.android.squadtube.firebase.fcm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import ru.lordetro.android.squadtube.MainActivity;
import ru.lordetro.android.squadtube.utils.Utils;

public class MessageProcessor {

    public static final String KEY_GOOGLE_MESSAGE_ID = "google.message_id";
    public static final String KEY_REDIRECT_TO = "vdnh.redirect_to";
    public static final String KEY_REFRESH_SQUAD_LIST = "vdnh.refesh_squad_list";
    public static final String INTENT_ACTION = "vdnh.FCM_MESSAGE";

    public static final String TAG = "vdnh.MessageProcessor";

    /**
     * The two keys are checked separately, so one message can trigger both actions. After each
     * action runs, its key is removed from the activity's current intent, so a later read of that
     * intent no longer finds it.
     */
    public static void messageTapped(Bundle extras, Activity activity) {

        Log.d(TAG, "messageTapped");

        for (String key : extras.keySet()) {
            Log.d(TAG, "key:" + key + " value:" + extras.get(key));
        }

        Object redirectObject = extras.get(KEY_REDIRECT_TO);
        if (redirectObject != null) {
            // The value must be a String, or this cast throws ClassCastException.
            String redirect = (String)redirectObject;
            Utils.goToURL(redirect, activity);
            activity.getIntent().removeExtra(KEY_REDIRECT_TO);
        }

        Object refreshObject = extras.get(KEY_REFRESH_SQUAD_LIST);
        if (refreshObject != null) {

            // Only the key's presence matters, not its value. The activity passed in must be a
            // MainActivity for this cast to succeed.
            MainActivity ma = (MainActivity) activity;
            ma.refreshSquadList();
            activity.getIntent().removeExtra(KEY_REFRESH_SQUAD_LIST);
        }

    }

}
