/*
 * Fetches YouTube video, channel and comment data as JSON over HTTP and maps it into Metadata,
 * VideoMetadata, Author objects or link lists, and opens channel pages through a view intent.
 * Comment, multi-video and author lookups first try a JSON file on a content host and fall back to
 * the YouTube Data API when that file is unreadable, empty, stale or incomplete. Every JSON
 * request goes through readJsonFromUrl, while live-stream detection scans a channel HTML page line
 * by line with getMarkedString. The public fetch methods log failures and return null instead of
 * throwing, and all calls block on network I/O.
 */
package ru.lordetro.android.squadtube.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lordetro.android.squadtube.Metadata;
import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.VideoMetadata;

public class SimpleYouTubeHelper {

    /**
     * Passed as the searchTerms filter of the commentThreads request in getSquadsListFromComments.
     */
    private static final String SEARCH_TERMS = "squadtube";
    private static final String TAG = "SimpleYouTubeHelper";

    /**
     * Returns null without any request when videoID is null, and also when the fetch fails or any
     * of the six snippet fields is missing, because getString throws and the catch swallows it.
     */
    public static Metadata getMetaData(final String videoID) {
        String youtubeAPI_URL = "https://www.googleapis.com/youtube/v3/videos?part=id%2Csnippet&key=YOUR_API_KEY&id=";
        String url = youtubeAPI_URL + videoID;
        try {
            if (videoID != null) {
                Metadata metadata = new Metadata();
                metadata.videoId = videoID;
                JSONObject json = readJsonFromUrl(url);
                JSONArray items = json.getJSONArray("items");
                // Each item overwrites the same fields, so the last item wins; with no items the
                // result carries only videoId.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
                    metadata.videoTitle = snippet.getString("title");
                    metadata.videoDescription = snippet.getString("description");
                    metadata.channelId = snippet.getString("channelId");
                    metadata.channelTitle = snippet.getString("channelTitle");
                    metadata.publishedAt = snippet.getString("publishedAt");
                    metadata.liveBroadcastContent = snippet.getString("liveBroadcastContent");
                }
                return metadata;
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get meta data url:" + url, e);
        }
        return null;
    }

    /**
     * Reads one char at a time until -1; the BufferedReader passed in keeps this from hitting the
     * stream per character. An empty stream yields "", which makes the JSONObject constructor
     * throw.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * The finally closes the raw stream even when reading or parsing throws; the reader is closed
     * only on the success path.
     */
    private static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String jsonText = readAll(rd);
            rd.close();
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }

    /**
     * Returns the first line containing mark and stops reading there, or null once the stream ends
     * without a match.
     */
    private static String getMarkedString(String url, final String mark) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String jsonText;
            String result = null;
            do {
                jsonText = rd.readLine();
                if (jsonText != null && jsonText.contains(mark)) {
                    result = jsonText;
                }
            } while (jsonText != null && result == null);
            rd.close();
            return result;
        } finally {
            is.close();
        }
    }

    /**
     * The content-host list is preferred; the commentThreads API for the fixed video is used only
     * when that list is null or empty. The result holds at most one link per comment and is null
     * on any failure.
     */
    public static ArrayList<String> getSquadsListFromComments() {
        String url = "https://www.googleapis.com/youtube/v3/commentThreads?part=id,snippet&order=time&maxResults=50&key=YOUR_API_KEY&videoId=9-vwrph9-zo&searchTerms=" + SEARCH_TERMS;
        try {
            ArrayList<String> result = null;
            JSONArray items = fetchCommentsFromSquadtube();
            if (items == null || items.length() == 0)
                items = readJsonFromUrl(url).getJSONArray("items");

            result = getSquadsListFromComments(items);
            return result;
        } catch (Exception e) {
            // The logged URL is always the API one, even when the content-host step was what
            // failed.
            Log.e(TAG, "Can't get meta data url:" + url, e);
        }
        return null;
    }

    /**
     * Key in the content-host comments file whose value is compared with System.currentTimeMillis,
     * so it is read as epoch milliseconds.
     */
    public static final String SQUADTUBE_TIMESTAMP_TAG = "SQUADTUBE_TIMESTAMP_TAG";

    /**
     * Five days: 5 * 24 * 3600 * 1000 = 432,000,000 ms.
     */
    private static final long CONTENT_LIFETIME_IN_MS = 5 * 24 * 3600 * 1000L;

    private static JSONArray fetchCommentsFromSquadtube() {
        final String url = "https://content.example/content/content.json";
        try {
            JSONObject json = readJsonFromUrl(url);
            // toString lets the tag be stored either as a JSON number or as a numeric string; a
            // missing key throws JSONException and yields null.
            final long timeTag = Long.parseLong(json.get(SQUADTUBE_TIMESTAMP_TAG).toString());
            // A file stamped six days ago gives a difference of 518,400,000, which exceeds
            // 432,000,000, so null is returned and the caller falls back to the API.
            if (System.currentTimeMillis() - timeTag > CONTENT_LIFETIME_IN_MS)
                return null;
            return json.getJSONArray("items");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each item must follow the commentThreads layout
     * snippet.topLevelComment.snippet.textOriginal, otherwise a JSONException reaches the caller.
     */
    public static ArrayList<String> getSquadsListFromComments(JSONArray items) throws JSONException {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            String body = items.getJSONObject(i).getJSONObject("snippet").getJSONObject("topLevelComment").getJSONObject("snippet").getString("textOriginal");
            // Consecutive separators produce empty tokens, which never match the prefix and are
            // skipped.
            String[] str = body.split(" |\n|\r");
            for (String string : str)
                if (string.startsWith("http://watch.example/watch")) {
                    result.add(string);
                    break;
                }
        }
        return result;
    }

    /**
     * Returns null for a null or empty array and on any failure; the content-host array is used
     * unless it is null or empty.
     */
    public static VideoMetadata[] getVideosMetaData(String[] vids) {
        if (vids == null || vids.length == 0)
            return null;
        StringBuilder builder = new StringBuilder();
        // Every id, including the last, is followed by an encoded comma, so ["a","b"] gives
        // "a%2Cb%2C".
        for (String id : vids)
            builder.append(id).append("%2C");
        String youtubeAPI_URL = "https://www.googleapis.com/youtube/v3/videos?part=id%2Csnippet&key=YOUR_API_KEY&id=";
        String url = youtubeAPI_URL + builder.toString();
        // Slots follow the order of the response, not of vids; if fewer items come back the
        // trailing slots stay null, and more items than ids throw and end in a null result.
        final VideoMetadata[] res = new VideoMetadata[vids.length];
        try {
            // This call sorts the caller's vids array in place; the API URL above was built first
            // and keeps the original order.
            JSONArray json = readVideosJsonFromSquadTube(vids);
            if (json == null || json.length() == 0) {
                JSONObject httpJSON = readJsonFromUrl(url);
                json = httpJSON.getJSONArray("items");
            }
            for (int i = 0; i < json.length(); i++) {
                final VideoMetadata m = new VideoMetadata();
                JSONObject item = json.getJSONObject(i);
                m.videoId = item.getString("id");
                JSONObject snippet = item.getJSONObject("snippet");
                if (!snippet.isNull("title"))
                    m.videoTitle = snippet.getString("title");

                if (!snippet.isNull("description"))
                    m.videoDescription = snippet.getString("description");

                if (!snippet.isNull("channelId"))
                    m.channelId = snippet.getString("channelId");

                if (!snippet.isNull("channelTitle"))
                    m.channelTitle = snippet.getString("channelTitle");

                if (!snippet.isNull("publishedAt"))
                    m.setPublishedAt(snippet.getString("publishedAt"));

                // Items shaped like playlist entries carry the real video id under resourceId,
                // which replaces the item id read above.
                if (snippet.has("resourceId"))
                    if (!snippet.isNull("resourceId"))
                        m.videoId = snippet.getJSONObject("resourceId").getString("videoId");

                // A thumbnails object without a "medium" entry throws, and the whole batch then
                // returns null.
                if (!snippet.isNull("thumbnails"))
                    m.thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                res[i] = m;
            }
            return res;
        } catch (Exception e) {
            Log.e(TAG, "Can't get meta data url:" + url, e);
        }
        return null;
    }

    /**
     * Returns null when the file cannot be read or lacks an "items" array, letting the caller fall
     * back to the API.
     */
    private static JSONArray readVideosJsonFromSquadTube(String[] vids){
        Arrays.sort(vids);
        StringBuilder builder = new StringBuilder();
        for (String id : vids)
            builder.append(id).append('.');
        // Ids ["b","a"] become the file name "a.b.json", so one file exists per sorted id set.
        final String url = "https://content.example/content/videos/" + builder.toString() + "json";
        try {
            JSONObject json = readJsonFromUrl(url);
            return json.getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike getVideosMetaData, this never consults the content host, and it returns null for a
     * null id, an empty item list or any parse failure.
     */
    public static VideoMetadata getVideoMetadata(String videoID) {
        String youtubeAPI_URL = "https://www.googleapis.com/youtube/v3/videos?part=id%2Csnippet&key=YOUR_API_KEY&id=";
        String url = youtubeAPI_URL + videoID;
        try {
            if (videoID != null) {
                JSONObject json = readJsonFromUrl(url);
                JSONArray items = json.getJSONArray("items");
                // An unknown id yields an empty items array, which this check turns into null
                // instead of an exception.
                if(items.length() < 1)
                    return null;
                VideoMetadata m = new VideoMetadata();
                JSONObject item = items.getJSONObject(0);
                m.videoId = item.getString("id");
                JSONObject snippet = item.getJSONObject("snippet");

                if (!snippet.isNull("title"))
                    m.videoTitle = snippet.getString("title");

                if (!snippet.isNull("description"))
                    m.videoDescription = snippet.getString("description");

                if (!snippet.isNull("channelId"))
                    m.channelId = snippet.getString("channelId");

                if (!snippet.isNull("channelTitle"))
                    m.channelTitle = snippet.getString("channelTitle");

                if (!snippet.isNull("publishedAt"))
                    m.setPublishedAt(snippet.getString("publishedAt"));

                if (snippet.has("resourceId"))
                    if (!snippet.isNull("resourceId"))
                        m.videoId = snippet.getJSONObject("resourceId").getString("videoId");

                if (!snippet.isNull("thumbnails"))
                    m.thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                return m;
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get meta data url:" + url, e);
        }
        return null;
    }

    /**
     * Returns a map keyed by channel id, or null for a null or empty id array and on any failure
     * of the API fallback.
     */
    public static HashMap<String, Author> getAuthors(String[] ids) {
        if (ids == null || ids.length == 0)
            return null;
        StringBuilder builder = new StringBuilder();
        for (String id : ids)
            builder.append(id).append("%2C");
        String youtubeAPI_URL = "https://www.googleapis.com/youtube/v3/channels?part=id%2Csnippet&key=YOUR_API_KEY&id=";
        String url = youtubeAPI_URL + builder.toString();
        // Duplicate ids collapse into one key because put replaces an existing entry.
        HashMap<String, Author> res = new HashMap<>(ids.length);
        try {
            // The API is used when the content file can't be read or lacks a requested author.
            JSONArray json;
            try {
                json = fetchFromSquadtube(ids);
            } catch (IOException | JSONException e) {
                json = null;
            }
            if (json == null) {
                JSONObject authorsJSON = readJsonFromUrl(url);
                json = authorsJSON.getJSONArray("items");
            }
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                final Author a = new Author(item.getString("id"));
                JSONObject snippet = item.getJSONObject("snippet");
                if (!snippet.isNull("title"))
                    a.setChannelTitle(snippet.getString("title"));

                if (!snippet.isNull("thumbnails"))
                    a.setChannelThumbnailUrl(snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
                res.put(a.getChannelId(), a);
            }
            return res;
        } catch (Exception e) {
            Log.e(TAG, "Can't get meta data url:" + url, e);
        }
        return null;
    }

    /**
     * Scans every item against every requested id, adding an item at most once; with duplicate
     * requested ids such as ["x","x"] only one match is added, the count check fails, and the API
     * is used instead.
     */
    private static JSONArray fetchFromSquadtube(String[] ids) throws IOException, JSONException {
        final String url = "https://content.example/content/authors/allAuthors.json";
        final JSONArray items = readJsonFromUrl(url).getJSONArray("items");
        JSONArray res = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            final String squadtubeAuthorId = item.getString("id");
            for (int j = 0; j < ids.length; j++) {
                final String lookingId = ids[j];
                if (squadtubeAuthorId.equals(lookingId)) {
                    res.put(item);
                    break;
                }
            }
        }
        // only usable if every requested author was found
        if (res.length() != ids.length)
            return null;
        return res;
    }

    /**
     * Opens the channel page built from channel_id; no request is made here.
     */
    public static void goToChannel(String channel_id, final Activity context) {
        String url = "https://www.youtube.com/channel/" + channel_id;
        goToURL(url, context);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added to the intent; startActivity throws
     * ActivityNotFoundException when nothing on the device handles the URL.
     */
    public static void goToURL(String url, final Activity context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A current live stream of the channel takes priority; only when none is found is the newest
     * upload read, for example channel "UCabc" reads playlist "UUabc".
     */
    public static VideoMetadata fetchLastVideoMetadata(String channel_id) {
        final VideoMetadata liveMeta = fetchLiveStreamVideoMetadata(channel_id);
        if (liveMeta != null)
            return liveMeta;
        String playListId = channel_id;
        // the uploads playlist of a channel has its "UC" prefix replaced by "UU"
        final boolean isChannelIdUsed = playListId.startsWith("UC");
        if (isChannelIdUsed)
            playListId = "UU" + playListId.substring(2);
        // maxResults=1 asks only for the newest entry; an empty list makes getJSONObject(0) throw,
        // so the method returns null.
        String url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=1&playlistId=" + playListId + "&key=YOUR_API_KEY";
        VideoMetadata result = new VideoMetadata();
        try {
            JSONObject json = readJsonFromUrl(url);
            JSONArray items = json.getJSONArray("items");

            JSONObject item = items.getJSONObject(0);
            JSONObject snippet = item.getJSONObject("snippet");

            if (!snippet.isNull("title"))
                result.videoTitle = snippet.getString("title");

            if (!snippet.isNull("description"))
                result.videoDescription = snippet.getString("description");

            if (!snippet.isNull("channelId"))
                result.channelId = snippet.getString("channelId");

            if (!snippet.isNull("channelTitle"))
                result.channelTitle = snippet.getString("channelTitle");

            if (!snippet.isNull("publishedAt"))
                result.setPublishedAt(snippet.getString("publishedAt"));

            // Playlist items have no plain video id field, so videoId is set only from resourceId.
            if (snippet.has("resourceId"))
                if (!snippet.isNull("resourceId"))
                    result.videoId = snippet.getJSONObject("resourceId").getString("videoId");

            if (!snippet.isNull("thumbnails"))
                result.thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");

            return result;
        } catch (Exception e) {
            Log.e(TAG, "Can't get meta data url:" + url, e);
        }
        return null;
    }

    /**
     * Returns the video only when its channelId equals channel_id, so a live thumbnail of another
     * channel shown on the same page is ignored.
     */
    private static VideoMetadata fetchLiveStreamVideoMetadata(String channel_id) {
        String url = "https://www.youtube.com/channel/" + channel_id;
        try {
            // the video id is the path segment just before the live thumbnail file name
            String result = getMarkedString(url, "default_live.jpg");
            if(result == null)
                return null;
            // For a line containing ".../vi/ABC/default_live.jpg", the first cut gives
            // ".../vi/ABC/", the second ".../vi/ABC", and the third "ABC".
            String rightSubstr = result.substring(0, result.indexOf("default_live.jpg"));
            rightSubstr = rightSubstr.substring(0, rightSubstr.lastIndexOf('/'));
            rightSubstr = rightSubstr.substring(rightSubstr.lastIndexOf('/') + 1);
            final VideoMetadata videoMetadata = getVideoMetadata(rightSubstr);
            if(videoMetadata != null && channel_id.equals(videoMetadata.channelId))
                return videoMetadata;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the search endpoint sorted by date and takes the first result, without the live-stream
     * check; any failure, including an empty result list, yields null.
     */
    public static VideoMetadata fetchLastVideoMetadataOld(String channel_id) {
        String url = "https://www.googleapis.com/youtube/v3/search?part=snippet&order=date&channelId=" + channel_id + "&key=YOUR_API_KEY";
        VideoMetadata result = new VideoMetadata();
        try {
            JSONObject json = readJsonFromUrl(url);
            JSONArray items = json.getJSONArray("items");

            JSONObject firstItem = items.getJSONObject(0);
            // The video id comes from the search result id object and is replaced if the snippet
            // also has a resourceId.
            result.videoId = firstItem.getJSONObject("id").getString("videoId");
            JSONObject snippet = firstItem.getJSONObject("snippet");

            if (!snippet.isNull("title"))
                result.videoTitle = snippet.getString("title");

            if (!snippet.isNull("description"))
                result.videoDescription = snippet.getString("description");

            if (!snippet.isNull("channelId"))
                result.channelId = snippet.getString("channelId");

            if (!snippet.isNull("channelTitle"))
                result.channelTitle = snippet.getString("channelTitle");

            if (!snippet.isNull("publishedAt"))
                result.setPublishedAt(snippet.getString("publishedAt"));

            if (snippet.has("resourceId"))
                if (!snippet.isNull("resourceId"))
                    result.videoId = snippet.getJSONObject("resourceId").getString("videoId");

            if (!snippet.isNull("thumbnails"))
                result.thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");

            return result;
        } catch (Exception e) {
            Log.e(TAG, "Can't get meta data url:" + url, e);
        }
        return null;
    }
}
