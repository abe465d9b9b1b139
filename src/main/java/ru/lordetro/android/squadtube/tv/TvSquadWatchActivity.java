/*
 * Plays a squad of several YouTube videos in one embedded player on a TV, with a panel of up to
 * five channel buttons for switching between them. Entries come either from a query-string bundle
 * built by startSquadWatchActivity and newIntent, or from an app link parsed by
 * SquadWatchActivity. They seed a SquadWatchViewModel whose current-video, command and video
 * LiveData streams drive the screen. The inner PlayerController listens to the player, loads or
 * cues the active video and mirrors player state into mActiveVideoState, which both classes share.
 * It reports playing, paused, ended and duration back to the view model, while key presses push
 * the view model's hide deadline forward and reveal the overlay.
 */
package ru.lordetro.android.squadtube.tv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchActivity;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel.VideoStateModel;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModelFactory;
import ru.lordetro.android.squadtube.utils.TimeUtilities;

public class TvSquadWatchActivity extends AppCompatActivity {

    public static String TAG = "vdnh.TvSquadWatchAct";
    /**
     * Added to the current time in onKeyDown to form the hide deadline passed to the view model;
     * for example, a key at time t asks for the UI to hide at t + 3500 ms.
     */
    public static long TV_HIDE_AFTER_TIMEOUT_MILLIS = 3500;

    // Squad data
    private VideoEntry[] mVideoEntries;
    /**
     * Starts null; each current-video change replaces it with a clone of the view model's state,
     * which player callbacks and the seek bar listener then mutate in place.
     */
    private SquadWatchViewModel.VideoStateModel mActiveVideoState;
    /**
     * Holds the value stored under "sst" in the query bundle, which startSquadWatchActivity fills
     * from the squad entry's lastTimeMillis; it stays 0 for app-link launches and is passed as the
     * start position of the first video.
     */
    private int mStartSquadSec = 0;


    //Controllers:
    private SquadWatchViewModel mViewModel;
    /**
     * Final and created with the activity, so it exists before onCreate hands it its views and
     * registers it as a player listener.
     */
    private final PlayerController mPlayerController = new PlayerController();


    //Views:
    private YouTubePlayerView mYouTubePlayerView;
    private ViewGroup mLocalControllerContainerViewGroup;
    private View mLocalCustomPlayerUi;
    private View mChannelsPanel;
    /**
     * Indexed by entry index, not by screen position; see fillControlPanel for how the two differ.
     */
    private View[] mChannelsButtons;
    /**
     * Set by hideUI and cleared by showUI; onKeyDown uses it to make the first key press while
     * hidden reveal the overlay.
     */
    private boolean isUIHidden = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_squad_watch);

        // The bundle extra is set only by newIntent; any other launch is treated as an app link.
        // parseEntries also fills mStartSquadSec as a side effect.
        if (getIntent().getBundleExtra("EXTRA_QUERY_STRING_BUNDLE") != null) {
            mVideoEntries = parseEntries();
        } else {
            mVideoEntries = SquadWatchActivity.parseEntriesFromAppLink(getIntent());
        }
        mChannelsPanel = findViewById(R.id.channels_layout);
        // When the panel itself takes focus, focus is handed on to the button of the currently
        // playing entry.
        mChannelsPanel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setChannelFocus();
            }


            }
        });
        // Must run before observe, because the current-video observer highlights buttons through
        // mChannelsButtons.
        mChannelsButtons = fillControlPanel(mChannelsPanel, mVideoEntries);

        // init player UI
        mYouTubePlayerView = findViewById(R.id.tv_youtube_player_view);
        // Replaces the player's default controls with a transparent layout; the activity's own
        // overlay is then looked up by custom_ui_parent.
        mYouTubePlayerView.inflateCustomPlayerUi(R.layout.transparent_layout);
        getLifecycle().addObserver(mYouTubePlayerView);
        mLocalCustomPlayerUi = findViewById(R.id.custom_ui_parent);
        // Overlay views and their listeners are wired before the controller is registered, so
        // onReady and onStateChange find the seek bar and buttons in place.
        mPlayerController.onCreateCustomUI(mLocalCustomPlayerUi);
        mYouTubePlayerView.addYouTubePlayerListener(mPlayerController);


        // The view model gets its own array object; the VideoEntry objects inside are shared with
        // the activity.
        ViewModelProvider.Factory factory = new SquadWatchViewModelFactory(mVideoEntries.clone());
        mViewModel = new ViewModelProvider(this, factory).get(SquadWatchViewModel.class);
        observe(mViewModel);


        Log.d("fff", "mStartSquadSec:" +mStartSquadSec+" time:"+ TimeUtilities.formatTime(mStartSquadSec));
        // Selects the first entry at the start position; the current-video observer then loads or
        // cues it, or onReady does so if the player is not ready yet.
        mViewModel.setCurrentVideo(mVideoEntries[0].getVideoId(), mStartSquadSec, false);
        mViewModel.setShowUI();
    }

    @Override
    protected void onPause() {
        // The time is read before the player is paused and is saved against the first entry, which
        // stands for the whole squad in the repository.
        int time = mViewModel.getVideoEntryTimeMillis(mVideoEntries[0]);
        Log.d("fff", "millis:" +time+" time:"+ TimeUtilities.formatTime(time));
        if (mPlayerController != null) {
            mPlayerController.pause();
        }
        SquadListRepository.getInstance(this).saveSquadLastTimeFromUI(this, mVideoEntries[0], time);
        super.onPause();
    }

    // Subscribing on data changes
    private void observe(SquadWatchViewModel viewModel) {
        // Only logs the entry count.
        viewModel.getVideos().observe(this, new Observer<VideoEntry[]>() {
            @Override
            public void onChanged(VideoEntry[] entries) {
                Log.d("ddd","Entries:"+entries.length+":");
            }
        });

        // Commands are dispatched by string key; forward and rewind are accepted but trigger no
        // action here.
        viewModel.getCommands().observe(this, new Observer<SquadWatchViewModel.Command>() {
            @Override
            public void onChanged(SquadWatchViewModel.Command command) {
                if ("COMMAND_FORWARD".equals(command.key) ||
                        "COMMAND_REWIND".equals(command.key)) {
                    

                } else if ("COMMAND_SHOW_UI".equals(command.key)) {
                    showUI();
                } else if ("COMMAND_HIDE_UI".equals(command.key)) {
                    hideUI();
                } else if ("COMMAND_SHOW_MESSAGE".equals(command.key)) {
                    // The value of a show-message command is cast to String.
                    Toast.makeText(TvSquadWatchActivity.this, (String) command.value, Toast.LENGTH_LONG).show();
                } else if ("COMMAND_PLAY".equals(command.key)) {
                    mPlayerController.play();
                } else if ("COMMAND_PAUSE".equals(command.key)) {
                    mPlayerController.pause();
                }
            }
        });

        //Handeling the current video change
        viewModel.getCurrentVideo().observe(this, new Observer<SquadWatchViewModel.VideoStateModel>() {
            @Override
            public void onChanged(SquadWatchViewModel.VideoStateModel model) {
                Log.d("ddd "+model.video.getVideoId()," current:"+ model.video.getVideoId()+":"+model.currentMillis);
                mActiveVideoState = model.getClone();
                mPlayerController.loadOrCueVideo();
                int index = getActiveEntityIndex(mActiveVideoState);
                if (index == -1) {
                    return;
                }
                setActiveChannelButton(mChannelsButtons, index);
                mPlayerController.setNewVideo(model);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key, handled or not, moves the hide deadline forward.
        mViewModel.setHideAfterMillis(System.currentTimeMillis() + TV_HIDE_AFTER_TIMEOUT_MILLIS);
        // While hidden, a key first asks the view model to show the UI. Center also toggles
        // playback, and left or right flags the seek bar so the next PlayerController.showUI gives
        // it focus instead of the channel panel.
        if (isUIHidden) {

            mViewModel.setShowUI();
            if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
                if (mPlayerController != null) {
                    mPlayerController.mediaPlayPause();
                }
            } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                mPlayerController.setSeekBarFocused();
            }

        }

        // The media play/pause key toggles playback whether or not the overlay is visible.
        if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
            if (mPlayerController != null) {
                mPlayerController.mediaPlayPause();
            }
        }
        // Passing every key on keeps the default D-pad focus navigation working.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Linear search by video id that returns the first match, or -1 when none matches; the model
     * and its video must be non-null.
     */
    private int getActiveEntityIndex(SquadWatchViewModel.VideoStateModel model) {
        String videoId = model.video.getVideoId();
        int index = -1;
        for (int i=0; i<mVideoEntries.length; i++) {
            if (mVideoEntries[i].getVideoId().equals(videoId)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Maps entries onto five fixed buttons so that the first entry is never in the leftmost slot
     * for 3 to 5 entries. For example, with 3 entries button1 shows entry 2, button2 entry 0,
     * button3 entry 1, and buttons 4 and 5 are hidden because fillButton hides indexes past the
     * end. With 1 or 2 entries the identity order is used and the unused buttons are hidden.
     */
    private View[] fillControlPanel(View controlPanel,VideoEntry[] entries) {
        View[] buttons = new View[entries.length];
        View button1 = controlPanel.findViewById(R.id.channel_button_1);
        View button2 = controlPanel.findViewById(R.id.channel_button_2);
        View button3 = controlPanel.findViewById(R.id.channel_button_3);
        View button4 = controlPanel.findViewById(R.id.cahnnel_button_4);
        View button5 = controlPanel.findViewById(R.id.channel_button_5);

        if (entries.length == 3) {
            //The order is: 3 1 2 4 5
            fillButton(button1, buttons, entries, 2);
            fillButton(button2, buttons, entries, 0);
            fillButton(button3, buttons, entries, 1);
            fillButton(button4, buttons, entries, 3);
            fillButton(button5, buttons, entries, 4);
        } else if (entries.length == 4) {
            //The order is: 4 1 2 3 5
            fillButton(button1, buttons, entries, 3);
            fillButton(button2, buttons, entries, 0);
            fillButton(button3, buttons, entries, 1);
            fillButton(button4, buttons, entries, 2);
            fillButton(button5, buttons, entries, 4);
        } else if(entries.length == 5) {
            //The order is:4 5 1 2 3
            fillButton(button1, buttons, entries, 3);
            fillButton(button2, buttons, entries, 4);
            fillButton(button3, buttons, entries, 0);
            fillButton(button4, buttons, entries, 1);
            fillButton(button5, buttons, entries, 2);
        }
        else {
            //The order is:1 2 3 4 5
            fillButton(button1, buttons, entries, 0);
            fillButton(button2, buttons, entries, 1);
            fillButton(button3, buttons, entries, 2);
            fillButton(button4, buttons, entries, 3);
            fillButton(button5, buttons, entries, 4);
        }

        return buttons;
    }

    /**
     * For an index inside the array, it records the view at that entry index, wires clicks to that
     * index and labels it with the shortened channel title. Otherwise it hides the view. The view
     * must be a Button, and the entry must have metadata.
     */
    private void fillButton(View controlButton, View[] controlButtons, VideoEntry[] videoEntries, int index) {
        if (videoEntries.length > index) {
            controlButtons[index] = controlButton;
            controlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onControlButtonClick(index);
                }
            });
            String title = videoEntries[index].getMetadata().channelTitle;
            title = Author.optimizeChannelTitle(title);
            ((Button)controlButton).setText(title);
        } else {
            controlButton.setVisibility(View.GONE);
        }

    }

    /**
     * Moves focus to the active entry's button and does nothing when the active video is not among
     * the entries.
     */
    public void setChannelFocus() {
        int index = getActiveEntityIndex(mActiveVideoState);
        if (index > -1) {
            setFocusedChannelButton(mChannelsButtons, index);
        }
    }

    /**
     * Clicking the active channel toggles play and pause through the view model, based on the
     * local state. Clicking any other channel asks the view model to switch, and the current-video
     * observer then loads the new video.
     */
    private void onControlButtonClick(int index) {
        if (index < 0 || index >= mVideoEntries.length) {
            Log.w(TAG, "wtf index:"+index);
            return;
        }
        if (index == getActiveEntityIndex(mActiveVideoState)) {
            if (mActiveVideoState.state == VideoStateModel.PlayerState.PAUSED) {
                mViewModel.play();
            } else {
                mViewModel.pause();
            }
        } else {
            mViewModel.setCurrentVideo(mVideoEntries[index].getVideoId());
        }
    }

    /**
     * Marks only the button at the given entry index as selected and clears the rest.
     */
    private void setActiveChannelButton(View[] controlButtons, int position) {
        for (int i =0; i < controlButtons.length; i++) {
            controlButtons[i].setSelected(position == i);
        }
    }

    private void setFocusedChannelButton(View[] controlButtons, int position) {
        controlButtons[position].requestFocus();
    }

    /**
     * When "sst" is absent, Bundle.getInt gives 0, so playback starts from the beginning.
     */
    private VideoEntry[] parseEntries() {
        Bundle b = getIntent().getBundleExtra("EXTRA_QUERY_STRING_BUNDLE");
        if (b == null) return null;

        mStartSquadSec = b.getInt("sst");

        VideoEntry[] entries = Squad.parseEntries(b);
        return entries;
    }


    /**
     * Wraps the bundle under the extra key that onCreate checks to choose bundle parsing over
     * app-link parsing.
     */
    public static Intent newIntent(Context context, Bundle parsedBundle) {
        Intent intent = new Intent(context, TvSquadWatchActivity.class);
        intent.putExtra("EXTRA_QUERY_STRING_BUNDLE", parsedBundle);

        return intent;
    }

    /**
     * Copies every query parameter of the squad URL into the bundle as a string, then adds channel
     * titles as ct0, ct1 and so on. With three entries that have metadata, it adds ct0, ct1 and
     * ct2. Only the first entry's metadata is checked before titles are added. A non-zero saved
     * time is stored as an int under "sst".
     */
    public static void startSquadWatchActivity(Squad squad, Context context) {
        Uri uri = Uri.parse(squad.getSquadUrl());
        Bundle b = new Bundle();
        for (String key : uri.getQueryParameterNames()) {
            b.putString(key, uri.getQueryParameter(key));
        }
        VideoEntry[] videoEntries = squad.getVideoEntries();
        if (videoEntries != null && videoEntries.length > 0) {
            if (videoEntries[0].getMetadata() != null) {
                for (int i = 0; i < videoEntries.length; i++) {
                    b.putString("ct" + i, videoEntries[i].getMetadata().channelTitle);
                }
            }
        }
        if (squad.getSquadEntry() != null &&  squad.getSquadEntry().lastTimeMillis != 0) {
            b.putInt("sst", squad.getSquadEntry().lastTimeMillis);
            Log.d(TAG, "Put start squad time s:" + squad + " e:" + squad.getSquadEntry()+ " t:"+squad.getSquadEntry().lastTimeMillis);
        }
        Intent startIntent = newIntent(context, b);

        context.startActivity(startIntent);
    }

    /**
     * Hides both the channel panel and the player overlay, then records that the UI is hidden so
     * the next key reveals it.
     */
    private void hideUI() {
        mChannelsPanel.setVisibility(View.GONE);
        mPlayerController.hideUI();
        isUIHidden = true;
    }

    /**
     * The panel is made visible before focusing a button, because a GONE view cannot take focus;
     * focus is left alone while the user is scrubbing the seek bar.
     */
    private void showUI() {
        mChannelsPanel.setVisibility(View.VISIBLE);
        if (!mPlayerController.isSeekBarFocused) {
            setChannelFocus();
        }
        mPlayerController.showUI();
        isUIHidden = false;
    }


    /**
     * Player listener that owns the overlay views. It keeps the player and a tracker once onReady
     * fires, turns player states into PLAY or PAUSED on the shared mActiveVideoState and forwards
     * progress to the seek bar and the view model.
     */
    class PlayerController extends AbstractYouTubePlayerListener {
        //Logic

        //Here I know, that the paused player will ignore seek commands
        private boolean isSeekToPermitted = false;
        boolean isYoutubeViewReady;
        /**
         * Wall-clock time of the last videoPlaying report, used to send at most one report per
         * 3000 ms.
         */
        private long lastTimePlayingCalled = 0;
        YouTubePlayer mPlayer;
        YouTubePlayerTracker mTracker;

        final TvSquadWatchActivity getOuterActivity() {
            return TvSquadWatchActivity.this;
        }

        //UI
        private TvSeekBar youTubePlayerSeekBar;
        /**
         * Set by setSeekBarFocused and consumed by the next showUI.
         */
        private boolean mNeedToFocusSeekBar;
        private View mFTButtonPlay;
        private View mButtonPlay;
        private View mButtonPause;
        private View topDumpView;
        private View bottomDumpView;
        private ProgressBar progressbar;
        private View dumpView;
        private boolean isSeekBarFocused;
        /**
         * Playback state captured when the seek bar gains focus, so leaving the seek bar resumes
         * only if the video was playing before.
         */
        private VideoStateModel.PlayerState mSavedState;

        /**
         * The two dim views are looked up on the activity, the rest on the overlay. Focusing the
         * seek bar pauses playback through the view model unless it is already paused, and leaving
         * it restores the saved state. The play and pause buttons start invisible until
         * showPlayPause decides which one applies.
         */
        public void onCreateCustomUI(View localCustomUIView) {
            topDumpView = findViewById(R.id.dumpPauseView);
            bottomDumpView = findViewById(R.id.dumpPauseView2);
            youTubePlayerSeekBar = localCustomUIView.findViewById(R.id.youtube_player_seekbar);
            youTubePlayerSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("ffff", "hasFocus:"+hasFocus+" "+localCustomUIView);
            if (hasFocus) {
                mSavedState = getOuterActivity().mActiveVideoState.state;
                isSeekBarFocused = true;
                if (mActiveVideoState.state != VideoStateModel.PlayerState.PAUSED) {
                    mViewModel.pause();
                }
            } else {
                if (VideoStateModel.PlayerState.PLAY == mSavedState) {
                    mViewModel.play();
                }
                mSavedState = null;
                isSeekBarFocused = false;
            }


            }
        });
            progressbar = localCustomUIView.findViewById(R.id.progressbar);
            dumpView = localCustomUIView.findViewById(R.id.dumpView);
            // First-time play button: it starts playback, hides itself and returns focus to the
            // channel panel.
            mFTButtonPlay = localCustomUIView.findViewById(R.id.firstTimePlay_imageButton);
            mFTButtonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewModel != null) {
                        mViewModel.play();
                        mFTButtonPlay.setVisibility(View.GONE);
                        setChannelFocus();
                    }
                }
            });
            mButtonPlay = localCustomUIView.findViewById(R.id.play_imageButton);
            mButtonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewModel != null) {
                        mViewModel.play();
                    }
                    setChannelFocus();
                }
            });
            mButtonPlay.setVisibility(View.INVISIBLE);
            mButtonPause = localCustomUIView.findViewById(R.id.pause_imageButton);
            mButtonPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewModel != null) {
                        mViewModel.pause();
                    }
                    setChannelFocus();
                }
            });
            mButtonPause.setVisibility(View.INVISIBLE);

        }

        /**
         * Sets the seek bar range in whole seconds. When the duration is not yet known (maxMillis
         * not above currentMillis), the end is one hour past the current position. For example,
         * current 90000 ms with max 0 gives an end of 3690000 ms, so the bar spans 90 to 3690 s.
         */
        private void setNewVideo(SquadWatchViewModel.VideoStateModel model) {
            int end = model.maxMillis > model.currentMillis? model.maxMillis : model.currentMillis+1000*3600;
            youTubePlayerSeekBar.setInitalSeekBar(model.currentMillis/1000, end/1000);
        }

        @Override
        public void onReady(@NonNull YouTubePlayer youTubePlayer) {

            // Creates a paused state at 0 only when no current-video change has arrived before the
            // player became ready.
            if (mActiveVideoState == null) {
                mActiveVideoState = new VideoStateModel();
                mActiveVideoState.currentMillis = 0;
                mActiveVideoState.state = VideoStateModel.PlayerState.PAUSED;
            }

            mPlayer = youTubePlayer;
            mTracker = new YouTubePlayerTracker();
            mPlayer.addListener(mTracker);
            //Here comes from TV seek bar
            youTubePlayerSeekBar.setYoutubePlayerSeekBarListener(new YouTubePlayerSeekBarListener() {
                // Confirming a position truncates v to whole seconds before scaling, so 12.7
                // becomes 12000 ms. It then seeks and plays through the view model and returns
                // focus to the channels.
                @Override
                public void userSelect(float v) {
                    mActiveVideoState.currentMillis = (int)v*1000;
                    mViewModel.seekTo(mActiveVideoState.currentMillis );
                    mViewModel.play();
                    TvSquadWatchActivity.this.setChannelFocus();
                }

                @Override
                public void seekTo(float v) {
                    int millis = ((int)v)*1000;
                    if (millis != mActiveVideoState.currentMillis ) {
                        //Just skip if there's nothing to do
                        mActiveVideoState.currentMillis = millis;
                        mViewModel.seekTo(mActiveVideoState.currentMillis);


                        if (isSeekToPermitted) {
                            mPlayer.seekTo(v);

                        } else {
                            //v in seconds
                            mPlayer.cueVideo(mActiveVideoState.video.getVideoId(), v);
                        }
                    }
                }
            });
            // The seek bar is also registered directly, so it receives player callbacks on its
            // own.
            mPlayer.addListener(youTubePlayerSeekBar);

            isYoutubeViewReady = true;
            Log.d(TAG, "onReady:"+ mActiveVideoState.video.getVideoId()+":"+ mActiveVideoState.currentMillis/1000);

            // Covers the case where the current video arrived before the player existed, when the
            // observer's loadOrCueVideo did nothing.
            loadOrCueVideo();
        }

        @Override
        public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
            // Playing: mark PLAY, drop the spinner and dim view, and allow direct seeks from now
            // on.
            if (state == PlayerConstants.PlayerState.PLAYING) {
                if (mActiveVideoState != null) {
                    mActiveVideoState.state = VideoStateModel.PlayerState.PLAY;
                }
                setProgressBarVisibility(View.GONE);
                bottomDumpView.setVisibility(View.GONE);
                mFTButtonPlay.setVisibility(View.GONE);
                if (!isUIHidden) {
                    showPlayPause(mActiveVideoState);
                }
                isSeekToPermitted = true;
            } else if (state == PlayerConstants.PlayerState.PAUSED) {
                if (mActiveVideoState != null) {
                    mActiveVideoState.state = VideoStateModel.PlayerState.PAUSED;
                }


                if (mViewModel != null) {
                    // The pause position reported is the last one stored locally from
                    // onCurrentSecond or the seek bar.
                    mViewModel.videoPaused(mActiveVideoState.video.getVideoId(), mActiveVideoState.currentMillis);
                }

                setProgressBarVisibility(View.GONE);
                topDumpView.setVisibility(View.VISIBLE);
                bottomDumpView.setVisibility(View.VISIBLE);
                mFTButtonPlay.setVisibility(View.GONE);
                if (!isUIHidden) {
                    showPlayPause(mActiveVideoState);
                }
            } else if (state == PlayerConstants.PlayerState.VIDEO_CUED) {
                Log.d(TAG, "onStateChange set state VIDEO_CUED");
                //Start playback if the model expects the video to play
                if (mActiveVideoState != null &&mActiveVideoState.state == VideoStateModel.PlayerState.PLAY) {
                    // A cued video does not start by itself, so playback is started here when the
                    // local state expects PLAY, for example after seeking while the player was not
                    // yet seekable.
                    if (mPlayer != null && mTracker != null && isYoutubeViewReady) {
                        mPlayer.play();
                        mActiveVideoState.state = VideoStateModel.PlayerState.PLAY;
                    }
                }
                setProgressBarVisibility(View.GONE);
                topDumpView.setVisibility(View.VISIBLE);
                mFTButtonPlay.setVisibility(View.VISIBLE);
                bottomDumpView.setVisibility(View.GONE);
                // Unlike the other states, a cued video shows the play/pause button even when the
                // overlay is hidden.
                showPlayPause(mActiveVideoState);
            } else if (state == PlayerConstants.PlayerState.BUFFERING) {
                setProgressBarVisibility(View.VISIBLE);

                hidePlayPause();

            } else if (state == PlayerConstants.PlayerState.UNSTARTED) {
                setProgressBarVisibility(View.VISIBLE);
                hidePlayPause();

            } else if (state == PlayerConstants.PlayerState.ENDED) {
                setProgressBarVisibility(View.GONE);
                // At the end of a video the whole overlay is hidden, and the view model decides
                // what comes next.
                TvSquadWatchActivity.this.hideUI();

                mViewModel.videoEnded(mActiveVideoState.video.getVideoId());


            }
            Log.w(TAG, "onStateChange: "+ mActiveVideoState.video.getVideoId()+ ":" + state.name()+":"+ mActiveVideoState.currentMillis /1000+":duration "+mTracker.getVideoDuration());
        }

        /**
         * The spinner and its dim backdrop always share one visibility.
         */
        private void setProgressBarVisibility(int visibility) {

            progressbar.setVisibility(visibility);
            dumpView.setVisibility(visibility);

        }

        /**
         * Hides the player part of the overlay; the channel panel is hidden by the activity's
         * hideUI.
         */
        private void hideUI() {
            youTubePlayerSeekBar.setVisibility(View.GONE);
            hidePlayPause();
            topDumpView.setVisibility(View.GONE);
            bottomDumpView.setVisibility(View.GONE);
            mFTButtonPlay.setVisibility(View.GONE);

        }

        /**
         * Play/pause is shown only once a player exists; the seek bar takes focus here if a left
         * or right key arrived while hidden.
         */
        private void showUI() {
            youTubePlayerSeekBar.setVisibility(View.VISIBLE);
            if (mPlayer != null) {
                showPlayPause(mActiveVideoState);
            }
            topDumpView.setVisibility(View.VISIBLE);
            if (mNeedToFocusSeekBar) {
                youTubePlayerSeekBar.requestFocus();
                mNeedToFocusSeekBar = false;
            }
        }

        private void hidePlayPause() {
            mButtonPause.setVisibility(View.INVISIBLE);
            mButtonPlay.setVisibility(View.INVISIBLE);
        }

        /**
         * Shows pause while playing and play otherwise. Both are made non-focusable so D-pad focus
         * moves only between the seek bar and the channel buttons.
         */
        private void showPlayPause(SquadWatchViewModel.VideoStateModel model) {
            if (model == null) return;
            if (model.state == SquadWatchViewModel.VideoStateModel.PlayerState.PLAY) {
                mButtonPlay.setVisibility(View.GONE);
                mButtonPause.setVisibility(View.VISIBLE);
            } else {
                mButtonPause.setVisibility(View.GONE);
                mButtonPlay.setVisibility(View.VISIBLE);
            }
            mButtonPause.setFocusable(false);
            mButtonPlay.setFocusable(false);

        }

        /**
         * Duration arrives in seconds. For example, 212.5 s becomes 212500 ms, giving a seek bar
         * max of 212, and is reported to the view model.
         */
        @Override
        public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float duration) {
            mActiveVideoState.maxMillis = (int) (duration * 1000);
            youTubePlayerSeekBar.getSeekBar().setMax(mActiveVideoState.maxMillis / 1000);
            mViewModel.setMaxMillis(mActiveVideoState.video.getVideoId(), mActiveVideoState.maxMillis);
        }

        @Override
        public void onError(@NonNull YouTubePlayer youTubePlayer ,

        @NonNull PlayerConstants.PlayerError error) {
            Log.e(TAG, "ERROR: "+ error.name());
        }

        @Override
        public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float v) {
            Log.d("fff", "s:"+v);
            // Position 0 updates are dropped entirely.
            if (v == 0) {
                //Zero positions are ignored
                return;
            }
            // The position is stored only while the local state is PLAY, at whole-second
            // precision. Reports are throttled: with lastTimePlayingCalled at 0 the first tick
            // reports, a tick 2000 ms later is skipped and one more than 3000 ms later reports.
            if (mActiveVideoState != null && mActiveVideoState.state == VideoStateModel.PlayerState.PLAY) {
                mActiveVideoState.currentMillis = (int)v*1000;
                if (mViewModel != null) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastTimePlayingCalled > 3000) {
                        lastTimePlayingCalled = currentTime;
                        Log.w(TAG, "videoPlaying: "+ mActiveVideoState.video.getVideoId()+":"+v);
                        mViewModel.videoPlaying(mActiveVideoState.video.getVideoId(), mActiveVideoState.currentMillis);

                    }
                }
            }
            youTubePlayerSeekBar.onCurrentSecond(youTubePlayer, v);
            Log.w(TAG, "onCurrentSecond: "+ mActiveVideoState.video.getVideoId()+":"+v);
        }

        /**
         * Replaces the shared state with a clone and reloads it, but only after the player is
         * ready.
         */
        public void showVideo(VideoStateModel newEntry) {
            mActiveVideoState = newEntry.getClone();
            int time = mActiveVideoState.currentMillis /1000;
            if (isYoutubeViewReady) {
                Log.d(TAG, "seekTo:"+ mActiveVideoState.video.getVideoId()+":"+ time);
                loadOrCueVideo();
                if (mActiveVideoState.state == SquadWatchViewModel.VideoStateModel.PlayerState.PLAY) {
                    Log.d(TAG, "play:"+ mActiveVideoState.video.getVideoId()+":"+ time);
                }
            }
        }

        /**
         * Pauses the player and returns the shared state object itself, not a copy.
         */
        public SquadWatchViewModel.VideoStateModel releaseVideo() {
            if (mPlayer != null) {
                mPlayer.pause();
            }
            return mActiveVideoState;
        }

        /**
         * Before onReady there is no tracker, so the state is returned unchanged and may be null.
         * Afterwards, a playing tracker sets PLAY and its position, and any other tracker state
         * sets PAUSED while keeping the stored position.
         */
        public SquadWatchViewModel.VideoStateModel getVideoState() {

            if (mTracker != null) {
                if (mActiveVideoState == null) {
                    mActiveVideoState = new VideoStateModel();
                }
                if (mTracker.getState() == PlayerConstants.PlayerState.PLAYING) {
                    mActiveVideoState.state = VideoStateModel.PlayerState.PLAY;
                    mActiveVideoState.currentMillis = (int) (mTracker.getCurrentSecond() * 1000);
                } else {
                    //Can be when the video is paused or when loading a new one.
                    Log.d(TAG, "getVideoState set state PAUSED");
                    mActiveVideoState.state = VideoStateModel.PlayerState.PAUSED;
                }
            }
            return mActiveVideoState;
        }

        /**
         * Shifts the position by the given seconds, with negative values rewinding and no
         * clamping. For example, 30000 ms plus 10 gives 40000 ms, then a cue at 40.0 when paused
         * or a load, which starts playback, otherwise.
         */
        public void seekPlus(int seconds) {
            Log.d(TAG, "seekPlus:"+seconds);
            if (mPlayer != null && mActiveVideoState != null) {
                mActiveVideoState.currentMillis += seconds * 1000;
                if (mActiveVideoState.state == SquadWatchViewModel.VideoStateModel.PlayerState.PAUSED) {
                    mPlayer.cueVideo(mActiveVideoState.video.getVideoId(), ((float)mActiveVideoState.currentMillis) / 1000);
                } else {
                    mPlayer.loadVideo(mActiveVideoState.video.getVideoId(),( (float) mActiveVideoState.currentMillis) / 1000);
                }
            }
        }

        /**
         * When the duration is unknown, the bar max falls back to 4 hours (14400 s). Progress
         * comes from the passed state, and direct seeks are disabled until the next PLAYING state.
         */
        public void processState(VideoStateModel videoState) {

            int videoDuration = mActiveVideoState.maxMillis == 0? 4*3600 : mActiveVideoState.maxMillis / 1000;
            youTubePlayerSeekBar.getSeekBar().setMax(videoDuration);
            youTubePlayerSeekBar.getSeekBar().setProgress(videoState.currentMillis/1000);
            isSeekToPermitted = false;
        }

        public void play() {
            if (mPlayer != null) {
                mPlayer.play();
            }
        }

        public void pause() {
            if (mPlayer != null) {
                mPlayer.pause();
            }
        }

        /**
         * Load starts playback and cue does not, so the choice follows the local state. The
         * position is truncated to seconds, so 65400 ms gives 65. The method does nothing until
         * both the player and a state exist.
         */
        private void loadOrCueVideo( ) {
            if (mPlayer != null && mActiveVideoState != null) {
                int time = mActiveVideoState.currentMillis / 1000;
                if (mActiveVideoState.state == SquadWatchViewModel.VideoStateModel.PlayerState.PLAY) {
                    mPlayer.loadVideo(mActiveVideoState.video.getVideoId(), time);
                } else {
                    mPlayer.cueVideo(mActiveVideoState.video.getVideoId(), time);
                }
            }
        }

        /**
         * Toggles from the local state rather than from the player; any state other than PLAY or
         * PAUSED is ignored.
         */
        public void mediaPlayPause() {
            if (mPlayer != null && mActiveVideoState != null) {
                if (mActiveVideoState.state == SquadWatchViewModel.VideoStateModel.PlayerState.PLAY) {
                    mPlayer.pause();
                } else if (mActiveVideoState.state == SquadWatchViewModel.VideoStateModel.PlayerState.PAUSED) {
                    mPlayer.play();
                }
            }
        }

        /**
         * Only records the request; the actual focus change happens in showUI.
         */
        public void setSeekBarFocused() {
            mNeedToFocusSeekBar = true;
        }
    }
}
