/*
 * On connection, the cast context is initialized and the listener waits for the remote player's
 * onReady. That callback stores the player, attaches CastManager's player listener if one is set,
 * and replays the last video state. Video states are always remembered, even when no player
 * exists, so a state that arrives before the cast connects plays once it does. Commands are not
 * stored, and ones that arrive with no player are dropped. A disconnect clears the player, so
 * later calls only record the state.
 */
package ru.lordetro.android.squadtube.googlecast;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.chromecast.chromecastsender.ChromecastYouTubePlayerContext;
import com.pierfrancescosoffritti.androidyoutubeplayer.chromecast.chromecastsender.io.infrastructure.ChromecastConnectionListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel;

/**
 * Drives the player on the cast device: once connected it starts the remote player, which reports its time
 * through CastManager's CastPlayerListener, and it forwards the watch screen's video and commands to it.
 */
class SimpleChromecastConnectionListener implements ChromecastConnectionListener {
    /**
     * Non-null only between onReady and a disconnect.
     */
    private YouTubePlayer mPlayer;
    /**
     * The last state received; it survives disconnects and is replayed on the next onReady.
     */
    private SquadWatchViewModel.VideoStateModel mVideoState;

    @Override
    public void onChromecastConnecting() {
    }

    @Override
    public void onChromecastConnected(@NonNull ChromecastYouTubePlayerContext context) {
        context.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                mPlayer = youTubePlayer;
                // The listener is attached only if CastManager has one at ready time.
                if (CastManager.getInstance().getPlayerListener() != null) {
                    mPlayer.addListener(CastManager.getInstance().getPlayerListener());
                }
                if (mVideoState != null) process(mVideoState);
            }
        });
    }

    @Override
    public void onChromecastDisconnected() {
        mPlayer = null;
    }

    void process(SquadWatchViewModel.VideoStateModel videoState) {
        // Stored before the null checks, so a state that comes before the player or a video exists
        // is still replayed later.
        mVideoState = videoState;
        if (mPlayer == null || videoState.video == null) return;
        // PLAY starts playback with loadVideo, and any other state only cues the video.
        // Milliseconds become float seconds, so 90500 ms starts at 90.5 s.
        if (videoState.state == SquadWatchViewModel.VideoStateModel.PlayerState.PLAY) {
            mPlayer.loadVideo(videoState.video.getVideoId(), videoState.currentMillis / 1000f);
        } else {
            mPlayer.cueVideo(videoState.video.getVideoId(), videoState.currentMillis / 1000f);
        }
    }

    void process(SquadWatchViewModel.Command command) {
        // Only play and pause are forwarded; other command keys are ignored here.
        if (mPlayer == null) return;
        if (SquadWatchViewModel.COMMAND_PLAY.equals(command.key)) {
            mPlayer.play();
        } else if (SquadWatchViewModel.COMMAND_PAUSE.equals(command.key)) {
            mPlayer.pause();
        }
    }
}
