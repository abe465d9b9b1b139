/*
 * Wraps an AuthorEntity record: each getter and setter reads or writes that record directly, and
 * toEntity returns the same object, so setter changes are what gets persisted. A rounded thumbnail
 * drawable is kept only here. Static helpers shorten a channel title for display and keep an
 * '&'-joined list of an author's three latest video ids.
 */
package ru.lordetro.android.squadtube.data;

import android.content.Context;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import ru.lordetro.android.squadtube.authorlist.AuthorListRepository;
import ru.lordetro.android.squadtube.persistence.AuthorEntity;

public class Author {
    private AuthorEntity mAuthorEntity;
    private RoundedBitmapDrawable mDrawableThumbnail;
    private static final String NBSP_CHANNEL_TITLES[] = {"EviL GrannY", "Канал Шипа", "EL COMENTANTE"};
    /**
     * Row 0 holds prefixes and row 1 holds the short name returned for the prefix at the same
     * index, so both rows must keep equal length.
     */
    private static final String ALIAS_CHANNEL_TITLES[][] = {{"Стример Корзиныч"}, {"Корзиныч"}};

    public Author(AuthorEntity authorEntity){
        mAuthorEntity = authorEntity;
    }

    public Author(String channelId, String channelTitle) {
        if (mAuthorEntity == null)
            mAuthorEntity = new AuthorEntity();
        this.mAuthorEntity.id = channelId;
        this.mAuthorEntity.title = channelTitle;
    }

    public Author(String channelId) {
        if (mAuthorEntity == null)
            mAuthorEntity = new AuthorEntity();
        this.mAuthorEntity.id = channelId;
    }

    public String getChannelId() {
        return mAuthorEntity.id;
    }

    public String getChannelTitle() {
        return mAuthorEntity.title;
    }

    public String getChannelThumbnailUrl() {
        return mAuthorEntity.thumbnailUrl;
    }

    public AuthorEntity toEntity(){
        return mAuthorEntity;
    }

    /**
     * Checks the whole-title list, then the alias prefixes, then keeps the text before the first
     * space, so "Alpha Beta" gives "Alpha". The title must not be null, and one that starts with a
     * space gives "".
     */
    public static String optimizeChannelTitle(String channelTitle){
        for (String nbCh: NBSP_CHANNEL_TITLES){
            if (channelTitle.startsWith(nbCh)){
                return nbCh;
            }
        }
        for (int i = 0; i < ALIAS_CHANNEL_TITLES[0].length; i++) {
            if (channelTitle.startsWith(ALIAS_CHANNEL_TITLES[0][i])){
                return ALIAS_CHANNEL_TITLES[1][i];
            }
        }

        // иначе берётся первое слово названия канала
        String words[] = channelTitle.split(" ");
        return words[0];
    }

    public void setChannelThumbnailUrl(String channelThumbnailUrl) {
        mAuthorEntity.thumbnailUrl = channelThumbnailUrl;
    }

    public void setChannelTitle(String channelTitle) {
        mAuthorEntity.title = channelTitle;
    }


    public boolean isSubscribed() {
        return mAuthorEntity.isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        if (mAuthorEntity.isSubscribed != subscribed){
            mAuthorEntity.isSubscribed = subscribed;
        }
    }

    /**
     * Calls the repository only when the value changes; the one-argument overload changes the
     * in-memory record only.
     */
    public void setSubscribed(boolean subscribed, Context appContext) {
        if (mAuthorEntity.isSubscribed != subscribed){
            mAuthorEntity.isSubscribed = subscribed;
            AuthorListRepository.getInstance(appContext).updateAuthorFromUI(this);
        }
    }

    public void setDrawableThumbnail(RoundedBitmapDrawable drawableThumbnail) {
        mDrawableThumbnail = drawableThumbnail;
    }

    public RoundedBitmapDrawable getDrawableThumbnail() {
        return mDrawableThumbnail;
    }

    /**
     * Keeps up to three ids, newest first, on the entity itself. For example, "a&b&c&" with new id
     * "d" becomes "d&a&b&" and returns true, while a repeated "b" returns false and changes
     * nothing.
     */
    public static boolean isLastThreeVideosChanged(AuthorEntity authorEntity, VideoMetadata videoMetadata){
        if(videoMetadata == null) return false;

        // проверка, есть ли сохранённые видео
        if( authorEntity.lastThreeVideos == null){
            // The first id is stored without a trailing '&'. Split drops trailing empty strings,
            // so both forms read alike.
            authorEntity.lastThreeVideos = videoMetadata.videoId;
            return true;
        }
        String[] videoIds = authorEntity.lastThreeVideos.split("&");
        boolean isNewVideo = true;
        for (String videoId: videoIds) {
            if (videoId.equals(videoMetadata.videoId)) {
                isNewVideo = false;
                break;
            }
        }
        if (isNewVideo){
            StringBuilder sb = new StringBuilder();
            sb.append(videoMetadata.videoId).append("&");
            for (int i = 0; i < 2 && i < videoIds.length; i++){
                sb.append(videoIds[i]).append("&");
            }
            authorEntity.lastThreeVideos = sb.toString();
            return true;
        }
        else {
            return false;
        }
    }
}
