/*
 * Turns a squad link into up to five video entries, each with a start time, optional shift points
 * and an optional channel title. These are read from indexed query parameters such as id0, t0,
 * t0_15 and ct0, plus a version v. The squad id is the lexicographically smallest video id, and
 * equality compares only that id. The same entry parsing is offered for a Uri, a Bundle of string
 * extras and a plain java.net.URL query. Downloaded thumbnails fill one slot per entry, and once
 * every slot is filled they are stacked into one diagonal squad thumbnail.
 */
package ru.lordetro.android.squadtube.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import ru.lordetro.android.squadtube.persistence.SquadEntry;
import ru.lordetro.android.squadtube.persistence.VideoEntry;

public class Squad {
    private static final String TAG = "vdnh.Squad";
    private static final boolean DEBUG = true;
    public static final int VERSION_TO_DELETE = 667;
    public static final int VERSION_TO_INSERT = 100;

    /**
     * Key prefixes are completed by the video index 0 to 4; a shift point for video i at second s
     * uses the key "t" + i + "_" + s.
     */
    public static final String PARAMETER_PREFIX_TIME = "t";
    public static final String PARAMETER_PREFIX_ID = "id";
    public static final String PARAMETER_PREFIX_CHANNEL_TITLE = "ct";
    public static final String PARAMETER_SQUAD_VERSION = "v";
    public static final String PARAMETER_SQUAD_START_TIME = "sst";

    /**
     * Smallest video id; stays null when the link has no id0.
     */
    private String mId;
    private final String mSquadUrl;
    private SquadEntry mSquadEntry;
    private VideoEntry[] mVideoEntries;
    private String mPlayersHtml;
    private Drawable mSquadImageDrawable;
    /**
     * One slot per video entry, in entry order; created only by the Uri-based constructor.
     */
    private Drawable[] mVideoImageDrawableArray;
    private int mVersion = 0;



    public Squad(String squadUrl) {
        mSquadUrl = squadUrl;
        mVideoEntries = parseEntries(squadUrl);

        if (mVideoEntries!=null){
            // сортировкой лексикографически массив с id клипов для получения единоразового идентификатора отряда
            String[] entries = new String[mVideoEntries.length];
            for(int i = 0; i < mVideoEntries.length; i++) entries[i] = mVideoEntries[i].getVideoId();
            Arrays.sort(entries);
            // For ids "xB" and "aC" the sorted array is ["aC","xB"], so the id is "aC" whatever
            // order they appear in the link. Squads sharing their smallest id compare equal.
            mId = entries[0];
            mVideoImageDrawableArray = new Drawable[mVideoEntries.length];
        }
        mVersion = parseVersion(squadUrl);
    }

    /**
     * A missing v gives 0; a value that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int parseVersion(String squadUrl){
        Uri uri = Uri.parse(squadUrl);
        String versionStr = uri.getQueryParameter(PARAMETER_SQUAD_VERSION);
        if (versionStr != null){
            return Integer.parseInt(versionStr);
        }
        else {
            return 0;
        }
    }

    /**
     * Parses with java.net.URL and getParameterValue instead of Uri, and reads only ids and start
     * times; a malformed link leaves the entries and id null. The version stays 0 and no thumbnail
     * slots are created here.
     */
    public Squad(String squadUrl, boolean isTest){
        mSquadUrl = squadUrl;
        mVideoEntries = null;

        try {
            mVideoEntries = parseEntries(squadUrl, isTest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (mVideoEntries!=null){
            // сортировкой лексикографически массив с id клипов для получения единоразового идентификатора отряда
            String[] entries = new String[mVideoEntries.length];
            for(int i = 0; i < mVideoEntries.length; i++) entries[i] = mVideoEntries[i].getVideoId();
            Arrays.sort(entries);
            mId = entries[0];
        }

    }


    /**
     * Two squads are equal only when the other's id is non-null and equal to this one's; any other
     * object falls back to identity.
     */
    @Override
    public boolean equals(Object squad) {
        if (squad instanceof Squad) {
            String squadId = ((Squad) squad).getId();
            return squadId != null && squadId.equals(getId());
        }
        return super.equals(squad);
    }

    public String getSquadUrl() {
        return mSquadUrl;
    }

    private static VideoEntry[] parseEntries(String squadUrl) {
        return parseEntries(Uri.parse(squadUrl));
    }

    /**
     * Reads indexes 0 to 4 in order and stops at the first missing idN, so a gap ends the list and
     * videos past five are ignored. Returns null, not an empty array, when id0 is absent.
     */
    public static VideoEntry[] parseEntries(Uri uri) {

         ArrayList<VideoEntry> listVideo = new ArrayList<VideoEntry>(5);

        String id, timeStrParam, shiftStrParam;
        int time;

        for (int i = 0; i < 5; i++) {
            id = uri.getQueryParameter(PARAMETER_PREFIX_ID + i);
            if (id == null) break;

            timeStrParam = uri.getQueryParameter(PARAMETER_PREFIX_TIME + i);
            if (timeStrParam != null) {
                try {
                    // Seconds become milliseconds, so t0=90 gives 90000. A value over 2147483
                    // seconds overflows int and wraps silently.
                    time = 1000 * Integer.parseInt(timeStrParam);
                }
                catch (NumberFormatException ex){
                    // An unparseable start time falls back to 0 instead of failing the whole link.
                    time = 0;
                    Log.w(TAG,"Can't parse timing param "+PARAMETER_PREFIX_TIME + i+":"+ timeStrParam);
                }
            } else {
                time = 0;
            }

            VideoEntry newVideoEntry = new VideoEntry(id);

            // For video 0 the prefix is "t0_", so keys t0_15=200 and t0_90=0 give points [15, 90]
            // with values [200, 0]. Each value is stored as given, not multiplied, and a
            // non-numeric value throws NumberFormatException.
            String shiftPrefix = PARAMETER_PREFIX_TIME + i +"_";
            int[] sec = parseShiftPoints(shiftPrefix, uri.getQueryParameterNames());
            int[] millisShifts = new int[sec.length];
            for (int k = 0; k < sec.length; k++) {
                shiftStrParam = uri.getQueryParameter(shiftPrefix + sec[k]);
                if (shiftStrParam != null){
                    millisShifts[k] = Integer.parseInt(shiftStrParam);
                } else {
                    millisShifts[k] = 0;
                }
            }
            newVideoEntry.setShiftsInSec(sec, millisShifts);

            newVideoEntry.setShift(time);
            listVideo.add(newVideoEntry);

            // A ct parameter creates metadata holding only the channel title; its other fields
            // stay null here.
            String channelTitle = uri.getQueryParameter(PARAMETER_PREFIX_CHANNEL_TITLE + i);
            if (channelTitle != null) {
                VideoMetadata videoMetadata = new VideoMetadata();
                videoMetadata.channelTitle = channelTitle;
                newVideoEntry.setMetadata(videoMetadata);
            }
        }

        int videoAmount = listVideo.size();
        if (videoAmount==0){
            return null;
        }
        VideoEntry[] videoEntries = new VideoEntry[videoAmount];
        for (int i = 0; i < videoAmount; i++) {
            videoEntries[i] = listVideo.get(i);
        }
        return videoEntries;
    }

    /**
     * Unlike the Uri parser, values come back undecoded, and shift points and channel titles are
     * not read. URL rejects a string without a known protocol with MalformedURLException.
     */
    private static VideoEntry[] parseEntries(String squadUrl, boolean mf) throws MalformedURLException {

        ArrayList<VideoEntry> listVideo = new ArrayList<VideoEntry>(5);

        URL url = new URL(squadUrl);
        String query = url.getQuery();
        String id, timeStrParam;
        int time;

        for (int i = 0; i < 5; i++) {
            id = getParameterValue(PARAMETER_PREFIX_ID +i, query);
            if (id == null) break;

            timeStrParam = getParameterValue(PARAMETER_PREFIX_TIME + i, query);
            if (timeStrParam != null) {
                try {
                    time = 1000 * Integer.parseInt(timeStrParam);
                }
                catch (NumberFormatException ex){
                    time = 0;
                    Log.w(TAG,"Can't parse timing param "+PARAMETER_PREFIX_TIME+i+":"+timeStrParam);
                }
            } else {
                time = 0;
            }

            VideoEntry newVideoEntry = new VideoEntry(id);
            newVideoEntry.setShift(time);
            listVideo.add(newVideoEntry);
        }

        int videoAmount = listVideo.size();
        if (videoAmount==0){
            return null;
        }
        VideoEntry[] videoEntries = new VideoEntry[videoAmount];
        for (int i = 0; i < videoAmount; i++) {
            videoEntries[i] = listVideo.get(i);
        }

        return videoEntries;
    }

    /**
     * Finds the first parameter called name in the query and returns the raw, undecoded
     * value. An empty value gives "" mid-query and null at the very end.
     */
    public static String getParameterValue(String paramName, String query) {
        if ((query == null) || (query.length() == 0)) {
            return null;
        }

        paramName = paramName + "=";
        // Matched only where a parameter starts, so "t0=" is not found inside "ct0=".
        int startingPosition = ("&" + query).indexOf("&" + paramName);
        if (startingPosition == -1) {
            return null;
        }
        if (query.length() == startingPosition + paramName.length()) {
            return null;
        }
        // Prepending "&" shifts the text by one, so the found index of "&" equals the name's start
        // in query. For query "id0=a&t0=5" and name "t0=", searching "&id0=a&t0=5" gives 6, and
        // the value starts at 6 + 3 = 9, which is "5".
        int endPosition = query.indexOf('&', startingPosition + paramName.length());
        if (endPosition == -1) {
            return query.substring(startingPosition + paramName.length());
        }
        return query.substring(startingPosition + paramName.length(),
                endPosition);
    }

    /**
     * Collects the numeric suffix of every key starting with the prefix; a non-numeric suffix
     * throws NumberFormatException. Sorting uses List.sort, which needs API 24, so on older
     * devices the points keep the set's iteration order. For example, t0_90 and t0_15 give [15,
     * 90].
     */
    private static int[] parseShiftPoints(String prefix, Set<String> qParams) {
        ArrayList<Integer> sec = new ArrayList<>();
        for (String str:qParams) {
            if (str.startsWith(prefix)) sec.add(Integer.parseInt(str.substring(prefix.length())));
        }
        int[] seconds = new int[sec.size()];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sec.sort(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1-o2;
                }
            });
        }
        for (int i = 0; i < seconds.length; i++) {
            seconds[i] = sec.get(i);
        }
        return seconds;
    }

    /**
     * Follows the same rules as the Uri parser, but over string extras with the same keys. Every
     * extras key is scanned for shift points, and here the start shift is set before the shift
     * points.
     */
    public static VideoEntry[] parseEntries(Bundle soloIntentExtras) {

        ArrayList<VideoEntry> listVideo = new ArrayList<VideoEntry>(5);

        String id, timeStrParam, shiftStrParam;
        int time;

        for (int i = 0; i < 5; i++) {
            id = soloIntentExtras.getString(PARAMETER_PREFIX_ID + i);
            if (id == null) break;

            timeStrParam = soloIntentExtras.getString(PARAMETER_PREFIX_TIME + i);
            if (timeStrParam != null) {
                try {
                    time = 1000 * Integer.parseInt(timeStrParam);
                }
                catch (NumberFormatException ex){
                    time = 0;
                    Log.w(TAG,"Can't parse timing param "+PARAMETER_PREFIX_TIME + i+":"+ timeStrParam);
                }
            } else {
                time = 0;
            }

            VideoEntry newVideoEntry = new VideoEntry(id);
            newVideoEntry.setShift(time);

            String shiftPrefix = PARAMETER_PREFIX_TIME + i +"_";
            int[] sec = parseShiftPoints(shiftPrefix, soloIntentExtras.keySet());
            int[] millisShifts = new int[sec.length];
            for (int k = 0; k < sec.length; k++) {
                shiftStrParam = soloIntentExtras.getString(shiftPrefix + sec[k]);
                if (shiftStrParam != null){
                    millisShifts[k] = Integer.parseInt(shiftStrParam);
                } else {
                    millisShifts[k] = 0;
                }
            }
            newVideoEntry.setShiftsInSec(sec, millisShifts);
            listVideo.add(newVideoEntry);

            String channelTitle = soloIntentExtras.getString(PARAMETER_PREFIX_CHANNEL_TITLE + i);
            if (channelTitle != null) {
                VideoMetadata videoMetadata = new VideoMetadata();
                videoMetadata.channelTitle = channelTitle;
                newVideoEntry.setMetadata(videoMetadata);
            }
        }

        int videoAmount = listVideo.size();
        if (videoAmount==0){
            return null;
        }
        VideoEntry[] videoEntries = new VideoEntry[videoAmount];
        for (int i = 0; i < videoAmount; i++) {
            videoEntries[i] = listVideo.get(i);
        }
        return videoEntries;
    }

    public VideoEntry[] getVideoEntries() {
        return mVideoEntries;
    }

    public void setVideoEntries(VideoEntry[] videoEntries) {
        this.mVideoEntries = videoEntries;
    }

    public String getId() {
        return mId;
    }

    /**
     * Requires a non-null entries array with at least one entry.
     */
    public VideoMetadata getFirstVideoMetadata(){
        return mVideoEntries[0].getMetadata();
    }

    /**
     * True only when every entry carries metadata; the entries array must not be null.
     */
    public boolean isMetadataAvailable() {
        for (VideoEntry ve: mVideoEntries) {
            if (ve.getMetadata() == null) return false;
        }
        return true;
    }

    public void setPlayersHTML(String playersHTML){
        mPlayersHtml = playersHTML;
    }
    public String getPlayersHTML(){
        return mPlayersHtml;
    }

    public SquadEntry getSquadEntry() {
        return mSquadEntry;
    }

    public void setSquadEntry(SquadEntry squadEntry) {
        mSquadEntry = squadEntry;
    }

    /**
     * Matches the url against each entry's thumbnail url in order, so every entry up to the match
     * needs metadata, and with duplicate urls only the first slot is filled. Unknown urls are
     * ignored. When the last empty slot is filled the squad thumbnail is built, and each later
     * call rebuilds it.
     */
    public void processDownloadedImage(String imageUrl, Bitmap squadImageBitmap, Context ctx) {
        // поиск номера видео в отряде
        int i;
        int number = -1;
        for (i = 0; i<mVideoEntries.length; i++){
            if (imageUrl.equals(mVideoEntries[i].getMetadata().thumbnailUrl)){
                number = i;
                break;
            }
        }
        if (number == -1) return;

        mVideoImageDrawableArray[number] = new BitmapDrawable(ctx.getResources(), squadImageBitmap);

        Log.d(TAG, "ctx.getResources():" + ctx.getResources());
        Log.d(TAG, "bitmap:" + squadImageBitmap);
        Log.d(TAG, "mVideoImageDrawableArray:" + Arrays.toString(mVideoImageDrawableArray));

        // проверить загрузку всех изображений отряда
        for (i = 0; i<mVideoImageDrawableArray.length; i++){
            if (mVideoImageDrawableArray[i]==null){
                number = -1;
                break;
            }
        }
        // если все видео изображения загружены, то создать отрядную миниатюру
        if (number == -1) return;
        mSquadImageDrawable = createThumbnailToSquad(mVideoImageDrawableArray);
        Log.d(TAG, "mSquadImageDrawable:" + mSquadImageDrawable);
    }

    /**
     * Reverses the array because LayerDrawable draws its last layer on top, which puts the first
     * video in front. Layer i is inset by i steps on the left and top and by the remaining steps
     * on the right and bottom, making a diagonal cascade. With height 90 and three videos the step
     * is 30: the last video gets insets 0,0,60,60, the middle one 30,30,30,30 and the first
     * 60,60,0,0. Bounds come from the first drawable, and the result is a new drawable made from
     * the layer's constant state.
     */
    private static Drawable createThumbnailToSquad(Drawable[] drawables) {
        Drawable[] reversedList = new Drawable[drawables.length];
        for (int i = 0; i< reversedList.length; i++){
            reversedList[i] = drawables[drawables.length - i - 1];
        }
        LayerDrawable layerDrawable = new LayerDrawable(reversedList);

        // задать позицию каждого слоя
        int num = reversedList.length;
        int height = drawables[0].getIntrinsicHeight();
        layerDrawable.setBounds(drawables[0].copyBounds());

        int step = height/(num);
        for (int i = 0; i < num;i++){
            int top = i * step;
            int bottom = (num - i - 1) * step;
            layerDrawable.setLayerInset(i, top, top, bottom, bottom);
        }

        return layerDrawable.getConstantState().newDrawable();
    }

    /**
     * Fixed layout for three layers in units of inset: layer 0 keeps the top-left corner, layer 1
     * the bottom-right, and layer 2 sits one unit in from every side.
     */
    static private void setLayerInsetThree(LayerDrawable layerDrawable, int inset) {
        int insets1T = inset*0;
        int insets1B = inset*3;
        layerDrawable.setLayerInset(0, insets1T, insets1T, insets1B, insets1B);

        int insets2T = inset*3;
        int insets2B = inset*0;
        layerDrawable.setLayerInset(1, insets2T, insets2T, insets2B, insets2B);
        int insets3 = inset*1;
        layerDrawable.setLayerInset(2, insets3, insets3, insets3, insets3);
    }

    public Drawable getSquadImageDrawable() {
        return mSquadImageDrawable;
    }

    public int getVersion() {
        return mVersion;
    }
}
