/*
 * Runs ContentFetcher.main as a plain program after StandIn.start and checks the JSON files it
 * leaves under StandIn.CONTENT. These are content.json with a timestamp and items, one file per
 * video, one file per squad, and authors/allAuthors.json. read fails with the file's name when a
 * file is missing, and otherwise parses it as UTF-8 JSON.
 */
package ru.lordetro.android.squadtube.webapp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.lordetro.android.squadtube.StandIn;

import static org.junit.Assert.*;

/** The command-line fetcher, run as a plain JVM program against the stand-in. */
public class ContentFetcherTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    private static JSONObject read(String name) throws Exception {
        Path file = StandIn.CONTENT.resolve(name);
        assertTrue(name, Files.isRegularFile(file));
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    @Test
    public void writesCommentsVideosSquadsAndAuthors() throws Exception {
        // The time is taken before the run, so the written timestamp can be no earlier than it.
        long before = System.currentTimeMillis();
        ContentFetcher.main(new String[0]);

        JSONObject content = read("content.json");
        assertTrue(content.getLong("SQUADTUBE_TIMESTAMP_TAG") >= before);
        assertEquals(4, content.getJSONArray("items").length());
        assertEquals("bravoVid002", read("videos/bravoVid002.json").getJSONArray("items").getJSONObject(0).getString("id"));
        // a squad's file is named by its sorted video ids
        assertEquals(3, read("videos/alphaVid002.bravoVid002.charlieV001.json").getJSONArray("items").length());
        assertEquals(2, read("videos/bravoVid003.charlieV002.json").getJSONArray("items").length());
        assertEquals(3, read("authors/allAuthors.json").getJSONArray("items").length());
    }

    @Test
    public void aDeletedVideoIsLeftOutAndTheRestIsWritten() throws Exception {
        // The added squad pairs deletedVid1 with alphaVid001.
        StandIn.addRows("comment\tcmt9\t9-vwrph9-zo\t2026-11-18T09:00:00Z\tsquadtube http://watch.example/watch?id0=deletedVid1&id1=alphaVid001");
        ContentFetcher.main(new String[0]);
        // The file is still named by both sorted ids but holds only one item, and the author count
        // stays at 3.
        assertEquals(1, read("videos/alphaVid001.deletedVid1.json").getJSONArray("items").length());
        assertEquals(3, read("authors/allAuthors.json").getJSONArray("items").length());
    }
}
