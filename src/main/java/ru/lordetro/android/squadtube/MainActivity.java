/*
 * Hosts a navigation drawer that swaps three screens (the squad list, the author list and the
 * subscription screen) into fragment_container, and tracks the current screen as a string state.
 * That state comes from the saved bundle, from the launch intent, or defaults to the squad list,
 * and every navigate method ends by calling setState so the drawer's checked item and the title
 * follow. The drawer also holds two switches, for dark theme and for player choice, whose values
 * are stored in the "usersettings" preferences. startWatchActivity later reads the player value to
 * choose a watch screen. onCreate also handles a tapped FCM notification, registers a local
 * receiver that onDestroy unregisters, and initializes sync.
 */
package ru.lordetro.android.squadtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import ru.lordetro.android.squadtube.ads.SubscriptionFragment;
import ru.lordetro.android.squadtube.authorlist.AuthorListFragment;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.firebase.fcm.MessageProcessor;
import ru.lordetro.android.squadtube.persistence.ApplicationPreferences;
import ru.lordetro.android.squadtube.squadlist.SquadListFragment;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchActivity;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchYTPActivity;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Used both as the launch intent extra and as the saved-state key; its values are the three
     * STATE_ constants, which also serve as the fragment tags.
     */
    public static final String APP_STATE_KEY = "APP_STATE_KEY";
    public static final String STATE_SUBSCRIPTION_FRAGMENT = "STATE_SUBSCRIPTION_FRAGMENT";
    public static final String STATE_AUTHOR_LIST_FRAGMENT = "STATE_AUTHOR_LIST_FRAGMENT";
    public static final String STATE_SQUAD_LIST_FRAGMENT = "STATE_SQUAD_LIST_FRAGMENT";
    private static final String TAG = "vdnh.MainActivity";
    /**
     * onActivityResult does not check this code, so any returning result resyncs the drawer and
     * closes it.
     */
    private static final int REQUEST_CODE_SHARE = 1;

    /**
     * One of the STATE_ constants; synchronizeNavigation compares against it to mark the drawer
     * item and set the title.
     */
    private String mAppState;
    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    private View mLogoView;
    private AuthorListFragment mAuthorListFragment;
    private SquadListFragment mSquadListFragment;
    private SubscriptionFragment mSubscriptionFragment;

    /**
     * Set when a switch row in the drawer is tapped instead of the switch itself; each switch
     * listener resets it to false on its next checked change.
     */
    private boolean menuItemIsPressed = false;

    /**
     * Opens SquadWatchYTPActivity only when the stored PREF_PLAYER equals PREF_PLAYER_YTP; a
     * missing key or any other value opens SquadWatchActivity. A null context returns without
     * starting anything.
     */
    public static void startWatchActivity(Squad mSquad, Context context) {
        if (context == null) return;

        SharedPreferences settings = context.getSharedPreferences("usersettings", MODE_PRIVATE);
        int playerType = settings.contains("PREF_PLAYER")
                ? settings.getInt("PREF_PLAYER", ApplicationPreferences.PREF_PLAYER_HTML) : ApplicationPreferences.PREF_PLAYER_HTML;

        if (ApplicationPreferences.PREF_PLAYER_YTP == playerType) {
            SquadWatchYTPActivity.startSquadWatchActivity(mSquad, context);
        } else {
            SquadWatchActivity.startSquadWatchActivity(mSquad, context);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The layout may lack a drawer; then no toggle is created and every later drawer call is
        // skipped by its own null check.
        if (mDrawerLayout!=null) {
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();
        }

        // Must be assigned before setState below, because synchronizeNavigation calls
        // mNavigationView.
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.getHeaderView(0);

        // On recreation only the field is restored; the navigate call below re-marks the drawer
        // item and title.
        if (savedInstanceState != null) {
            mAppState = savedInstanceState.getString(APP_STATE_KEY);
        } else {
            // Example: an intent carrying STATE_AUTHOR_LIST_FRAGMENT opens the author list, and an
            // intent without the extra opens the squad list.
            String appState = getIntent().getStringExtra(APP_STATE_KEY);
            setState(appState == null ? STATE_SQUAD_LIST_FRAGMENT : appState);
        }

        // The getters reuse a fragment the fragment manager restored under its tag, so recreation
        // does not build duplicates.
        if (mAuthorListFragment == null) {
            mAuthorListFragment = getAuthorListFragment();
        }
        if (mSquadListFragment == null) {
            mSquadListFragment = getSquadListFragment();
        }
        if (mSubscriptionFragment == null) {
            mSubscriptionFragment = getSubscriptionFragment();
        }
        // The first screen is shown without a back stack entry, so Back from it reaches
        // super.onBackPressed.
        if (STATE_AUTHOR_LIST_FRAGMENT.equals(mAppState)) {
            navigateToAuthorList(mAuthorListFragment, false);
        } else if (STATE_SUBSCRIPTION_FRAGMENT.equals(mAppState)) {
            navigateToSubscription(mSubscriptionFragment, false);
        } else { // navigate to a list of squads
            navigateToSquadList(mSquadListFragment, false);
        }

        // If the app was launched with the intent from FCM message then process that intent
        Bundle extras = getIntent().getExtras();
        // A "google.message_id" extra marks a launch from a tapped FCM notification.
        if (extras != null && (extras.get("google.message_id")) != null) {
            MessageProcessor.messageTapped(extras, this);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("vdnh.FCM_MESSAGE"));

        prepareThemeMenuButton();
        prepareYTPMenuButton();

        SquadTubeSyncUtils.initialize(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the switch reflects the configuration after a night-mode change
        // has recreated the activity.
        applyCorrectThemeSwitcherPosition();
        openDrawerAtFirstLaunch();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreate reopen the same screen after recreation.
        outState.putString(APP_STATE_KEY, mAppState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Screen items push a back stack entry and fall through to close the drawer; share and the
        // switch rows return early and leave it open.
        if (id == R.id.nav_authors) {
            if (mAuthorListFragment == null) {
                mAuthorListFragment = getAuthorListFragment();
            }
            navigateToAuthorList(mAuthorListFragment, true);
        } else if (id == R.id.nav_squads) {
            if (mSquadListFragment == null) {
                mSquadListFragment = getSquadListFragment();
            }
            navigateToSquadList(mSquadListFragment, true);
        } else if (id == R.id.nav_about) {
             showAboutDialog();
        } else if (id == R.id.nav_subscribe) {
            if (mSubscriptionFragment == null) {
                mSubscriptionFragment = getSubscriptionFragment();
            }
            navigateToSubscription(mSubscriptionFragment, true);
        } else if (id == R.id.nav_share) {
            shareApp();
            // The drawer is closed later in onActivityResult, once the chooser returns.
            return true;
        } else if (id == R.id.nav_theme) {
            MenuItem themeMenuItem = mNavigationView.getMenu().findItem(R.id.nav_theme);
            SwitchCompat themeSwitcher = (SwitchCompat) themeMenuItem.getActionView();
            // Toggling fires the switch's change listener, which stores and applies the new value.
            themeSwitcher.setChecked(!themeSwitcher.isChecked());

            menuItemIsPressed = true;

            return true;
        } else if (id == R.id.nav_ytp) {
            MenuItem playerMenuItem = mNavigationView.getMenu().findItem(R.id.nav_ytp);
            SwitchCompat playerSwitcher = (SwitchCompat) playerMenuItem.getActionView();
            playerSwitcher.setChecked(!playerSwitcher.isChecked());

            menuItemIsPressed = true;

            return true;
        } else {
            // Unknown ids are reported as not handled and the drawer stays open.
            return false;
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Broadcast receiver for locally broadcast FCM messages
     * */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        // Only logs the redirect target. It is registered in onCreate for "vdnh.FCM_MESSAGE" and
        // unregistered in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received message:" + intent.getStringExtra("vdnh.redirect_to"));
        }
    };

    private void openDrawerAtFirstLaunch() {
        try {
            // Opens the drawer 2000 ms later when the launch count is 1, 31, 61, and so on, and
            // bumps the count only in that case. Example: count 1 opens the drawer and becomes 2;
            // at count 2 the test is false and the count stays 2.
            if (mDrawerLayout != null && ApplicationPreferences.getLaunchCount(getApplicationContext()) % 30 == 1) {
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                }, 2000);
                ApplicationPreferences.incrementLaunchCount(getApplicationContext());
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void applyCorrectThemeSwitcherPosition() {
        MenuItem themeMenuItem = mNavigationView.getMenu().findItem(R.id.nav_theme);
        SwitchCompat themeSwitcher = (SwitchCompat) themeMenuItem.getActionView();
        // The mask isolates the night bits; a value that is neither NO nor YES leaves the switch
        // as it is.
        int appTheme = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_NO == appTheme) {
            themeSwitcher.setChecked(false);
        } else if (Configuration.UI_MODE_NIGHT_YES == appTheme) {
            themeSwitcher.setChecked(true);
        }
    }

    private void prepareThemeMenuButton() {
        MenuItem themeMenuItem = mNavigationView.getMenu().findItem(R.id.nav_theme);
        SwitchCompat themeSwitcher = (SwitchCompat) themeMenuItem.getActionView();
        int appTheme = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Any night value other than NO or YES becomes 0, the same value used for "nothing
        // stored".
        appTheme = (Configuration.UI_MODE_NIGHT_NO == appTheme || Configuration.UI_MODE_NIGHT_YES == appTheme)
            ? appTheme : 0;

        final SharedPreferences sharedPreferences = getSharedPreferences("usersettings", MODE_PRIVATE);
        int storedTheme = sharedPreferences.contains("PREF_USE_DARK_THEME")
                ? sharedPreferences.getInt("PREF_USE_DARK_THEME", 0) : 0;

        // The listener is attached only when nothing is stored or the stored value matches the
        // current configuration. Example: stored YES while the configuration is NO calls
        // setActualTheme(YES), and this instance gets no listener.
        if (0 == storedTheme || storedTheme == appTheme) {
            themeSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This block only clears the flag; the branches below run whoever changed the
                    // switch.
                    if (buttonView.isPressed() || menuItemIsPressed) {
                        if (menuItemIsPressed) {
                            menuItemIsPressed = false;
                        }
                    }
                    // A setChecked call from applyCorrectThemeSwitcherPosition that changes the
                    // state also reaches here, saving and applying that state.
                    if (isChecked) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("PREF_USE_DARK_THEME",
                                Configuration.UI_MODE_NIGHT_YES);
                        editor.apply();
                        setActualTheme(Configuration.UI_MODE_NIGHT_YES);
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("PREF_USE_DARK_THEME",
                                Configuration.UI_MODE_NIGHT_NO);
                        editor.apply();
                        setActualTheme(Configuration.UI_MODE_NIGHT_NO);
                    }
                }
            });
        } else {
            setActualTheme(storedTheme);
        }
    }

    /**
     * Any value other than NO or YES, such as 0, leaves the default night mode unchanged.
     */
    private void setActualTheme(int storedTheme) {
        if (Configuration.UI_MODE_NIGHT_NO == storedTheme) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (Configuration.UI_MODE_NIGHT_YES == storedTheme) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    private void prepareYTPMenuButton() {
        MenuItem playerMenuItem = mNavigationView.getMenu().findItem(R.id.nav_ytp);
        SwitchCompat playerSwitcher = (SwitchCompat) playerMenuItem.getActionView();

        final SharedPreferences sharedPreferences = getSharedPreferences("usersettings", MODE_PRIVATE);
        int storedPlayer = sharedPreferences.contains("PREF_PLAYER")
                ? sharedPreferences.getInt("PREF_PLAYER", ApplicationPreferences.PREF_PLAYER_HTML) : ApplicationPreferences.PREF_PLAYER_HTML;

        // The initial state is set before the listener exists, so restoring it does not write the
        // preference.
        playerSwitcher.setChecked(ApplicationPreferences.PREF_PLAYER_YTP == storedPlayer);

        playerSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed() || menuItemIsPressed) {
                    if (menuItemIsPressed) {
                        menuItemIsPressed = false;
                    }
                }
                // Writes the value that startWatchActivity reads the next time a squad is opened.
                if (isChecked) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("PREF_PLAYER",
                            ApplicationPreferences.PREF_PLAYER_YTP);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("PREF_PLAYER",
                            ApplicationPreferences.PREF_PLAYER_HTML);
                    editor.apply();
                }
            }
        });
    }

    private void showAboutDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // An existing about dialog is removed first, so only one is shown; the back stack entry
        // lets Back pop it.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("about_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment aboutFragment = new AboutDialogFragment();
        aboutFragment.show(ft, "about_dialog");
    }

    public void shareApp() {
        String appName = getString(R.string.app_name);
        String url = getString(R.string.play_app_url);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, appName + " - " + url);
        Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_via));
        // The chooser's return triggers onActivityResult, which closes the drawer.
        startActivityForResult(chooserIntent, REQUEST_CODE_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Re-marks the drawer item for the current state, since the share row could have been
        // shown as selected.
        synchronizeNavigation();
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops a fragment entry while more than one exists,
        // and otherwise does the default.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /* ================= Author list screen ================= */

    private AuthorListFragment getAuthorListFragment() {
        Fragment authorListFragment = getSupportFragmentManager().findFragmentByTag(STATE_AUTHOR_LIST_FRAGMENT);
        if (authorListFragment == null) {
            authorListFragment = AuthorListFragment.createInstance(MainActivity.this);
        }

        // The cast relies on this tag being used only for an AuthorListFragment.
        return (AuthorListFragment) authorListFragment;
    }

    private void navigateToAuthorList(AuthorListFragment authorListFragment, boolean isNeedToAddToBackStack) {
        setTitle(R.string.authors);

        // The fragment is tagged with its state name, the same tag that getAuthorListFragment
        // looks up.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in
                        ,
                        R.anim.fade_out)
                .replace(R.id.fragment_container, authorListFragment, STATE_AUTHOR_LIST_FRAGMENT);
        // Only drawer selections pass true; onCreate passes false.
        if (isNeedToAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();

        setState(STATE_AUTHOR_LIST_FRAGMENT);
    }

    /* ================= Subscription screen ================= */

    private void navigateToSubscription(SubscriptionFragment subscriptionFragment, boolean isNeedToAddToBackStack) {
        setTitle(R.string.menu_action_subscribe);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in
                        ,
                        R.anim.fade_out)
                .replace(R.id.fragment_container, subscriptionFragment, STATE_SUBSCRIPTION_FRAGMENT);
        if (isNeedToAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();

        setState(STATE_SUBSCRIPTION_FRAGMENT);
    }

    private SubscriptionFragment getSubscriptionFragment() {
        Fragment subscriptionFragment = getSupportFragmentManager().findFragmentByTag(STATE_SUBSCRIPTION_FRAGMENT);
        if (subscriptionFragment == null) {
            // A new instance is built only when the fragment manager holds none under this tag.
            subscriptionFragment = SubscriptionFragment.createInstance(MainActivity.this);
        }

        return (SubscriptionFragment) subscriptionFragment;
    }

    /* ================= Squad list screen ================= */

    private SquadListFragment getSquadListFragment() {
        Fragment squadListFragment = getSupportFragmentManager().findFragmentByTag(STATE_SQUAD_LIST_FRAGMENT);
        if (squadListFragment == null) {
            squadListFragment = SquadListFragment.createInstance(MainActivity.this);
        }

        // The cast relies on this tag being used only for a SquadListFragment.
        return (SquadListFragment) squadListFragment;
    }

    private void navigateToSquadList(SquadListFragment squadListFragment, boolean isNeedToAddToBackStack) {
        setTitle(R.string.squads);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in
                        ,
                        R.anim.fade_out)
                .replace(R.id.fragment_container, squadListFragment, STATE_SQUAD_LIST_FRAGMENT);
        if (isNeedToAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();

        setState(STATE_SQUAD_LIST_FRAGMENT);
    }

    /**
     * The parameter shadows the field; the assignment stores the caller's value before the drawer
     * is resynced.
     */
    public void setState(String mAppState) {
        this.mAppState = mAppState;
        synchronizeNavigation();
    }

    /**
     * For STATE_SUBSCRIPTION_FRAGMENT neither branch runs, so the title set by
     * navigateToSubscription and the checked item stay as they are.
     */
    public void synchronizeNavigation() {
        if (STATE_AUTHOR_LIST_FRAGMENT.equals(mAppState)) {
            mNavigationView.setCheckedItem(R.id.nav_authors);
            setTitle(getString(R.string.authors));
        } else if (STATE_SQUAD_LIST_FRAGMENT.equals(mAppState)) {
            mNavigationView.setCheckedItem(R.id.nav_squads);
            setTitle(R.string.squads);
        }
    }

    public void refreshSquadList() {
        // Requests an immediate sync through SquadTubeSyncUtils, which onCreate initialized.
        SquadTubeSyncUtils.startImmediateSync(MainActivity.this);
    }
}
