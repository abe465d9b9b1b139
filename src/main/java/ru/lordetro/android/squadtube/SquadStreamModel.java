/*
 * Holds one squad: its id, title, ordered videos, which video is active and a playback time shared
 * across them. As the pager's page listener, it turns page changes into setActive calls, and
 * changeActiveIndex passes the current video's time to the newly active one. It also builds a
 * default title from video metadata, stores the composite thumbnail, starts player setup through
 * PlayerDispatcher and sets player styles for synchronization mode. mActiveIndex of -1 means no
 * video is active.
 */
package ru.lordetro.android.squadtube;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubePlayer;

import java.util.ArrayList;
import java.util.UUID;

public class SquadStreamModel implements ViewPager.OnPageChangeListener {
	private static final String TAG = "SquadStreamModel";
	/**
	 * In milliseconds (10 seconds); the minimum time WatchDog waits before setting
	 * watchDogTimeIsOver.
	 */
	private static final long WATCHDOG_TIME = 10000;

	private String mUUID;
	ArrayList<VideoEntryOld> mVideoEntries;
	ArrayList<OnModelChangeListener> mChangeListeners;
	private String mTitle;
	private long watchDogStartTime = 0;
	private boolean watchDogTimeIsOver = true;
	private boolean mIsCompleted = false;
	private Drawable thumbnailDrawable;
	/**
	 * -1 means no video is active; addVideoByUri, removeVideo and releaseResources keep it
	 * pointing at a valid entry or -1.
	 */
	public int mActiveIndex = -1;
	private int currentSquadTime = 0;
	/**
	 * Passed to each video as it becomes active; setState is the only method that changes it.
	 */
	private VideoEntryOld.State mState = VideoEntryOld.State.VIDEO_PAUSED;
	/**
	 * Set by onPageScrolled: true only while the pager rests exactly on a page.
	 */
	boolean isCustomerStoppingVideo = false;
	boolean isMetaChanged = false;
	public boolean isSynchronizationMode = false;
	/**
	 * Lets onThumbneilLoaded start the player only for the first thumbnail reported.
	 */
	private boolean isFirstTime = true;
	private VideoEntryOld mInitializingVideo;
	private VideoEntryOld mNextVideo;


	/**
	 * Constructor
	 *
	 * @param uuid - id of the Squad
	 */
	public SquadStreamModel(String uuid) {
		mUUID = uuid;
		mVideoEntries = new ArrayList<>(2);
		mChangeListeners = new ArrayList<>(1);
	}

	/**
	 * Constructor
	 */
	public SquadStreamModel() {
		this(UUID.randomUUID().toString());
	}

	/**
	 * Constructor
	 *
	 * @param videos - List of VideoEntryOld to set for future Squad
	 */
	public SquadStreamModel(VideoEntryOld[] videos) {
		this();
		for (VideoEntryOld v : videos) {
			v.setSquad(this);
			mVideoEntries.add(v);
		}
	}

	public void showSquad() {
		// On the first call, video 0 is activated and then switched to itself, so it restarts at
		// its own squad time; later calls do the same for the current active video.
		if (mActiveIndex == -1) setActive(0);
		setActive(mActiveIndex);
	}

	/**
	 * With no active video, the index is stored as it is and the video is activated at
	 * currentSquadTime when it is in range; otherwise the time is carried over by
	 * changeActiveIndex.
	 */
	public void setActive(int index) {
		if (mActiveIndex == -1) {
			mActiveIndex = index;
			if (mVideoEntries != null && index < mVideoEntries.size()) mVideoEntries.get(mActiveIndex).setActive(mState, currentSquadTime);
		} else {
			changeActiveIndex(mState, index);
		}
	}

	/**
	 * Makes the video at index active, carrying over the squad time of the current one
	 * (one second earlier while playing).
	 */
	private void changeActiveIndex(VideoEntryOld.State state, int index) {
		if (mVideoEntries == null || mVideoEntries.size() == 0 || index >= mVideoEntries.size()) return;
		VideoEntryOld currentEntry = mVideoEntries.get(mActiveIndex);
		// While playing, the new video starts one second behind: a current time of 65000 ms gives
		// 64000 ms, while paused it gives 65000 ms.
		int epsilon = mState == VideoEntryOld.State.VIDEO_PLAYING ? 1000 : 0;
		int currentEntryTime = currentEntry.getSquadTime();
		Log.d(TAG, "currentEntry:" + currentEntry.mChanelTitle + " currentEntryTime:" + currentEntryTime);
		// A current time of 0 or less leaves the previously stored squad time in place.
		if (currentEntryTime > 0) currentSquadTime = currentEntryTime - epsilon;
		currentEntry.setInactive();
		// Clamps the epsilon result: playing at 500 ms gives -500, which becomes 0.
		if (currentSquadTime < 0) currentSquadTime = 0;
		mActiveIndex = index;
		mVideoEntries.get(index).setActive(mState, currentSquadTime);
	}

	public void setState(VideoEntryOld.State state) {
		// A pause reported while the pager is mid-swipe is dropped, so mState, which the next
		// active video receives, keeps its earlier value.
		if (state == VideoEntryOld.State.VIDEO_PAUSED && !isCustomerStoppingVideo) return;
		mState = state;
	}

	/**
	 * Get Title of Squad
	 *
	 * @return Title of Squad
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Set Title of Squad
	 *
	 * @param title - Title to set
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

	public String getID() {
		return mUUID;
	}

	public void setID(String ID) {
		mUUID = ID;
	}

	public void setCompleted(boolean value) {
		mIsCompleted = value;
		// Listeners are told of every call, even when the value does not change.
		notifyOnModelChangeListeners();
	}

	/**
	 * @return true if Squad are completed
	 */
	public boolean isCompleted() {
		return mIsCompleted;
	}

	/**
	 * Add new Video from a youtu.be link to the beginning of Squad
	 *
	 * @param uri - link to the video
	 * @return added video, or null if the link is not a youtu.be one
	 */
	public VideoEntryOld addVideoByUri(Uri uri) {
		VideoEntryOld videoEntry = null;
		// Only youtu.be links are accepted. The path minus its leading slash is the video ID, and
		// the new video goes to index 0 before metadata is fetched for the squad. The active index
		// moves with the video it points at.
		if ("youtu.be".equals(uri.getHost())) {
			String youtubeId = uri.getPath().substring(1);
			videoEntry = new VideoEntryOld("", youtubeId, 0);
			videoEntry.setSquad(this);
			mVideoEntries.add(0, videoEntry);
			if (mActiveIndex != -1) mActiveIndex++;
			new DownloadMetadataTask().execute(this);
		}
		return videoEntry;
	}

	/**
	 * Set prepared ArrayList as Squad
	 *
	 * @param entries - videos of the Squad
	 */
	public void setVideoEntries(ArrayList<VideoEntryOld> entries) {
		// The list is adopted without copying, and each entry gets a back-reference to this squad;
		// mActiveIndex is left as it is.
		mVideoEntries = entries;
		if (entries == null) return;
		for (VideoEntryOld e : entries) {
			e.setSquad(this);
		}
	}

	/**
	 * A default title needs the first video's metadata with a non-empty video title.
	 */
	public boolean canCreateTitle() {
		return mVideoEntries != null && mVideoEntries.size() > 0
				&& mVideoEntries.get(0) != null
				&& mVideoEntries.get(0).getMetadata() != null
				&& !mVideoEntries.get(0).getMetadata().videoTitle.isEmpty();
	}

	/**
	 * Create default title
	 *
	 * @return title of the first video followed by the channel titles, or empty string
	 */
	public String createTitle() {
		if (!canCreateTitle()) return "";
		StringBuilder sb = new StringBuilder(mVideoEntries.get(0).getMetadata().videoTitle);
		sb.append(" (");
		for (VideoEntryOld v : getVideos()) {
			Metadata m = v.getMetadata();
			if (m != null && m.channelTitle != null) sb.append(v.getMetadata().channelTitle).append(", ");
		}
		// Strips the trailing separator: "Song (A, B, " becomes "Song (A, B)". When no channel
		// titles exist the result is "Song ()".
		if (sb.lastIndexOf(", ") == sb.length() - 2) {
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.append(")").toString();
	}

	public Drawable getThumbnailDrawable() {
		return thumbnailDrawable;
	}

	public void setThumbnailDrawable(Drawable thumbnailDrawable) {
		this.thumbnailDrawable = thumbnailDrawable;
	}

	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "video #" + position + " selected.");
		setActive(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		isCustomerStoppingVideo = positionOffset == 0;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Release all resources to this squad
	 */
	public void releaseResources() {
		// The index resets to -1, but currentSquadTime is kept, so the next showSquad restarts
		// video 0 at the stored squad time.
		if (mVideoEntries == null || mVideoEntries.size() == 0) return;
		for (VideoEntryOld e : mVideoEntries) {
			e.release();
		}
		mActiveIndex = -1;
	}

	public void pause() {
		if (mVideoEntries != null && mActiveIndex != -1 && mVideoEntries.get(mActiveIndex).mYouTubePlayer != null) mVideoEntries.get(mActiveIndex).mYouTubePlayer.pause();
	}

	/**
	 * WatchDog rechecks the start time after each sleep, so a restart extends the wait: restarted
	 * 5 s into a run, the first 10 s sleep ends with 5 s elapsed and it sleeps again.
	 */
	private void startWatchDog() {
		watchDogStartTime = System.currentTimeMillis();
		watchDogTimeIsOver = false;
		Thread watchDogTread = new Thread(new WatchDog());
		watchDogTread.start();
	}

	public void onThumbneilLoaded(VideoEntryOld v) {
		// Only the first reported thumbnail starts player setup; later ones are ignored for the
		// life of this model.
		if (isFirstTime) {
			isFirstTime = false;
			initializePlayer(v);
		}
	}

	public void initializePlayer(VideoEntryOld videoEntry) {
		PlayerDispatcher.getInstance().initPlayer(videoEntry.getPlayerView(), videoEntry.getYoutubeId(), videoEntry);
	}

	public void onInitializationPlayer(VideoEntryOld video, boolean isSuccess) {
		// Players set up in synchronization mode get the minimal style; setSynchronizationMode
		// covers a player that already exists.
		if (isSuccess && isSynchronizationMode) video.mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
	}

	public void shiftCurrentVideo(int offset) {
		mVideoEntries.get(mActiveIndex).shiftVideo(offset);
	}

	public ArrayList<VideoEntryOld> getVideos() {
		return mVideoEntries;
	}

	public void removeVideo(VideoEntryOld videoEntry) {
		// The break after removal is required, since the for-each iterator would throw on its next
		// step over the changed list. The active index moves to the first video, or to -1 when
		// none are left.
		for (VideoEntryOld v : mVideoEntries) {
			if (!v.equals(videoEntry)) continue;
			mVideoEntries.remove(v);
			if (mVideoEntries.size() > 0) mActiveIndex = 0;
			else mActiveIndex = -1;
			break;
		}
	}

	public boolean isMetaChanged() {
		return isMetaChanged;
	}

	/**
	 * Sleeps in WATCHDOG_TIME steps until that much time has passed since watchDogStartTime, then
	 * sets watchDogTimeIsOver; an interrupt leaves the flag false.
	 */
	private class WatchDog implements Runnable {

		@Override
		public void run() {
			try {
				while (System.currentTimeMillis() - watchDogStartTime < WATCHDOG_TIME) {
					Thread.sleep(WATCHDOG_TIME);
				}
				watchDogTimeIsOver = true;
			} catch (InterruptedException e) {
				Log.e(TAG, "WatchDog InterruptedException", e);
			}
		}
	}

	public VideoEntryOld getCurrentVideo() {
		return mActiveIndex == -1 ? null : mVideoEntries.get(mActiveIndex);
	}

	public void addOnModelChangeListener(OnModelChangeListener l) {
		mChangeListeners.add(l);
	}

	public boolean removeOnModelChangeListener(OnModelChangeListener l) {
		return mChangeListeners.remove(l);
	}

	public void notifyOnModelChangeListeners() {
		for (OnModelChangeListener l : mChangeListeners) {
			l.onModelChanged(this);
		}
	}

	public boolean isSynchronizationMode() {
		return isSynchronizationMode;
	}

	public void setSynchronizationMode(boolean synchronizationMode) {
		// The style is applied to the current player at once; players set up later get it in
		// onInitializationPlayer.
		isSynchronizationMode = synchronizationMode;
		VideoEntryOld current = getCurrentVideo();
		YouTubePlayer youTubePlayer = null;
		if (current != null) youTubePlayer = current.mYouTubePlayer;
		if (youTubePlayer != null) {
			if (isSynchronizationMode) youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
			else youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
		}
	}

	public int getCurrentSquadTime() {
		return currentSquadTime;
	}

	public void setCurrentSquadTime(int currentSquadTime) {
		this.currentSquadTime = currentSquadTime;
	}

	public interface OnModelChangeListener {
		void onModelChanged(SquadStreamModel s);
	}
}
