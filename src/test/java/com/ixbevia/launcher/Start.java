/*
 * Starts the launcher on Robolectric's phone: installs a handful of apps, serves the Today page's
 * feeds from the stand-in in stubs/feed on 127.0.0.1, starts MainActivity, runs the main looper
 * until the screen settles and the fetch is back, prints the texts on screen and writes the screen
 * to target/screen.png. Run it with the README's start command; the plain test command skips it.
 */
package com.ixbevia.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        HttpServer feed = Phone.serveFeed(System.getProperty("feed", "stubs/feed/sample"));
        String[][] apps = {{"com.google.android.dialer", "Phone"}, {"com.google.android.apps.messaging", "Messages"},
            {"com.android.chrome", "Chrome"}, {"com.android.camera2", "Camera"}, {"org.maps", "Maps"},
            {"org.calendar", "Calendar"}, {"org.music", "Music"}, {"org.notes", "Notes"}, {"org.bank", "Bank"}};
        for (String[] app : apps) Phone.install(app[0], app[1]);
        MainActivity a = Phone.start().get();
        for (int i = 0; i < 200 && Phone.texts(Phone.root(a)).contains("Loading headlines\u2026"); i++) { Thread.sleep(50); Phone.idle(); }
        Phone.settle(1000);
        feed.stop(0);

        ViewGroup pager = (ViewGroup) Phone.pager(a).getChildAt(0);
        System.out.println("Today page:  " + String.join(" | ", Phone.texts(pager.getChildAt(0))));
        for (int p = 1; p < pager.getChildCount(); p++)
            System.out.println("Home page " + p + ": " + String.join(" | ", Phone.texts(pager.getChildAt(p))));
        System.out.println("Dots and dock: " + String.join(" | ", Phone.texts(Phone.body(a).getChildAt(2))) + "  (" + Phone.dock(a).getChildCount() + " apps in the dock)");
        System.out.println("Showing pager index " + Phone.pager(a).getScrollX() / a.getResources().getDisplayMetrics().widthPixels);

        View screen = Phone.root(a);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        c.drawColor(0xFF3A5A78); // the phone's own wallpaper, which the launcher's window shows through
        screen.draw(c);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Wrote target/screen.png");
    }
}
