/*
 * Plays one of several synchronized YouTube videos of a squad in full screen on a TV, with up to
 * five buttons for switching between them. The entries come from an intent bundle built by
 * startSquadWatchActivity or from an app link. They set the button layout and seed
 * SquadWatchViewModel, whose current-video LiveData moves the selection, cues or loads the player
 * and notifies CastManager. The player is initialized in onStart and reports play and pause times
 * back to the view model. onPause saves the squad position and pauses the player, and onStop
 * releases it.
 */
package ru.lordetro.android.squadtube.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.googlecast.CastManager;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchActivity;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModelFactory;
import ru.lordetro.android.squadtube.utils.FullScreenHelper;

public class TvSquadWatchYTPActivity extends FragmentActivity
        implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener,
        YouTubePlayer.PlayerStateChangeListener,
        YouTubePlayer.PlaybackEventListener{

    private Toast mToast;

    private FullScreenHelper mFullScreenHelper;
    /**
     * Filled from the "sst" extra and passed straight to cueVideo as a millisecond position. It
     * stays 0 when the activity is launched from an app link or when the extra is absent.
     */
    private int mStartSquadSec = 0;

    /**
     * Order matters: index 0 is the reference entry for saving squad time and the default first
     * video, and button slots are indexed by entry position.
     */
    VideoEntry[] mVideoEntries;
    /**
     * Indexed by entry position, not by on-screen order; with more than five entries, the slots
     * past the fifth stay null.
     */
    private View[] mControlButtons;

    private SquadWatchViewModel mViewModel;

    /**
     * Null until initialization succeeds and again after onStop. Callers outside the player's own
     * callbacks check it before use.
     */
    private YouTubePlayer player;

    private View mControlPanel;
    private View mShowOnYoutubeButton;
    private View mFullscreenButton;

    public static final String TAG = "vdnh.TvSquadWatchActYTP";

    private View mCastContainerView;

    private boolean isUIshowing = false;
    private boolean mIsFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_squad_watch_ytp);
        mFullScreenHelper = new FullScreenHelper(this);
        mFullScreenHelper.enterFullScreen();

        // The presence of this bundle separates an in-app launch through newIntent from an app
        // link.
        if (getIntent().getBundleExtra("EXTRA_QUERY_STRING_BUNDLE") != null) {
            mVideoEntries = parseEntries();
        } else {
            // parse app link
            mVideoEntries = SquadWatchActivity.parseEntriesFromAppLink(getIntent());
        }

        mControlButtons = fillControlPanel(mVideoEntries);
        mCastContainerView = findViewById(R.id.cast_container_layout);

        // The factory gets a shallow copy of the array, so the view model and the activity hold
        // different arrays of the same entries. ViewModelProvider keeps the same view model across
        // configuration changes.
        mViewModel = new ViewModelProvider(this, new SquadWatchViewModelFactory(mVideoEntries.clone())).get(SquadWatchViewModel.class);

        observe(mViewModel);

        // A tap on the overlay shows the panel and immediately asks the view model to hide it
        // again after a delay.
        findViewById(R.id.touch_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUI();
                mViewModel.hideUIWithDelay();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TvSquadWatchYTPActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Initialization runs on every start because onStop releases the player; success or
        // failure arrives later through the OnInitializedListener callbacks below.
        YouTubePlayerFragment playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);

        playerFragment.initialize("YOUR_YOUTUBE_API_KEY" , this);

        // Необходимо для сохранения фрагмента при повороте экрана
        playerFragment.setRetainInstance(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFullScreenHelper.enterFullScreen(true);
    }

    @Override
    protected void onPause() {
        // The current time is handed to the view model before the player is paused. Without a view
        // model, the player is only paused.
        if (player != null && mViewModel != null) {
            mViewModel.videoPaused(player.getCurrentTimeMillis());

            if (mViewModel.getCurrentVideo() != null) {
                SquadWatchViewModel.VideoStateModel videoStateModel;
                videoStateModel = mViewModel.getCurrentVideo().getValue();
                // Converts the player position onto the first entry's timeline before saving it,
                // one second back: currentMillis + (first entry's shift - this video's shift) -
                // 1000. For example, with shifts 2000 (first) and 5000 and a position of 10000, it
                // saves 6000.
                if (videoStateModel != null) {
                    // shift the current video time onto the squad timeline
                    int padding = mVideoEntries[0].getShift();
                    int paddingPassed = videoStateModel.video.getShift();
                    int squadMillis = videoStateModel.currentMillis + (padding - paddingPassed) - 1000;
                    // можем упереться в минус
                    if (squadMillis < 0) {
                        // Clamps at zero. For example, with a first-entry shift of 2000, this
                        // video's shift of 5000 and a position of 2500, the result is 2500 + (2000
                        // - 5000) - 1000 = -1500, which is stored as 0.
                        squadMillis = 0;
                    }

                    if (videoStateModel != null) {
                        Log.d(TAG, "onPause save squad time");
                        // Stored against the first entry, which stands for the whole squad.
                        SquadListRepository.getInstance(this).saveSquadLastTimeFromUI(this, mVideoEntries[0], squadMillis);
                    }
                }

            }

            player.pause();
        } else if (player != null) {
            player.pause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Clearing the field makes onPause, showUI, button clicks and setActiveVideo skip the
        // player until the next onStart initializes a new one.
        if (player != null) {
            player.pause();
            player.release();
            player = null;
        }

        super.onStop();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        player = youTubePlayer;
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
        player.setOnFullscreenListener(this);
        player.setPlaybackEventListener(this);
        player.setPlayerStateChangeListener(this);

        // A restored player keeps its own video and position, so nothing is cued again.
        if (!wasRestored) {
            if (mViewModel != null && mViewModel.getCurrentVideo() != null
                    && mViewModel.getCurrentVideo().getValue() != null) {
                // we have cached current video
                SquadWatchViewModel.VideoStateModel videoStateModel = mViewModel.getCurrentVideo().getValue();
                String observedVideoId = videoStateModel.video.getVideoId();
                // Falls back to the first button when the cached video id is not among the
                // entries.
                int index = 0;
                for (int i = 0; i < mVideoEntries.length; i++) {
                    if (observedVideoId.equals(mVideoEntries[i].getVideoId())) {
                        index = i;
                        break;
                    }
                }
                // cueVideo prepares the video at the given millisecond without starting playback.
                player.cueVideo(observedVideoId, videoStateModel.currentMillis);
                setActiveControlButton(mControlButtons, index);
            } else {
                // starting player from scratch
                mViewModel.setCurrentVideo(mVideoEntries[0].getVideoId(), mStartSquadSec, false);
                player.cueVideo(mVideoEntries[0].getVideoId(), mStartSquadSec);
                setActiveControlButton(mControlButtons, 0);
            }

        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Log.e(TAG, "provider" + provider + " youTubeInitializationResult" + youTubeInitializationResult);
    }

    private View[] fillControlPanel(VideoEntry[] videoEntries) {
        // Per entry count: with 3 entries, buttons 1 to 3 show entries 2, 0 and 1, and buttons 4
        // and 5 hide. With 4, they show entries 3, 0, 1 and 2, and button 5 hides. With 5, they
        // show entries 3, 4, 0, 1 and 2. Any other count maps button n to entry n-1 and hides
        // buttons past the last entry.
        mControlPanel = findViewById(R.id.channels_layout);

        View[] controlButtons = new View[videoEntries.length];

        View cb1 = mControlPanel.findViewById(R.id.channel_button_1);
        View cb2 = mControlPanel.findViewById(R.id.channel_button_2);
        View cb3 = mControlPanel.findViewById(R.id.channel_button_3);
        View cb4 = mControlPanel.findViewById(R.id.cahnnel_button_4);
        View cb5 = mControlPanel.findViewById(R.id.channel_button_5);

        if (videoEntries.length == 3) {
            fillButton(cb1, controlButtons, videoEntries, 2);
            fillButton(cb2, controlButtons, videoEntries, 0);
            fillButton(cb3, controlButtons, videoEntries, 1);
            fillButton(cb4, controlButtons, videoEntries, 3);
            fillButton(cb5, controlButtons, videoEntries, 4);
        } else if (videoEntries.length == 4) {
            fillButton(cb1, controlButtons, videoEntries, 3);
            fillButton(cb2, controlButtons, videoEntries, 0);
            fillButton(cb3, controlButtons, videoEntries, 1);
            fillButton(cb4, controlButtons, videoEntries, 2);
            fillButton(cb5, controlButtons, videoEntries, 4);
        } else if (videoEntries.length == 5) {
            fillButton(cb1, controlButtons, videoEntries, 3);
            fillButton(cb2, controlButtons, videoEntries, 4);
            fillButton(cb3, controlButtons, videoEntries, 0);
            fillButton(cb4, controlButtons, videoEntries, 1);
            fillButton(cb5, controlButtons, videoEntries, 2);
        } else {
            fillButton(cb1, controlButtons, videoEntries, 0);
            fillButton(cb2, controlButtons, videoEntries, 1);
            fillButton(cb3, controlButtons, videoEntries, 2);
            fillButton(cb4, controlButtons, videoEntries, 3);
            fillButton(cb5, controlButtons, videoEntries, 4);
        }

        return controlButtons;
    }

    private void fillButton(final View controlButton, final View[] controlButtons, VideoEntry[] videoEntries, final int index){
        // An out-of-range index sets the button to GONE, so it takes no space or focus. Otherwise
        // the view must be a Button and the entry must carry metadata for the title.
        if (videoEntries.length > index) {
            controlButtons[index] = controlButton;
            controlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onControlButtonClick(index);
                }
            });

            String channelTitle = Author.optimizeChannelTitle(videoEntries[index].getMetadata().channelTitle);

            ((Button)controlButton).setText(channelTitle);
        } else {
            controlButton.setVisibility(View.GONE);
        }
    }

    private void onControlButtonClick(int entityIndex) {
        // Indexes outside the entries are ignored. The current player time is stored before
        // switching, so the view model holds the position at the moment of the switch, and the
        // panel is then scheduled to hide.
        if (entityIndex < mVideoEntries.length && entityIndex >=0) {
            if (player != null) mViewModel.setMillis(player.getCurrentTimeMillis());
            mViewModel.setCurrentVideo(mVideoEntries[entityIndex].getVideoId());
            mViewModel.hideUIWithDelay();
            Log.d(TAG, "onControlButtonClick:"+entityIndex);
        }
    }

    private VideoEntry[] parseEntries() {
        Intent intent = getIntent();
        Bundle queryBundle = intent.getBundleExtra("EXTRA_QUERY_STRING_BUNDLE");

        // Returns null only when the bundle is missing, and onCreate calls this only when the
        // bundle exists.
        if (queryBundle == null) return null;

        // getInt gives 0 when "sst" is missing.
        mStartSquadSec = queryBundle.getInt("sst");

        VideoEntry[] videoEntries = Squad.parseEntries(queryBundle);

        return videoEntries;
    }

    public static void startSquadWatchActivity(Squad squad, Context context) {
        Uri uri = Uri.parse(squad.getSquadUrl());

        Bundle queryBundle = new Bundle();
        // Every query parameter of the squad URL is copied into the bundle as a string.
        for (String key: uri.getQueryParameterNames()) {
            queryBundle.putString(key, uri.getQueryParameter(key));
        }

        VideoEntry[] videoEntries = squad.getVideoEntries();
        if (videoEntries != null && videoEntries.length > 0) {

            // Channel titles are added as "ct0", "ct1" and so on, but only when the first entry
            // has metadata; the loop then reads each entry's metadata.
            if (videoEntries[0].getMetadata() != null) {
                for (int i = 0; i < videoEntries.length; i++) {
                    queryBundle.putString("ct" + i, videoEntries[i].getMetadata().channelTitle);
                }
            }
        }

        // The saved squad time goes under "sst" as an int, and only when it is non-zero, so a
        // squad that was never watched starts at 0.
        if (squad.getSquadEntry() != null && squad.getSquadEntry().lastTimeMillis != 0) {
            queryBundle.putInt("sst", squad.getSquadEntry().lastTimeMillis);
            Log.d(TAG, "Put start squad time s:" + squad + " e:" + squad.getSquadEntry() + " t:" + squad.getSquadEntry().lastTimeMillis);
        }

        context.startActivity(TvSquadWatchYTPActivity.newIntent(context, queryBundle));
    }

    public static Intent newIntent(Context context, Bundle queryStringBundle) {
        Intent i = new Intent(context, TvSquadWatchYTPActivity.class);
        i.putExtra("EXTRA_QUERY_STRING_BUNDLE", queryStringBundle);

        return i;
    }

    private void observe(SquadWatchViewModel viewModel) {
        viewModel.getVideos().observe(this, new Observer<VideoEntry[]>() {
            @Override
            public void onChanged(VideoEntry[] videoEntries) {
                Log.d("ddd", "Entries:"+videoEntries.length+":");
            }
        });

        viewModel.getCommands().observe(this, new Observer<SquadWatchViewModel.Command>() {
            @Override
            public void onChanged(SquadWatchViewModel.Command command) {
                // Forward and rewind only show a toast here; the value must be an Integer.
                if ("COMMAND_FORWARD".equals(command.key)
                        || "COMMAND_REWIND".equals(command.key)) {
                    int seekSec = ((Integer)command.value)/10;
                    toastSeek(seekSec);
                }else if ("COMMAND_SHOW_UI".equals(command.key)) {
                    isUIshowing = true;
                    showUI();

                } else if ("COMMAND_HIDE_UI".equals(command.key)) {
                    isUIshowing = false;
                    hideUI();
                }
                // Each command, including those not handled above, is also forwarded to
                // CastManager.
                CastManager.getInstance().process(command);
            }
        });

        viewModel.getCurrentVideo().observe(this, new Observer<SquadWatchViewModel.VideoStateModel>() {
            @Override
            public void onChanged(SquadWatchViewModel.VideoStateModel videoStateModel) {

                String observedVideoId = videoStateModel.video.getVideoId();

                // An id not among the entries changes nothing: no selection, no player call and
                // nothing sent to CastManager.
                int index = -1;

                for (int i=0; i<mVideoEntries.length; i++) {
                    if (mVideoEntries[i].getVideoId().equals(observedVideoId)) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) return;

                setActiveControlButton(mControlButtons, index);
                setActiveVideo(videoStateModel);
                CastManager.getInstance().process(videoStateModel);

            }
        });
    }

    private void setActiveVideo(SquadWatchViewModel.VideoStateModel videoStateModel) {
        // Without a player, onInitializationSuccess cues the current video itself.
        if (videoStateModel == null || player == null) return;

        int time = videoStateModel.currentMillis;
        String videoId = videoStateModel.video.getVideoId();

        // The PLAY state uses loadVideo, which starts playback at the given time; any other state
        // uses cueVideo, which only prepares the video.
        if (SquadWatchViewModel.VideoStateModel.PlayerState.PLAY
                == videoStateModel.state) {
            player.loadVideo(videoId, time);
        } else {
            player.cueVideo(videoId, time);
        }

    }

    /**
     * Takes the player out of fullscreen so the panel and cast container are visible over it.
     */
    public void showUI() {
        mCastContainerView.setVisibility(View.VISIBLE);
        mControlPanel.setVisibility(View.VISIBLE);
        if (player != null) {
            player.setFullscreen(false);
        }
    }

    /**
     * Hiding both views and re-entering immersive mode restores the full-screen look.
     */
    public void hideUI() {
        mCastContainerView.setVisibility(View.GONE);
        mControlPanel.setVisibility(View.GONE);
        mFullScreenHelper.enterFullScreen();
    }

    private void toastSeek(int seekSec) {

        String message = "";

        // The shown number is the command value truncated toward zero to a multiple of ten: 25
        // becomes 2 and then "+20 сек", -25 becomes -2 and then "-20 сек", and 0 gives "0 сек"
        // with no plus sign.
        int seekMillis = seekSec*10;

        if (seekMillis > 0) {
            message = "+" + seekMillis + " сек";
        } else {
            message = seekMillis + " сек";
        }

        // One Toast is reused, so repeated seeks replace its text instead of queuing new toasts.
        if (mToast == null) {
            mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(message);
        }

        mToast.show();
    }

    /**
     * Selects the button at the given index and deselects the others; every slot in the array must
     * be filled.
     */
    private void setActiveControlButton(View[] controlButtons, int index) {
        for (int i=0; i<controlButtons.length; i++) {
            controlButtons[i].setSelected(i == index);
        }
    }

    @Override
    public void onFullscreen(boolean b) {
        mIsFullscreen = b;

        // Entering the player's fullscreen hides the panel, and leaving it shows the panel again.
        if (b) {
            hideUI();
        } else {
            showUI();
        }
    }

    @Override
    public void onAdStarted() {
        Log.d(TAG, "onAdStarted player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
    }

    @Override
    public void onBuffering(boolean b) {

    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "onPlaying player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        mViewModel.videoPlaying(player.getCurrentTimeMillis());
        // The automatic hiding of the panel is scheduled only in landscape; in other orientations
        // it stays visible until hidden by other means.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            mViewModel.hideUIWithDelay();
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        // Pausing from the player's own controls also reports the time, so the view model's state
        // follows the player.
        mViewModel.videoPaused(player.getCurrentTimeMillis());
    }

    /**
     * The remaining playback events need no handling and only satisfy PlaybackEventListener.
     */
    @Override
    public void onStopped() {

    }

    @Override
    public void onVideoEnded() {

    }

    @Override
    public void onSeekTo(int i) {

    }

    /**
     * Loading, load completion, video end and errors are likewise left without action for
     * PlayerStateChangeListener.
     */
    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }

}
