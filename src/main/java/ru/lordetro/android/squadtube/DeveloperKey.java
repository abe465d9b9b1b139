package ru.lordetro.android.squadtube;

/**
 * Static container class for holding a reference to your YouTube Developer Key.
 */
public class DeveloperKey {

    /**
     * Please replace this with a valid API key which is enabled for the
     * YouTube Data API v3 service. Go to the
     * <a href="https://console.developers.google.com/">Google Developers Console</a>
     * under Credentials, then select or create a new project, click on Enable APIs under APIs &amp; auth,
     * then Enable YouTube "Data API v3", then create a new key under Credentials (API key > Create).
     */
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

}
