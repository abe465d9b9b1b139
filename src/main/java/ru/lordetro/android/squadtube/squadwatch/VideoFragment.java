/*
 * Shows one video in a YouTube player view and keeps it in step with a SquadWatchViewModel shared
 * through the activity. The fragment observes the view model's current video, remote state,
 * commands and playback location, and drives the player through the inner PlayerController. That
 * controller is both the player's event listener and the InitializeListener handed to callers.
 * Player events flow back the other way: state changes, the current second and the duration are
 * copied into mVideoState and reported to the view model. The controller's view fields are bound
 * in onCreateView, and mPlayer exists only between onReady and onDestroyView, so most player calls
 * first check it for null.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.ads.STBillingViewModel;
import ru.lordetro.android.squadtube.googlecast.CastManager;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel.Command;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel.VideoStateModel;
import ru.lordetro.android.squadtube.tv.FocusManager;

public class VideoFragment extends Fragment {
    public static String TAG = "vdnh.VideoFragment";
    /**
     * Values for mViewStatus: onResume sets the active one and onPause the paused one. A cued
     * video auto-plays only while the status is active.
     */
    public static String VIEW_STATUS_ACTIVE = "VIEW_STATUS_ACTIVE";
    public static String VIEW_STATUS_PAUSED = "VIEW_STATUS_PAUSED";

    /**
     * Last state published as the view model's current video, whichever fragment it belongs to.
     * The remote-video observer compares its id with mVideoId.
     */
    private VideoStateModel activeVideo;

    /**
     * Mirrors the billing model's ads-ready value. onResume consumes it, showing ads once and
     * resetting the flag to false.
     */
    private boolean mIsAdsReady = false;
    private String mViewStatus = VIEW_STATUS_PAUSED;

    /**
     * True from the player's onReady until onDestroyView. Both showVideo and the cued-state
     * auto-play require it.
     */
    private boolean isYoutubeViewReady = false;
    /**
     * Wall-clock time of the last videoPlaying report. Starting at 0 lets the first report through
     * at once.
     */
    private long lastTimePlayingCalled = 0;

    /**
     * Id this fragment shows, read from the arguments in onCreate. Commands and view-model states
     * for other ids are ignored or pause this player.
     */
    String mVideoId;
    /**
     * This fragment's own playback state (state, currentMillis, maxMillis). It is replaced from
     * view-model clones and updated by player callbacks.
     */
    VideoStateModel mVideoState;
    private YouTubePlayer mPlayer;

    /**
     * Two inflations of the same controls layout, one for local playback and one for cast
     * playback. The location observer binds PlayerController to one of them.
     */
    private View mLocalCustomPlayerUi;
    private View mRemoteCustomPlayerUi;

    private STBillingViewModel mBillingViewModel;
    private SquadWatchViewModel mSquadWatchViewModel;

    private YouTubePlayerView youTubePlayerView;
    /**
     * Created with the fragment, so it outlives each view. Every onCreateCustomUI call rebinds its
     * view fields.
     */
    private final PlayerController mPlayerController = new PlayerController();
    private PlayerUiController mPlayerUiController;
    /**
     * Records player state and current second for getVideoState. It is attached in onReady and
     * removed in onDestroyView.
     */
    private YouTubePlayerTracker mTracker;

    private ViewGroup mLocalControllerContainerViewGroup;
    private ViewGroup mRemoteControllerContainerViewGroup;


    /**
     * Called from onResume. It delegates to the controller, which rebuilds the focus list from its
     * buttons.
     */
    public void setFocus() {
        if (mPlayerController != null) {
            mPlayerController.setFocus();
        }
    }


    /**
     * Stores the id in the arguments bundle under SquadWatchActivity.VIDEO_ID, where onCreate
     * reads it back. Fragment arguments survive the framework re-creating the fragment.
     */
    public static VideoFragment newInstance(String videoId) {

        Bundle arguments = new Bundle();
        arguments.putString(SquadWatchActivity.VIDEO_ID, videoId);
        VideoFragment instance = new VideoFragment();
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Gives callers the controller, so they can show, release, query or seek this fragment's
     * video.
     */
    public InitializeListener getInitializeListener() {
        return mPlayerController;
    }

    public void processStatus(VideoStateModel status) {
        FragmentActivity activity = this.getActivity();
        if (activity == null || this.isDetached()) {
            return;
        }

        int orientation = this.getResources().getConfiguration().orientation;

        if (VideoStateModel.PlayerState.PLAY == status.state) {

        }
    }


    /**
     * Asks the host to hide its UI. The cast requires the host to be a SquadWatchActivity, and
     * nothing happens once the fragment has no activity or is detached.
     */
    private void hideSystemUI() {
        FragmentActivity activity = this.getActivity();
        if (activity == null || this.isDetached()) {
            return;
        }

        SquadWatchActivity watchActivity = (SquadWatchActivity) activity;

        watchActivity.hideUI();
    }

    /**
     * Mirror of hideSystemUI that asks the same SquadWatchActivity to show its UI, with the same
     * early return.
     */
    private void showSystemUI() {
        FragmentActivity activity = this.getActivity();
        if (activity == null || this.isDetached()) {
            return;
        }

        SquadWatchActivity watchActivity = (SquadWatchActivity) activity;
        watchActivity.showUI();
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment was built through newInstance, so the arguments holding the
        // video id exist.
        this.mVideoId = this.getArguments().getString(SquadWatchActivity.VIDEO_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The transparent custom UI replaces the library's own player controls. The app's controls
        // live in separate containers inflated below.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_view_pager, container, false);
        ((YouTubePlayerView) view.findViewById(R.id.youtube_player_view)).inflateCustomPlayerUi(R.layout.transparent_layout);

        this.youTubePlayerView = view.findViewById(R.id.youtube_player_view);
        mLocalControllerContainerViewGroup = view.findViewById(R.id.local_controller_container_ViewGroup);
        // attachToRoot is true, so inflate returns the container rather than the layout root.
        // onCreateCustomUI then finds the controls by id inside it.
        mLocalCustomPlayerUi = inflater.inflate( R.layout.custom_player_ui, mLocalControllerContainerViewGroup, true);
        // Binds the controller to the local controls now, so its fields are set before any player
        // callback. The location observer may later rebind it.
        mPlayerController.onCreateCustomUI(mLocalCustomPlayerUi);

        mRemoteControllerContainerViewGroup = view.findViewById(R.id.remote_controller_container_ViewGroup);
        // The remote controls are inflated here but bound only when the location becomes REMOTE.
        mRemoteCustomPlayerUi = inflater.inflate( R.layout.custom_player_ui, mRemoteControllerContainerViewGroup, true);


        // The controller receives onReady, state, second and duration events from this view.
        this.youTubePlayerView.addYouTubePlayerListener(mPlayerController);

        // Registers the player view as a lifecycle observer, so the library can react to the
        // fragment's lifecycle events.
        this.getLifecycle().addObserver(this.youTubePlayerView);

        return view;
    }




    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBillingViewModel = STBillingViewModel.createModel(getActivity(), this);

        observeBilling(mBillingViewModel);
        // Scoped to the activity, so every fragment in that activity shares this instance and its
        // LiveData.
        mSquadWatchViewModel = new ViewModelProvider(requireActivity()).get(SquadWatchViewModel.class);
        observe(mSquadWatchViewModel);
    }


    /**
     * Observers use the view lifecycle owner, so they stop with the view and are added again for
     * each new view.
     */
    private void observeBilling(STBillingViewModel viewModel) {
        viewModel.isAdsReady().observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isAdsReady) {
                Log.d(TAG, "isAdsReady:" + isAdsReady);
                mIsAdsReady = isAdsReady;
            }
        });
    }

    /**
     * Wires four LiveData streams to the player. The current video decides which fragment plays,
     * commands toggle the UI or the player, location swaps the control sets, and remote state
     * moves the seek bar.
     */
    private void observe(SquadWatchViewModel viewModel) {
        viewModel.getVideos().observe(this.getViewLifecycleOwner(), new Observer<VideoEntry[]>() {
            @Override
            public void onChanged(VideoEntry[] videoEntries) {
                Log.d("ddd " + mVideoId, "Entries:" + videoEntries.length + ":");
            }
        });

        viewModel.getCurrentVideo().observe(this.getViewLifecycleOwner(), new Observer<VideoStateModel>() {
            @Override
            public void onChanged(VideoStateModel videoStateModel) {
                Log.d("ddd " + mVideoId, "current:" + videoStateModel.video.getVideoId() + ":" + videoStateModel.currentMillis);

                activeVideo = videoStateModel;
                // Another fragment's video became current. Only the state is set to PAUSED and the
                // player paused; currentMillis keeps its last value.
                if (!mVideoId.equals(activeVideo.video.getVideoId())) {
                    if (mVideoState == null) {
                        mVideoState = new VideoStateModel();
                    }
                    mVideoState.state = VideoStateModel.PlayerState.PAUSED;
                    if (mPlayer != null) {
                        mPlayer.pause();
                    }
                } else {
                    // This fragment's video is current. It stores getClone's result, loads or cues
                    // at that position, then resets the skip labels and seek bar. loadOrCueVideo
                    // does nothing until onReady has set mPlayer.
                    mVideoState = videoStateModel.getClone();
                    loadOrCueVideo();

                    if (mPlayerController != null) {
                        mPlayerController.clearControllerView();
                        mPlayerController.processState(mVideoState);
                    }
                }
            }
        });

        // Show and hide commands apply to every fragment. Play and pause apply only when
        // command.value equals this fragment's id.
        viewModel.getCommands().observe(this.getViewLifecycleOwner(), new Observer<Command>() {
            @Override
            public void onChanged(Command command) {
                if ("COMMAND_SHOW_UI".equals(command.key)) {
                    showSystemUI();
                    mPlayerController.showUI();
                } else if ("COMMAND_HIDE_UI".equals(command.key)) {
                    hideSystemUI();
                    mPlayerController.hideUI();
                } else if ("COMMAND_PLAY".equals(command.key)) {
                    if (mVideoId.equals(command.value)) mPlayerController.play();
                } else if ("COMMAND_PAUSE".equals(command.key)) {
                    if (mVideoId.equals(command.value)) mPlayerController.pause();
                }
            }
        });

        // REMOTE hides the player view and local controls and rebinds the controller to the remote
        // controls; any other location does the reverse. Rebinding replaces all of the
        // controller's view fields and click listeners.
        viewModel.getLocation().observe(this.getViewLifecycleOwner(), new Observer<CastManager.PlaybackLocation>() {
            @Override
            public void onChanged(CastManager.PlaybackLocation videoLocation) {
                if (CastManager.PlaybackLocation.REMOTE == videoLocation) {
                    mPlayerController.onCreateCustomUI(mRemoteCustomPlayerUi);
                    mRemoteControllerContainerViewGroup.setVisibility(View.VISIBLE);
                    mRemoteControllerContainerViewGroup.invalidate();
                    youTubePlayerView.setVisibility(View.GONE);
                    youTubePlayerView.invalidate();
                    mLocalControllerContainerViewGroup.setVisibility(View.GONE);
                    mLocalControllerContainerViewGroup.invalidate();
                } else {
                    mPlayerController.onCreateCustomUI(mLocalCustomPlayerUi);
                    mRemoteControllerContainerViewGroup.setVisibility(View.GONE);
                    mRemoteControllerContainerViewGroup.invalidate();
                    youTubePlayerView.setVisibility(View.VISIBLE);
                    youTubePlayerView.invalidate();
                    mLocalControllerContainerViewGroup.setVisibility(View.VISIBLE);
                    mLocalControllerContainerViewGroup.invalidate();
                }
            }
        });


        // Updates only this fragment's copy and the seek bar. Unlike the current-video observer,
        // it does not load or cue the video. It needs activeVideo to have been set by that
        // observer first.
        viewModel.getRemoteVideo().observe(this.getViewLifecycleOwner(), new Observer<VideoStateModel>() {
            @Override
            public void onChanged(VideoStateModel videoStateModel) {
                if (mVideoId.equals(activeVideo.video.getVideoId())) {
                    mVideoState = videoStateModel.getClone();

                    if (mPlayerController != null) {
                        mPlayerController.clearControllerView();
                        mPlayerController.processState(mVideoState);
                    }
                }
            }
        });


    }



    /**
     * Pauses the player whenever the fragment is marked not menu-visible.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        Log.d(TAG, "setMenuVisibility:" + menuVisible + ":" + mVideoId);



        if (!menuVisible) {
            if (mPlayer != null) {
                mPlayer.pause();
            }
        }
    }


    /**
     * When ads became ready, it pauses the player first and clears the flag so one ready signal
     * shows ads once. Only then does it ask the billing model to show them.
     */
    @Override
    public void onResume() {

        super.onResume();
        mViewStatus = VIEW_STATUS_ACTIVE;

        setFocus();


        if (mIsAdsReady) {
            if (mPlayer != null) {
                mPlayer.pause();
            }
            mIsAdsReady = false;
            mBillingViewModel.showAds();
        }
    }


    @Override
    public void onPause() {
        mViewStatus = VIEW_STATUS_PAUSED;

        super.onPause();
    }

    /**
     * Detaches the controller and tracker and drops the player, because the player view goes away
     * with this view. Clearing isYoutubeViewReady stops showVideo from loading until the next
     * onReady.
     */
    @Override
    public void onDestroyView() {
        isYoutubeViewReady = false;

        if (mPlayer != null) {
            if (mPlayerController != null) {
                mPlayer.removeListener(mPlayerController);
            }
            if (mTracker != null) {
                mPlayer.removeListener(mTracker);
                mTracker = null;
            }
            mPlayer.pause();
            mPlayer = null;
        }
        super.onDestroyView();
    }

    /**
     * After onDestroyView mPlayer is normally null already, so this pause runs only if a player is
     * still held.
     */
    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.pause();
        }

        super.onDestroy();
    }


    /**
     * loadVideo starts playback, while cueVideo only prepares the video at the position. Example:
     * currentMillis 95500 with PLAY gives loadVideo(id, 95), because integer division drops the
     * fraction. Nothing happens before onReady or without a state.
     */
    private void loadOrCueVideo() {
        if (mPlayer != null && mVideoState != null) {
            int millis = mVideoState != null ? (mVideoState.currentMillis / 1000) : 0;

            if (VideoStateModel.PlayerState.PLAY == mVideoState.state) {
                mPlayer.loadVideo(mVideoId, millis);
            } else  {
                mPlayer.cueVideo(mVideoId, millis);
            }
        }
    }

    /**
     * Contract used outside the fragment: showVideo hands a state in, releaseVideo and
     * getVideoState take one out, and seekPlus skips by seconds.
     */
    public interface InitializeListener {
        public void showVideo(VideoStateModel videoState);
        public VideoStateModel releaseVideo();
        public VideoStateModel getVideoState();
        public void seekPlus(int seconds);
    }

    /**
     * Bridges player events to mVideoState and the view model, and view-model state to the player
     * and the on-screen controls.
     */
    class PlayerController extends AbstractYouTubePlayerListener implements InitializeListener {
        private ProgressBar progressbar;
        private View dumpView;
        private View mBackground;
        private MySeekBar youTubePlayerSeekBar;

        private View mButtonPlay;
        private View mButtonPause;
        private View mButtonRewind;
        private View mButtonForward;
        private TextView mTextRewind;
        private TextView mTextForward;

        /**
         * Set false by processState after an external position is applied, and true once the
         * player reports PLAYING. While false, a seek-bar drag re-cues the video instead of
         * seeking.
         */
        private boolean isSeekToPermitted = false;

        /**
         * Binds to whichever control set is active, replacing every view field and click listener,
         * so later show and hide calls affect that set only. Play and pause buttons call the view
         * model, not the player.
         */
        public void onCreateCustomUI(View view) {

            View controlsRootView = view.findViewById(R.id.custom_ui_parent);
            controlsRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSquadWatchViewModel.setShowUI();
                }
            });

            youTubePlayerSeekBar = view.findViewById(R.id.youtube_player_seekbar);
            progressbar = view.findViewById(R.id.progressbar);
            dumpView = view.findViewById(R.id.dumpView);

            mTextRewind = view.findViewById(R.id.rewind_textView);
            mTextForward = view.findViewById(R.id.forward_textView);

            mButtonPlay = view.findViewById(R.id.play_imageButton);
            mButtonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSquadWatchViewModel != null) mSquadWatchViewModel.play();
                }
            });
            mButtonPause = view.findViewById(R.id.pause_imageButton);
            mButtonPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSquadWatchViewModel != null) mSquadWatchViewModel.pause();
                }
            });

            mButtonRewind = view.findViewById(R.id.rewind_imageButton);
            mButtonRewind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rewind label accumulates: taps take it from empty to 10, 20, 30. The
                    // forward label is cleared, so only one direction shows a count.
                    if (mSquadWatchViewModel != null) mSquadWatchViewModel.rewind(10);
                    mTextForward.setText("");
                    String text = (String) mTextRewind.getText();
                    if ("".equals(text)) {
                        mTextRewind.setText("10");
                    } else {
                        int secondsAdd = Integer.parseInt(text) + 10;
                        mTextRewind.setText("" + secondsAdd);
                    }
                }
            });
            mButtonForward = view.findViewById(R.id.forward_imageButton);
            mButtonForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "forward");
                    // Mirror of rewind: forward is sent to the view model, the rewind label is
                    // cleared, and the forward label grows by 10 per tap.
                    if (mSquadWatchViewModel != null) mSquadWatchViewModel.forward(10);
                    mTextRewind.setText("");
                    String text = (String) mTextForward.getText();
                    if ("".equals(text)) {
                        mTextForward.setText("10");
                    } else {
                        int secondsAdd = Integer.parseInt(text) + 10;
                        mTextForward.setText("" + secondsAdd);
                    }
                }
            });

        }

        /**
         * On the FocusManager singleton, calls clear, adds play, rewind and forward, then calls
         * setDefaultFocus. The pause button is never added. It uses the buttons of the control set
         * bound last.
         */
        public void setFocus() {
            FocusManager manager = FocusManager.getInstance();
            manager.clear();
            manager.addView(mButtonPlay);
            manager.addView(mButtonRewind);
            manager.addView(mButtonForward);
            FocusManager.getInstance().setDefaultFocus();
        }






        /**
         * Creates a PAUSED state at 0 if none arrived yet. It then stores the player, attaches a
         * tracker and the seek bar as listeners, marks the view ready, and loads or cues the saved
         * position. A state set earlier by showVideo or the observers is used here.
         */
        @Override
        public void onReady(@NonNull YouTubePlayer youTubePlayer) {

            if (mVideoState == null) {
                mVideoState = new VideoStateModel();
                mVideoState.currentMillis = 0;
                mVideoState.state = VideoStateModel.PlayerState.PAUSED;
            }
            mPlayer = youTubePlayer;
            mTracker = new YouTubePlayerTracker();
            mPlayer.addListener(mTracker);
            youTubePlayerSeekBar.setYoutubePlayerSeekBarListener(new YouTubePlayerSeekBarListener() {
                @Override
                public void seekTo(float v) {
                    // The drag position is in seconds and is stored as whole-second millis.
                    // Example: 42.7 stores 42000 and sends seekTo(42000) to the view model, while
                    // the player gets 42.7.
                    mVideoState.currentMillis = ((int) v) * 1000;
                    mSquadWatchViewModel.seekTo(mVideoState.currentMillis);

                    if (isSeekToPermitted) {
                        mPlayer.seekTo(v);
                    } else {
                        mPlayer.cueVideo(mVideoId, v);
                    }
                }
            });
            mPlayer.addListener(youTubePlayerSeekBar);
            isYoutubeViewReady = true;
            Log.d(TAG, "onReady:" + mVideoId + ":" + (mVideoState.currentMillis/1000));

            loadOrCueVideo();
        }

        @Override
        public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
            // PLAYING and PAUSED copy the state into mVideoState and refresh the buttons. PLAYING
            // also permits direct seeks, and PAUSED reports the position to the view model.
            if (state == PlayerConstants.PlayerState.PLAYING) {
                if (mVideoState != null) mVideoState.state = VideoStateModel.PlayerState.PLAY;

                progressbar.setVisibility(View.GONE);
                dumpView.setVisibility(View.GONE);
                showPlayPause(mVideoState);
                this.isSeekToPermitted = true;
            } else if (state == PlayerConstants.PlayerState.PAUSED) {
                if (mVideoState != null) mVideoState.state = VideoStateModel.PlayerState.PAUSED;

                if (mSquadWatchViewModel != null) mSquadWatchViewModel.videoPaused(mVideoId, mVideoState.currentMillis);

                progressbar.setVisibility(View.GONE);
                dumpView.setVisibility(View.GONE);
                showPlayPause(mVideoState);
            } else if (state == PlayerConstants.PlayerState.VIDEO_CUED) {

                Log.d(TAG, "onStateChange set state VIDEO_CUED");
                // A cued video starts only if the stored state wants PLAY, the player and tracker
                // exist, the view is ready and the fragment is resumed. Otherwise it stays cued.
                if (mVideoState != null && mVideoState.state == VideoStateModel.PlayerState.PLAY
                        && mPlayer != null && mTracker != null
                        && isYoutubeViewReady && VIEW_STATUS_ACTIVE.equals(mViewStatus)) {
                    mPlayer.play();
                    mVideoState.state = VideoStateModel.PlayerState.PLAY;
                }

                progressbar.setVisibility(View.GONE);
                dumpView.setVisibility(View.GONE);
                showPlayPause(mVideoState);
            } else if (state == PlayerConstants.PlayerState.BUFFERING) {
                progressbar.setVisibility(View.VISIBLE);
                dumpView.setVisibility(View.VISIBLE);
                hidePlayPause();
            } else if (state == PlayerConstants.PlayerState.UNSTARTED) {
                progressbar.setVisibility(View.VISIBLE);
                dumpView.setVisibility(View.VISIBLE);
                hidePlayPause();
            } else if (state == PlayerConstants.PlayerState.ENDED) {
                progressbar.setVisibility(View.GONE);
                dumpView.setVisibility(View.GONE);
                hideUI();
                mSquadWatchViewModel.videoEnded(mVideoId);
            }

            Log.w(TAG, "onStateChange: " + mVideoId + ":" + state.name() + ":" + (mVideoState.currentMillis/1000) + ":duration "+ mTracker.getVideoDuration());
        }





        /**
         * Resets both skip labels, so the next rewind or forward tap starts again at 10.
         */
        private void clearControllerView() {
            mTextRewind.setText("");
            mTextForward.setText("");
        }

        private void hideUI() {
            this.youTubePlayerSeekBar.setVisibility(View.GONE);
            mButtonRewind.setVisibility(View.GONE);
            mButtonForward.setVisibility(View.GONE);
            mTextForward.setVisibility(View.GONE);
            mTextRewind.setVisibility(View.GONE);
            hidePlayPause();
        }

        private void showUI() {
            this.youTubePlayerSeekBar.setVisibility(View.VISIBLE);
            mButtonRewind.setVisibility(View.VISIBLE);
            mButtonForward.setVisibility(View.VISIBLE);
            mTextForward.setVisibility(View.VISIBLE);
            mTextRewind.setVisibility(View.VISIBLE);
            showPlayPause(mVideoState);
        }

        private void hidePlayPause() {
            this.mButtonPause.setVisibility(View.GONE);
            this.mButtonPlay.setVisibility(View.GONE);
        }

        /**
         * Shows pause while the state is PLAY and play otherwise, then rebuilds the focus list. A
         * null state leaves both buttons unchanged.
         */
        private void showPlayPause(VideoStateModel videoState) {
            if (videoState == null) return;

            if (videoState.state == VideoStateModel.PlayerState.PLAY) {
                mButtonPlay.setVisibility(View.GONE);
                mButtonPause.setVisibility(View.VISIBLE);
            } else {
                mButtonPause.setVisibility(View.GONE);
                mButtonPlay.setVisibility(View.VISIBLE);
            }

            setFocus();
        }

        /**
         * Example: a duration of 212.5 s gives maxMillis 212500 and a seek-bar max of 212, because
         * the seek bar works in whole seconds.
         */
        @Override
        public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float duration) {
            mVideoState.maxMillis = (int) (duration * 1000);

            youTubePlayerSeekBar.getSeekBar().setMax(mVideoState.maxMillis/1000);

            mSquadWatchViewModel.setMaxMillis(mVideoId, mVideoState.maxMillis);
        }

        @Override
        public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) {
            Log.e(TAG, "ERROR: " + error.name());
        }

        /**
         * A zero second is skipped entirely, including the seek-bar update.
         */
        @Override
        public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float second) {
            if (second == 0) return;

            if (mVideoState != null && mVideoState.state == VideoStateModel.PlayerState.PLAY) {
                // The position follows the player only while PLAY. Paused positions stay as set by
                // seeks or the view model.
                mVideoState.currentMillis = ((int) second) * 1000;

                if (mSquadWatchViewModel != null) {
                    long nowTime = System.currentTimeMillis();
                    // Throttles reports to one per 3000 ms. Example: a report at wall time 10000
                    // blocks one at 12500, since 2500 is not above 3000.
                    if (nowTime - lastTimePlayingCalled > 3000) {
                        lastTimePlayingCalled = nowTime;
                        Log.w(TAG, "videoPlaying: " + mVideoId + ":" + second);
                        mSquadWatchViewModel.videoPlaying(mVideoId, mVideoState.currentMillis);
                    }
                }
            }
            youTubePlayerSeekBar.onCurrentSecond(youTubePlayer, second);
            Log.w(TAG, "onCurrentSecond: " + mVideoId + ":" + second);
        }


        ////////////  InitializeListener   //////////////

        @Override
        public void showVideo(VideoStateModel videoState) {
            // Stores getClone's result. The position is loaded now only if the player is ready;
            // otherwise onReady loads it later from mVideoState.
            mVideoState = videoState.getClone();
            int millis = mVideoState.currentMillis / 1000;
            if (isYoutubeViewReady) {
                Log.d(TAG, "seekTo:" + mVideoId + ":" + millis);
                loadOrCueVideo();

                if (mVideoState.state == VideoStateModel.PlayerState.PLAY) {
                    Log.d(TAG, "play:" + mVideoId + ":" + millis);
                }
            }
        }

        /**
         * Pauses the player and returns the field itself, not a copy, so callers share later
         * changes to it.
         */
        @Override
        public VideoStateModel releaseVideo() {
            if (mPlayer != null) {
                mPlayer.pause();
            }
            return mVideoState;
        }

        /**
         * With a tracker attached, PLAYING gives PLAY with the tracker's second in millis (61.25
         * gives 61250). Any other state gives PAUSED and keeps currentMillis. Without a tracker,
         * mVideoState is returned unchanged and may be null.
         */
        @Override
        public VideoStateModel getVideoState() {
            if (mTracker != null) {
                if (mVideoState == null) {
                    mVideoState = new VideoStateModel();
                }

                if (mTracker.getState() == PlayerConstants.PlayerState.PLAYING) {
                    mVideoState.state = VideoStateModel.PlayerState.PLAY;
                    mVideoState.currentMillis = (int) (mTracker.getCurrentSecond() * 1000);
                } else {
                    Log.d(TAG, "getVideoState set state PAUSED");
                    mVideoState.state = VideoStateModel.PlayerState.PAUSED;
                }
            }
            return mVideoState;
        }

        /**
         * Shifts the stored position by seconds, negative to rewind, and re-cues when PAUSED or
         * reloads otherwise. Example: 30000 with seekPlus(-10) gives 20000 and cueVideo at 20.0.
         */
        @Override
        public void seekPlus(int seconds) {
            Log.d(TAG, "seekPlus:" + seconds);
            if (mPlayer != null && mVideoState != null) {
                mVideoState.currentMillis += seconds * 1000;

                if (mVideoState.state == VideoStateModel.PlayerState.PAUSED) {
                    mPlayer.cueVideo(mVideoId, mVideoState.currentMillis / 1000.0f);
                } else {
                    mPlayer.loadVideo(mVideoId, mVideoState.currentMillis / 1000.0f);
                }
            }
        }

        /**
         * The max comes from this fragment's maxMillis, falling back to 60*60*4 = 14400 seconds
         * while it is 0; the progress comes from the given state. Example: maxMillis 0 and
         * currentMillis 90000 give max 14400 and progress 90.
         */
        public void processState(VideoStateModel videoState) {
            int max = mVideoState.maxMillis == 0 ? 60*60*4 :mVideoState.maxMillis / 1000;
            youTubePlayerSeekBar.getSeekBar().setMax(max);
            youTubePlayerSeekBar.getSeekBar().setProgress(videoState.currentMillis / 1000);

            isSeekToPermitted = false;
        }

        /**
         * Used by COMMAND_PLAY. Does nothing before onReady or after onDestroyView.
         */
        public void play() {
            if (mPlayer != null) {
                mPlayer.play();
            }
        }

        /**
         * Used by COMMAND_PAUSE, with the same null guard as play.
         */
        public void pause() {
            if (mPlayer != null) {
                mPlayer.pause();
            }
        }
    }
}
