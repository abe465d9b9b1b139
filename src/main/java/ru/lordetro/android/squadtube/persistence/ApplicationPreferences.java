/*
 * Stores a few app-wide values in the default SharedPreferences of the given Context: a launch
 * counter and the time of the last subscribed-authors check. It also exposes key names and
 * player-mode values as public constants. Each method fetches the preferences afresh, so the class
 * itself holds no state.
 */
package ru.lordetro.android.squadtube.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ApplicationPreferences {

    /**
     * The methods below use the default shared preferences and never open a file under this name.
     */
    public static final String APP_PREFERENCES = "usersettings"; // Файл с настройками
    private static final String PREFERENCE_SUBSCRIBED_AUTHORS_TIME = "PREFERENCE_SUBSCRIBED_AUTHORS_TIME";
    public static final String PREF_USE_DARK_THEME = "PREF_USE_DARK_THEME";
    public static final String PREF_PLAYER = "PREF_PLAYER"; // настройка плеера
    public static final int PREF_PLAYER_HTML = 0; // плеер youtube через HTML
    public static final int PREF_PLAYER_YTP = 1; // плеер youtube через YouTubePlayer
    public static final String PREF_LAUNCH_COUNT = "launch_count"; // кол-во запусков
    public static final String PREF_DATE_FIRST_LAUNCH = "date_first_launch"; // дата первого запуска
    public static final String PREF_RATE_DONTSHOWAGAIN = "rate_dontshowagain"; // оценить в маркете

    public static long getLaunchCount(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_LAUNCH_COUNT, 0);
    }

    /**
     * Reads the stored count, which is 0 when absent, and writes it back plus one, so the first
     * call stores 1; apply() writes to disk asynchronously.
     */
    public static void incrementLaunchCount(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long launchCount = sp.getLong(PREF_LAUNCH_COUNT, 0);
        sp.edit().putLong(PREF_LAUNCH_COUNT, launchCount + 1).apply();
    }

    /**
     * Returns 0 until the setter below has run once.
     */
    public static long getLastCheckSubscribedAuthorsTime(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREFERENCE_SUBSCRIBED_AUTHORS_TIME, 0);
    }

    // Сохраняет текущее время, переданное значение не используется
    public static void setLastCheckSubscribedAuthorsTime(long lastCheckSubscribedAuthorsTime, Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREFERENCE_SUBSCRIBED_AUTHORS_TIME, System.currentTimeMillis()).apply();
    }

}
