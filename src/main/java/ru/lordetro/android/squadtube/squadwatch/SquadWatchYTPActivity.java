/*
 * Plays a squad of several YouTube videos on one screen, switching between them with up to five
 * channel buttons. A SquadWatchViewModel holds the current video, its position and its player
 * state. Entries come from a query-string bundle built by startSquadWatchActivity, or from an app
 * link intent when that bundle is absent. onCreate builds the buttons and view models, onStart
 * initializes the YouTubePlayerFragment, and onInitializationSuccess cues a video. After that,
 * player callbacks report positions to the view model, and its LiveData drives the player, button
 * selection, control visibility and CastManager. onPause saves the position against the first
 * entry, and onResume shows an ad when billing has flagged one as ready.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import java.util.Set;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.ads.STBillingViewModel;
import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.googlecast.CastManager;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.utils.FullScreenHelper;

/**
 * Acts as the listener for player initialization, fullscreen, state and playback events;
 * onInitializationSuccess registers the last three on each new player.
 */
public class  SquadWatchYTPActivity extends FragmentActivity implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener,YouTubePlayer.PlayerStateChangeListener,
        YouTubePlayer.PlaybackEventListener {
    public static final String TAG = "vdnh.SquadWatchActivYTP";
    private static final String EXTRA_QUERY_STRING_BUNDLE = "EXTRA_QUERY_STRING_BUNDLE";


    private YouTubePlayer player;
    private SquadWatchViewModel mViewModel;
    private STBillingViewModel mBillingViewModel;
    /**
     * The order of this array defines the control button indexes; entry 0 is the one whose
     * timeline the saved squad time uses.
     */
    VideoEntry[] mVideoEntries;


    /**
     * Indexed by entry index, not by on-screen position, so the array length equals the entry
     * count.
     */
    private View[] mControlButtons;
    /**
     * Read from the "sst" key, where startSquadWatchActivity stores lastTimeMillis; it is passed
     * to cueVideo as a millisecond offset.
     */
    private int mStartSquadSec = 0;
    private View mControlPanel;
    private View mCastContainerView;

    private boolean isUIshowing = false;

    private FullScreenHelper mFullScreenHelper;


    private Toast mToast;
    private View mFullscreenButton;
    private View mShowOnYoutubeButton;
    private boolean mIsFullscreen = false;
    /**
     * Last known content position, kept so that a button press during an ad uses the position from
     * before the ad rather than the ad's own time.
     */
    private int mLastMillis = 0;
    /**
     * Set only by onAdStarted; cleared by the other state callbacks and by onControlButtonClick
     * when it consumes the ad position.
     */
    boolean isAdsStarted = false;
    /**
     * Mirrors the billing LiveData and is consumed once in onResume.
     */
    private boolean mIsAdsReady = false;


    /******************* life cycle ******************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_squad_watch_ytp);
        mFullScreenHelper = new FullScreenHelper(this);
        mFullScreenHelper.enterFullScreen();

        // The bundle extra is present only for intents built by newIntent; any other launch is
        // treated as an app link.
        if( null != getIntent().getBundleExtra( EXTRA_QUERY_STRING_BUNDLE )) {
            mVideoEntries = parseEntries();
        }
        else{
            mVideoEntries = SquadWatchActivity.parseEntriesFromAppLink(getIntent());
        }

        mControlButtons = fillControlPanel(mVideoEntries);

        mCastContainerView = findViewById(R.id.cast_container_layout);

        // A ViewModelProvider-scoped model keeps the current video across rotation, which lets
        // onInitializationSuccess resume it; the factory gets a shallow copy of the entry array.
        mViewModel = new ViewModelProvider(this, new SquadWatchViewModelFactory(mVideoEntries.clone())).get(SquadWatchViewModel.class);
        observe(mViewModel);

        mBillingViewModel = STBillingViewModel.createModel(this, this);
        observeBilling(mBillingViewModel);

        View t = findViewById( R.id.touch_helper);
        // A tap shows the controls and schedules them to hide again; in fullscreen it also
        // re-requests user landscape.
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsFullscreen) {
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
                showUI();
                mViewModel.hideUIWithDelay();
            }
        });

        View back = findViewById( R.id.back_button );
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
        // Runs on every start because onStop releases the player; the result arrives in
        // onInitializationSuccess or onInitializationFailure.
        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
        youTubePlayerFragment.setRetainInstance(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFullScreenHelper.enterFullScreen(true);
        // Pauses the player and clears the flag before showing the ad, so one ready signal leads
        // to exactly one ad.
        if(mIsAdsReady) {
            if(null != player) {
                player.pause();
            }
            mIsAdsReady = false;
            mBillingViewModel.showAds();
        }
    }

    @Override
    protected void onPause() {
        if(null != player && null != mViewModel) {
            // Records the paused position in the view model first, so the getCurrentVideo value
            // read next carries it.
            mViewModel.videoPaused( player.getCurrentTimeMillis() );
            if(null != mViewModel.getCurrentVideo() && mViewModel.getCurrentVideo().getValue() != null) {
                SquadWatchViewModel.VideoStateModel vs = mViewModel.getCurrentVideo().getValue();
                if(null != vs) {
                    int firstEntryShift = mVideoEntries[0].getShift();
                    int currentEntryShift = vs.video.getShift();
                    // Worked example for the shift from the first entry: currentMillis 10000,
                    // current entry shift 500 and first entry shift 200 give 10000 - 300 - 1000 =
                    // 8700, one second back. This puts the saved position on the first entry's
                    // timeline, which is the one the squad time is stored against.
                    int shiftedSessionTimeInSeconds = vs.currentMillis + (firstEntryShift - currentEntryShift) - 1000;
                    // A position near the start of an entry with a larger shift can go negative
                    // after the shift, so it is clamped to 0.
                    if (shiftedSessionTimeInSeconds < 0) {
                        shiftedSessionTimeInSeconds = 0;
                    }
                    if(null != vs) {
                        Log.d(TAG, "onPause save squad time");
                        // Stored through the repository against the first entry, which is what the
                        // shift arithmetic above targets.
                        SquadListRepository.getInstance( this ).saveSquadLastTimeFromUI( this, mVideoEntries[0], shiftedSessionTimeInSeconds);
                    }
                }
            }
        }
        if(null != player) {
            player.pause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if(null != player) {
            player.pause();
            // After release the reference is nulled, so onPause, onResume and setActiveVideo skip
            // player calls until the next initialization.
            player.release();
            player = null;
        }
        super.onStop();

    }

    /******************* player and call backs *******************************************************/

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {

        this.player = youTubePlayer;
        this.player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        this.player.setOnFullscreenListener(this);
        this.player.setPlaybackEventListener(this);
        this.player.setPlayerStateChangeListener(this);

        // The flag is the API's wasRestored; when true, the player restored its own video and
        // position, so nothing is cued.
        if(b) {
            return;
        }
        // If the view model already has a current video, for example after stop and start or a
        // rotation, that video is cued at its stored millis; the button index falls back to 0 when
        // the ID is not among the entries.
        if( null != mViewModel && mViewModel.getCurrentVideo() != null &&
                mViewModel.getCurrentVideo().getValue() != null ) {
            SquadWatchViewModel.VideoStateModel vs = mViewModel.getCurrentVideo().getValue();
            String videoId = vs.video.getVideoId();
            int selectedButtonIndex = 0;
            for( int i = 0; i < mVideoEntries.length; i++ ) {
                if( videoId.equals( mVideoEntries[i].getVideoId() )) {
                    selectedButtonIndex = i;
                    break;
                }
            }
            this.player.cueVideo( videoId, vs.currentMillis );
            setActiveControlButton( mControlButtons, selectedButtonIndex );
        }
        else {
            // First launch: the first entry is cued at the saved squad time, or at 0 when the
            // bundle had no "sst".
            mViewModel.setCurrentVideo(mVideoEntries[0].getVideoId(), mStartSquadSec, false);
            this.player.cueVideo( mVideoEntries[0].getVideoId(), mStartSquadSec );

            setActiveControlButton( mControlButtons, 0 );
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {


    }
    /******************* control panel ***************************************************************/

    private View[] fillControlPanel(VideoEntry[] vids) {
        // Maps the five fixed button views to entry indexes by entry count. With 3 entries,
        // buttons 1 to 3 show entries 2, 0 and 1, while buttons 4 and 5 ask for indexes 3 and 4
        // and are hidden. With 4 entries the order is 3, 0, 1, 2 and button 5 is hidden. With 5 it
        // is 3, 4, 0, 1, 2. Any other count uses the identity order, hiding buttons past the
        // count.
        mControlPanel = findViewById( R.id.channels_layout );
        View[] controls = new View[vids.length];
        View cbutt1 = mControlPanel.findViewById(R.id.channel_button_1);
        View cbutt2 = mControlPanel.findViewById(R.id.channel_button_2);
        View cbutt3 = mControlPanel.findViewById(R.id.channel_button_3);
        View cbutt4 = mControlPanel.findViewById(R.id.cahnnel_button_4);
        View cbutt5 = mControlPanel.findViewById(R.id.channel_button_5);
        if( vids.length == 3) {
            fillButton( cbutt1, controls, vids, 2 );
            fillButton( cbutt2, controls, vids, 0 );
            fillButton( cbutt3, controls, vids, 1 );
            fillButton( cbutt4, controls, vids, 3 );
            fillButton( cbutt5, controls, vids, 4 );
        }
        else if(vids.length == 4) {
            fillButton( cbutt1, controls, vids, 3 );
            fillButton( cbutt2, controls, vids, 0 );
            fillButton( cbutt3, controls, vids, 1 );
            fillButton( cbutt4, controls, vids, 2 );
            fillButton( cbutt5, controls, vids, 4 );
        }
        else if( vids.length == 5) {
            fillButton( cbutt1, controls, vids, 3 );
            fillButton( cbutt2, controls, vids, 4 );
            fillButton( cbutt3, controls, vids, 0 );
            fillButton( cbutt4, controls, vids, 1 );
            fillButton( cbutt5, controls, vids, 2 );
        }
        else {
            fillButton( cbutt1, controls, vids, 0 );
            fillButton( cbutt2, controls, vids, 1 );
            fillButton( cbutt3, controls, vids, 2 );
            fillButton( cbutt4, controls, vids, 3 );
            fillButton( cbutt5, controls, vids, 4 );
        }
        return controls;
    }

    /**
     * Storing the view at controls[i] lets setActiveControlButton select by entry index whatever
     * the button's position on screen; the click handler passes the same i.
     */
    private void fillButton(View button, View[] controls, VideoEntry[] vids, int i) {
        if( vids.length > i ) {
            controls[i] = button;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlButtonClick( i );
                }
            });
            // set text
            String channelTitle = vids[i].getMetadata().channelTitle;
            channelTitle = Author.optimizeChannelTitle( channelTitle );
            ((Button) button).setText(channelTitle);

        }
        else {
            button.setVisibility(View.GONE);
        }
    }

    private void onControlButtonClick( int entityIndex ) {
        if ( entityIndex < mVideoEntries.length && entityIndex >= 0) {
            // The position is read before switching; without a player it counts as 0.
            int p = player != null ? player.getCurrentTimeMillis() : 0;
            // With no ad, a positive position is stored in the view model before the switch.
            // During an ad, the player reports ad time, so mLastMillis is used instead and the ad
            // flag is cleared. At position 0 with no ad, nothing is stored.
            if(p > 0 && !isAdsStarted) {
                mViewModel.setMillis( p );
            }
            else if(isAdsStarted){
                mViewModel.setMillis( mLastMillis );
                isAdsStarted = false;
            }
            mViewModel.setCurrentVideo( mVideoEntries[entityIndex].getVideoId() );
            mViewModel.hideUIWithDelay();

            Log.d(TAG, "onControlButtonClick:" + entityIndex);

        }
    }


    /******************* start activity **************************************************************/

    private VideoEntry[] parseEntries() {

        Intent i = getIntent();
        Bundle b = i.getBundleExtra(EXTRA_QUERY_STRING_BUNDLE);
        // The caller checks for this bundle first, so this branch returns null only if the extra
        // disappears in between.
        if(null == b) {
            return null;
        }
        // Bundle.getInt returns 0 when "sst" is absent, which cues the first video from its start.
        mStartSquadSec = b.getInt("sst");
        return Squad.parseEntries(b);
    }


    /**
     * Copies every URL query parameter as a string, then adds "ct0", "ct1" and so on for channel
     * titles, and "sst" for the last squad time.
     */
    public static void startSquadWatchActivity( Squad squad, Context context ) {
        Uri uri = Uri.parse( squad.getSquadUrl() );

        // compose query string from url query
        Bundle b = new Bundle();
        Set<String> s = uri.getQueryParameterNames();
        for( String k : s ) {
            String p = uri.getQueryParameter(k);
            b.putString(k, p);
        }

        // add channels titles if exists
        VideoEntry[] vids = squad.getVideoEntries();
        if( null != vids && vids.length > 0 ) {
            // Titles are written only when the first entry has metadata; the loop then reads
            // metadata from every entry.
            if(vids[0].getMetadata() != null) {
                for( int i = 0; i < vids.length; i++) {
                    b.putString( "ct" + i, vids[i].getMetadata().channelTitle );
                }
            }
        }

        // add last time in millis
        if( null != squad.getSquadEntry() && squad.getSquadEntry().lastTimeMillis != 0) {
            // Only nonzero times are written; parseEntries reads a missing key as 0 anyway.
            b.putInt( "sst", squad.getSquadEntry().lastTimeMillis );
            Log.d(TAG, "Put start squad time s:" + squad + " e:" + squad.getSquadEntry() + " t:" + squad.getSquadEntry().lastTimeMillis );
        }

        // start activity
        context.startActivity(newIntent( context, b ));

    }

    /**
     * onCreate keys its choice of parser on the presence of this extra.
     */
    public static Intent newIntent(Context context, Bundle queryStringBundle) {
        Intent i = new Intent(context, SquadWatchYTPActivity.class);
        i.putExtra(EXTRA_QUERY_STRING_BUNDLE, queryStringBundle);
        return i;
    }

    /******************* observing live data *********************************************************/

    private void observe(SquadWatchViewModel viewModel) {
        viewModel.getVideos().observe(this, new Observer<VideoEntry[]>() {
            @Override
            public void onChanged(VideoEntry[] videos) {
                Log.d( "ddd" ,  "Entries:" + videos.length + ":" );
            }
        });

        viewModel.getCommands().observe(this, new Observer<SquadWatchViewModel.Command>() {
            @Override
            public void onChanged(SquadWatchViewModel.Command command) {
                // The value is divided by 10 here and multiplied by 10 in toastSeek. For example,
                // 15 gives 1 and then 10, so the toast reads "+10 сек", and -30 gives -3 and then
                // "-30 сек".
                if( "COMMAND_FORWARD".equals( command.key ) || "COMMAND_REWIND".equals( command.key ) ) {
                    int forwardMillis = (int) command.value;
                    int forwardSec = forwardMillis / 10;
                    toastSeek(forwardSec);
                }
                else if( "COMMAND_SHOW_UI".equals( command.key ) ) {
                    isUIshowing = true;
                    showUI();
                }
                else if( "COMMAND_HIDE_UI".equals( command.key ) ) {
                    isUIshowing = false;
                    hideUI();
                }
                else if( "COMMAND_SHOW_MESSAGE".equals( command.key ) ) {
                    String msg = (String) command.value;
                    Toast.makeText( SquadWatchYTPActivity.this, msg, Toast.LENGTH_LONG).show();
                }
                // Every command, handled above or not, is also forwarded to the cast manager.
                CastManager.getInstance().process(command);
            }
        });

        viewModel.getCurrentVideo().observe(this, new Observer<SquadWatchViewModel.VideoStateModel>() {
            @Override
            public void onChanged(SquadWatchViewModel.VideoStateModel videoState) {
                // A video ID that is not among the entries returns early, so no button, player or
                // cast update happens for it.
                String id = videoState.video.getVideoId();
                int cbutton = -1;
                for( int i = 0; i < mVideoEntries.length; i++ ) {
                    if(mVideoEntries[i].getVideoId().equals(id)) {
                        cbutton = i;
                        break;
                    }
                }

                if(cbutton == -1 ) {
                    return;
                }

                setActiveControlButton( mControlButtons, cbutton );
                setActiveVideo( videoState );
                CastManager.getInstance().process(videoState);

            }
        });
    }

    private void observeBilling(STBillingViewModel viewModel) {
        // The ready state is only recorded here; it takes effect in onResume.
        viewModel.isAdsReady().observe( this, isAdsReady -> {
            Log.d(TAG, "isAdsReady:" + isAdsReady);
            mIsAdsReady = isAdsReady;
        } );
    }

    private void setActiveVideo( SquadWatchViewModel.VideoStateModel videoState ) {
        // Without a player, onInitializationSuccess cues the current video itself.
        if( null == videoState || null == player ) {
            return;
        }
        int millis = videoState.currentMillis;
        String id = videoState.video.getVideoId();
        // In PLAY state loadVideo starts playback at the given millis; otherwise cueVideo prepares
        // the video without starting it.
        if( SquadWatchViewModel.VideoStateModel.PlayerState.PLAY == videoState.state ) {
            player.loadVideo( id, millis );
        }
        else {
            player.cueVideo( id, millis );
        }

    }

    public void showUI() {
        mCastContainerView.setVisibility( View.VISIBLE );
        mControlPanel.setVisibility( View.VISIBLE );

    }

    public void hideUI() {
        mCastContainerView.setVisibility( View.GONE );
        mControlPanel.setVisibility( View.GONE );
        // Hiding the controls also re-enters fullscreen, for example after a tap or a command has
        // shown them.
        mFullScreenHelper.enterFullScreen();

    }


    /**
     * Reuses a single Toast, so rapid seeks replace its text instead of queuing new toasts; a
     * value of 0 shows "0 сек" with no plus sign.
     */
    private void toastSeek(int forwardSec) {
        String msg;
        forwardSec = forwardSec * 10;
        if ( forwardSec > 0 ) {
            msg = "+" + forwardSec + " сек";
        }
        else {
            msg = forwardSec + " сек";
        }

        if(null == mToast) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        else {
            mToast.setText(msg);
        }
        mToast.show();

    }

    /**
     * Selects only the button at the given index and deselects the rest; an index of -1 would
     * clear all of them.
     */
    private void setActiveControlButton( View[] buttons, int cbutton  ) {
       for( int i = 0; i < buttons.length; i++ ) {
            buttons[i].setSelected( i == cbutton );
        }
    }

    /**
     * Because of FULLSCREEN_FLAG_CUSTOM_LAYOUT, the activity handles fullscreen itself: entering
     * hides the controls and locks to landscape, and leaving shows them and frees the orientation.
     */
    @Override
    public void onFullscreen(boolean b) {
        mIsFullscreen = b;
        if(b) {
            hideUI();
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
        else {
            showUI();
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onLoading() {
        Log.d(TAG, "onLoading player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        isAdsStarted = false;
    }
    @Override
    public void onLoaded(String s) {
        Log.d(TAG, "onLoaded player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        isAdsStarted = false;
        // The loaded video's duration becomes the view model's maximum position; onVideoEnded sets
        // it again.
        mViewModel.setMaxMillis( player.getDurationMillis() );
    }
    @Override
    public void onAdStarted() {
        isAdsStarted = true;
        // Captures the content position at the moment the ad begins, for onControlButtonClick to
        // use.
        mLastMillis = player.getCurrentTimeMillis();
        Log.d(TAG, "onAdStarted player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());

    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        isAdsStarted = false;
        mLastMillis = player.getCurrentTimeMillis();
        Log.d(TAG, "onVideoStarted player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
    }

    @Override
    public void onVideoEnded() {
        Log.d(TAG, "onVideoEnded player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        isAdsStarted = false;
        mViewModel.setMaxMillis( player.getDurationMillis() );

        // Tells the view model the current video has ended; what follows is up to the view model.
        mViewModel.videoEnded();
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        Log.d(TAG, "onError player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        isAdsStarted = false;
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "onPlaying player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        // Positions are reported only for content, not ads; in landscape, playing also schedules
        // the controls to hide.
        if(!isAdsStarted) {
            mLastMillis = player.getCurrentTimeMillis();
            mViewModel.videoPlaying( player.getCurrentTimeMillis() );
            int rotation = getResources().getConfiguration().orientation;
            if(Configuration.ORIENTATION_LANDSCAPE == rotation) {
                mViewModel.hideUIWithDelay();
            }
        }
    }
    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        isAdsStarted = false;
        mLastMillis = player.getCurrentTimeMillis();
        // Keeps the view model's position in step with every pause, not only the pause that
        // onPause triggers.
        mViewModel.videoPaused( player.getCurrentTimeMillis() );
    }
    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
        isAdsStarted = false;
        // Keeps mLastMillis current when playback stops without reaching the view model.
        mLastMillis = player.getCurrentTimeMillis();
    }

    @Override
    public void onBuffering(boolean isBuffering) {
        Log.d(TAG, "onBuffering player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
    }

    @Override
    public void onSeekTo(int millis) {
        Log.d(TAG, "onSeekTo:" + millis + " player:getCurrentTimeMillis:" + player.getCurrentTimeMillis());
    }
}
