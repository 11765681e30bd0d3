/*
 * Drives the Today page against a local feed server backed by a temp folder, changing the folder's
 * files between refreshes so the page sees a missing feed, then a full load, then a partial
 * failure.
 */
package com.ixbevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TodayTest {
    /**
     * Set by the test so that stopFeed can stop the server after it runs.
     */
    HttpServer feed;
    @After public void stopFeed() { feed.stop(0); }

    /** The Today page shows the weather, the Dow, up to 12 stories and the games, a story opens its link, a feed that never came says so, and Refresh brings it; a later failure keeps what was shown. */
    @Test public void todayPageShowsTheFeedsAndAFailedOne() throws Exception {
        Path dir = Files.createTempDirectory("feed");
        JSONArray stories = new JSONArray();
        // Thirteen stories, one more than the page's limit of 12, each stamped 150 minutes back so
        // its age is expected to read "2h ago".
        for (int i = 1; i <= 13; i++) stories.put(new JSONObject().put("source", "Desk " + i).put("title", "Story " + i)
                .put("time", System.currentTimeMillis() - 150 * 60000).put("link", "https://news.example/" + i));
        // Price 38250.4 is expected to show as "38,250", and changePct -0.734 as a down arrow with
        // 0.73%.
        Files.writeString(dir.resolve("news.json"), new JSONObject("{\"market\":{\"price\":38250.4,\"changePct\":-0.734}}").put("items", stories).toString());
        // No sports.json yet, so the server answers /api/sports with 404.
        Files.copy(Path.of("stubs/feed/sample/forecast.json"), dir.resolve("forecast.json"));
        feed = Phone.serveFeed(dir.toString());

        MainActivity a = Phone.start().get();
        Phone.waitFor(Phone.pager(a), "Story 1");
        assertTrue(Phone.page(a, 0).contains("Scores couldn't load. Tap Refresh."));
        Files.copy(Path.of("stubs/feed/sample/sports.json"), dir.resolve("sports.json"));
        Phone.tap(a, "\u21BB  Refresh");
        Phone.waitFor(Phone.pager(a), "Celtics");
        List<String> today = Phone.page(a, 0);
        assertTrue(today.containsAll(List.of("42\u00B0  Westbrook", "38,250  \u25BC 0.73%", "DESK 1", "Story 1", "2h ago", "Story 12",
                "\u25CF Q3 8:41", "New England Patriots", "17", "Final", "Celtics")));
        assertFalse(today.contains("Story 13"));
        Phone.tap(a, "Story 2");
        Intent story = Phone.started();
        assertEquals(Intent.ACTION_VIEW, story.getAction());
        assertEquals("https://news.example/2", story.getDataString());

        // Sports now 404s and only the forecast changes, so the page must show the new 50° while
        // keeping the stories and scores from the previous load.
        Files.delete(dir.resolve("sports.json"));
        Files.writeString(dir.resolve("forecast.json"), "{\"current\":{\"temperature_2m\":50}}");
        Phone.tap(a, "\u21BB  Refresh");
        Phone.waitFor(Phone.pager(a), "50\u00B0  Westbrook");
        assertTrue(Phone.page(a, 0).containsAll(List.of("Story 1", "Celtics")));
    }
}
