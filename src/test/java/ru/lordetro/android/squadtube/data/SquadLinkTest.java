/*
 * Tests of how squad links are parsed. Each video comes from id<n>, with t<n> in seconds as its
 * start shift, t<n>_<point> as shift points and ct<n> as its channel title, and v gives the
 * version. Parsing stops at the first missing id, and a squad's id is its smallest video id, so
 * order does not change equality. Parsing from a Bundle and the raw string parser read the same
 * keys.
 */
package ru.lordetro.android.squadtube.data;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lordetro.android.squadtube.persistence.VideoEntry;

import static org.junit.Assert.*;

/** The squad link rules that sync and watching rest on. */
@RunWith(RobolectricTestRunner.class)
public class SquadLinkTest {
    /**
     * Two videos: the first starts at -5 s. The second has shift points at 0, 30 s and 60 s with
     * shifts of 12, 15 and 20 s.
     */
    private static final String LINK = "http://watch.example/watch?id0=zzVideo&t0=-5&ct0=Streamer%20One"
            + "&id1=aaVideo&t1=12&t1_60=20&t1_30=15&ct1=Two&v=3";

    @Test
    public void linkGivesVideosStartTimesTitlesVersionAndSortedId() {
        Squad squad = new Squad(LINK);
        VideoEntry[] entries = squad.getVideoEntries();
        assertEquals(2, entries.length);
        assertEquals("zzVideo", entries[0].getVideoId());
        assertEquals("aaVideo", entries[1].getVideoId());
        assertEquals(-5000, entries[0].getShift());
        assertEquals(12000, entries[1].getShift());
        assertEquals("Streamer One", entries[0].getMetadata().channelTitle);
        assertEquals(3, squad.getVersion());
        // the id is the smallest video id, so the order of the videos does not matter
        assertEquals("aaVideo", squad.getId());
        assertEquals(squad, new Squad("http://watch.example/watch?id0=aaVideo&id1=zzVideo"));
        assertNotEquals(squad, new Squad("http://watch.example/watch?id0=zzVideo"));
    }

    @Test
    public void parsingStopsAtTheFirstMissingIdAndBadTimesGiveZero() {
        // The time "soon" cannot be parsed and gives 0. There is no id1, so id2 is never read, and
        // with no v the version is 0.
        Squad squad = new Squad("http://watch.example/watch?id0=a&t0=soon&id2=c");
        assertEquals(1, squad.getVideoEntries().length);
        assertEquals(0, squad.getVideoEntries()[0].getShift());
        assertEquals(0, squad.getVersion());

        // Without id0 there are no entries and no id.
        Squad empty = new Squad("http://watch.example/watch?t0=3");
        assertNull(empty.getVideoEntries());
        assertNull(empty.getId());
    }

    @Test
    public void shiftPointsMoveTheTimeline() {
        VideoEntry second = new Squad(LINK).getVideoEntries()[1];
        // points 0, 30 s, 60 s with shifts 12 s, 15 s, 20 s
        assertEquals(12000, second.getShift(0));
        // At 15000 ms, which is the 30 s point less its 15 s shift, the shift is already 15 s.
        // Past the last point it stays at 20 s.
        assertEquals(15000, second.getShift(30000 - 15000));
        assertEquals(20000, second.getShift(100000));
        // The shift in effect is subtracted: 10000 - 12000 = -2000, and at 70000 the 20 s shift
        // gives 50000.
        assertEquals(10000 - 12000, second.getZeroTimeLineMillis(10000));
        assertEquals(70000 - 20000, second.getZeroTimeLineMillis(70000));
        assertEquals(-12000 - 1000, second.getMillisToStart(1000));
        // set again with fewer points, the later ones are gone
        second.setShiftsInSec(new int[]{30}, new int[]{15});
        assertEquals(15000, second.getShift(100000));

        VideoEntry first = new Squad(LINK).getVideoEntries()[0];
        // Before the first video's start at -5 s the shift is Integer.MIN_VALUE, and at 0 there
        // are 5000 ms left until it starts.
        assertEquals(Integer.MIN_VALUE, first.getShift(-6000));
        assertEquals(5000, first.getMillisToStart(0));
    }

    @Test
    public void bundleAndHandParserReadTheSameKeys() {
        Bundle bundle = new Bundle();
        Uri uri = Uri.parse(LINK);
        for (String key : uri.getQueryParameterNames()) bundle.putString(key, uri.getQueryParameter(key));
        // Every query parameter is copied into the bundle, so parseEntries sees the same shift
        // points and titles as the link.
        VideoEntry[] fromBundle = Squad.parseEntries(bundle);
        assertEquals(2, fromBundle.length);
        assertEquals(20000, fromBundle[1].getShift(100000));
        assertEquals("Two", fromBundle[1].getMetadata().channelTitle);

        // The second argument selects the raw string parser; it still gives id "a", 7000 ms for t0
        // and version 0.
        Squad raw = new Squad("http://watch.example/watch?id0=b&t0=7&id1=a", true);
        assertEquals("a", raw.getId());
        assertEquals(7000, raw.getVideoEntries()[0].getShift());
        assertEquals(0, raw.getVersion());
        assertEquals("x", Squad.getParameterValue("id0", "id0=x&id1=y"));
        // A key with an empty value gives null.
        assertNull(Squad.getParameterValue("t0", "id0=x&t0="));
    }
}
