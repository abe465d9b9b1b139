/*
 * Two entry paths feed mVideoEntries. A bundle from startSquadWatchActivity carries the parameters
 * and the saved time; otherwise the entries come from the intent's link URI, which is also sent to
 * AddSquadIntentService. The shared view model gets its own copy of the entries. Its commands and
 * current-video changes are shown locally and also forwarded to CastManager, which gets the model
 * before its onCreate and is released in onDestroy. The ExViewPager reports touches by side
 * through the intercept callbacks. Selecting a page sets the view model's current video to that
 * page's streamer.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.googlecast.CastManager;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.sync.AddSquadIntentService;

/**
 * The default watch screen: one VideoFragment page a streamer, all sharing one SquadWatchViewModel, so a
 * page switch lands at the same point of the squad's timeline. It starts at the squad's saved time and
 * saves it on pause; a double tap on the left or right of the screen rewinds or forwards.
 */
public class SquadWatchActivity extends FragmentActivity implements ExViewPager.InterceptTouchListener {

    public static final String TAG = "vdnh.SquadWatchActivity";
    public static final String VIDEO_ID = "VIDEO_ID";
    /**
     * Key of the bundle extra; whether it is present chooses the entry path in onCreate.
     */
    private static final String EXTRA_QUERY_STRING_BUNDLE = "EXTRA_QUERY_STRING_BUNDLE";
    /**
     * Each double tap seeks 10 seconds.
     */
    private static final int SEEK_SECONDS = 10;
    /**
     * Two taps on the same side count as a double tap only when less than 500 ms apart.
     */
    private static final int DOUBLE_TAP_MILLIS = 500;

    private ExViewPager mPager;
    private PagerTabStrip mTabStripView;
    /**
     * One entry a page; index 0 is also the video whose time is saved as the squad time.
     */
    private VideoEntry[] mVideoEntries;
    /**
     * Stays 0 for the link path, so that playback starts at the beginning.
     */
    private int mStartSquadMillis = 0;
    private SquadWatchViewModel mViewModel;
    private Toast mToast;
    /**
     * Event time of the last tap on each side; 0 clears the pending tap on that side.
     */
    private long mLastLeftTap;
    private long mLastRightTap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_squad_watch);

        Bundle queryBundle = getIntent().getBundleExtra(EXTRA_QUERY_STRING_BUNDLE);
        if (queryBundle != null) {
            mVideoEntries = Squad.parseEntries(queryBundle);
            // Bundle.getInt gives 0 when the key is missing, as it is for a squad with no saved
            // entry.
            mStartSquadMillis = queryBundle.getInt(Squad.PARAMETER_SQUAD_START_TIME);
        } else {
            mVideoEntries = parseEntriesFromAppLink(getIntent());
            // An opened link joins the squad list.
            startService(new Intent(this, AddSquadIntentService.class).setData(getIntent().getData()));
        }

        // The view model must exist before the pages attach: they get it from the activity's provider.
        mViewModel = new ViewModelProvider(this, new SquadWatchViewModelFactory(mVideoEntries.clone()))
                .get(SquadWatchViewModel.class);
        // Messages show as long toasts and seeks as short ones. A positive value gets a plus sign,
        // so 10 shows as +10 and -10 keeps its minus. Every command, shown or not, also goes to
        // CastManager.
        mViewModel.getCommands().observe(this, command -> {
            if (SquadWatchViewModel.COMMAND_SHOW_MESSAGE.equals(command.key)) {
                Toast.makeText(this, (String) command.value, Toast.LENGTH_LONG).show();
            } else if (SquadWatchViewModel.COMMAND_FORWARD.equals(command.key)
                    || SquadWatchViewModel.COMMAND_REWIND.equals(command.key)) {
                // The value must be an Integer, or this unboxing cast throws.
                int seconds = (int) command.value;
                showToast((seconds > 0 ? "+" : "") + seconds + " сек");
            }
            CastManager.getInstance().process(command);
        });
        // Every current-video change is mirrored to the cast device.
        mViewModel.getCurrentVideo().observe(this, videoState -> CastManager.getInstance().process(videoState));

        mPager = findViewById(R.id.pager);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Gives the pager the screen height and width, and this activity as the receiver of its
        // intercepted touches.
        mPager.setInterceptTouchListener(metrics.heightPixels, metrics.widthPixels, this);
        mTabStripView = findViewById(R.id.video_PagerTabStrip);
        mTabStripView.setTabIndicatorColor(getResources().getColor(R.color.colorPrimaryDark));
        mTabStripView.setDrawFullUnderline(false);
        mPager.setAdapter(new VideoFragmentPagerAdapter(getSupportFragmentManager()));
        // A swipe switches the view model to the selected streamer's video by id.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mViewModel.setCurrentVideo(mVideoEntries[position].getVideoId());
            }
        });

        // Playback begins with the first streamer, at the saved squad time in that video.
        mViewModel.setCurrentVideo(mVideoEntries[0].getVideoId(), mStartSquadMillis, false);
        // Playback starts with the screen's UI shown.
        mViewModel.setShowUI();

        // The model is set before CastManager.onCreate, so the cast side has it from the start.
        CastManager.getInstance().setModel(mViewModel);
        try {
            // A missing cast framework surfaces as a RuntimeException here and is only logged.
            CastManager.getInstance().onCreate(this, findViewById(R.id.media_route_button), null);
        } catch (RuntimeException e) {
            // The cast framework needs Play services; without them the squad plays here only.
            Log.w(TAG, "Cast is not available: " + e);
        }
    }

    @Override
    protected void onPause() {
        // The squad time is kept as the position in the first video.
        SquadListRepository.getInstance(this).saveSquadLastTimeFromUI(this, mVideoEntries[0],
                mViewModel.getVideoEntryTimeMillis(mVideoEntries[0]));
        // The time is saved before super.onPause.
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that CastManager can handle results of screens it started.
        CastManager.getInstance().onActivityResult(this, requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        // The cast session is released before the activity finishes being destroyed.
        CastManager.getInstance().onDestroy();
        super.onDestroy();
    }

    public void showUI() {
        mTabStripView.setVisibility(View.VISIBLE);
        // Clears fullscreen and shows the system bars again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void hideUI() {
        mTabStripView.setVisibility(View.GONE);
        // Sticky immersive mode: a swipe shows the bars briefly, and they hide again by
        // themselves.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showToast(String text) {
        // One Toast is reused, so fast repeated seeks update the text in place instead of queueing
        // toasts.
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    /* ================= Double tap: the view model sums the seeks that come in quick succession ===== */

    @Override
    public void checkParams(int pageHeight, int pageWidth) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A changed display height, for example after a rotation, sends the new height and width
        // to the pager.
        if (pageHeight != metrics.heightPixels) {
            mPager.setNewMetrics(metrics.heightPixels, metrics.widthPixels);
        }
    }

    /**
     * A tap within DOUBLE_TAP_MILLIS of the one before on the same side seeks; the touch still reaches the
     * page's controls.
     */
    @Override
    public boolean onInterceptTouchEventLeft(MotionEvent event) {
        // With taps at 1000 and 1300 ms, 300 < 500, so the second tap rewinds. A third tap at 1600
        // rewinds again, since each tap resets the reference time.
        if (event.getEventTime() - mLastLeftTap < DOUBLE_TAP_MILLIS) mViewModel.rewind(SEEK_SECONDS);
        mLastLeftTap = event.getEventTime();
        // Clearing the other side means a right tap followed by a left one never counts as a
        // double tap.
        mLastRightTap = 0;
        return false;
    }

    @Override
    public boolean onInterceptTouchEventRight(MotionEvent event) {
        if (event.getEventTime() - mLastRightTap < DOUBLE_TAP_MILLIS) mViewModel.forward(SEEK_SECONDS);
        mLastRightTap = event.getEventTime();
        mLastLeftTap = 0;
        return false;
    }

    @Override
    public boolean onInterceptTouchEventCenter(MotionEvent event) {
        // Center touches are never intercepted and never seek.
        return false;
    }

    private class VideoFragmentPagerAdapter extends FragmentStatePagerAdapter {
        VideoFragmentPagerAdapter(FragmentManager fm) {
            // Off-screen pages are destroyed with their state saved. This behavior marks the
            // current page through setUserVisibleHint instead of capping the other pages'
            // lifecycle.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from its video id alone.
            return VideoFragment.newInstance(mVideoEntries[position].getVideoId());
        }

        @Override
        public int getCount() {
            return mVideoEntries.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An entry without metadata gets a null title, so its tab shows no label.
            return mVideoEntries[position].getMetadata() != null ? mVideoEntries[position].getMetadata().channelTitle : null;
        }
    }

    /* ================= Starting ================= */

    public static VideoEntry[] parseEntriesFromAppLink(Intent intent) {
        Uri data = intent.getData();
        Log.d(TAG, "Uri:" + data);
        return Squad.parseEntries(data);
    }

    /**
     * Carries the squad link's parameters, the channel titles and the saved squad time.
     */
    public static void startSquadWatchActivity(Squad squad, Context context) {
        Uri squadUri = Uri.parse(squad.getSquadUrl());
        Bundle bundle = new Bundle();
        // Every query parameter of the squad URL is copied as a string.
        for (String param : squadUri.getQueryParameterNames()) {
            bundle.putString(param, squadUri.getQueryParameter(param));
        }
        VideoEntry[] entries = squad.getVideoEntries();
        // Titles are added only when the first entry has metadata, keyed by index: three entries
        // give the prefix with 0, 1 and 2.
        if (entries != null && entries.length > 0 && entries[0].getMetadata() != null) {
            for (int i = 0; i < entries.length; i++) {
                bundle.putString(Squad.PARAMETER_PREFIX_CHANNEL_TITLE + i, entries[i].getMetadata().channelTitle);
            }
        }
        // Without a squad entry no start time is put, and onCreate reads 0.
        if (squad.getSquadEntry() != null) {
            bundle.putInt(Squad.PARAMETER_SQUAD_START_TIME, squad.getSquadEntry().lastTimeMillis);
        }
        context.startActivity(new Intent(context, SquadWatchActivity.class).putExtra(EXTRA_QUERY_STRING_BUNDLE, bundle));
    }
}
