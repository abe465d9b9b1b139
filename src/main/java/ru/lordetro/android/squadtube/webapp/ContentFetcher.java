/*
 * Builds JSON content files for a web app from YouTube Data API responses and writes them under
 * web/public/content/. main runs fetchContent, which saves a timestamped comments response and
 * extracts squad strings from the comments. For each squad it fetches every video's metadata,
 * saving one file per video plus one combined file per squad. Channel ids gathered across all
 * squads then go to writeAuthors, which fetches channels in blocks and writes a single authors
 * file. readJsonFromUrl reads a response of any size, while getUrl caps the body at 1000000 bytes.
 */
package ru.lordetro.android.squadtube.webapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.youtube.SimpleYouTubeHelper;

public class ContentFetcher {

    public static final String TAG = "vdnh.ContentFetcher";

    public static void main(String[] args) {
        fetchContent();
    }

    private static void fetchContent() {
        try {
            String api = getUrl("https://www.googleapis.com/youtube/v3/commentThreads?part=id,snippet&order=time&maxResults=50&videoId=9-vwrph9-zo&searchTerms=squadtube&key=YOUR_COMMENTS_API_KEY");
            JSONObject jsonApi = new JSONObject(api);
            // Adds the fetch time, in milliseconds since the epoch, so the saved comments carry
            // when they were taken.
            jsonApi.put("SQUADTUBE_TIMESTAMP_TAG", System.currentTimeMillis());
            writeToFile("content.json", jsonApi.toString());

            // Requests the same comments query again, this time parsed by readJsonFromUrl, and
            // hands its "items" array to the helper that pulls squad strings out of the comments.
            List<String> squads = SimpleYouTubeHelper.getSquadsListFromComments(readJsonFromUrl(
                    "https://www.googleapis.com/youtube/v3/commentThreads?part=id,snippet&order=time&maxResults=50&videoId=9-vwrph9-zo&searchTerms=squadtube&key=YOUR_COMMENTS_API_KEY")
                    .getJSONArray("items"));
            // Used as a set: key and value are both the channel id, so a channel that appears in
            // several videos or squads is stored once.
            HashMap<String, String> authorsSet = new HashMap<>();
            for (String squad : squads) {
                VideoEntry[] videoEntries = new Squad(squad, true).getVideoEntries();
                JSONArray items = new JSONArray();
                String[] realVideoIds = new String[videoEntries.length];
                int videoNumber = 0;
                for (VideoEntry videoEntry : videoEntries) {
                    String videoId = videoEntry.getVideoId();
                    String video = getUrl("https://www.googleapis.com/youtube/v3/videos?part=id%2Csnippet&key=YOUR_DATA_API_KEY&id="
                            + videoId);
                    writeToFile("videos/" + videoId + ".json", video);
                    // The id is recorded before the empty-response check, so the combined filename
                    // names every video in the squad, including ones left out of its items.
                    realVideoIds[videoNumber++] = videoId;
                    JSONObject videoItem = new JSONObject(video).getJSONArray("items")
                            .optJSONObject(0);
                    // A deleted or private video comes back with no items.
                    if (videoItem == null) continue;
                    items.put(videoItem);
                    String channelId = videoItem.getJSONObject("snippet").getString("channelId");
                    authorsSet.put(channelId, channelId);
                }
                // Sorting makes the combined filename independent of entry order. For example, ids
                // "b" and "a" produce "videos/a.b.json".
                Arrays.sort(realVideoIds);
                StringBuilder ids = new StringBuilder();
                for (String realVideoId : realVideoIds) {
                    ids.append(realVideoId).append('.');
                }
                JSONObject result = new JSONObject();
                result.put("items", items);
                writeToFile("videos/" + ids + "json", result.toString());
            }
            writeAuthors(authorsSet.keySet());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    // Channels are requested in blocks of ten ids per API call
    private static void writeAuthors(Set<String> channelIds)
            throws JSONException, IOException {
        Object[] channelsObject = channelIds.toArray();
        for (Object channelsO : channelsObject) {
            System.out.println((String) channelsO);
        }
        JSONArray items = new JSONArray();
        int blockSize = 10;
        // For 23 channels, lastSize is 3, so blocks start at 0 and 10 with 10 ids each, and the
        // block at 20 shrinks to 3. blockSize only changes on that last pass.
        int lastSize = channelsObject.length % blockSize;
        for (int i = 0; i < channelsObject.length; i += blockSize) {
            if ((i + blockSize) > channelsObject.length) {
                blockSize = lastSize;
            }
            String[] channelsS = new String[blockSize];
            for (int j = 0; j < channelsS.length; j++) {
                channelsS[j] = (String) channelsObject[i + j];
            }
            JSONObject[] jsonObjects = fetchAuthors(channelsS);
            // One failed block abandons every block, and allAuthors.json is not written.
            if (jsonObjects == null) {
                Log.w(TAG, "Cannot fetch authors");
                return;
            }

            for (JSONObject jsonObject : jsonObjects) {
                items.put(jsonObject);
            }
        }
        JSONObject result = new JSONObject();
        result.put("items", items);
        writeToFile("authors/allAuthors.json", result.toString());
    }

    /**
     * Returns null on any exception, or when the response does not hold exactly one matching
     * channel per requested id. Otherwise the array follows the response's order, not the order of
     * channelIds.
     */
    private static JSONObject[] fetchAuthors(String[] channelIds) {
        ArrayList<JSONObject> items = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (String channelId : channelIds) ids.append(channelId).append("%2C");
        String url = "https://www.googleapis.com/youtube/v3/channels?part=id%2Csnippet&key=YOUR_DATA_API_KEY&id="
                + ids.toString();
        try {
            JSONArray itemsArr = readJsonFromUrl(url).getJSONArray("items");
            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject channel = itemsArr.getJSONObject(i);
                for (String channelId : channelIds) {
                    // A returned channel whose id matches none of the requested ids is dropped,
                    // which then makes the count check fail.
                    if (channel.getString("id").equals(channelId)) {
                        items.add(channel);
                        break;
                    }
                }
            }
            if (items.size() != channelIds.length) {
                return null;
            }
            Object[] aObjects = items.toArray();
            JSONObject[] result = new JSONObject[channelIds.length];
            for (int i = 0; i < channelIds.length; i++) {
                result[i] = (JSONObject) aObjects[i];
            }
            return result;
        } catch (Exception x) {
            Log.e(TAG, "Can't get meta data url:" + url, x);
        }
        return null;
    }

    private static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        System.out.println("Fetch URL:" + url);
        // Unlike getUrlBytes, this read has no size limit and no explicit HTTP connection
        // handling.
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is,
                    StandardCharsets.UTF_8));
            String jsonText = readAll(rd);
            rd.close();
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }

    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        // read() returns -1 only at end of stream, and each UTF-16 char is appended as it is read.
        while 	((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }


    public static String getUrl(String urlSpec) throws IOException {
        // Decodes as UTF-8, the same as readJsonFromUrl.
        return new String(getUrlBytes(urlSpec), StandardCharsets.UTF_8);
    }

    public static byte[] getUrlBytes(String urlSpec) throws IOException {
        // The warning is only logged. The URL constructor below still receives the value and
        // raises its own error.
        if (urlSpec == null || urlSpec.isEmpty()) {
            Log.w(TAG, "Mailformed URL {" + urlSpec + "}");
        }
        URL url = new URL(urlSpec);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            int len;
            // The loop ends when read returns -1. The buffer is reused, so only the first len
            // bytes are copied out.
            while ((len = in.read(buffer)) > 0) {
                size += len;
                // The count is cumulative and checked before writing. With full 1024-byte reads,
                // 976 buffers total 999424 bytes, and the 977th pushes the total to 1000448 and
                // throws.
                if (size > 1000000) {
                    throw new IOException("Too big data url:" + urlSpec);
                }
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // Runs on success and on failure, so the connection is released even when the size
            // limit throws.
            connection.disconnect();
            out.close();
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Every write made by fetchContent and writeAuthors goes through this root.
     */
    public static void writeToFile(String filename, String jsonObjectString) throws IOException {
        writeToFile("web/public/content/", filename, jsonObjectString);
    }

    public static void writeToFile(String root, String filename, String jsonObjectString)
            throws IOException {
        System.out.print("writing " + filename);
        File file = new File(root+filename);
        // The trailing separator stops a sibling such as "content2" from passing the prefix test
        // for "content". For example, filename "../x.json" resolves to .../public/x.json, which
        // does not start with .../content/, so the write is refused.
        String basePath = new File(root).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File name outside of " + root + ": " + filename);
        }
        // An existing file is overwritten, and the text is encoded as UTF-8.
        BufferedWriter bf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        bf.write(jsonObjectString);
        bf.close();
        System.out.println(" done.");
    }

}
