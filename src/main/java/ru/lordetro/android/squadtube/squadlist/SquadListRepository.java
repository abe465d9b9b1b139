/*
 * Keeps one process-wide copy of the stored squads and publishes them as LiveData, optionally
 * filtered by a channel id. The constructor subscribes to the DAO's squad stream. Each emission is
 * turned into Squad objects by fillSquad, cached in mAllSquadsFromDB, filtered by mAuthorId and
 * posted. getSquadList changes that filter and republishes from the cache. The remaining methods
 * classify downloaded squads against stored ones, insert, update or delete entries, and save
 * playback time. Methods ending in Now call the DAO directly on the calling thread.
 */
package ru.lordetro.android.squadtube.squadlist;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.List;

import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.data.VideoMetadata;
import ru.lordetro.android.squadtube.persistence.SquadEntry;
import ru.lordetro.android.squadtube.persistence.SquadTubeDatabase;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.youtube.SimpleYouTubeHelper;

public class SquadListRepository {
    private final String TAG = "vdnh.SquadListRepositor";
    private static SquadListRepository sInstance;
    private final SquadTubeDatabase mDB;
    /**
     * Single LiveData handed to every caller of getSquadList; it is refilled, never replaced, when
     * the filter or the database changes.
     */
    private final MutableLiveData<List<Squad>> data = new MutableLiveData<>();
    /**
     * Current channel filter, where null shows every squad; written by getSquadList and read on
     * the io thread by the subscriber.
     */
    private String mAuthorId;
    /**
     * Unfiltered squads from the latest emission; null until the first one arrives.
     */
    private ArrayList<Squad> mAllSquadsFromDB;

    private SquadListRepository(Context cnxt) {
        mDB = SquadTubeDatabase.getInstance(cnxt.getApplicationContext());
        // Subscribing and observing on io keeps onNext, with fillSquad's blocking lookups, off the
        // main thread; results reach observers through postValue.
        mDB.squadEntryDao().getAllSquadEntries()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(mDBSquadListObserver);
    }

    public static SquadListRepository getInstance(Context cnxt) {
        if (sInstance == null) {
            sInstance = new SquadListRepository(cnxt);
        }
        return sInstance;
    }

    /**
     * Always returns the same data object and only recomputes when the filter changes, using
     * setValue, so it must run on the main thread. Example: mAuthorId is "A" and the call passes
     * null; neither early return matches, so the filter is cleared and all cached squads are
     * published. Before the first emission the cache is null, so null is published and the
     * subscriber fills it later.
     */
    public LiveData<List<Squad>> getSquadList(String authorId) {
        if (authorId==null && mAuthorId==null)
            return data;
        if (authorId!=null && authorId.equals(mAuthorId))
            return data;
        mAuthorId = authorId;
        ArrayList<Squad> squads = filterSquadsByAuthor(authorId, mAllSquadsFromDB);
        data.setValue(squads);
        return data;
    }

    /**
     * Synchronous counterpart of the subscriber: builds every stored squad on the calling thread,
     * including metadata fetches, without touching data.
     */
    public List<Squad> getSquadsFromDBNow() {
        List<SquadEntry> squadEntries = mDB.squadEntryDao().getAllSquadEntriesNow();
        ArrayList<Squad> squads = new ArrayList<>();
        for (SquadEntry squad : squadEntries) {
            Squad s = fillSquad(squad);
            squads.add(s);
        }
        return squads;
    }

    /**
     * Takes metadata from the local table first and only falls back to SimpleYouTubeHelper when
     * none is stored. Each video with metadata adds a watch link labelled with the shortened
     * channel title; a video with no metadata from either source gets no link and can never match
     * the author filter.
     */
    private Squad fillSquad(SquadEntry squadEntry) {
        Squad s = new Squad(squadEntry.squadUrl);
        s.setSquadEntry(squadEntry);
        VideoMetadata videoMetadata;
        StringBuilder playersHtml = new StringBuilder();
        for (VideoEntry videoEntry : s.getVideoEntries()) {
            videoMetadata = mDB.videoMetadataDao().getVideoMetadataNow(videoEntry.getVideoId());
            if (videoMetadata == null) {
                videoMetadata = SimpleYouTubeHelper.getVideoMetadata(videoEntry.getVideoId());
            }
            if (videoMetadata != null) {
                videoEntry.setMetadata(videoMetadata);
                playersHtml
                        .append("<a href='")
                        .append("https://www.youtube.com/watch?v=")
                        .append(videoEntry.getVideoId())
                        .append("'>")
                        .append(Author.optimizeChannelTitle(videoMetadata.channelTitle))
                        .append("</a>")
                        .append("&emsp;");
            }
        }
        s.setPlayersHTML(playersHtml.toString());
        return s;
    }

    /**
     * Matching is by id; squadType -1 drops the candidate. Example: a stored squad has version 3.
     * A candidate with version 4 goes to the update list, a candidate with version 3 or lower is
     * dropped, and an unknown id goes to the new list.
     */
    public List<Squad>[] filterNewSquads(List<Squad> candidateSquadList, List<Squad> oldSquadList) {
        List<Squad>[] newSquads = new List[3];
        newSquads[0] = new ArrayList<>();//same
        newSquads[1] = new ArrayList<>();//update
        newSquads[2] = new ArrayList<>();//new
        for (int i = 0; i < candidateSquadList.size(); i++) {
            Squad squadCandidate = candidateSquadList.get(i);
            int squadType = 2;
            if (squadCandidate.getVersion() == Squad.VERSION_TO_DELETE)
                squadType = -1;//skipped unless already stored
            for (Squad oldSquad : oldSquadList) {
                if (oldSquad.getId().equals(squadCandidate.getId())) {
                    SquadEntry squadEntry = oldSquad.getSquadEntry();
                    if (squadCandidate.getVersion() == Squad.VERSION_TO_DELETE) {
                        squadType = 0;//keep the stored entry
                        squadCandidate.setSquadEntry(squadEntry);
                        break;
                    }
                    if (squadCandidate.getVersion() > oldSquad.getVersion()) {
                        squadType = 1; //newer version of a stored squad
                        // The stored entry is changed in place, so the old list sees the new
                        // version and URL as well, and a later updateSquadNow writes this same
                        // entry.
                        squadEntry.version = squadCandidate.getVersion();
                        squadEntry.squadUrl = squadCandidate.getSquadUrl();
                        squadCandidate.setSquadEntry(squadEntry);
                        break;
                    } else {
                        squadType = -1; //not newer than the stored squad
                        continue;
                    }
                }
            }
            if (squadType != -1)
                newSquads[squadType].add(squadCandidate);
        }
        return newSquads;
    }

    /**
     * Parameters are final so the anonymous AsyncTask can capture them; the database write then
     * runs on the task's background thread.
     */
    public void saveSquadLastTimeFromUI(final Context cnxt, final VideoEntry targetVideoEntry, final int millis) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void ... a) {
                saveSquadLastTime(cnxt, targetVideoEntry, millis);
                return null;
            }
        }.execute();
    }

    /**
     * Searches only the currently published, author-filtered list and stops at the first squad
     * holding the video. Nothing is saved if no list has been published yet or no squad holds the
     * video.
     */
    public void saveSquadLastTime(Context cnxt, VideoEntry targetVideoEntry, int millis) {
        Log.d(TAG, "Save start squad time");
        List<Squad> squadList = data.getValue();
        if (squadList == null)
            return;
        for (Squad s : squadList) {
            for (VideoEntry ve : s.getVideoEntries()) {
                if (targetVideoEntry.getVideoId().equals(ve.getVideoId())) {
                    //found
                    s.getSquadEntry().lastTimeMillis = millis;
                    saveSquadLastTime(cnxt, s);
                    Log.d(TAG, "Save start squad time s:"+s+ " e:"+s.getSquadEntry().id+" t:"+s.getSquadEntry().lastTimeMillis);
                    return;
                }
            }
        }
    }

    public void saveSquadLastTime(Context cnxt, Squad squad) {
        if(squad.getSquadEntry()!=null) {
            mDB.squadEntryDao().updateSquadEntry(squad.getSquadEntry());
        }
    }

    /**
     * Stores only id, URL and the current time per squad. A failed insert is swallowed so the
     * remaining squads are still inserted.
     */
    public void insertNewSquadsNow(List<Squad> newSquads) {
        for (Squad s : newSquads) {
            SquadEntry se = new SquadEntry(s.getId(), s.getSquadUrl());
            se.saveTimeMillis = System.currentTimeMillis();
            try {
                mDB.squadEntryDao().insertSquadEntry(se);
            } catch (Throwable t) {
                // insert failures are ignored
            }
        }
    }

    public void insertNewVideoMetadatasNow(VideoMetadata[] videoMetadatas) {
        for (VideoMetadata vm : videoMetadatas) {
            if (vm != null) {
                try {
                    mDB.videoMetadataDao().insertVideoMetadata(vm);
                } catch (Throwable t) {
                    // insert failures are ignored
                }
                Log.d(TAG, "insertNewVideoMetadatasNow:" + vm.videoTitle);
            }
        }
    }

    public void deleteSquadNow(Squad s) {
        if (s.getSquadEntry() == null) {
            Log.w(TAG, "Try to delete squad without SquadEntry");
            return;
        }
        mDB.squadEntryDao().deleteSquadEntry(s.getSquadEntry());
    }

    public void updateSquadNow(Squad s) {
        if (s.getSquadEntry() == null) {
            Log.w(TAG, "Try to update squad without SquadEntry");
            return;
        }
        mDB.squadEntryDao().updateSquadEntry(s.getSquadEntry());
    }


    /**
     * Returns null before anything is loaded, so null rather than an empty list gets published.
     */
    private static ArrayList<Squad> filterSquadsByAuthor(String authorId, ArrayList<Squad> allSquadsFromDB) {
        if (allSquadsFromDB==null)
            return null;
        ArrayList<Squad> filteredSquadList = new ArrayList<>();
        for (Squad s : allSquadsFromDB) {
            if (authorId==null ||isSquadHasAuthor(s, authorId)) {
                filteredSquadList.add(s);
            }
        }
        return filteredSquadList;
    }

    /**
     * Videos without metadata are skipped; any video whose channelId equals authorId makes the
     * squad match.
     */
    private static boolean isSquadHasAuthor(Squad s, String authorId) {
        VideoEntry[] videoEntries = s.getVideoEntries();
        if (videoEntries == null)
            return false;
        for (VideoEntry ve : videoEntries) {
            VideoMetadata metadata = ve.getMetadata();
            if (metadata == null)
                continue;
            if (authorId.equals(metadata.channelId))
                return true;
        }
        return false;
    }


    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor subscribes it.
     */
    private final DBSquadsDisposableSubscriber mDBSquadListObserver = new DBSquadsDisposableSubscriber();

    private class DBSquadsDisposableSubscriber extends DisposableSubscriber<List<SquadEntry>> {
        static final String TAG = "vdnh.DBSquadsDisposabl";

        @Override
        public void onNext(List<SquadEntry> squadEntryList) {
            Log.d(TAG, "SquadEntryListDisposableSubscriber onNext:"+ squadEntryList.size());
            ArrayList<Squad> squadArrayList = new ArrayList<>();
            for(SquadEntry se : squadEntryList) {
                Squad squad = fillSquad(se);
                squadArrayList.add(squad);
            }
            mAllSquadsFromDB = squadArrayList;
            ArrayList<Squad> filteredSquadList = filterSquadsByAuthor(mAuthorId, mAllSquadsFromDB);
            data.postValue(filteredSquadList);
        }

        @Override
        public void onError(Throwable t) {
            Log.e(TAG, "SquadListDisposableSubscriber onError:" + t);
        }

        @Override
        public void onComplete() {
            Log.e(TAG, "SquadListDisposableSubscriber onComplete:");
            this.dispose();
        }
    }
}
