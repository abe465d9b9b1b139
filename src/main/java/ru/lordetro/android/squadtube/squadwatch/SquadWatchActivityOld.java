/*
 * Shows a group of videos as swipeable pager pages, one fragment per entry, and keeps them on one
 * shared timeline through each entry's shift in milliseconds. Entries come from a bundle built by
 * startSquadWatchActivity from a squad's URL query or, when there is no bundle, from the intent's
 * data URI. On each page change the adapter releases the old fragment's video, moves its playback
 * time by the difference of the two shifts and starts the new fragment at that time. On pause the
 * time is moved back onto the first entry's timeline and saved. Taps that ExViewPager reports on
 * the left or right side count toward a backward or forward seek of ten per extra tap.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.ads.Ads;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.data.VideoMetadata;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;

/**
 * Acts as the pager's InterceptTouchListener for left, right and center touches. The pager gets
 * the screen size at creation and again whenever checkParams finds a new height or refreshMetrics
 * is called.
 */
public class SquadWatchActivityOld extends FragmentActivity implements ExViewPager.InterceptTouchListener {

    public static final String TAG = "vdnh.SquadWatchActivity";

    private static final String EXTRA_QUERY_STRING_BUNDLE =
            "EXTRA_QUERY_STRING_BUNDLE";

    public static final String WATCH_SQUAD_ACTION = "WATCH_SQUAD_ACTION";
    public static final String WATCH_SQUAD_EXTRA = "WATCH_SQUAD_EXTRA";
    private static final int RECOVERY_REQUEST = 1;

    VideoFragmentPagerAdapter mAdapter;
    ExViewPager mPager;
    String[] mVideoIds =
            new String[]{
                    "MYrZBopnJUY",
                    "w-rPVJVgCtM",
            };

    int [] mShifts =
            new int[] {
                    0,
                    38,
            };

    /**
     * Saved squad time in milliseconds from the "sst" bundle key, on the first entry's timeline.
     * It stays 0 when the activity was opened from a link or no time was stored.
     */
    private int mStartSquadMillis = 0;

    /**
     * Entries in page order. Index 0 is the reference for shifts and the entry under which the
     * squad time is saved.
     */
    VideoEntry[] mVideoEntries;
    private PagerTabStrip mTabStripView;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_squad_watch);

        mVideoIds = mVideoIds;

        Bundle queryBundle = getIntent().getBundleExtra(EXTRA_QUERY_STRING_BUNDLE);

        // startSquadWatchActivity always supplies a bundle, while a link opens the activity with a
        // data URI and no bundle.
        if (queryBundle != null) {
            mVideoEntries = parseEntries();
        } else {
            mVideoEntries = parseEntriesFromAppLink();
        }
        // Either parser can yield null, for example for a bundle with no "id0" key, and there is
        // then nothing to play.
        if (mVideoEntries == null) {
            finish();
            return;
        }

        mPager = findViewById(R.id.pager);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mPager.setInterceptTouchListener(metrics.heightPixels, metrics.widthPixels, this);

        mTabStripView = findViewById(R.id.video_PagerTabStrip);
        mTabStripView.setTabIndicatorColor(getResources().getColor(R.color.colorPrimaryDark));
        mTabStripView.setDrawFullUnderline(false);

        // The adapter builds every fragment up front, so each entry has its fragment before the
        // first page is selected.
        mAdapter = new VideoFragmentPagerAdapter(getSupportFragmentManager(), mVideoEntries);

        mPager.setAdapter(mAdapter);

        ViewPager.OnPageChangeListener pgListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mAdapter.onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mPager.addOnPageChangeListener(pgListener);

        // With three or more entries the pager opens on page 1, and setCurrentItem fires
        // onPageSelected through the listener just added because the item changes from 0. With one
        // or two entries the pager stays on page 0, which a ViewPager does not report as a
        // selection, so the listener is called by hand to start playback.
        if (mVideoEntries.length > 2) {
            mPager.setCurrentItem(1);
        } else {
            pgListener.onPageSelected(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Nothing is saved if onCreate finished early, since the adapter is then null, or if no page
     * has been shown yet.
     */
    protected void onPause() {
        if (mAdapter != null && mAdapter.mCurrentFragment != null && mVideoEntries != null) {
            VideoFragmentOld.VideoState state = mAdapter.mCurrentFragment.getInitializeListener().getVideoState();

            if (state != null) {

                int initShift = mVideoEntries[0].getShift();
                int newShift = mVideoEntries[mAdapter.mCurrentPosition].getShift();
                // The saved time is the current playback time moved onto the first entry's
                // timeline, minus one second. For example, 50000 ms on an entry shifted 38000 with
                // the first at 0 gives 11000 ms.
                state.millis += (initShift - newShift)  - 1000;   // -1 seconds
                // Clamping keeps an early position from being saved as a negative time; for
                // example, 500 ms on the first entry would otherwise become -500.
                if (state.millis < 0) state.millis = 0;

            }

            if (state != null) {
                Log.d(TAG, "onPause save squad time");
                // Saved under entry 0, the same timeline on which mStartSquadMillis is read back
                // through the "sst" key set by startSquadWatchActivity.
                SquadListRepository.getInstance(this).saveSquadLastTimeFromUI(this, mVideoEntries[0], state.millis);
            }
        }

        Ads.getInstance(this).showAfterMe();

        super.onPause();
    }

    /**
     * The whole bundle goes in as one extra, and onCreate reads it back under the same key.
     */
    public static Intent newIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SquadWatchActivityOld.class);
        intent.putExtra(EXTRA_QUERY_STRING_BUNDLE, bundle);
        return intent;
    }

    /**
     * Used when there is no bundle. The data URI is logged, parsing is left to Squad.parseEntries,
     * and a null result makes onCreate finish.
     */
    private VideoEntry[] parseEntriesFromAppLink() {
        Intent linkIntent = getIntent();
        linkIntent.getAction();

        Uri data = linkIntent.getData();
        Log.d(TAG, "Uri:" + data);

        return Squad.parseEntries(data);
    }

    /**
     * Reads at most five entries from the keys id0 to id4 and stops at the first missing id, so a
     * gap such as id0 then id2 yields one entry. Each "tN" value is whole seconds turned into a
     * shift; for example, "38" gives 38000 ms. A value that does not parse leaves the shift at 0
     * and only logs a warning. An optional "ctN" value becomes the page title through metadata.
     */
    private VideoEntry[] parseEntries() {
        Bundle queryBundle = getIntent().getBundleExtra(EXTRA_QUERY_STRING_BUNDLE);
        if (queryBundle == null) return null;
        List<VideoEntry> entries = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String id = queryBundle.getString("id"+i);
            if (id == null) break;

            int m = 0;

            String timeStr = queryBundle.getString("t" + i);
            if (timeStr != null) {

                try {
                    m = Integer.parseInt(timeStr) * 1000;
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Can't parse timing param t" + i + ":" + timeStr);
                }
            }

            VideoEntry entry = new VideoEntry(id);
            entry.setShift(m);
            entries.add(entry);

            String channelTitle = queryBundle.getString("ct" + i);
            if (channelTitle != null) {
                VideoMetadata metadata = new VideoMetadata();
                metadata.channelTitle = channelTitle;
                entry.setMetadata(metadata);
            }
        }

        if (entries.size() == 0) {
            return null;
        }

        // Bundle.getInt returns 0 when the key is absent, and startSquadWatchActivity leaves the
        // key out when the stored time is 0.
        mStartSquadMillis = queryBundle.getInt("sst");

        VideoEntry[] entryArray = new VideoEntry[entries.size()];
        for (int i = 0, j = entries.size(); i < j; i++) {
            entryArray[i] = entries.get(i);
        }

        return entryArray;
    }

    /**
     * Reverses hideUI: shows the tab strip, clears the fullscreen window flag and restores the
     * system bars.
     */
    public void showUI() {
        mTabStripView.setVisibility(View.VISIBLE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Pushes the current display size to the pager. It does nothing before onCreate has found the
     * pager.
     */
    public void refreshMetrics() {
        if (mPager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mPager.setNewMetrics(metrics.heightPixels, metrics.widthPixels);
        }
    }

    /**
     * Hides the tab strip and navigation bar and sets the fullscreen flag. On KitKat and later the
     * sticky immersive flag hides the bars again after a swipe brings them back briefly.
     */
    public void hideUI() {
        mTabStripView.setVisibility(View.GONE);

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hands out the same prebuilt fragment per entry from getItem. It also tracks the current
     * fragment and position, which onPause and seekVideo read.
     */
    public class VideoFragmentPagerAdapter extends FragmentStatePagerAdapter {

        VideoEntry[] mEntries;
        VideoFragmentOld mVideoFragments[];
        VideoFragmentOld mCurrentFragment;

        int mCurrentPosition;


        public VideoFragmentPagerAdapter(FragmentManager fm, VideoEntry[] entries) {
            super(fm);

            mEntries = entries;
            mVideoFragments = new VideoFragmentOld[entries.length];
            for (int i = 0; i < mVideoFragments.length; i++) {
                mVideoFragments[i] = VideoFragmentOld.newInstance(mEntries[i].getVideoId());
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mVideoFragments[position];
        }

        @Override
        public int getCount() {
            return mEntries.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Falls back to the base class title, which is null, for entries without metadata or
            // for positions past the end.
            if (mEntries!= null && position <=  mEntries.length - 1 && mEntries[position].getMetadata() != null) {
                return mEntries[position].getMetadata().channelTitle;
            } else {
                return super.getPageTitle(position);
            }
        }

        /**
         * Called on every page selection. When the page moves from one fragment to another, the
         * old video is released and its time is moved by the shift difference less one second; for
         * example, 20000 ms on an entry shifted 0 becomes 57000 ms on one shifted 38000. On the
         * very first selection the saved squad time is used instead.
         */
        public void onPageChanged(int position) {
            Log.d(TAG, "onPageChanged" + position);

            mVideoFragments[position].getInitializeListener();

            VideoFragmentOld.VideoState state = new VideoFragmentOld.VideoState(); // Time at start

            // Reselecting the current fragment skips the release, so showVideo gets a fresh state.
            if (mCurrentFragment != null && mCurrentFragment != mVideoFragments[position]) {

                state = mCurrentFragment.getInitializeListener().releaseVideo(); // Old time

                if (state == null) {
                    state = new VideoFragmentOld.VideoState();
                }

                int oldIndex = 0;

                // The old index is found by identity and stays 0 if the fragment is not in the
                // array.
                for (int i = 0; i < mVideoFragments.length; i++) {
                    if (mVideoFragments[i] == mCurrentFragment) {
                        oldIndex = i;
                        break;
                    }
                }

                int initShift = mEntries[oldIndex].getShift();
                int newShift = mEntries[position].getShift();
                state.millis += (newShift - initShift)  - 1000; // Newtime

                if (state.millis < 0) state.millis = 0;
            }

            // The hint toast appears only once, before any fragment has played, and the state
            // computed here replaces what the block above produced. For example, an sst of 10000
            // on a page shifted 38000, with entry 0 at 0, starts playback at 48000 ms.
            if (mCurrentFragment == null) {
                Toast.makeText(getApplicationContext(), "Листайте вправо/влево, чтобы переключаться между стримерами", Toast.LENGTH_SHORT).show();
                // The saved time is on the first entry's timeline, so it is moved onto this one's.
                state.millis = mStartSquadMillis + mEntries[position].getShift() - mEntries[0].getShift();
                if (state.millis < 0) state.millis = 0;
            }

            mCurrentFragment = mVideoFragments[position];

            mCurrentFragment.getInitializeListener().showVideo(state);

            mCurrentPosition = position;
        }
    }

    @Override
    public void checkParams(int pageHeight, int pageWidth) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (pageHeight != metrics.heightPixels) {
            if (mPager != null) {
                mPager.setNewMetrics(metrics.heightPixels, metrics.widthPixels);
            }
        }
    }


    private DoubleTap mLeftDoubleTap;
    private DoubleTap mRightDoubleTap;

    /**
     * Quiet period in milliseconds that ends a tap sequence on one side.
     */
    static final int MAX_DURATION = 500;

    /**
     * Tap count and time of the latest tap for one side's sequence. It is null when no sequence is
     * running.
     */
    private class DoubleTap {
        long startTime;
        int clickCount = 0;
    }

    @Override
    public boolean onInterceptTouchEventLeft(MotionEvent event) {
        Log.d(TAG, "onInterceptTouchEventLeft");

        mRightDoubleTap = null;

        if (mLeftDoubleTap == null) {
            mLeftDoubleTap = new DoubleTap();
        }

        mLeftDoubleTap.startTime = System.currentTimeMillis();
        mLeftDoubleTap.clickCount++;

        if (mLeftDoubleTap.clickCount > 1) {
           toastSeek(-(mLeftDoubleTap.clickCount -1));
        }

        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mLeftDoubleTap == null) { // Pressed right
                    return;
                }
                if (System.currentTimeMillis() - mLeftDoubleTap.startTime < MAX_DURATION) {
                    return;
                }

                int clickCount = mLeftDoubleTap.clickCount;
                mLeftDoubleTap = null;

                // A single tap ends the sequence without any seek.
                if (clickCount < 2) {
                    return;
                }

                clickCount--; // the first tap only starts the sequence

                Log.d(TAG, "Left Double Tap:" + clickCount);

                seekVideo(-clickCount);
            }
        }, MAX_DURATION);

        return true;
    }

    /**
     * Reuses one Toast so that quick taps replace its text instead of queueing new toasts.
     * Positive counts get a plus sign, and negative ones already carry a minus.
     */
    private void toastSeek(int clickCount) {

        String amount = clickCount * 10 + " сек";

        if (clickCount > 0) {
            amount = "+" + amount;
        }

        if (mToast == null) {
            mToast = Toast.makeText(this, amount, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(amount);
        }
        mToast.show();
    }

    /**
     * Passes ten times the signed tap count to the current fragment's listener, for example -20
     * for two extra left taps. It does nothing before a page has been shown.
     */
    private void seekVideo(int clickCount) {
        if (mAdapter != null && mAdapter.mCurrentFragment != null
                && mAdapter.mCurrentFragment.getInitializeListener() != null) {
            mAdapter.mCurrentFragment.getInitializeListener().seekPlus(clickCount * 10);
        }
    }

    @Override
    public boolean onInterceptTouchEventRight(MotionEvent event) {
        Log.d(TAG, "onInterceptTouchEventRight");

        mLeftDoubleTap = null;

        if (mRightDoubleTap == null) {
            mRightDoubleTap = new DoubleTap();
        }

        mRightDoubleTap.startTime = System.currentTimeMillis();
        mRightDoubleTap.clickCount++;

        if (mRightDoubleTap.clickCount > 1) {
            toastSeek(mRightDoubleTap.clickCount - 1);
        }

        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mRightDoubleTap == null) {
                    return;
                }
                if (System.currentTimeMillis() - mRightDoubleTap.startTime < MAX_DURATION) {
                    return;
                }

                int clickCount = mRightDoubleTap.clickCount;
                mRightDoubleTap = null;

                if (clickCount < 2) {
                    return;
                }

                clickCount--; // the first tap only starts the sequence

                Log.d(TAG, "Right Double Tap:" + clickCount);

                seekVideo(clickCount);
            }
        }, MAX_DURATION);

        return true;
    }

    @Override
    public boolean onInterceptTouchEventCenter(MotionEvent event) {
        return true;
    }

    /**
     * Copies every query parameter of the squad URL into the bundle as strings, which parseEntries
     * reads as idN and tN. Channel titles are added as ctN only when the first entry has metadata.
     * The last watched time goes in as "sst" only when it is nonzero.
     */
    public static void startSquadWatchActivity(Squad squad, Context context) {
        Uri squadUri = Uri.parse(squad.getSquadUrl());

        Bundle bundle = new Bundle();

        for (String param : squadUri.getQueryParameterNames()) {
            bundle.putString(param, squadUri.getQueryParameter(param));
        }

        VideoEntry [] entries = squad.getVideoEntries();

        if (entries != null && entries.length > 0 && entries[0].getMetadata() != null) {
            for (int i = 0, j = entries.length; i < j; i++) {
                bundle.putString("ct" + i, entries[i].getMetadata().channelTitle);
            }
        }

        if (squad.getSquadEntry() != null && squad.getSquadEntry().lastTimeMillis != 0) {
            bundle.putInt("sst", squad.getSquadEntry().lastTimeMillis);
            Log.d(TAG, "Put start squad time s:" + squad + " e:" + squad.getSquadEntry() + " t:" + squad.getSquadEntry().lastTimeMillis);
        }

        Intent intent = SquadWatchActivityOld.newIntent(context, bundle);
        context.startActivity(intent);
    }
}
