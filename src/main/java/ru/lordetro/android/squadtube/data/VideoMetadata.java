/*
 * Serializable holder for one video's fields, all public and set directly except the publish time,
 * whose setter also fills a readable form.
 */
package ru.lordetro.android.squadtube.data;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoMetadata implements Serializable {
    public String videoTitle;
    public String videoId;
    public String channelTitle;
    public String channelId;
    public String videoDescription;
    public String liveBroadcastContent;
    public String thumbnailUrl;
    public String channelThumbnail;
    public String publishedAt;
    public String publishedAtReadable;
    public String playlistId;

    /**
     * Parses the UTC pattern with a literal 'T' and 'Z' and formats the date in the device's
     * default locale and time zone. Input with fractional seconds does not match, so the raw value
     * is stored but the readable one keeps its old value after a printed stack trace.
     */
    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdfInput.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdfInput.parse(publishedAt);
            publishedAtReadable = SimpleDateFormat.getDateInstance().format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
