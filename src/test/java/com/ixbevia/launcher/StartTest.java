/*
 * Checks the launcher's first start with a fresh set of installed apps: the saved layout's dock
 * and first home page, the texts on screen, the dock's child count, and that the pager opens
 * scrolled to the first home page.
 */
package com.ixbevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The first start seeds the dock and the first home page, and shows that page. */
    @Test public void firstStartSeedsDockAndHomeInLabelOrder() throws Exception {
        // The expected dock puts Chrome first, then Alarm, Clock and the lowercase "maps" in label
        // order, and the home page gets the remaining Notes and Zoo.
        String zoo = Phone.install("org.zoo", "Zoo"), maps = Phone.install("org.maps", "maps");
        String chrome = Phone.install("com.android.chrome", "Chrome"), clock = Phone.install("org.clock", "Clock");
        String notes = Phone.install("org.notes", "Notes"), alarm = Phone.install("org.alarm", "Alarm");
        // The launcher's own package is installed but expected in neither the dock nor the home
        // page.
        Phone.install("com.ixbevia.launcher", "NextGen Launcher");
        MainActivity a = Phone.start().get();

        JSONObject s = Phone.saved();
        JSONArray dock = s.getJSONArray("dock"), home = s.getJSONArray("pages").getJSONArray(0);
        assertEquals("[\"app:" + chrome + "\",\"app:" + alarm + "\",\"app:" + clock + "\",\"app:" + maps + "\"]", dock.toString().replace("\\/", "/"));
        assertEquals("[\"app:" + notes + "\",\"app:" + zoo + "\"]", home.toString().replace("\\/", "/"));
        assertTrue(Phone.texts(Phone.root(a)).containsAll(java.util.List.of("News & Sports  \u203A", "Notes", "Zoo")));
        assertEquals(4, Phone.dock(a).getChildCount());
        // A scroll of one screen width means pager index 1, the first home page, with index 0
        // holding the Today page.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, Phone.pager(a).getScrollX());
    }
}
