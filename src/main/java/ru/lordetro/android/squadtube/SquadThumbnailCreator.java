/*
 * Builds a squad's list thumbnail from its videos' thumbnails. createThumbnailBySquad layers the
 * images when every video already has one. Otherwise an instance fetches the missing ones one at a
 * time through ThumbnailLoader, stores each on its video and reports the row position to Callback
 * when none remain. loadThumbnails sets the fields that the loader callbacks read, so it has to be
 * called first.
 */
package ru.lordetro.android.squadtube;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;

public class SquadThumbnailCreator implements YouTubeThumbnailLoader.OnThumbnailLoadedListener {
	private static final String TAG = "SquadThumbnailCreator";
	private SquadStreamModel mSquad;
	private int mPosition;
	private Callback mListener;
	private VideoEntryOld mRequestedVideo;
	private ThumbnailLoader mLoader;

	public static Drawable createThumbnailBySquad(SquadStreamModel squad) {
		ArrayList<Drawable> thumbnails = new ArrayList<>();
		// Returns null when there are no videos or any video still lacks a thumbnail, which tells
		// the caller to start loading.
		if (squad.getVideos() == null || squad.getVideos().size() == 0) return null;
		for (VideoEntryOld v : squad.getVideos()) {
			Drawable d = v.getThumbnailDrawable();
			if (d == null) return null;
			thumbnails.add(d);
		}
		LayerDrawable squadThumbnail = new LayerDrawable(thumbnails.toArray(new Drawable[thumbnails.size()]));
		int count = thumbnails.size();
		int layerDivision = thumbnails.get(0).getIntrinsicHeight();
		squadThumbnail.setBounds(thumbnails.get(0).copyBounds());
		// The first thumbnail's height is split by count; layer i is inset i*offset at left and
		// top and (count-1-i)*offset at right and bottom, so the layers step diagonally. A height
		// of 90 with 2 videos gives insets (0,0,45,45) and (45,45,0,0).
		int offset = layerDivision / count;
		if (count == 3) setLayerInsetThree(squadThumbnail, offset);
		else for (int i = 0; i < count; i++) {
			int x = i * offset;
			int y = (count - i - 1) * offset;
			squadThumbnail.setLayerInset(i, x, x, y, y);
		}
		return squadThumbnail.getConstantState().newDrawable();
	}

	/**
	 * Three layers go middle, top-left, bottom-right, and the last is drawn on top; with offset
	 * 30: (30,30,30,30), (0,0,60,60), (60,60,0,0).
	 */
	private static void setLayerInsetThree(LayerDrawable layerDrawable, int offset) {
		int x = 1 * offset;
		int y = 1 * offset;
		layerDrawable.setLayerInset(0, x, x, y, y);
		x = 0 * offset;
		y = 2 * offset;
		layerDrawable.setLayerInset(1, x, x, y, y);
		x = 2 * offset;
		y = 0 * offset;
		layerDrawable.setLayerInset(2, x, x, y, y);
	}

	public void loadThumbnails(SquadStreamModel s, int i, Callback l, ThumbnailLoader loader) {
		mSquad = s;
		mPosition = i;
		mListener = l;
		mLoader = loader;

		// Only the first missing thumbnail is queued; onThumbnailLoaded continues the chain. If
		// none are missing, nothing is queued and the callback never fires.
		for (VideoEntryOld v : s.getVideos()) {
			if (v.getThumbnailDrawable() != null) continue;
			mRequestedVideo = v;
			mLoader.queueThumbnail(this, v.getYoutubeId());
			break;
		}
	}

	@Override
	public void onThumbnailLoaded(YouTubeThumbnailView yt, String s) {
		// Stores the image on the video just requested before searching again, so getUnloaded
		// moves past it.
		mRequestedVideo.setThumbnailDrawable(yt.getDrawable());
		VideoEntryOld videoEntry = getUnloaded();
		if (videoEntry != null) {
			mRequestedVideo = videoEntry;
			mLoader.queueThumbnail(this, videoEntry.getYoutubeId());
		} else {
			mListener.onThumbnailsLoaded(mPosition);
		}
	}

	private VideoEntryOld getUnloaded() {
		VideoEntryOld requestedVideo = null;
		for (VideoEntryOld v : mSquad.getVideos()) {
			if (v.getThumbnailDrawable() != null) continue;
			requestedVideo = v;
			break;
		}
		return requestedVideo;
	}

	@Override
	public void onThumbnailError(YouTubeThumbnailView yt, YouTubeThumbnailLoader.ErrorReason e) {
		Log.e(TAG, "onThumbnailError");
	}

	public interface Callback {
		void onThumbnailsLoaded(int i);
	}
}
