/*
 * Shows a group of YouTube videos as pages of a ViewPager, and keeps that group (the squad) in
 * sync with SquadsStorage. On first launch the squad is built from a query-string bundle of up to
 * five video id and start-time pairs. It is then saved, and its new id is put in the intent. Later
 * launches load the squad by that id. The activity listens to the model so that fetched metadata
 * gets a title and is stored. A synchronization panel lets the user shift the current video by
 * seconds. The share button turns every video's id and shift back into a link using the same query
 * parameters.
 */
package ru.lordetro.android.squadtube;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubeBaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registered in onCreate as a change listener of the squad model and removed in onDestroy, so
 * onModelChanged only runs between those two calls.
 */
public class WatchSquadActivityOld extends YouTubeBaseActivity
        implements SquadStreamModel.OnModelChangeListener
       {
    private static final String TAG = "WatchSquadActivity";

    /**
     * Holds the parsed link parameters; onCreate takes this path only while EXTRA_SQUAD_ID is
     * absent.
     */
    private static final String EXTRA_QUERY_STRING_BUNDLE = "EXTRA_QUERY_STRING_BUNDLE";
    /**
     * Once set, onCreate loads the squad from storage instead of building a new one.
     */
    private static final String EXTRA_SQUAD_ID = "EXTRA_SQUAD_ID";

    /**
     * The seek bar handler treats MAX_SEEK_PROGRESS/2 as a shift of zero and puts the bar back
     * there after every drag.
     */
    private static final int MAX_SEEK_PROGRESS = 60;

    private ViewPager mViewPager;
    private VideoPagerAdapter mAdapter;
    private SquadStreamModel mSquadStreamModel;

    /**
     * Shift in whole seconds, computed while dragging and applied in milliseconds when the drag
     * ends.
     */
    private int mShift = 0;

    /**
     * Saved when entering synchronization mode so the button's look can be restored on leaving it.
     */
    Drawable mButtonBackground;
    ColorStateList mButtonTextColors;
    private View mListButton;
    private View mSynchronizationButton;
    private View mSetupButton;
    private View mShareButton;
    private View mButtonPanel;
    private SeekBar mSynchronizationSeekBar;
    private TextView mSynchronizationTimeTextView;
    private View mSynchronizationLayout;
    private View mVideoLayout;
    private View mTabStripView;

    /**
     * Created lazily by getHandler and handed to ThumbnailLoader in onResume.
     */
    private Handler mHandler;

    /**
     * Flipped by the synchronization button and passed on to the model after each flip.
     */
    private boolean isSynchronizationMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs on the main thread, so this handler posts to the main looper for both the
        // dispatcher and the thumbnail loader.
        Handler handler = new Handler();
        PlayerDispatcher.getInstance(handler);
        ThumbnailLoader.init(handler);

        setContentView(R.layout.activity_watch_squad);
        // A missing squad id means this is a new squad from a link. After it is stored, the bundle
        // is removed and the id is added, so a recreated activity gets the same intent and loads
        // the squad instead of adding it twice.
        if (getIntent().getStringExtra(EXTRA_SQUAD_ID) == null) {
            VideoEntryOld[] requestedVideos = parseEntries();
            // Null when there is no bundle or no first video id; the activity closes before any
            // view is wired, which is why onDestroy checks the model for null.
            if (requestedVideos == null) {
                finish();
                return;
            }
            getIntent().removeExtra(EXTRA_QUERY_STRING_BUNDLE);
            mSquadStreamModel = new SquadStreamModel(requestedVideos);
            String id = SquadsStorage.getInstance(this).addSquad(mSquadStreamModel);
            for (VideoEntryOld v: requestedVideos) {
                SquadsStorage.getInstance(this).addVideo(v);
            }
            getIntent().putExtra(EXTRA_SQUAD_ID, id);
        } else {
            String id = getIntent().getStringExtra(EXTRA_SQUAD_ID);
            SquadsStorage squadDBAdapter = SquadsStorage.getInstance(this);
            mSquadStreamModel = squadDBAdapter.getSquad(id);
        }
        mSquadStreamModel.addOnModelChangeListener(this);
        // Only the first entry is checked; if it has no metadata, the download runs for the whole
        // model.
        if (mSquadStreamModel.mVideoEntries!= null && mSquadStreamModel.mVideoEntries.size() > 0) {
            VideoEntryOld first = mSquadStreamModel.mVideoEntries.get(0);
            if (first.getMetadata() == null) {
                new DownloadMetadataTask().execute(mSquadStreamModel);
            }
        }
        mAdapter = new VideoPagerAdapter(this, mSquadStreamModel);

        mViewPager = findViewById(R.id.video_ViewPager);
        // Keeping count minus one pages offscreen keeps every video page alive at once; with a
        // single video the value is 0, which ViewPager raises to its default of 1.
        mViewPager.setOffscreenPageLimit(mSquadStreamModel.getVideos().size() - 1);
        mViewPager.setAdapter(mAdapter);
        // The model tracks the selected page itself through this listener.
        mViewPager.addOnPageChangeListener(mSquadStreamModel);

        mListButton = findViewById(R.id.watch_list_button);
        mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WatchSquadActivityOld.this, MainActivityOld.class);
                startActivity(i);
            }
        });
        mVideoLayout = findViewById(R.id.video_LinearLayout);

        mSynchronizationLayout = findViewById(R.id.watch_synchronization_Layout);
        mSynchronizationTimeTextView = findViewById(R.id.watch_synchronization_TextView);
        mSynchronizationSeekBar = findViewById(R.id.watch_synchronization_SeekBar);
        mSynchronizationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to seconds in three bands around the centre of 30. From 20 to 40
                // the shift is linear. From 10 to 19 and from 41 to 50, the part beyond 10 seconds
                // is doubled. Below 10 and above 50 it is multiplied by four. For example, 45
                // gives 15 + (15-10)*2 = 25, 58 gives 28 + (28-10)*4 = 100, and 0 gives -110.
                if (fromUser) {
                    int accelaration = 2;
                    if (progress >= MAX_SEEK_PROGRESS/3 && progress <= MAX_SEEK_PROGRESS/3*2 ) {
                        accelaration = 1;
                    } else if (progress < MAX_SEEK_PROGRESS/6 || progress > MAX_SEEK_PROGRESS/6*5 ) {
                        accelaration = 4;
                    }

                    if (accelaration == 1) {
                        mShift = progress - MAX_SEEK_PROGRESS / 2;
                    } else {
                        mShift = progress - MAX_SEEK_PROGRESS / 2;
                        int deltaShift = (Math.abs(mShift) - MAX_SEEK_PROGRESS/6)*accelaration;
                        if (mShift > 0) {
                            mShift += deltaShift;
                        } else {
                            mShift -= deltaShift;
                        }
                    }
                // The label shows an explicit plus sign for positive shifts; zero and negative
                // values print as they are.
                StringBuilder sb = new StringBuilder();
                if (mShift > 0) {
                    sb.append('+');
                }
                sb.append(mShift);
                mSynchronizationTimeTextView.setText(sb.toString());
                mSynchronizationTimeTextView.invalidate();
                }
            }

            @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seconds are turned into milliseconds for the model. The bar is then
                    // recentred by code, which reports fromUser as false, so the label is reset to
                    // "0" here instead of by the handler above.
                    mSquadStreamModel.shiftCurrentVideo(mShift*1000);
                    mShift = 0;
                    mSynchronizationSeekBar.setProgress(MAX_SEEK_PROGRESS/2);
                    mSynchronizationTimeTextView.setText("0");
                    mSynchronizationLayout.invalidate();
                }
            });

        mSynchronizationButton = findViewById(R.id.watch_synchronization_button);
        mSynchronizationButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                // Entering the mode pauses playback and highlights the button. Leaving it hides
                // the panel, recentres the bar and writes every video entry back to storage before
                // restoring the button.
                isSynchronizationMode = !isSynchronizationMode;
                if (isSynchronizationMode) {
                    mSynchronizationLayout.setVisibility(View.VISIBLE);
                    mSquadStreamModel.pause();

                    mButtonBackground = mSynchronizationButton.getBackground();
                    mButtonTextColors = ((Button)mSynchronizationButton).getTextColors();
                    ((Button)mSynchronizationButton).setTextColor(getResources().getColor(android.R.color.white));
                    mSynchronizationButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    mSynchronizationLayout.setVisibility(View.GONE);
                    mSynchronizationSeekBar.setProgress(MAX_SEEK_PROGRESS/2);
                    updateVideos();

                    ((Button)mSynchronizationButton).setTextColor(mButtonTextColors);
                    // View.setBackground exists from API 16 on; older devices get a fixed
                    // background colour instead of the saved drawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mSynchronizationButton.setBackground(mButtonBackground);
                    } else {
                        mSynchronizationButton.setBackgroundColor(getResources().getColor(R.color.colorBackgroundNormal));
                    }
                }
                mSquadStreamModel.setSynchronizationMode(isSynchronizationMode);
                mVideoLayout.invalidate();
            }
        });

        mSetupButton = findViewById(R.id.watch_setup_button);
        mSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = SetupSquadActivity.newIntentById(WatchSquadActivityOld.this, mSquadStreamModel.getID());
                startActivity(i);
            }
        });

        mShareButton = findViewById(R.id.watch_share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShareActivity();

            }
        });

        mButtonPanel = findViewById(R.id.button_panel_Layout);
        mTabStripView = findViewById(R.id.video_PagerTabStrip);
    }

    /**
     * Builds the share text as the title, a blank line, an invitation line, and then a URL whose
     * query repeats the id and time parameters numbered from 0. For example, two videos give
     * id0=A&time0=5&id1=B&time1=0 with the resource parameter names. Shifts are divided by 1000,
     * so 5500 ms becomes 5 seconds, matching the seconds that parseEntries multiplies back.
     */
    private void startShareActivity() {
        String idParam = getString(R.string.param_id);
        String timeParam = getString(R.string.param_time);

        StringBuilder sb = new StringBuilder(mSquadStreamModel.getTitle());
        sb.append("\n\n");
        sb.append(getString(R.string.share_open_in_app));
        sb.append("\n");
        sb.append("http://");
        sb.append(getString(R.string.app_hostname));
        sb.append("/");
        sb.append(getString(R.string.app_path));
        sb.append("?");
        int cc = 0;
        for (VideoEntryOld v: mSquadStreamModel.getVideos()) {
            if (cc > 0) {
                sb.append("&");
            }
            sb.append(idParam).append(cc).append("=").append(v.getYoutubeId());
            sb.append("&").append(timeParam).append(cc).append("=").append(v.getShift()/1000);
            cc++;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
    }

    /**
     * Writes each video entry of the model back to storage; called when synchronization mode is
     * left.
     */
    private void updateVideos() {
        SquadsStorage squadMetadataDB = SquadsStorage.getInstance(WatchSquadActivityOld.this);
        for (VideoEntryOld v: mSquadStreamModel.mVideoEntries) {
            squadMetadataDB.updateVideo(v);
        }
    }

    @Override
       protected void onResume() {
            super.onResume();

           // onPause releases the loader, so it is set up again on every resume with the
           // activity's handler.
           ThumbnailLoader.init(getHandler());

           // Restores the page from the model's active index before the squad is shown.
           mViewPager.setCurrentItem(mSquadStreamModel.mActiveIndex);
           mSquadStreamModel.showSquad();

           if (mAdapter != null) {
               mAdapter.notifyDataSetChanged();
           }

       }

    @Override
    protected void onPause() {
           // The squad is written to storage before the loader is released and the activity
           // pauses.
           Log.d(TAG, "onPause squadId:" + mSquadStreamModel.getID());
           SquadsStorage.getInstance(this).updateSquad(mSquadStreamModel);
           ThumbnailLoader.getInstance(null).release();
           super.onPause();
    }



    @Override
    protected void onDestroy() {
        // The model is null when onCreate finished early for lack of videos.
        if (mSquadStreamModel != null) {
            mSquadStreamModel.removeOnModelChangeListener(this);
            mSquadStreamModel.releaseResources();
        }
        super.onDestroy();
    }

    /**
     * Gives callers the layout that holds the pager, cast to ViewGroup.
     */
    public ViewGroup getVideoContainer() {
        return (ViewGroup)mVideoLayout;
    }
    /**
     * Each page key is the VideoEntryOld itself and its mLayoutView is the page view. The list is
     * the model's own list, so model changes show up after notifyDataSetChanged.
     */
    class VideoPagerAdapter extends PagerAdapter {
        Context mContext;
        ArrayList<VideoEntryOld> mVideoEntries;

        VideoPagerAdapter(Context context, SquadStreamModel squadStreamModel) {
            mContext = context;
            if(squadStreamModel != null) {
                mVideoEntries = squadStreamModel.mVideoEntries;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The entry's view is built on first use and reused afterwards; a view can have only
            // one parent, so it is detached from any old one before being added here.
            ViewGroup layoutView = mVideoEntries.get(position).mLayoutView;
            if (layoutView == null) {
                layoutView = mVideoEntries.get(position).initialize(WatchSquadActivityOld.this, mSquadStreamModel);
            } else if (layoutView.getParent() != null) {
                ((ViewGroup)layoutView.getParent()).removeView(layoutView);
            }
            collection.addView(layoutView);

            // The entry is returned as the page key and matched back to its view in
            // isViewFromObject.
            return mVideoEntries.get(position);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            Log.d(TAG, "destroyItem position:" + position);
            // Removes the entry's view from the pager and releases the entry's resources.
            VideoEntryOld videoEntry = mVideoEntries.get(position);
            collection.removeView(videoEntry.mLayoutView);
            videoEntry.release();
        }

        @Override
        public int getCount() {
            // A null or empty list counts as no pages.
            return mVideoEntries != null && !mVideoEntries.isEmpty() ? mVideoEntries.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page belongs to a key when the view is that entry's layout view; a null key falls
            // back to a plain identity check.
            VideoEntryOld videoEntry = (VideoEntryOld)object;
            if (videoEntry != null) {
                return (view == videoEntry.mLayoutView);
            } else {
                return view == object;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (mVideoEntries != null
                    && mVideoEntries.size() > position) {
                // Pages are titled by channel; a position past the end gets an empty title.
                return mVideoEntries.get(position).mChanelTitle;
            }
            return "";
        }
    }

    /**
     * Reads pairs numbered 0 to 4 and stops at the first missing id, so a gap ends the list. For
     * example, id0=A, time0=12 and id1=B give A at 12000 ms and B at 0. A missing or unparsable
     * time leaves 0 ms. It returns null when there is no bundle or no id0.
     */
    private VideoEntryOld[] parseEntries() {
            Bundle b = getIntent().getBundleExtra(EXTRA_QUERY_STRING_BUNDLE);
            if (b == null) {
                return null;
            }
            ArrayList<VideoEntryOld> videoEntryArrayList = new ArrayList<>();
            String idParam = getString(R.string.param_id);
            String timeParam = getString(R.string.param_time);
            for(int cnt = 0; cnt<5; cnt++) {
                String videoId = b.getString(idParam+cnt);
                if(videoId == null) {
                    break;
                }
                // Parse time in sec
                String timeStr = b.getString(timeParam + cnt);
                int time = 0;
                if (timeStr != null) {
                    try {
                        time = Integer.parseInt(timeStr) * 1000;
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Can't parse timing param t"+ cnt + ":" + timeStr);
                    }
                }
                videoEntryArrayList.add(new VideoEntryOld("", videoId, time));
            }
            int size = videoEntryArrayList.size();
            if (size == 0) {
                return null;
            }
            VideoEntryOld[] entries = new VideoEntryOld[size];
            for(int cc = 0; cc<size; cc++) {
                entries[cc] = videoEntryArrayList.get(cc);
            }
            return entries;

        }

    /**
     * Opens a squad already in storage by its id.
     */
    public static Intent newIntent(Context packageContext, String id) {
        Intent i = new Intent(packageContext, WatchSquadActivityOld.class);
        i.putExtra(EXTRA_SQUAD_ID, id);
        return i;
    }

    /**
     * Opens a new squad built from link parameters; it is stored during onCreate.
     */
    public static Intent newIntent(Context packageContext, Bundle queryStringBundle) {
        Intent i = new Intent(packageContext, WatchSquadActivityOld.class);
        i.putExtra(EXTRA_QUERY_STRING_BUNDLE, queryStringBundle);
        return i;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop(){
       super.onStop();
    }

    /**
     * Playing in landscape hides the controls and system bars. Playing in portrait leaves them as
     * they are. Any other state shows them again.
     */
    public void setStatus(VideoEntryOld.State state) {
        int orientation = getResources().getConfiguration().orientation;
        if (state == VideoEntryOld.State.VIDEO_PLAYING) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hideUI();
            }
        } else {
            showUI();
        }
    }

    private void showUI() {
            showSystemUI();
            mButtonPanel.setVisibility(View.VISIBLE);
            mTabStripView.setVisibility(View.VISIBLE);
            setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    /**
     * Also hides an open synchronization panel along with the buttons and tab strip.
     */
    private void hideUI() {
            hideSystemUI();
            mButtonPanel.setVisibility(View.GONE);
            mTabStripView.setVisibility(View.GONE);
            if (mSynchronizationLayout.getVisibility() == View.VISIBLE) {
                mSynchronizationLayout.setVisibility(View.GONE);
            }
            setStatusBarColor(getResources().getColor(R.color.colorBlack));
    }

    /**
     * The status bar colour is only set from Lollipop on; the translucent flag is cleared and the
     * bar-background flag added because the colour has no effect otherwise.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Created on first call, on the calling thread's looper, and reused afterwards.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    private void hideSystemUI() {
        // Hide the nav bar (sticky immersive where available) and go fullscreen
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // The window fullscreen flag hides the status bar, while the flags above hide the
        // navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Reverses hideSystemUI by clearing both the window flag and the system UI flags.
     */
    private void showSystemUI() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void xhideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        // Hide the nav bar and status bar
        int flags =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // On KitKat and later, non-sticky immersive mode is added to the flags chosen above.
        flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT? flags | View.SYSTEM_UI_FLAG_IMMERSIVE : flags;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Clears only the system UI flags; the window fullscreen flag is left as it is.
     */
    private void xshowSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
    /**
     * Ignores notifications from any other model and always refreshes the pages. When metadata has
     * changed, the title is made first if it is missing and can be made, so the stored squad
     * includes it. Then metadata is saved and shown for each video that has it. The flag is
     * cleared last so later notifications do not store it again.
     */
    @Override
    public void onModelChanged(SquadStreamModel squadStreamModel) {
        if (squadStreamModel == null || !squadStreamModel.equals(mSquadStreamModel)) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        if (mSquadStreamModel.isMetaChanged()) {
            if (mSquadStreamModel.getTitle() == null && mSquadStreamModel.canCreateTitle()) {
                mSquadStreamModel.setTitle(mSquadStreamModel.createTitle());
            }
            SquadsStorage squadMetadataDB = SquadsStorage.getInstance(WatchSquadActivityOld.this);
            squadMetadataDB.updateSquad(mSquadStreamModel);
            Iterator<VideoEntryOld> iterator = mSquadStreamModel.getVideos().iterator();
            while (iterator.hasNext()) {
                VideoEntryOld videoEntry = iterator.next();
                if (videoEntry.getMetadata() != null) {
                    squadMetadataDB.addMetadata(videoEntry.getMetadata());
                    videoEntry.fillMetadataText();
                }
            }
            mSquadStreamModel.isMetaChanged = false;
        }
    }
}
