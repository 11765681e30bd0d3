/*
 * Exercises the app library, the app menu and the settings sheet: grid presets, wallpaper, layout
 * backup and the home role. Sheets are opened by tapping labels through Phone. Pickers and role
 * requests the launcher starts for a result are answered with answer, which checks the request's
 * action, delivers the result and idles. Document contents are registered on the shadow content
 * resolver from documents before the picker is answered. Outcomes are read from toasts, started
 * intents, the saved layout JSON and the views below the overlay.
 */
package com.ixbevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    /** Answers the document picker or role request that the launcher just started. */
    static void answer(MainActivity a, String action, int result, Uri doc) {
        // This takes the next pending request, so each answer must follow the tap that started it.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        // A null doc sends no data intent, as for a canceled role request; otherwise the result
        // carries the chosen document's Uri.
        shadowOf(a).receiveResult(r.intent, result, doc == null ? null : new Intent().setData(doc));
        // Idling lets the launcher handle the result before the caller reads toasts or the saved
        // layout.
        Phone.idle();
    }
    static ShadowContentResolver documents(MainActivity a) { return shadowOf(a.getContentResolver()); }

    /** A swipe opens the library, grouped by category; a query filters by label; a tap launches. */
    @Test public void appLibraryGroupsFiltersAndLaunches() throws Exception {
        String[][] apps = {{"bank", "Bank"}, {"cal", "Calendar"}, {"fit", "Fit"}, {"tube", "Tube Music"}, {"talk", "Video Call"}, {"zebra", "Zebra"}};
        for (String[] app : apps) Phone.install("org." + app[0], app[1]);
        MainActivity a = Phone.start().get();
        // A downward drag from y 5 to 300 in 50 ms, sent to the activity itself, opens the
        // library.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 300, 0)); Phone.idle();
        List<String> headers = List.of("Finance & Shopping", "Productivity & Utilities", "Health", "Entertainment", "Social & Communication", "Other");
        // Keeping only the known header texts checks their order and ignores the app labels
        // between them.
        assertEquals(headers, Phone.texts(Phone.overlay(a)).stream().filter(headers::contains).collect(Collectors.toList()));
        EditText search = Phone.all(Phone.overlay(a), EditText.class).get(0);
        // MU matching Tube Music shows that the filter ignores case.
        search.setText("MU");
        assertNotNull(Phone.find(Phone.overlay(a), "Tube Music"));
        assertNull(Phone.find(Phone.overlay(a), "Zebra"));
        search.setText("nothing like it");
        assertNotNull(Phone.find(Phone.overlay(a), "No apps found"));
        // Clearing the query brings back the full list so that Zebra can be tapped.
        search.setText("");
        Phone.tap(a, "Zebra");
        assertEquals("org.zebra/org.zebra.Main", Phone.started().getComponent().flattenToString());
    }

    /** The app menu adds to home only once, hides off home but keeps the app in the library, unhides, and opens app info. */
    @Test public void appMenuAddsHidesUnhidesAndOpensInfo() throws Exception {
        Phone.installApps(6);
        MainActivity a = Phone.start().get();
        // App 05 and App 06 are already on home, so Add to home screen must leave app05,app06
        // unchanged.
        Phone.tap(a, "\u2315 Search"); Phone.longPress(a, "App 05"); Phone.tap(a, "Add to home screen");
        assertEquals("app05,app06", Phone.home(0));
        // Hiding takes App 05 off home, yet the library, opened again, still lists it for the next
        // long press.
        Phone.tap(a, "\u2315 Search"); Phone.longPress(a, "App 05"); Phone.tap(a, "Hide app");
        assertEquals("App hidden \u2014 still in App Library", Phone.toast());
        assertEquals("app06", Phone.home(0));
        Phone.tap(a, "\u2315 Search"); Phone.longPress(a, "App 05"); Phone.tap(a, "Unhide app");
        // Unhiding puts App 05 back at the end of the page, after App 06.
        assertEquals("app06,app05", Phone.home(0));
        Phone.tap(a, "\u2315 Search"); Phone.longPress(a, "App 05"); Phone.tap(a, "App info");
        Intent info = Phone.started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:org.app05", info.getDataString());
    }

    /** The grid presets repack the pages; icon size, labels and dark dock are kept; a hidden app is unhidden. */
    @Test public void settingsRepackTheGridAndKeepEachChoice() throws Exception {
        // 35 apps with four docked leave 31 on home, and hiding App 35 leaves 30.
        Phone.installApps(35);
        MainActivity a = Phone.start().get();
        Phone.tap(a, "\u2315 Search"); Phone.longPress(a, "App 35"); Phone.tap(a, "Hide app");
        Phone.tap(a, "\u2699"); Phone.tap(a, "4 \u00D7 5");
        // After the first preset, page 0 holds 20 refs and page 1 the other 10 of the 30 shown
        // apps.
        assertEquals(20, Phone.saved().getJSONArray("pages").getJSONArray(0).length());
        assertEquals(10, Phone.saved().getJSONArray("pages").getJSONArray(1).length());
        Phone.tap(a, "5 \u00D7 6");
        // The second preset fits all 30 on one page.
        assertEquals(1, Phone.saved().getJSONArray("pages").length());
        SeekBar size = Phone.all(Phone.overlay(a), SeekBar.class).get(0);
        // setProgress does not raise onStopTrackingTouch, so it is called by hand; progress 40 is
        // expected to save iconScale 1.2.
        size.setProgress(40); shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        List<Switch> switches = Phone.all(Phone.overlay(a), Switch.class);
        // The first switch turns labels off and the second turns the dark dock on, as the saved
        // flags below show.
        switches.get(0).performClick(); switches.get(1).performClick(); Phone.idle();
        JSONObject s = Phone.saved();
        assertEquals(1.2, s.getDouble("iconScale"), 0.001);
        assertTrue(!s.getBoolean("labels") && s.getBoolean("dockDark"));
        // With labels off, no text App 05 shows in the pager.
        assertNull(Phone.find(Phone.pager(a), "App 05"));
        // The 30-slot page is full, so unhiding App 35 places it on home page 1.
        Phone.tap(a, "Unhide App 35");
        assertEquals("app35", Phone.home(1));
    }

    /** A chosen photo is shown and kept across a restart; one that does not decode leaves the gradient; the system wallpaper clears it. */
    @Test public void wallpaperPhotoIsKeptAndCleared() throws Exception {
        Uri photo = Uri.parse("content://photos/1"), junk = Uri.parse("content://photos/2");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG made in memory is a picture that decodes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ActivityController<MainActivity> c = Phone.start(); MainActivity a = c.get();
        // Suppliers give a fresh stream on each open, so the photo can be read again after the
        // restart.
        documents(a).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        documents(a).registerInputStreamSupplier(junk, () -> new ByteArrayInputStream("not a picture".getBytes()));
        Phone.tap(a, "\u2699"); Phone.tap(a, "Choose photo wallpaper");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, photo);
        assertTrue(Phone.wallpaper(a) instanceof BitmapDrawable);
        c.pause().stop().destroy();
        a = Phone.start().get();
        assertTrue(Phone.wallpaper(a) instanceof BitmapDrawable);
        Phone.tap(a, "\u2699"); Phone.tap(a, "Choose photo wallpaper");
        // Bytes that do not decode leave the gradient wallpaper in place.
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, junk);
        assertTrue(Phone.wallpaper(a) instanceof GradientDrawable);
        Phone.tap(a, "Use system wallpaper");
        // Choosing the system wallpaper starts the system picker and clears the saved
        // wallpaperUri.
        assertEquals(Intent.ACTION_SET_WALLPAPER, Phone.started().getAction());
        assertEquals("", Phone.saved().getString("wallpaperUri"));
    }

    /** The layout is exported as JSON and restored; a document that cannot be opened or read as a layout changes nothing. */
    @Test public void backupExportsAndRestores() throws Exception {
        Phone.installApps(6);
        MainActivity a = Phone.start().get();
        Uri out = Uri.parse("content://docs/backup.json"), in = Uri.parse("content://docs/older.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The export for out is written into written, so its text can be parsed and compared.
        documents(a).registerOutputStream(out, written);
        Phone.tap(a, "\u2699"); Phone.tap(a, "Export layout backup");
        answer(a, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, out);
        assertEquals("Backup saved", Phone.toast());
        // The exported text must parse to the same JSON as the saved layout.
        assertEquals(Phone.saved().toString(), new JSONObject(written.toString("UTF-8")).toString());
        // The older backup hides App 02, docks only App 06 and places App 01 on its one page.
        String older = "{\"stateVersion\":2,\"hidden\":[\"org.app02\"],\"dock\":[\"app:org.app06/org.app06.Main\"],\"pages\":[[\"app:org.app01/org.app01.Main\"]]}";
        documents(a).registerInputStream(in, new ByteArrayInputStream(older.getBytes("UTF-8")));
        Phone.tap(a, "\u2699"); Phone.tap(a, "Restore layout backup");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, in);
        assertEquals("Layout restored", Phone.toast());
        assertEquals("app06", Phone.dockRefs());
        // App 03 to App 05, placed by neither list, are appended after App 01, and hidden App 02
        // stays off.
        assertEquals("app01,app03,app04,app05", Phone.home(0));
        Uri notes = Uri.parse("content://docs/notes.txt");
        documents(a).registerInputStream(notes, new ByteArrayInputStream("milk, eggs".getBytes("UTF-8")));
        // One document is plain text and the other a missing file. Each must toast and leave page
        // 0 as restored.
        for (Uri bad : List.of(notes, Uri.fromFile(new File("target/no-such-backup.json")))) {
            Phone.tap(a, "\u2699"); Phone.tap(a, "Restore layout backup");
            answer(a, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, bad);
            assertEquals("That file didn't work \u2014 nothing changed", Phone.toast());
            assertEquals("app01,app03,app04,app05", Phone.home(0));
        }
    }

    /** The launcher asks for the home role, says when it holds it, and asks again after a cancel. */
    @Test public void defaultHomeAsksForTheRole() throws Exception {
        MainActivity a = Phone.start().get();
        RoleManager roles = a.getSystemService(RoleManager.class);
        // The home role has to be available before it can be requested.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        Phone.tap(a, "\u2699"); Phone.tap(a, "Set as default home app");
        // Canceling the role request toasts a hint to pick the launcher.
        answer(a, "android.app.role.action.REQUEST_ROLE", Activity.RESULT_CANCELED, null);
        assertEquals("Pick NextGen Launcher to finish", Phone.toast());
        // Once the role is held, the same tap only reports it with a toast and starts no request.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        Phone.tap(a, "Set as default home app");
        assertEquals("Already your home app", Phone.toast());
    }
}
