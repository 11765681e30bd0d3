/*
 * Drives MainActivity's home pages, dock, folders, edit mode and pager through the Phone helpers
 * under Robolectric. Each test installs numbered apps, starts the launcher and acts through taps,
 * long presses and window drag events. It then checks the saved layout JSON, toasts, started
 * intents or the texts drawn on pager pages. With n apps installed, App 01 to App 04 fill the dock
 * and the rest go to home pages in order. Several tests restart the activity to show that the
 * state comes back from saved preferences.
 */
package com.ixbevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * An Animator in the first dock cell's tag is read as edit mode; a null or other tag reads as
     * not editing.
     */
    static boolean editing(MainActivity a) { return Phone.dock(a).getChildAt(0).getTag() instanceof Animator; }
    /**
     * The intent the system delivers on a Home press, passed to newIntent to act as one.
     */
    static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    /** A change is saved at once and a restart shows it again. */
    @Test public void layoutIsSavedAndRestoredOnRestart() throws Exception {
        Phone.installApps(7);
        ActivityController<MainActivity> c = Phone.start(); MainActivity a = c.get();
        // App 05 to App 07 start on the first home page. Dropping App 07 near the top-left of slot
        // 0 puts it in front, giving app07,app05,app06.
        Phone.longPress(a, "App 07"); Phone.drop(a, Phone.slot(a, 0, 0, 4), 0.05f, 0.05f);
        assertEquals("app07,app05,app06", Phone.home(0));
        // Destroying the controller and starting a new activity shows that the order comes back
        // from saved preferences and not from the old instance.
        c.pause().stop().destroy();
        a = Phone.start().get();
        // The first three texts of pager page 1 come from views placed before the grid, so the
        // labels start at index 3.
        assertEquals(List.of("App 07", "App 05", "App 06"), Phone.page(a, 1).subList(3, 6));
    }

    /** Reconcile drops gone and hidden apps, prunes folders and drops empty ones, places new apps; an old layout gets labels on. */
    @Test public void reconcileTidiesASavedLayoutAndOldLayoutsGetLabels() throws Exception {
        Phone.installApps(4);
        // gone names a component that is never installed, so every reference to it must be
        // dropped; app is a prefix finished with a digit and activity name.
        String gone = "org.gone/org.gone.Main", app = "app:org.app0";
        // The layout is written into the launcher's preferences before start. It holds
        // stateVersion 1 with labels off, iconScale 1.2 and org.app02 hidden. Folder f1 has App 03
        // plus the gone app, f2 has only the gone app, and the page also points at an undefined
        // f9.
        Phone.context().getSharedPreferences("nextgen_launcher", Context.MODE_PRIVATE).edit().putString("layout", new JSONObject()
            .put("stateVersion", 1).put("labels", false).put("iconScale", 1.2).put("hidden", new JSONArray().put("org.app02"))
            .put("folders", new JSONObject().put("f1", new JSONObject("{\"name\":\"Two\",\"items\":[\"org.app03/org.app03.Main\",\"" + gone + "\"]}"))
                .put("f2", new JSONObject("{\"name\":\"Gone\",\"items\":[\"" + gone + "\"]}")))
            .put("pages", new JSONArray("[[\"app:" + gone + "\",\"" + app + "2/org.app02.Main\",\"folder:f1\",\"folder:f2\",\"folder:f9\"]]"))
            .put("dock", new JSONArray().put(app + "1/org.app01.Main")).toString()).commit();
        MainActivity a = Phone.start().get();
        // Expected: the gone app, hidden App 02, emptied f2 and undefined f9 are dropped, and f1
        // stays as Two. App 04, placed by no saved list, follows it, and its shown label proves
        // labels were turned on.
        assertEquals(List.of("Two", "App 04"), Phone.page(a, 1).subList(3, 5));
        assertEquals(54, ((android.view.ViewGroup) Phone.cell(a, "App 04")).getChildAt(0).getWidth());
        Phone.tap(a, "Two");
        assertNotNull(Phone.find(Phone.overlay(a), "App 03"));
        // Searching for the raw component string checks that the pruned member does not show under
        // that name either.
        assertNull(Phone.find(Phone.overlay(a), gone));
    }

    /** The LauncherApps callback reloads the apps and redraws. */
    @Test public void packageEventsReloadAndRedraw() throws Exception {
        Phone.installApps(5);
        MainActivity a = Phone.start().get();
        Phone.install("org.zoo", "Zoo");
        // Each install or uninstall is followed by its LauncherApps callback and an idle, because
        // the launcher's reaction to those events is what is checked.
        shadowOf(Phone.launcherApps()).notifyPackageAdded("org.zoo"); Phone.idle();
        Phone.uninstall("org.app05");
        shadowOf(Phone.launcherApps()).notifyPackageRemoved("org.app05"); Phone.idle();
        // With App 05 removed and App 01 to App 04 in the dock, Zoo is the only item on the first
        // home page.
        assertEquals(List.of("Zoo"), Phone.page(a, 1).subList(3, 4));
        assertEquals("zoo", Phone.home(0));
    }

    /** Tapping a home or dock cell starts that app; an app that can't start toasts. */
    @Test public void tappingAnAppStartsItAndAFailureToasts() throws Exception {
        Phone.installApps(5);
        MainActivity a = Phone.start().get();
        // The start goes through the Launches shadow, which starts a component only while it is on
        // the launcher list.
        Phone.tap(a, "App 05");
        assertEquals("org.app05/org.app05.Main", Phone.started().getComponent().flattenToString());
        // settle(600) runs the looper, animations included, so any delayed start has happened
        // before the check.
        Phone.dock(a).getChildAt(1).performClick(); Phone.settle(600);
        assertEquals("org.app02/org.app02.Main", Phone.started().getComponent().flattenToString());
        // uninstall only takes the activity off the launcher list, so the cell still shows. The
        // shadow then throws ActivityNotFoundException, which the launcher must report as a toast.
        Phone.uninstall("org.app05");
        Phone.tap(a, "App 05");
        assertEquals("Can't open App 05", Phone.toast());
    }

    /** Long-press enters edit mode, drops move items home and to the dock, and back, a tap or home leaves. */
    @Test public void editModeMovesItemsAndLeaves() throws Exception {
        Phone.installApps(6);
        ActivityController<MainActivity> c = Phone.start(); MainActivity a = c.get();
        Phone.longPress(a, "App 05");
        assertEquals("Drag to move \u00B7 drop on an app to make a folder", Phone.toast());
        assertTrue(editing(a));
        // A drop at 99% of the dock's width and mid-height lands after its last cell, appending
        // App 05 to the four apps there.
        Phone.drop(a, Phone.dock(a), 0.99f, 0.5f);
        assertEquals("app01,app02,app03,app04,app05", Phone.dockRefs());
        Phone.longPress(a, "App 06"); Phone.drop(a, Phone.dock(a), 0.99f, 0.5f);
        // The dock now holds five, so the drop is refused with a toast and App 06 stays the only
        // item on home.
        assertEquals("Dock is full (5)", Phone.toast());
        assertEquals("app06", Phone.home(0));
        // The dock cell is taken by position, not by text. Dropping it on slot 1 puts App 01 after
        // App 06.
        Phone.longPress(Phone.dock(a).getChildAt(0)); Phone.drop(a, Phone.slot(a, 0, 1, 4), 0.05f, 0.05f);
        assertEquals("app06,app01", Phone.home(0));
        assertEquals("app02,app03,app04,app05", Phone.dockRefs());
        a.onBackPressed();
        assertFalse(editing(a));
        // Slot 5 is past the two home items, so the long press and tap hit an empty slot: the long
        // press enters edit mode and the tap leaves it.
        Phone.slot(a, 0, 5, 4).performLongClick(); assertTrue(editing(a));
        Phone.slot(a, 0, 5, 4).performClick(); assertFalse(editing(a));
        // Delivering HOME while editing must also leave edit mode.
        Phone.slot(a, 0, 5, 4).performLongClick(); c.newIntent(HOME); Phone.idle();
        assertFalse(editing(a));
    }

    /** A drop on a full page pushes that page's last item to the front of the next, and a full next page pushes on again. */
    @Test public void aDropOnAFullPagePushesItsLastItemOn() throws Exception {
        Phone.installApps(52);
        MainActivity a = Phone.start().get();
        // 52 apps with four docked leave 48 on home, 24 a page: app05 to app28 and app29 to app52.
        // Putting App 01 in front pushes app28 to page 1, which pushes app52 to a new page 2.
        Phone.longPress(Phone.dock(a).getChildAt(0)); Phone.drop(a, Phone.slot(a, 0, 0, 4), 0.05f, 0.05f);
        assertTrue(Phone.home(0).startsWith("app01,app05,") && Phone.home(0).endsWith(",app27"));
        assertTrue(Phone.home(1).startsWith("app28,app29,") && Phone.home(1).endsWith(",app51"));
        assertEquals("app52", Phone.home(2));
        // Pager page 3 is home page 2, because pager page 0 is Today.
        assertEquals(List.of("App 52"), Phone.page(a, 3));
    }

    /** A folder moved into the dock keeps its members off the home pages after a restart. */
    @Test public void aFolderInTheDockKeepsItsMembers() throws Exception {
        Phone.installApps(6);
        ActivityController<MainActivity> c = Phone.start(); MainActivity a = c.get();
        // A drop at the centre of slot 0, where App 05 sits, makes a folder of App 05 and App 06
        // and opens it. Back closes it before the next long press.
        Phone.longPress(a, "App 06"); Phone.drop(a, Phone.slot(a, 0, 0, 4), 0.5f, 0.4f);
        // The folder is dropped after the dock's last cell, joining App 01 to App 04.
        a.onBackPressed(); Phone.longPress(a, "Folder"); Phone.drop(a, Phone.dock(a), 0.99f, 0.5f);
        c.pause().stop().destroy();
        a = Phone.start().get();
        assertEquals("app01,app02,app03,app04,folder", Phone.dockRefs());
        // After the restart the docked folder still owns App 05, so App 05 must not come back onto
        // a home page.
        assertNull(Phone.find(Phone.pager(a), "App 05"));
    }

    /** A centre drop makes a folder and opens it, another joins it, it is renamed, and members move home until it is gone. */
    @Test public void foldersAreMadeJoinedRenamedAndEmptied() throws Exception {
        Phone.installApps(7);
        MainActivity a = Phone.start().get();
        Phone.longPress(a, "App 06"); Phone.drop(a, Phone.slot(a, 0, 0, 4), 0.5f, 0.4f);
        // The open folder shows its title field, filled with Folder, then App 05 and App 06 as
        // members.
        EditText title = Phone.all(Phone.overlay(a), EditText.class).get(0);
        assertEquals("Folder", title.getText().toString());
        assertEquals(List.of("Folder", "App 05", "App 06"), Phone.texts(Phone.overlay(a)).subList(0, 3));
        title.setText("Games");
        // The rename is saved as the text changes. The folder's ref is the first item on page 0,
        // and substring(7) strips its "folder:" prefix to find the entry under folders.
        assertEquals("Games", Phone.saved().getJSONObject("folders").getJSONObject(Phone.saved().getJSONArray("pages").getJSONArray(0).getString(0).substring(7)).getString("name"));
        // The first back closes the folder; the page then shows the new name.
        a.onBackPressed();
        assertEquals("Games", Phone.page(a, 1).get(3));
        // The second back leaves edit mode. A blank name is then entered, and closing the folder
        // shows the default Folder label again.
        a.onBackPressed(); Phone.tap(a, "Games"); Phone.all(Phone.overlay(a), EditText.class).get(0).setText("  ");
        a.onBackPressed();
        assertEquals("Folder", Phone.page(a, 1).get(3));
        // Dropping App 07 on the folder's centre joins it, so the folder is the only item on the
        // first home page.
        Phone.longPress(a, "App 07"); Phone.drop(a, Phone.slot(a, 0, 0, 4), 0.5f, 0.4f);
        assertEquals("folder", Phone.home(0));
        // A long press on a member inside the open folder moves it to home, after the folder.
        a.onBackPressed(); Phone.tap(a, "Folder"); Phone.longPress(a, "App 05");
        assertEquals("Moved to home screen", Phone.toast());
        assertEquals("folder,app05", Phone.home(0));
        Phone.tap(a, "Folder"); Phone.tap(a, "App 07");
        assertEquals("org.app07/org.app07.Main", Phone.started().getComponent().flattenToString());
        // Moving App 06 out leaves one member, and moving App 07 out empties the folder. The
        // folder then leaves the page and the saved folders map.
        Phone.tap(a, "Folder"); Phone.longPress(a, "App 06");
        Phone.tap(a, "Folder"); Phone.longPress(a, "App 07");
        assertEquals("app05,app06,app07", Phone.home(0));
        assertEquals(0, Phone.saved().getJSONObject("folders").length());
    }

    /** A drop at the edge of an app moves beside it instead of making a folder. */
    @Test public void aDropAtTheEdgeMoves() throws Exception {
        Phone.installApps(7);
        MainActivity a = Phone.start().get();
        // At 0.9 of the slot's height the drop counts as an edge, so App 07 moves in front of App
        // 05 instead of forming a folder.
        Phone.longPress(a, "App 07"); Phone.drop(a, Phone.slot(a, 0, 0, 4), 0.5f, 0.9f);
        assertEquals("app07,app05,app06", Phone.home(0));
    }

    /** Pages snap, a quick short swipe turns one page, the dots follow, the date card opens Today, home and back close a sheet and edit mode. */
    @Test public void pagesSnapAndHomeAndBackReturn() throws Exception {
        Phone.installApps(30);
        ActivityController<MainActivity> c = Phone.start(); MainActivity a = c.get();
        // pw is one page's width, and scrollX is the page index times pw. 30 apps with four docked
        // fill home pages 1 and 2, and the launcher opens on page 1.
        HorizontalScrollView pager = Phone.pager(a); int pw = pager.getWidth();
        // A strong fling goes to the last page, 2 * pw, and a further fling cannot pass it.
        pager.fling(2000); Phone.scroll(a);
        assertEquals(2 * pw, pager.getScrollX()); assertEquals(2, Phone.currentDot(a));
        pager.fling(300); Phone.scroll(a);
        assertEquals(2 * pw, pager.getScrollX());
        // The finger moves right from 20% to 60% of the width in 30 ms. That is a quick short
        // swipe, so it turns back exactly one page, to pw.
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}, xs = {2, 4, 6, 6};
        for (int i = 0; i < 4; i++) pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, acts[i], pw * xs[i] / 10, 10, 0));
        Phone.scroll(a);
        assertEquals(pw, pager.getScrollX()); assertEquals(1, Phone.currentDot(a));
        // Released at 0.6 of a page with no movement, the pager snaps to the nearest page, page 1.
        pager.scrollTo(pw * 6 / 10, 0);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)); Phone.scroll(a);
        assertEquals(pw, pager.getScrollX()); assertEquals(1, Phone.currentDot(a));
        // The date card's tap scrolls to the Today page at 0.
        Phone.tap(a, "News & Sports  \u203A"); Phone.scroll(a);
        assertEquals(0, pager.getScrollX()); assertEquals(0, Phone.currentDot(a));
        Phone.tap(a, "\u2315 Search");
        // HOME closes the open sheet and returns the pager to the first home page.
        c.newIntent(HOME); Phone.scroll(a);
        assertEquals(View.GONE, Phone.overlay(a).getVisibility()); assertEquals(pw, pager.getScrollX());
        // With edit mode on and a sheet open, the first back closes only the sheet and the second
        // leaves edit mode.
        Phone.slot(a, 0, 10, 4).performLongClick(); Phone.tap(a, "\u2315 Search");
        a.onBackPressed();
        assertEquals(View.GONE, Phone.overlay(a).getVisibility()); assertTrue(editing(a));
        a.onBackPressed();
        assertFalse(editing(a));
    }
}
