/*
 * The phone's part for the tests and the start: installs launchable apps, starts the launcher, runs
 * the main looper and finds what the screen shows.
 */
package com.ixbevia.launcher;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Phone {
    /** LauncherApps as a phone runs it: startMainActivity starts an installed activity and refuses any other. */
    @Implements(LauncherApps.class)
    public static class Launches extends ShadowLauncherApps {
        @Implementation protected void startMainActivity(ComponentName c, UserHandle user, Rect bounds, Bundle opts) {
            for (LauncherActivityInfo i : getActivityList(c.getPackageName(), user)) if (i.getComponentName().equals(c)) {
                context().startActivity(new Intent(Intent.ACTION_MAIN).setComponent(c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
            throw new ActivityNotFoundException(c.flattenToString());
        }
    }

    static android.app.Application context() { return RuntimeEnvironment.getApplication(); }

    static LauncherApps launcherApps() { return (LauncherApps) context().getSystemService(Context.LAUNCHER_APPS_SERVICE); }

    /** Installs a package with one launchable activity, pkg + ".Main", under the given label. */
    static String install(String pkg, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg; app.nonLocalizedLabel = label; app.flags = ApplicationInfo.FLAG_INSTALLED; app.enabled = true;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg; ai.name = pkg + ".Main"; ai.nonLocalizedLabel = label; ai.applicationInfo = app; ai.exported = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg; pi.applicationInfo = app; pi.activities = new ActivityInfo[]{ai};
        shadowOf(context().getPackageManager()).installPackage(pi);
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(ai, new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle());
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context()), ClassParameter.from(LauncherActivityInfoInternal.class, internal));
        shadowOf(launcherApps()).addActivity(Process.myUserHandle(), info);
        return pkg + "/" + ai.name;
    }

    /** Serves the feed files in folder from the stand-in on 127.0.0.1 and points the launcher at it. */
    static com.sun.net.httpserver.HttpServer serveFeed(String folder) throws Exception {
        com.sun.net.httpserver.HttpServer server = feed.FeedServer.start(0, folder);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("launcher.feed", base); System.setProperty("launcher.weather", base);
        return server;
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper, animations included, for the given milliseconds. */
    static void settle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    /** Runs half a second of frames for the pager, whose smooth scrolls move as it draws. */
    static void scroll(MainActivity a) { for (int i = 0; i < 30; i++) { settle(17); pager(a).computeScroll(); } }

    static JSONObject saved() throws Exception {
        return new JSONObject(context().getSharedPreferences("nextgen_launcher", Context.MODE_PRIVATE).getString("layout", "{}"));
    }

    static View root(MainActivity a) { return a.getWindow().getDecorView(); }

    /** Every shown TextView's text below v, in drawing order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The topmost shown TextView below v whose text is s: later children are searched first, as they draw on top. */
    static TextView find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s); if (t != null) return t; }
        return null;
    }

    /** Every view of the given type below v, in drawing order. */
    static <T> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** Runs the main looper until v shows the text s, for up to ten seconds. */
    static void waitFor(View v, String s) throws InterruptedException {
        for (int i = 0; i < 200 && !texts(v).contains(s); i++) { Thread.sleep(50); idle(); }
        if (!texts(v).contains(s)) throw new AssertionError("never shown: " + s + " in " + texts(v));
    }

    /** Takes a package's activities off the launcher list, as an uninstall does. */
    static void uninstall(String pkg) {
        com.google.common.collect.Multimap<UserHandle, LauncherActivityInfo> list = ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList");
        list.values().removeIf(i -> i.getComponentName().getPackageName().equals(pkg));
    }

    /** Installs n apps labelled "App 01", "App 02", ... in the packages org.app01, org.app02, ... */
    static void installApps(int n) { for (int i = 1; i <= n; i++) install(String.format("org.app%02d", i), String.format("App %02d", i)); }

    /** The nearest clickable view that holds the shown text s. */
    static View cell(MainActivity a, String s) {
        View v = find(root(a), s); if (v == null) throw new AssertionError("not shown: " + s);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }
    static void tap(MainActivity a, String s) { cell(a, s).performClick(); settle(600); }
    /** Long-presses the view that shows s; a drag must not start from a view that has left the window. */
    static void longPress(MainActivity a, String s) { longPress(cell(a, s)); }
    static void longPress(View v) {
        v.performLongClick(); idle();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("View")) assertFalse(l.msg, l.msg.contains("detached view"));
    }

    /** Drops what is being dragged on v at (fx, fy), given as fractions of its size, through the window as the system does. */
    static void drop(MainActivity a, View v, float fx, float fy) {
        int[] at = new int[2]; v.getLocationInWindow(at);
        root(a).dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0));
        root(a).dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, at[0] + v.getWidth() * fx, at[1] + v.getHeight() * fy));
        root(a).dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 0, 0));
        settle(300);
    }
    static DragEvent dragEvent(int action, float x, float y) {
        DragEvent e = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(e, "mAction", action); ReflectionHelpers.setField(e, "mX", x); ReflectionHelpers.setField(e, "mY", y);
        return e;
    }

    /** Slot s of home page p, 0 being the first home page, on a grid of cols columns. */
    static View slot(MainActivity a, int p, int s, int cols) {
        ViewGroup page = (ViewGroup) ((ViewGroup) pager(a).getChildAt(0)).getChildAt(p + 1);
        return ((ViewGroup) page.getChildAt(s / cols + (p == 0 ? 1 : 0))).getChildAt(s % cols);
    }

    /** Saved references in short form: "app07" for app:org.app07/org.app07.Main, "folder" for a folder. */
    static String refs(JSONArray refs) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < refs.length(); i++) { String r = refs.optString(i);
            out.add(r.startsWith("folder:") ? "folder" : r.substring(r.indexOf('.') + 1, r.indexOf('/'))); }
        return String.join(",", out);
    }
    static String home(int p) throws Exception { return refs(saved().getJSONArray("pages").getJSONArray(p)); }
    static String dockRefs() throws Exception { return refs(saved().getJSONArray("dock")); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    static Intent started() { return shadowOf(context()).getNextStartedActivity(); }

    /** The launcher's body: top bar, pager, dots bar and dock, in that order. */
    static ViewGroup body(MainActivity a) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1); }
    static android.widget.HorizontalScrollView pager(MainActivity a) { return (android.widget.HorizontalScrollView) body(a).getChildAt(1); }
    static ViewGroup overlay(MainActivity a) { return (ViewGroup) ((ViewGroup) body(a).getParent()).getChildAt(2); }
    static android.graphics.drawable.Drawable wallpaper(MainActivity a) {
        return ((android.widget.ImageView) ((ViewGroup) body(a).getParent()).getChildAt(0)).getDrawable(); }
    /** The texts of pager page p: 0 is the Today page, 1 the first home page. */
    static List<String> page(MainActivity a, int p) { return texts(((ViewGroup) pager(a).getChildAt(0)).getChildAt(p)); }
    /** The index of the dot drawn as current. */
    static int currentDot(MainActivity a) {
        ViewGroup dots = (ViewGroup) ((ViewGroup) body(a).getChildAt(2)).getChildAt(1);
        for (int i = 0; i < dots.getChildCount(); i++) if (((TextView) dots.getChildAt(i)).getCurrentTextColor() == 0xFFFFFFFF) return i;
        return -1;
    }
    static ViewGroup dock(MainActivity a) { return (ViewGroup) ((ViewGroup) body(a).getChildAt(3)).getChildAt(0); }
}
