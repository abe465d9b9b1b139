/*
 * Holds one video's details and its channel's details as public string fields, with no behavior.
 */
package ru.lordetro.android.squadtube;

public class Metadata {
    public String videoId;
    public String channelId;
    public String channelTitle;
    public String channelThumbnail;
    public String videoTitle;
    public String publishedAt;
    public String liveBroadcastContent;
    public String videoDescription;
    public String videoThumbnail;
}
