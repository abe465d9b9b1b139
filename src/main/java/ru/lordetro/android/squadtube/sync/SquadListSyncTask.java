/*
 * Keeps locally stored squads and authors in line with data fetched from the network. syncData
 * runs a full squad-list sync, then, at most once per CHECK_SUBSCRIBED_AUTHORS_PERIOD, checks
 * subscribed authors for new videos and posts notifications. Fetched squad URLs are compared with
 * the database into deleted, amended and new lists; new squads get their video metadata fetched
 * and are inserted in order of first-video publish time, and channels seen in that metadata that
 * are not stored yet become authors with thumbnails. Both public entry points are static
 * synchronized, so only one runs at a time.
 */
package ru.lordetro.android.squadtube.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.authorlist.AuthorListRepository;
import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.data.VideoMetadata;
import ru.lordetro.android.squadtube.persistence.ApplicationPreferences;
import ru.lordetro.android.squadtube.persistence.AuthorEntity;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.squadlist.SquadListViewModel;
import ru.lordetro.android.squadtube.utils.NotificationUtils;
import ru.lordetro.android.squadtube.utils.Utils;
import ru.lordetro.android.squadtube.youtube.SimpleYouTubeHelper;

public class SquadListSyncTask {

    /**
     * 1000 * 60 * 90 = 5,400,000 ms, that is 90 minutes.
     */
    private static final long CHECK_SUBSCRIBED_AUTHORS_PERIOD = 1000 * 60 * 90;
    private static final String TAG = "vdnh.SquadListSyncTask";

    /**
     * Only the new-squad part of the diff (index 2) is used here; the deleted and amended parts
     * are ignored.
     */
    synchronized public static void addSquadIfNotExists(Context context, String squadUrl) {
        List<Squad> squads = new ArrayList<>();
        squads.add(new Squad(squadUrl));
        List<Squad> squadsDBOld = SquadListRepository.getInstance(context).getSquadsFromDBNow();
        List<Squad> squadsFinal = SquadListRepository.getInstance(context).filterNewSquads(squads, squadsDBOld)[2];
        HashMap<String, String> authorsTitles = insertNewSquads(squadsFinal, context);
        syncAuthorList(context, authorsTitles);
    }

    synchronized public static void syncData(Context context) {
        syncSquadList(context);

        long mLastCheckSubscribedAuthorsTime = ApplicationPreferences.getLastCheckSubscribedAuthorsTime(context.getApplicationContext());
        long now = System.currentTimeMillis();
        // Example: last check at time T; a sync at T+60 min skips the author check, while one at
        // T+91 min runs it and stores the new time.
        if (now - mLastCheckSubscribedAuthorsTime > CHECK_SUBSCRIBED_AUTHORS_PERIOD) {
            checkSubscribedAuthorsForNewVideos(context);
            ApplicationPreferences.setLastCheckSubscribedAuthorsTime(now, context.getApplicationContext());
        }
    }

    private static void syncSquadList(Context context) {
        // The status goes to LOADING before the fetch and to DONE at the end, even when the fetch
        // returns null.
        SquadListViewModel.setLoadingStatus("LOADING_STATUS_LOADING");
        List<String> squadUrls = NetworkFetcher.fetchSquadUrlsNow();
        // On a null URL list the database is left untouched.
        if (squadUrls != null) {
            List<Squad> squads = new ArrayList<>();
            for (String url : squadUrls) {
                squads.add(new Squad(url));
            }
            List<Squad> squadsDBOld = SquadListRepository.getInstance(context).getSquadsFromDBNow();

            // Diff indexes: 0 deleted, 1 amended, 2 new, as the comments below mark.
            List<Squad>[] diff = SquadListRepository.getInstance(context).filterNewSquads(squads, squadsDBOld);
            // deleted
            for (Squad sq : diff[0]) {
                SquadListRepository.getInstance(context).deleteSquadNow(sq);
            }

            // amended
            for (Squad sq : diff[1]) {
                SquadListRepository.getInstance(context).updateSquadNow(sq);
            }



            // new
            List<Squad> squadsFinal = diff[2];
            HashMap<String, String> authorsTitles = insertNewSquads(squadsFinal, context);

            syncAuthorList(context, authorsTitles);
        }
        SquadListViewModel.setLoadingStatus("LOADING_STATUS_DONE");

    }

    /**
     * Fetches metadata for each new squad, drops squads whose fetch came back incomplete, inserts
     * the rest and returns a map from channel id to channel title for the videos seen.
     */
    private static HashMap<String, String> insertNewSquads(List<Squad> squadsFinal, Context context) {
        HashMap<String, String> authorsTitles = new HashMap<>();
        for (int i=0; i<squadsFinal.size(); i++) {
            // 1. Fetch video metadatas from YouTube
            Squad sq = squadsFinal.get(i);

            VideoMetadata[] metadatas = NetworkFetcher.fetchVideosMetadata(sq);
            VideoEntry[] videoEntries = new VideoEntry[metadatas.length];

            boolean fetchError = false;
            for (int j = 0; j < metadatas.length; j++) {
                // One missing metadata entry rejects the whole squad, though titles already put
                // into authorsTitles for its earlier videos stay there.
                if (metadatas[j] == null) {
                    fetchError = true;
                    break;
                }
                authorsTitles.put(metadatas[j].channelId, metadatas[j].channelTitle);
                videoEntries[j] = new VideoEntry(metadatas[j].videoId);
                videoEntries[j].setMetadata(metadatas[j]);
            }
            if (fetchError) {
                // This removes from the caller's list; example: with three squads, a failure at
                // i=1 removes it, i drops to 0 and the loop's increment visits the former index 2
                // next.
                squadsFinal.remove(i);
                Log.w(TAG, "Some problems squad:" + sq.getSquadUrl());
                // the next squad has moved to index i
                i--;
                continue;
            }

            sq.setVideoEntries(videoEntries);
            // Video metadata rows are inserted per squad, before the squads themselves.
            SquadListRepository.getInstance(context).insertNewVideoMetadatasNow(metadatas);
        }
        // Oldest first by the first video's publishedAt; every remaining squad must have its first
        // metadata set for this comparison.
        Collections.sort(squadsFinal, new Comparator<Squad>() {
            @Override
            public int compare(Squad lhs, Squad rhs) {
                return lhs.getFirstVideoMetadata().publishedAt
                        .compareTo(rhs.getFirstVideoMetadata().publishedAt);
            }
        });

        SquadListRepository.getInstance(context).insertNewSquadsNow(squadsFinal);
        return authorsTitles;
    }

    /**
     * Returns the number of subscribed authors, including those whose last video could not be
     * fetched.
     */
    private static int checkSubscribedAuthorsForNewVideos(final Context context) {
        List<AuthorEntity> authors = AuthorListRepository.getInstance(context).getSubscribedAuthorList();
        for (final AuthorEntity ae : authors) {
            final VideoMetadata lastVideo = SimpleYouTubeHelper.fetchLastVideoMetadata(ae.id);
            if (lastVideo == null) {
                continue;
            }

            boolean mustNotify = false;
            if (Author.isLastThreeVideosChanged(ae, lastVideo)) {
                    mustNotify = true;
                AuthorListRepository.getInstance(context).updateAuthor(ae);
            }

            if (mustNotify) {
                Log.d(TAG, ae.title + " has new video");
                // Glide is started on the main thread, so the request is posted to the main looper
                // instead of running on this worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(context)
                                .load(ae.thumbnailUrl)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>(90,90) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                        Bitmap bitmap = Utils.getRoundedBitmap(resource);
                                        // Every new-video notification here is posted with id 0.
                                        NotificationUtils.notifyUserOfNewVideo(
                                                0,
                                                context.getString(R.string.new_video_notification_title)+" "+ae.title,
                                                lastVideo.videoTitle,
                                                lastVideo.videoId,
                                                bitmap, context);
                                    }
                                });
                    }
                });
            }
        }
        return authors.size();
    }

    /**
     * Stores as new authors only the channels in authorsTitles that are not already in the
     * database, after fetching their thumbnails; authorsTitles is modified.
     */
    private static void syncAuthorList(Context context, HashMap<String, String> authorsTitles) {

        List<Author> oldAuthors = AuthorListRepository.getInstance(context).getAuthorsFromDBNow();

        for (Author oldAuthor : oldAuthors) {
            // Channels already stored are removed, leaving only unknown channel ids in the map.
            String newTitle = authorsTitles.get(oldAuthor.getChannelId());
            if (newTitle != null) {
                authorsTitles.remove(oldAuthor.getChannelId());
            }
        }

        ArrayList<Author> authorsToThumbnails = new ArrayList<>(authorsTitles.keySet().size());
        for (String channelId : authorsTitles.keySet()) {
            authorsToThumbnails.add(new Author(channelId, authorsTitles.get(channelId)));
        }

        // Thumbnails are fetched in batches of 10; example: 23 authors give lastBatchSize 3 and
        // batches [0,10), [10,20), [20,23); with 20 authors the last-batch branch is never taken.
        int batchSize = 10;
        int lastBatchSize = authorsToThumbnails.size()%batchSize;
        int start = 0, end;
        while (start < authorsToThumbnails.size()) {
            int curBatchSize = start+batchSize > authorsToThumbnails.size() ? lastBatchSize : batchSize;
            end = start+curBatchSize;
            // subList is a view of the same Author objects, so thumbnails set by fetchThumbnails
            // land in authorsToThumbnails.
            NetworkFetcher.fetchThumbnails(authorsToThumbnails.subList(start, end));
            start = end;
        }

        // Every new author is inserted, including those whose batch fetch failed and so have no
        // thumbnail set.
        for (Author author : authorsToThumbnails) {
            AuthorListRepository.getInstance(context).insertNewAuthorNow(author);
        }
    }
}
