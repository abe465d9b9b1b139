/*
 * Static helpers the sync code uses to reach YouTube through SimpleYouTubeHelper: fetching squad
 * URLs, fetching metadata for a squad's videos, finding squad links in text and filling channel
 * thumbnail URLs into Author objects.
 */
package ru.lordetro.android.squadtube.sync;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.data.VideoMetadata;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.youtube.SimpleYouTubeHelper;

public class NetworkFetcher {

    private static final String TAG = "vdnh.NewSquadFetcher";

    public static List<String> fetchSquadUrlsNow() {
        return SimpleYouTubeHelper.getSquadsListFromComments();
    }

    public static VideoMetadata[] fetchVideosMetadata(Squad squad) {
        VideoEntry[] videoEntries = squad.getVideoEntries();
        // Ids are passed in the same order as the squad's video entries.
        String[] videoIds = new String[videoEntries.length];
        for (int i=0; i<videoEntries.length; i++) {
            videoIds[i] = videoEntries[i].getVideoId();
        }
        return SimpleYouTubeHelper.getVideosMetaData(videoIds);
    }

    /**
     * Returns null for null or empty text; otherwise a list, which is empty when no link matches.
     */
    public static List<Squad> parseDescription(String description) {
        if (description == null || description.length() == 0) {
            return null;
        }
        // Splits on single spaces, LF and CR, so adjacent separators give empty tokens, which fail
        // the prefix test; two matching links on separate lines yield two squads.
        String[] progs = description.split(" |\n|\r");
        List<Squad> squads = new ArrayList<>();
        for (String line : progs) {
            // Only tokens beginning with exactly this http prefix count; anything else in the text
            // is dropped.
            if (line.startsWith("http://squadtube.")) {
                squads.add(new Squad(line));
            }
        }
        return squads;
    }

    public static void fetchThumbnails(List<Author> authorsToThumbnails) {
        int n = authorsToThumbnails.size();
        String[] channelIds = new String[n];
        for (int i=0; i<n; i++) {
            channelIds[i] = authorsToThumbnails.get(i).getChannelId();
        }
        // A null map means the request failed, and the authors keep their current thumbnail URLs.
        HashMap<String, Author> thumbnails = SimpleYouTubeHelper.getAuthors(channelIds);
        if (thumbnails == null) {
            Log.w(TAG, "Can't fetch authors");
            return;
        }
        for (Author au : authorsToThumbnails) {
            // Authors are updated in place; the lookup assumes the map holds an entry for every
            // requested channel id.
            au.setChannelThumbnailUrl(thumbnails.get(au.getChannelId()).getChannelThumbnailUrl());
        }

    }

}
