/*
 * The phone's part for the tests and the start: installs launchable apps, starts the launcher, runs
 * the main looper and finds what the screen shows.
 */
package com.ixbevia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

class Phone {
    static Context context() { return RuntimeEnvironment.getApplication(); }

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

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper, animations included, for the given milliseconds. */
    static void settle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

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

    /** The first shown TextView below v whose text is s. */
    static TextView find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s); if (t != null) return t; }
        return null;
    }

    static void tap(MainActivity a, String text) { View v = find(root(a), text); if (v == null) throw new AssertionError("no " + text); v.performClick(); settle(400); }

    /** The launcher's body: top bar, pager, dots bar and dock, in that order. */
    static ViewGroup body(MainActivity a) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1); }
    static android.widget.HorizontalScrollView pager(MainActivity a) { return (android.widget.HorizontalScrollView) body(a).getChildAt(1); }
    static ViewGroup dock(MainActivity a) { return (ViewGroup) ((ViewGroup) body(a).getChildAt(3)).getChildAt(0); }
}
