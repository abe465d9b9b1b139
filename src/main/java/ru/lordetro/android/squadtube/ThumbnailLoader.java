/*
 * Runs one background HandlerThread that fetches YouTube thumbnails one request at a time and
 * hands each result back to the caller's handle on a response handler. queueThumbnail records the
 * handle-to-video-id pair and posts a message, or defers it until the thread's handler exists. The
 * handler thread then waits for loader initialization, calls setVideo and polls until the
 * thumbnail callbacks fill mResult or a WatchDog times out. Callers must run init or the
 * two-argument getInstance before the one-argument getInstance, and each handle must implement
 * OnThumbnailLoadedListener.
 */
package ru.lordetro.android.squadtube;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbnailLoader<Handle> extends HandlerThread implements
													YouTubeThumbnailView.OnInitializedListener,
													YouTubeThumbnailLoader.OnThumbnailLoadedListener {
	
	/**
	 * True from the start of initialize until either initialization callback; handleRequest waits
	 * on it.
	 */
	private volatile boolean isInitializing = false;
	private static final String TAG = "ThumbnailLoader";
	private static final int MESSAGE_DOWNLOAD = 0;

	private static ThumbnailLoader sInstance;

	private Handler mResponseHandler;
	private Handler mLocalHandler;

	private YouTubeThumbnailView mView;
	private YouTubeThumbnailLoader mYouTubeThumbnailLoader;

	private volatile boolean isInterrupted = false;

	private volatile Result mResult;

	private volatile WatchDog mWatchDog;

	/**
	 * Holds the latest requested video id per handle. Queuing the same handle again replaces its
	 * id, so only the newest request is delivered.
	 */
	private Map<Handle, String> requestMap = Collections
            .synchronizedMap(new HashMap<Handle, String>());
	private List<Handle> mDeferredQueue =
			Collections.synchronizedList(new ArrayList<Handle>());
	
	private ThumbnailLoader() {
		super(TAG);
	}

	public static void init(Handler responseHandler) {
		if (sInstance == null) {
			sInstance = new ThumbnailLoader<>();
			sInstance.start();
			// Waits until the thread's looper exists before the thread's priority is lowered.
			sInstance.getLooper();
			android.os.Process.setThreadPriority(sInstance.getThreadId(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}
		// Replaced on every call, so results go to the most recently supplied handler.
		sInstance.mResponseHandler = responseHandler;
	}

	public static ThumbnailLoader getInstance(YouTubeThumbnailView initializer, Handler responseHandler) {
		init(responseHandler);
		return getInstance(initializer);
	}

	public static ThumbnailLoader getInstance(YouTubeThumbnailView initializer) {
		// Returns null if init has never run. Only the first non-null view starts initialization;
		// later views are ignored while one is held.
		if (sInstance == null) return sInstance;
		synchronized (sInstance) {
			if (sInstance.mView == null && initializer != null) {
				sInstance.mView = initializer;
				sInstance.isInitializing = true;
				initializer.initialize("YOUR_YOUTUBE_API_KEY", sInstance);
			}
		}
		return sInstance;
	}
	
	public void release() {
		Log.d(TAG, "release()");
		if (mYouTubeThumbnailLoader != null) {
			mYouTubeThumbnailLoader.release();
			mYouTubeThumbnailLoader = null;
			mView = null;
		}
		if (mResponseHandler != null) {
			// The thread is quit and the singleton cleared only when a response handler is set.
			// The next init then builds a fresh thread.
			synchronized (mResponseHandler) {
				mResponseHandler = null;
				mLocalHandler = null;
				if (Build.VERSION.SDK_INT >= 18) {
					try {
						sInstance.quitSafely();
					} catch (Throwable t) {
						sInstance.quit();
					}
				} else {
					sInstance.quit();
				}
				sInstance = null;
			}
		}
	}

	@Override
	protected void onLooperPrepared() {
		mLocalHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_DOWNLOAD) {
					final Handle handle = (Handle)msg.obj;
					final String youtubeId = requestMap.get(handle);
					// Skips a handle that was never queued or whose result was already delivered
					// and removed from the map.
					if (youtubeId == null || youtubeId.isEmpty()) {
						return;
					}
					handleRequest(handle);
				}
			}
		};
		// Deferred handles are posted from last queued to first, and each is removed by index so
		// the loop's remaining indices stay valid.
		if (mDeferredQueue.size() > 0) {
			for (int i = mDeferredQueue.size() - 1; i >= 0; i--) {
				Handle handle = mDeferredQueue.get(i);
				mLocalHandler.obtainMessage(MESSAGE_DOWNLOAD, handle)
						.sendToTarget();
				mDeferredQueue.remove(i);
			}
		}
	}
	
	public void queueThumbnail(Handle h, String youtubeId) {
		if (youtubeId == null) return;
		requestMap.put(h, youtubeId);

		if (mLocalHandler != null) {
			mLocalHandler.obtainMessage(MESSAGE_DOWNLOAD, h)
					.sendToTarget();
		} else {
			mDeferredQueue.add(h);
		}
	}
	
	private void handleRequest(final Handle handle) {
		Log.d(TAG, "handleRequest");

		final String youtubeId = requestMap.get(handle);
		while (isInitializing) {
			if (isInterrupted) {
				return;
			}
			letsSleep(500);
		}
		// If initialization failed, the loader stays null and the request is dropped with no
		// callback.
		if (mYouTubeThumbnailLoader == null) return;
		// A result that arrived after an earlier request timed out belongs to that request.
		mResult = null;
		synchronized (mYouTubeThumbnailLoader) {
			try {
				mYouTubeThumbnailLoader.setVideo(youtubeId);
			} catch (IllegalStateException e) {
				Log.w(TAG, e.getMessage());
				return;
			}
		}
		// Reset before polling so that a flag left by an earlier timeout does not end this wait.
		isInterrupted = false;
		// The watchdog sets isInterrupted after 10 s. At a 100 ms poll that is about 100 checks
		// before giving up. Only the watchdog of the current request does so.
		mWatchDog = new WatchDog();
		new Thread(mWatchDog).start();
		while (mResult == null) {
			if (isInterrupted) {
				return;
			}
			letsSleep(100);
		}
		// Results go to the handle that queued the request, which is the listener.
		final YouTubeThumbnailLoader.OnThumbnailLoadedListener l = (YouTubeThumbnailLoader.OnThumbnailLoadedListener) handle;
		// A copy is taken because mResult is cleared at the end of this method, while the posted
		// runnable runs later.
		final Result result = new Result(mResult.youTubeThumbnailView,
				mResult.youtubeId, mResult.errorReason);
		final Handler responseHandler = mResponseHandler;
		if (mResult.errorReason != null) {
			if (responseHandler != null) {
				synchronized (responseHandler) {
					responseHandler.post(new Runnable() {
						@Override
						public void run() {
							// Compares by reference, so delivery happens only if the map still
							// holds the same id string read at the start. A handle requeued in the
							// meantime gets nothing from this result.
							if (requestMap.get(handle) != youtubeId) {
								return;
							}
							requestMap.remove(handle);
							l.onThumbnailError(result.youTubeThumbnailView, result.errorReason);
						}
					});
				}
			}
		} else {
			if (responseHandler != null) {
				synchronized (responseHandler) {
					responseHandler.post(new Runnable() {
						@Override
						public void run() {
							if (requestMap.get(handle) != youtubeId) {
								return;
							}
							requestMap.remove(handle);
							l.onThumbnailLoaded(result.youTubeThumbnailView, result.youtubeId);
						}
					});
				}
			}
		}

		// Cleared so the next request starts polling from empty.
		mResult = null;
	}

	/**
	 * Interrupts are printed and swallowed; the caller's loop decides when to stop.
	 */
	private void letsSleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
		Log.d(TAG, "onInitializationSuccess");
		mYouTubeThumbnailLoader = youTubeThumbnailLoader;
		mYouTubeThumbnailLoader.setOnThumbnailLoadedListener(this);
		isInitializing = false;
	}

	@Override
	public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
		Log.d(TAG, "onInitializationFailure");
		isInitializing = false;
	}

	@Override
	public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String youtubeId) {
		Log.d(TAG, "onThumbnailLoaded");
		// These callbacks only store the outcome; the polling loop in handleRequest picks it up.
		mResult = new Result(youTubeThumbnailView, youtubeId, null);
	}

	@Override
	public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
		Log.d(TAG, "onThumbnailError");
		mResult = new Result(youTubeThumbnailView, null, errorReason);
	}

	// Marks the pending request as interrupted once the timeout has passed
	class WatchDog implements Runnable {
		private static final long SLEEP_TIME =10000;

		@Override
		public void run() {
			try {
				// Sleeps the full 10 s unless the thread is interrupted, in which case the wait
				// just ends early.
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mWatchDog == this && !isInterrupted) {
				isInterrupted = true;
			}
		}
	}

	/**
	 * youtubeId is null on error and errorReason is null on success; handleRequest branches on
	 * errorReason.
	 */
	class Result {
		YouTubeThumbnailView youTubeThumbnailView;
		String youtubeId;
		YouTubeThumbnailLoader.ErrorReason errorReason;

		Result(YouTubeThumbnailView view, String id, YouTubeThumbnailLoader.ErrorReason error) {
			youTubeThumbnailView = view;
			youtubeId = id;
			errorReason = error;
		}
	}
}
