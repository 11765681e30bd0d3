/*
 * Runs a home-screen launcher as one activity that keeps all layout state in memory, saves it as a
 * single JSON string in shared preferences, and rebuilds its whole view tree from that state.
 * Startup runs loadState, loadApps, reconcile, buildUi and render in that order: saved pages,
 * dock, folders and hidden packages are read first, then the installed launcher activities, then
 * reconcile drops references to vanished or hidden apps and places new ones. Item references are
 * strings prefixed "app:" with a package/class component or "folder:" with a key into the folders
 * map. Most user actions change those lists, call saveState and then render. A background thread
 * fills a news, sports and weather page that sits left of the home pages, and folder, library and
 * settings sheets share one overlay frame.
 */
package com.ixbevia.launcher;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; REQ_ROLE is
     * the only one whose cancelled result gets a message.
     */
    private static final int REQ_WALLPAPER = 41;
    private static final int REQ_EXPORT = 42;
    private static final int REQ_IMPORT = 43;
    private static final int REQ_ROLE = 44;

    /**
     * One launchable activity. comp() gives the package/class key used in the apps map, in folder
     * item arrays and, after the "app:" prefix, in page and dock references. icon stays null when
     * rendering the platform icon fails, and cells then draw a grey tile.
     */
    static class AppInfo {
        String pkg, cls, label; Bitmap icon;
        String comp() { return pkg + "/" + cls; }
    }

    /**
     * apps finds an entry by component key, while allApps holds the same objects sorted by
     * lowercase label; loadApps clears and refills both together so they always match.
     */
    private final Map<String, AppInfo> apps = new HashMap<String, AppInfo>();
    private final List<AppInfo> allApps = new ArrayList<AppInfo>();
    /**
     * Unread counts keyed by package name, replaced as a whole by each badge broadcast rather than
     * merged.
     */
    private final Map<String, Integer> badgeCounts = new HashMap<String, Integer>();
    /**
     * Home pages, each a list of references in slot order; slot s sits in row s / cols and column
     * s % cols. addToHome and handleDrop keep each page at most cols * rows entries long.
     */
    private final List<List<String>> pages = new ArrayList<List<String>>();
    private final List<String> dock = new ArrayList<String>();
    /**
     * Folder id mapped to a JSON object with a "name" and an "items" array of bare component keys
     * without the "app:" prefix; the objects are edited in place and saved as they stand.
     */
    private final Map<String, JSONObject> folders = new HashMap<String, JSONObject>();
    /**
     * Hidden package names; hiding covers every activity of a package, since all checks compare
     * AppInfo.pkg.
     */
    private final Set<String> hidden = new HashSet<String>();
    private int cols = 4, rows = 6;
    private float iconScale = 1.0f;
    private boolean showLabels = true;
    private boolean dockDark = false;
    private String wallpaperUri = "";
    /**
     * Pager index where 0 is the news page, so home page p sits at index p + 1; startup shows the
     * first home page.
     */
    private int currentPage = 1;
    /**
     * Last feed results that came back, kept so render can rebuild the news page without fetching
     * again.
     */
    private JSONObject cachedNews, cachedSports; private String cachedWeather;
    /**
     * newsFetchedAt stays 0 until a fetch returns news or sports; renderNews also reads 0 as
     * "still loading" for its placeholders.
     */
    private long newsFetchedAt = 0; private boolean newsLoading = false;
    /**
     * dragItem holds the reference being dragged from a long-press until a drop or the drag end
     * clears it; drop targets accept a drag only while it is set.
     */
    private boolean editMode = false; private String dragItem = null;
    private SharedPreferences prefs;
    private LauncherApps launcherApps;
    private LauncherApps.Callback pkgCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout root; private ImageView wallpaperView;
    private SnapScroll pager; private LinearLayout pagerInner; private LinearLayout dotsRow;
    private LinearLayout dockRow; private FrameLayout overlay;
    private TextView dateView;
    /**
     * Time of the last page turn caused by hovering a drag at a screen edge, used to space those
     * turns out.
     */
    private long lastEdgeScroll = 0;
    /**
     * The news column, replaced each time makeNewsPage runs and refilled by renderNews.
     */
    private LinearLayout newsBody;


    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // All layout state lives under the "layout" key of this preferences file.
        prefs = getSharedPreferences("nextgen_launcher", MODE_PRIVATE);
        launcherApps = (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);
        // Order matters: reconcile needs both the saved layout and the installed apps, and render
        // does nothing until buildUi has created pagerInner.
        loadState();
        loadApps();
        reconcile();
        buildUi();
        render();
        // Every package event reloads the full app list through refreshApps rather than updating
        // only the affected package.
        pkgCallback = new LauncherApps.Callback() {
            @Override public void onPackageRemoved(String p, UserHandle u) { refreshApps(); }
            @Override public void onPackageAdded(String p, UserHandle u) { refreshApps(); }
            @Override public void onPackageChanged(String p, UserHandle u) { refreshApps(); }
            @Override public void onPackagesAvailable(String[] p, UserHandle u, boolean r) { refreshApps(); }
            @Override public void onPackagesUnavailable(String[] p, UserHandle u, boolean r) { refreshApps(); }
        };
        // Callbacks go to the main-thread handler, so refreshApps runs on the UI thread where it
        // may touch views.
        try { launcherApps.registerCallback(pkgCallback, handler); } catch (Exception ignored) {}
        // The badge receiver listens for this app's own action and is registered not exported on
        // API 33 and later; the broadcast right after asks for an initial set of counts.
        registerReceiver(badgeReceiver, new IntentFilter(BadgeService.ACTION_BADGES),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0);
        sendBroadcast(new Intent(BadgeService.ACTION_REFRESH).setPackage(getPackageName()));
        // The first feed fetch starts at launch so the news page has data before the user scrolls
        // to it.
        fetchNews();
    }

    @Override protected void onDestroy() {
        // Both unregister calls are wrapped because either can throw if registration did not
        // happen.
        try { launcherApps.unregisterCallback(pkgCallback); } catch (Exception ignored) {}
        try { unregisterReceiver(badgeReceiver); } catch (Exception ignored) {}
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A new home intent while already running, such as pressing home, dismisses any sheet, leaves
     * edit mode and scrolls smoothly back to the first home page at pager index 1.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        closeOverlay(); setEditMode(false); goToPage(1, true);
    }

    @Override public void onBackPressed() {
        // Back closes a sheet first, then leaves edit mode, and otherwise does nothing, so the
        // home screen is not finished.
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) { closeOverlay(); return; }
        if (editMode) { setEditMode(false); return; }
        // ignore back on home
    }

    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        // Expects a Bundle extra "counts" mapping package name to int; a broadcast without it
        // clears every badge. Each broadcast triggers a full render.
        @Override public void onReceive(Context c, Intent i) {
            badgeCounts.clear();
            Bundle b = i.getBundleExtra(BadgeService.EXTRA_COUNTS);
            if (b != null) for (String k : b.keySet()) badgeCounts.put(k, b.getInt(k));
            render();
        }
    };

    /**
     * Posted rather than run inline so the reload happens after the current callback returns;
     * saveState stores the pruned layout before it is drawn.
     */
    private void refreshApps() { handler.post(new Runnable() { public void run() {
        loadApps(); reconcile(); saveState(); render(); } }); }

    /**
     * Rebuilds both app collections from the launcher activities of the current user, skipping
     * this launcher's own entries. Icons are rendered at 96dp; a failure leaves the icon null. If
     * the whole query throws, both collections stay empty, and reconcile then removes every app
     * reference.
     */
    private void loadApps() {
        apps.clear(); allApps.clear();
        try {
            // A null package asks for launchable activities of all packages.
            List<LauncherActivityInfo> list = launcherApps.getActivityList(null, android.os.Process.myUserHandle());
            int density = getResources().getDisplayMetrics().densityDpi;
            for (LauncherActivityInfo info : list) {
                ComponentName cn = info.getComponentName();
                if (cn.getPackageName().equals(getPackageName())) continue;
                AppInfo a = new AppInfo();
                a.pkg = cn.getPackageName(); a.cls = cn.getClassName();
                CharSequence lab = info.getLabel();
                a.label = lab == null ? a.pkg : lab.toString();
                // Icons are rendered at 96dp whatever size they are shown at, so scaled-up cells
                // draw from a larger bitmap.
                try { a.icon = drawableToBitmap(info.getIcon(density), dp(96)); }
                catch (Exception e) { a.icon = null; }
                // A component listed twice keeps its first entry, so allApps has no duplicates.
                if (!apps.containsKey(a.comp())) { apps.put(a.comp(), a); allApps.add(a); }
            }
        } catch (Exception ignored) {}
        // Sorted case-insensitively by label; this order drives seeding, placement of new apps and
        // the library listing.
        Collections.sort(allApps, new Comparator<AppInfo>() {
            public int compare(AppInfo a, AppInfo b) { return a.label.toLowerCase(Locale.US).compareTo(b.label.toLowerCase(Locale.US)); }
        });
    }

    /**
     * Returns a px by px bitmap clipped to a rounded square, or null for a null drawable. Adaptive
     * icons draw background and foreground enlarged by 14% of px on every side, so for px 96 the
     * inset is 13 and both layers span -13 to 109, pushing their outer margin off the canvas. A
     * missing background layer is replaced by white.
     */
    private Bitmap drawableToBitmap(Drawable d, int px) {
        if (d == null) return null;
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable ad = (AdaptiveIconDrawable) d;
            int inset = Math.round(px * 0.14f); // mask bleed; we re-mask to our shape anyway
            Drawable bg = ad.getBackground(), fg = ad.getForeground();
            if (bg != null) { bg.setBounds(-inset, -inset, px+inset, px+inset); bg.draw(c); }
            else c.drawColor(Color.WHITE);  // no background layer declared - paint the expected base
            if (fg != null) { fg.setBounds(-inset, -inset, px+inset, px+inset); fg.draw(c); }
        } else {
            // A BitmapDrawable's bitmap is used at its own size and scaled into the target square;
            // any other drawable is first rendered into a px square.
            Bitmap src = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            if (src == null) {
                src = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
                Canvas sc = new Canvas(src); d.setBounds(0,0,px,px); d.draw(sc);
            }
            // transparent at corners => the app glyph is baked into one image; give it the standard background
            boolean baked = src.getWidth() > 4 && src.getHeight() > 4
                 && Color.alpha(src.getPixel(2,2)) < 40 && Color.alpha(src.getPixel(src.getWidth()-3,2)) < 40;
            // For px 96 the margin m is 4, so the image is scaled into the 88 by 88 square in the
            // middle of the white base; otherwise it fills the whole square.
            if (baked) {
                c.drawColor(Color.WHITE);
                int m = Math.round(px * 0.04f);
                c.drawBitmap(src, null, new RectF(m, m, px-m, px-m), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else c.drawBitmap(src, null, new RectF(0,0,px,px), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        // mask to a squircle so every icon (adaptive or baked PNG) is the same shape
        Bitmap masked = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas mc = new Canvas(masked);
        Path sq = new Path();
        // The corner radius is 23% of px, about 22 pixels at px 96; makeCell and makeLibraryCell
        // clip their image views with the same ratio, so the two masks line up.
        float r = px * 0.23f;
        sq.addRoundRect(new RectF(0,0,px,px), r, r, Path.Direction.CW);
        mc.clipPath(sq);
        mc.drawBitmap(out, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
        return masked;
    }

    /**
     * Brings the saved layout in line with installed and hidden apps; with no pages and no dock it
     * seeds a fresh layout instead. App references whose component is gone or whose package is
     * hidden are removed, folder contents are filtered the same way, folder references that are
     * unknown or left empty are dropped, and every surviving component is collected in known.
     * Visible apps not yet placed then go to the first page with room, and trailing empty pages
     * are trimmed.
     */
    private void reconcile() {
        if (pages.isEmpty() && dock.isEmpty()) { seedLayout(); return; }
        Set<String> known = new HashSet<String>();
        for (List<String> pg : pages) {
            Iterator<String> it = pg.iterator();
            while (it.hasNext()) {
                String ref = it.next();
                if (ref.startsWith("app:")) {
                    String comp = ref.substring(4);
                    // apps.get(comp) is only reached after containsKey succeeded, so the hidden
                    // check has an entry to read.
                    if (!apps.containsKey(comp) || hidden.contains(apps.get(comp).pkg)) it.remove();
                    else known.add(comp);
                } else if (ref.startsWith("folder:")) {
                    // A folder reference whose id is not in the folders map, or maps to null, is
                    // removed from the page.
                    JSONObject f = folders.get(ref.substring(7));
                    if (f == null) { it.remove(); continue; }
                    JSONArray a = f.optJSONArray("items"), clean = new JSONArray();
                    if (a != null) for (int i = 0; i < a.length(); i++) { String c = a.optString(i);
                        if (apps.containsKey(c) && !hidden.contains(apps.get(c).pkg)) { clean.put(c); known.add(c); } }
                    // The filtered array replaces the stored one, so the pruning is written on the
                    // next save.
                    try { f.put("items", clean); } catch (Exception ignored) {}
                    if (clean.length() == 0) {
                        // drop folders left empty
                        it.remove();
                    } }
            }
        }
        // Dock references are filtered like page app references; other dock entries are left as
        // they are, and the members of a folder there count as known.
        Iterator<String> dit = dock.iterator();
        while (dit.hasNext()) { String ref = dit.next();
            if (ref.startsWith("app:")) { String comp = ref.substring(4);
                if (!apps.containsKey(comp) || hidden.contains(apps.get(comp).pkg)) dit.remove(); else known.add(comp); }
            else if (ref.startsWith("folder:") && folders.get(ref.substring(7)) != null) {
                JSONArray a = folders.get(ref.substring(7)).optJSONArray("items");
                if (a != null) for (int i = 0; i < a.length(); i++) known.add(a.optString(i)); } }
        // New apps are appended in label order, each filling the first page below capacity and
        // creating pages as needed.
        for (AppInfo a : allApps) if (!hidden.contains(a.pkg) && !known.contains(a.comp())) addToHome("app:" + a.comp());
        // drop trailing empty pages, keeping at least one page
        while (pages.size() > 1 && pages.get(pages.size() - 1).isEmpty()) pages.remove(pages.size() - 1);
        // Keeps at least one home page, so render always draws a grid and listFor(0) always has a
        // list.
        if (pages.isEmpty()) pages.add(new ArrayList<String>());
    }

    /**
     * Fills the dock with up to four apps: first from a fixed list of preferred packages in order,
     * taking the first activity of each that is installed, then topping up from allApps in label
     * order. Everything else goes onto home pages, and the result is saved at once.
     */
    private void seedLayout() {
        String[] order = {"com.google.android.dialer","com.google.android.apps.messaging","com.android.chrome",
                "com.google.android.GoogleCamera","com.android.camera2","com.google.android.apps.photos"};
        Set<String> placed = new HashSet<String>();
        for (String pkg : order) {
            if (dock.size() >= 4) break;
            for (AppInfo a : allApps) if (a.pkg.equals(pkg) && !placed.contains(a.comp())) { dock.add("app:" + a.comp()); placed.add(a.comp()); break; }
        }
        for (AppInfo a : allApps) { if (dock.size() >= 4) break; if (!placed.contains(a.comp())) { dock.add("app:" + a.comp()); placed.add(a.comp()); } }
        // The first page is created here, and addToHome then fills it and adds more pages as each
        // reaches capacity.
        pages.add(new ArrayList<String>());
        for (AppInfo a : allApps) if (!placed.contains(a.comp())) addToHome("app:" + a.comp());
        saveState();
    }

    /**
     * Appends ref to the first page holding fewer than cols * rows entries, else starts a new
     * page; with a 4 x 6 grid and pages of 24 and 10 entries, ref lands at slot 10 of the second
     * page. It does not check whether ref is already placed.
     */
    private void addToHome(String ref) {
        int capacity = cols * rows;
        for (List<String> pg : pages) if (pg.size() < capacity) { pg.add(ref); return; }
        List<String> np = new ArrayList<String>(); np.add(ref); pages.add(np);
    }

    /**
     * Reads the blob written by saveState. Fields missing from the JSON take their defaults, and a
     * parse error stops loading part way, keeping whatever was read before it. Pages, dock,
     * folders and hidden are appended to, not replaced, so a reload needs them cleared first, as
     * the restore path does.
     */
    private void loadState() {
        try {
            String raw = prefs.getString("layout", "");
            if (raw == null || raw.isEmpty()) return;
            JSONObject o = new JSONObject(raw);
            cols = o.optInt("cols", 4); rows = o.optInt("rows", 6);
            iconScale = (float) o.optDouble("iconScale", 1.0); showLabels = o.optBoolean("labels", true);
            // Layouts saved before stateVersion 2 get labels turned on and an icon scale above
            // 1.05 reset to 1.0.
            if (o.optInt("stateVersion", 1) < 2) { showLabels = true; if (iconScale > 1.05f) iconScale = 1.0f; }
            dockDark = o.optBoolean("dockDark", false);
            wallpaperUri = o.optString("wallpaperUri", "");
            JSONArray h = o.optJSONArray("hidden");
            if (h != null) for (int i = 0; i < h.length(); i++) hidden.add(h.optString(i));
            JSONObject fr = o.optJSONObject("folders");
            // optJSONObject yields null for a value that is not an object, and that null is
            // stored; reconcile then treats the folder as missing.
            if (fr != null) for (Iterator<String> it = fr.keys(); it.hasNext();) {
                String id = it.next(); folders.put(id, fr.optJSONObject(id)); }
            JSONArray pg = o.optJSONArray("pages");
            if (pg != null) for (int p = 0; p < pg.length(); p++) {
                List<String> page = new ArrayList<String>();
                JSONArray pa = pg.optJSONArray(p);
                if (pa != null) for (int i = 0; i < pa.length(); i++) page.add(pa.optString(i));
                pages.add(page);
            }
            JSONArray dk = o.optJSONArray("dock");
            if (dk != null) for (int i = 0; i < dk.length(); i++) dock.add(dk.optString(i));
        } catch (Exception e) { /* fresh start */ }
    }

    /**
     * Serializes everything loadState reads, tagged as stateVersion 2; used for both the
     * preferences copy and the exported backup. Exceptions are swallowed, so a failure part way
     * returns the fields put before it.
     */
    private JSONObject stateJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("stateVersion", 2);
            o.put("cols", cols); o.put("rows", rows); o.put("iconScale", iconScale);
            o.put("labels", showLabels); o.put("dockDark", dockDark); o.put("wallpaperUri", wallpaperUri);
            JSONArray h = new JSONArray(); for (String p : hidden) h.put(p); o.put("hidden", h);
            JSONObject fo = new JSONObject(); for (String id : folders.keySet()) fo.put(id, folders.get(id));
            o.put("folders", fo);
            JSONArray pa = new JSONArray();
            for (List<String> page : pages) { JSONArray r = new JSONArray(); for (String x : page) r.put(x); pa.put(r); }
            o.put("pages", pa);
            JSONArray dk = new JSONArray(); for (String x : dock) dk.put(x); o.put("dock", dk);
        } catch (Exception e) {}
        return o;
    }

    /**
     * apply() writes in the background, so callers can save after every small change without
     * blocking the UI thread.
     */
    private void saveState() { prefs.edit().putString("layout", stateJson().toString()).apply(); }

    /**
     * Converts dp to whole pixels by rounding; at density 2.0, dp(28) is 56.
     */
    private int dp(float v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }

    /**
     * Rounded fill used for cards, pills and fallback icon tiles; the radius is given in dp.
     */
    private GradientDrawable rounded(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g;
    }

    /**
     * Size is in sp, since TextView.setTextSize takes sp by default.
     */
    private TextView label(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL)); return t;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Haptic feedback is wrapped so a device or view that throws cannot break the gesture that
     * called it.
     */
    private void haptic(View v) { try { v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); } catch (Exception ignored) {} }

    /**
     * Builds the fixed view tree once: wallpaper image at the back, a vertical body with top bar,
     * horizontal pager taking the remaining height, a dots bar with a search pill, and the dock,
     * then a full-screen overlay for sheets on top. render later fills pagerInner, dockRow and
     * dotsRow.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        wallpaperView = new ImageView(this); wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(wallpaperView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        applyWallpaper();

        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        FrameLayout topBar = new FrameLayout(this);
        dateView = label("", 15, 0xFFFFFFFF, true);
        dateView.setVisibility(View.GONE); // day + date already live in the widget below
        dateView.setShadowLayer(dp(3), 0, dp(1), 0x88000000);
        FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        dl.leftMargin = dp(22); dl.topMargin = dp(6);
        topBar.addView(dateView, dl);
        // The gear glyph is drawn at 35% alpha and padded to a larger touch target; both tap and
        // long-press open settings.
        TextView gear = label("\u2699", 17, 0xFFFFFFFF, false); gear.setAlpha(0.35f);
        gear.setPadding(dp(14), dp(2), dp(18), dp(10));
        FrameLayout.LayoutParams gl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        gl.gravity = Gravity.TOP | Gravity.END; topBar.addView(gear, gl);
        gear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openSettings(); } });
        gear.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { haptic(v); openSettings(); return true; } });
        body.addView(topBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(30)));
        // Starts the once-a-minute refresh of the date text.
        updateDate();

        pager = new SnapScroll(this); pager.setHorizontalScrollBarEnabled(false);
        pagerInner = new LinearLayout(this); pagerInner.setOrientation(LinearLayout.HORIZONTAL);
        // The inner row wraps its content, and render gives each page the full screen width, so
        // the row is (pages + 1) screens wide.
        pager.addView(pagerInner, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        // Zero height with weight 1 lets the pager take whatever height the bars and dock leave.
        body.addView(pager, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        FrameLayout dotsBar = new FrameLayout(this);
        TextView search = label("\u2315 Search", 12, 0xFFFFFFFF, true); search.setGravity(Gravity.CENTER);
        search.setBackground(rounded(0x4DFFFFFF, 13)); search.setPadding(dp(11), dp(3), dp(11), dp(3));
        FrameLayout.LayoutParams srch = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        srch.gravity = Gravity.END | Gravity.CENTER_VERTICAL; srch.rightMargin = dp(18);
        dotsBar.addView(search, srch);
        // The search pill opens the app library with an empty query.
        search.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openLibrary(""); } });
        dotsRow = new LinearLayout(this); dotsRow.setOrientation(LinearLayout.HORIZONTAL); dotsRow.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams dr = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); dr.gravity = Gravity.CENTER;
        dotsBar.addView(dotsRow, dr);
        body.addView(dotsBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(30)));

        FrameLayout dockWrap = new FrameLayout(this);
        dockRow = new LinearLayout(this); dockRow.setOrientation(LinearLayout.HORIZONTAL); dockRow.setGravity(Gravity.CENTER);
        dockRow.setPadding(dp(8), dp(9), dp(8), dp(9));
        FrameLayout.LayoutParams dw = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dw.leftMargin = dp(16); dw.rightMargin = dp(16); dw.bottomMargin = dp(10); dw.gravity = Gravity.BOTTOM;
        dockWrap.addView(dockRow, dw);
        body.addView(dockWrap, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Tapping the dimmed area around a sheet closes it; sheetCard gives each sheet an empty
        // click listener so taps on the sheet itself stay there.
        overlay = new FrameLayout(this); overlay.setVisibility(View.GONE);
        overlay.setBackgroundColor(0x66000000);
        overlay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { closeOverlay(); } });
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Pads only the body by the system bar insets, so the wallpaper and overlay still fill the
        // screen behind the bars; API 30 and later use typed insets, older versions the older
        // getters.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int top, bottom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets sb = insets.getInsets(WindowInsets.Type.systemBars());
                    top = sb.top; bottom = sb.bottom;
                } else { top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); }
                body.setPadding(0, top, 0, bottom);
                return insets;
            }
        });

        // Vertical swipes on root are handled by SwipeListener.
        root.setOnTouchListener(new SwipeListener());
        root.setOnDragListener(new View.OnDragListener() {
            // Accepts every drag event so location updates keep arriving. A drag hovering within
            // 28dp of either edge turns one page, at most once every 650 ms; moving right stops at
            // the last home page, index pages.size(), and moving left can reach the news page at
            // index 0.
            public boolean onDrag(View v, DragEvent e) {
                if (e.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    long now = System.currentTimeMillis(); int w = root.getWidth();
                    if (now - lastEdgeScroll > 650) {
                        // hovering a drag at a screen edge turns the page
                        if (e.getX() > w - dp(28) && currentPage < pages.size()) { lastEdgeScroll = now; goToPage(currentPage + 1, true); }
                        else if (e.getX() < dp(28) && currentPage > 0) { lastEdgeScroll = now; goToPage(currentPage - 1, true); }
                    }
                } return true;
            }
        });
        setContentView(root);
    }

    private void updateDate() {
        // Reschedules itself every 60 seconds with a fresh runnable, so the text is at most a
        // minute old.
        String s = new SimpleDateFormat("EEEE, MMM d", Locale.US).format(new Date());
        dateView.setText(s);
        handler.postDelayed(new Runnable() { public void run() { updateDate(); } }, 60000);
    }

    /**
     * Decodes the chosen image at full size from its content URI; if the URI is empty, unreadable
     * or does not decode, a light top-to-bottom translucent gradient is shown instead.
     */
    private void applyWallpaper() {
        try {
            if (wallpaperUri != null && !wallpaperUri.isEmpty()) {
                try (InputStream in = getContentResolver().openInputStream(Uri.parse(wallpaperUri))) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) { wallpaperView.setImageBitmap(b); return; } }
            }
        } catch (Exception ignored) {}
        // default gradient
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x14000000, 0x00000000, 0x38000000});
        wallpaperView.setImageDrawable(grad);
    }

    // ------------------------------------------------------------------ render
    private void render() {
        // Discards and rebuilds every page, dock cell and dot from state. Returning while
        // pagerInner is null lets receivers and callbacks that fire before buildUi do nothing.
        if (pagerInner == null) return;
        int pw = getResources().getDisplayMetrics().widthPixels;
        pagerInner.removeAllViews();
        // The news page is always child 0, so home page p is child p + 1 at scroll offset (p + 1)
        // times the screen width.
        pagerInner.addView(makeNewsPage(), new LinearLayout.LayoutParams(pw, MATCH_PARENT));
        for (int p = 0; p < pages.size(); p++) {
            LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(dp(20), dp(6), dp(20), dp(2));
            // Only the first home page carries the date widget above its grid, and the rows share
            // the height that is left.
            if (p == 0) page.addView(makeTodayWidget());
            List<String> refs = pages.get(p);
            for (int r = 0; r < rows; r++) {
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
                for (int c = 0; c < cols; c++) {
                    // Slots fill row by row: with 4 columns, slot 9 is row 2, column 1. Slots past
                    // the end of the page's list get empty cells that still accept drops; every
                    // cell fills its row's height, so an empty one has an area to drop on.
                    int slot = r * cols + c;
                    View cell = slot < refs.size() ? makeCell(refs.get(slot), p, slot, false)
                                                   : makeEmptyCell(p, slot);
                    row.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                }
                // Each row gets equal weight, so rows split the page height evenly whatever the
                // row count.
                page.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            }
            pagerInner.addView(page, new LinearLayout.LayoutParams(pw, MATCH_PARENT));
        }
        dockRow.removeAllViews();
        // The dock is dark translucent or light translucent by the dockDark setting, with a thin
        // light border either way.
        GradientDrawable dbg = rounded(dockDark ? 0xB31C1C22 : 0x59FFFFFF, 34);
        dbg.setStroke(dp(1), 0x40FFFFFF); dockRow.setBackground(dbg);
        for (int i = 0; i < dock.size(); i++) {
            // Dock cells pass page index -1, which listFor maps to the dock list.
            View cell = makeCell(dock.get(i), -1, i, true);
            dockRow.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        if (dock.isEmpty()) { TextView dh = label("Drag apps here", 13, 0xFFFFFFFF, false); dh.setGravity(Gravity.CENTER); dh.setPadding(0,dp(16),0,dp(16)); dockRow.addView(dh,new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
        // The dock row itself is a drop target for slot dock.size(), so a drop on its padding or
        // empty area appends to the dock.
        dockRow.setOnDragListener(dropListener(-1, dock.size()));
        dotsRow.removeAllViews();
        // One dot per pager page, including the news page at index 0; the current one is larger
        // and fully white.
        for (int i = 0; i < pages.size() + 1; i++) {
            TextView dot = label("\u25CF", i == currentPage ? 8 : 6,
                i == currentPage ? 0xFFFFFFFF : 0x88FFFFFF, false);
            dot.setPadding(dp(2), 0, dp(2), 0); dotsRow.addView(dot);
        }
        // Restores the scroll position for currentPage after the rebuild; the call is posted to
        // the pager, so before the first layout it waits for that layout instead of being clamped.
        pager.post(new Runnable() { public void run() { pager.scrollTo(currentPage * pw, 0); } });
    }

    /**
     * Empty grid slots are drop targets for their own slot index; tapping one leaves edit mode and
     * long-pressing enters it.
     */
    private View makeEmptyCell(final int pageIdx, final int slot) {
        FrameLayout cell = new FrameLayout(this);
        cell.setOnDragListener(dropListener(pageIdx, slot));
        cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (editMode) setEditMode(false); } });
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { setEditMode(true); haptic(v); return true; }
        });
        return cell;
    }

    /**
     * Builds the icon and optional label for one page or dock reference and wires tap, long-press
     * drag and drop. The icon is 54dp on pages and 52dp in the dock, times iconScale, so a scale
     * of 1.2 gives round(64.8) = 65dp on a page.
     */
    private View makeCell(final String ref, final int pageIdx, final int slot, final boolean isDock) {
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL); cell.setPadding(dp(2), dp(5), dp(2), dp(2));
        int sizeDp = Math.round((isDock ? 52 : 54) * iconScale);

        FrameLayout iconWrap = new FrameLayout(this);
        if (ref.startsWith("folder:")) {
            JSONObject f = folders.get(ref.substring(7));
            FrameLayout img = new FrameLayout(this);
            // Folder tiles show up to the first four members in a 2 by 2 grid; a member with no
            // app or icon leaves its position blank rather than shifting the others.
            GradientDrawable bg = rounded(0x73FFFFFF, Math.round(sizeDp * 0.23f)); img.setBackground(bg);
            JSONArray items = f == null ? null : f.optJSONArray("items");
            int n = items == null ? 0 : Math.min(4, items.length());
            for (int i = 0; i < n; i++) {
                AppInfo a = apps.get(items.optString(i));
                if (a == null || a.icon == null) continue;
                ImageView mi = new ImageView(this); mi.setImageBitmap(a.icon);
                // Each mini icon is half the tile less 5dp: at density 2.0 with a 54dp tile, 108 /
                // 2 - 10 = 44 px, placed at left 10 and 62 px.
                int cs = dp(sizeDp) / 2 - dp(5);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cs, cs);
                lp.leftMargin = dp(5) + (i % 2) * (cs + dp(4));
                lp.topMargin = dp(5) + (i / 2) * (cs + dp(4));
                img.addView(mi, lp);
            }
            iconWrap.addView(img, new FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        } else {
            AppInfo a = apps.get(ref.substring(4));
            ImageView iv = new ImageView(this);
            if (a != null && a.icon != null) iv.setImageBitmap(a.icon); else iv.setBackground(rounded(0xFF888888, 14));
            final float rad = dp(sizeDp) * 0.23f;
            iv.setClipToOutline(true);
            iv.setOutlineProvider(new ViewOutlineProvider() { public void getOutline(View view, Outline o) { o.setRoundRect(0,0,view.getWidth(),view.getHeight(), rad); } });
            iconWrap.addView(iv, new FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
            // Badges are looked up by package, so every activity of a package shows the same
            // count; counts above 99 read "99+".
            int n = a == null ? 0 : badgeCounts.getOrDefault(a.pkg, 0);
            if (n > 0) {
                TextView badge = label(n > 99 ? "99+" : String.valueOf(n), 11, 0xFFFFFFFF, true);
                badge.setGravity(Gravity.CENTER); badge.setBackground(rounded(0xFFFF3B30, 10));
                badge.setPadding(dp(5), dp(1), dp(5), dp(1));
                FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                bl.gravity = Gravity.TOP | Gravity.END; bl.topMargin = -dp(4); bl.rightMargin = -dp(6);
                iconWrap.addView(badge, bl);
            }
        }
        cell.addView(iconWrap, new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        // Labels are never drawn in the dock, and on pages only when the labels setting is on.
        if (showLabels && !isDock) {
            String name;
            // Folder cells are labelled with the folder's name, falling back to "Folder"; app
            // cells use the app label, or nothing if the app is missing.
            if (ref.startsWith("folder:")) { JSONObject f = folders.get(ref.substring(7)); name = f == null ? "Folder" : f.optString("name", "Folder"); }
            else { AppInfo a = apps.get(ref.substring(4)); name = a == null ? "" : a.label; }
            TextView tv = label(name, 11, 0xFFFFFFFF, false); tv.setGravity(Gravity.CENTER); tv.setMaxLines(1); tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setShadowLayer(dp(3), 0, dp(1), 0xAA000000);
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tl.topMargin = dp(4);
            cell.addView(tv, tl);
        }

        // Taps do nothing in edit mode; otherwise the spring animation runs first and the folder
        // opens or the app launches when it ends.
        cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (editMode) return;
                springTap(v, new Runnable() { public void run() {
                    if (ref.startsWith("folder:")) openFolder(ref.substring(7)); else launchApp(ref.substring(4), v); } });
            } });
        // Long-press sets dragItem and starts a system drag that carries the reference both as local
        // state and as clip text, so drop targets accept it; the drag starts while the pressed view
        // is still attached, before entering edit mode rebuilds the cells.
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                haptic(v);
                dragItem = ref;
                v.startDragAndDrop(ClipData.newPlainText("item", ref), new View.DragShadowBuilder(v), ref, 0);
                setEditMode(true);
                v.setAlpha(0.35f); return true;
            } });
        // Filled cells are drop targets too, using their own slot; handleDrop decides between
        // combining and moving.
        cell.setOnDragListener(dropListener(pageIdx, slot));
        // In edit mode every cell built by render starts jiggling.
        if (editMode) startJiggle(cell);
        return cell;
    }

    /**
     * Shrinks the view to 92% over 90 ms, then springs back over 220 ms with overshoot; the given
     * action runs only when the second animation ends.
     */
    private void springTap(final View v, final Runnable after) {
        v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).withEndAction(new Runnable() { public void run() {
            v.animate().scaleX(1).scaleY(1).setDuration(220).setInterpolator(new OvershootInterpolator(2.2f))
             .withEndAction(after).start(); } }).start();
    }

    /**
     * Rocks the view between -1.4 and 1.4 degrees without end, starting after a random delay of up
     * to 120 ms so cells move out of step; the animator is kept as the view's tag.
     */
    private void startJiggle(View v) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, "rotation", -1.4f, 1.4f);
        a.setDuration(160); a.setRepeatCount(ValueAnimator.INFINITE); a.setRepeatMode(ValueAnimator.REVERSE);
        a.setStartDelay((long)(Math.random() * 120)); a.start(); v.setTag(a);
    }

    /**
     * Calling with the current value re-renders only when it is true, restarting the jiggle; a
     * real change re-renders, and turning it on shows the hint toast.
     */
    private void setEditMode(boolean on) {
        if (editMode == on) { if (on) render(); return; }
        editMode = on; render();
        if (on) toast("Drag to move \u00B7 drop on an app to make a folder");
    }

    /**
     * Launches through LauncherApps with a scale-up animation from the source view's on-screen
     * bounds, width and height clamped to at least 1. If that throws, it tries the package's
     * default launch intent, and if none exists or that throws too, shows a toast.
     */
    private void launchApp(String comp, View source) {
        AppInfo a = apps.get(comp);
        if (a == null) { toast("App not found"); return; }
        try {
            Rect bounds = new Rect(); if (source != null) source.getGlobalVisibleRect(bounds);
            ActivityOptions opts = source == null ? null : ActivityOptions.makeScaleUpAnimation(source, 0, 0,
                Math.max(1, bounds.width()), Math.max(1, bounds.height()));
            launcherApps.startMainActivity(new ComponentName(a.pkg, a.cls), android.os.Process.myUserHandle(),
                bounds, opts != null ? opts.toBundle() : null);
        } catch (Exception e) {
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage(a.pkg);
                if (i != null) startActivity(i); else toast("Can't open " + a.label);
            } catch (Exception e2) { toast("Can't open " + a.label); }
        }
    }

    /**
     * Clamps n to 0..pages.size(), the full pager range including the news page; landing on 0
     * starts a fetch when the cached feed is stale. Only the dots are restyled, not the pages.
     */
    private void goToPage(int n, boolean smooth) {
        currentPage = Math.max(0, Math.min(n, pages.size()));
        if (currentPage == 0) maybeFetchNews();
        int pw = getResources().getDisplayMetrics().widthPixels;
        if (smooth) pager.smoothScrollTo(currentPage * pw, 0); else pager.scrollTo(currentPage * pw, 0);
        renderDotsOnly();
    }

    private void renderDotsOnly() {
        // Assumes dotsRow holds exactly the dots render built, one per pager index, and restyles
        // them in place.
        for (int i = 0; i < dotsRow.getChildCount(); i++) { TextView d = (TextView) dotsRow.getChildAt(i);
            d.setTextColor(i == currentPage ? 0xFFFFFFFF : 0x88FFFFFF); d.setTextSize(i == currentPage ? 8 : 6); }
    }

    /**
     * Turns free horizontal scrolling into page snapping: on release the page nearest the scroll
     * offset is chosen, and a fling moves at most one page from currentPage.
     */
    class SnapScroll extends HorizontalScrollView {
        SnapScroll(Context c) { super(c); }
        @Override public boolean onTouchEvent(MotionEvent ev) {
            int before = currentPage;
            boolean r = super.onTouchEvent(ev);
            // A release that flung to another page keeps that page.
            if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && currentPage == before) {
                int pw = getResources().getDisplayMetrics().widthPixels;
                // With a 1080 px screen and a scroll offset of 1700, 1700 / 1080 = 1.57 rounds to
                // page 2.
                int page = Math.round((float) getScrollX() / pw);
                if (page != currentPage) haptic(this); goToPage(page, true);
            } return r;
        }
        /**
         * Flings faster than 600 pixels per second either way move one page; slower ones snap back
         * to currentPage. The default fling is replaced entirely.
         */
        @Override public void fling(int velocityX) {
            int direction = velocityX > 600 ? 1 : velocityX < -600 ? -1 : 0;
            // a fast fling moves one page; a slow one stays on the current page
            int next = currentPage + direction;
            goToPage(Math.max(0, Math.min(next, pages.size())), true);
        }
    }
    /**
     * Date card for the first home page, rebuilt on each render, so its text changes only when
     * render runs; tapping it scrolls to the news page.
     */
    private View makeTodayWidget() {
        LinearLayout w = new LinearLayout(this); w.setOrientation(LinearLayout.HORIZONTAL); w.setGravity(Gravity.CENTER_VERTICAL);
        w.setBackground(rounded(0xE6FFFFFF, 22)); w.setPadding(dp(16), dp(11), dp(16), dp(11));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        TextView day = label(new SimpleDateFormat("EEEE", Locale.US).format(new Date()).toUpperCase(Locale.US), 11, 0xFFFF3B30, true);
        TextView date = label(new SimpleDateFormat("MMMM d", Locale.US).format(new Date()), 20, 0xFF111111, true);
        col.addView(day); col.addView(date);
        w.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView hint = label("News & Sports  \u203A", 13, 0xFF636366, false);
        w.addView(hint);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); wp.bottomMargin = dp(14);
        w.setLayoutParams(wp);
        w.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goToPage(0, true); } });
        return w;
    }

    /**
     * Creates a new newsBody on every render and fills it from the cached feeds, so a re-render
     * shows the last results instead of an empty page.
     */
    private View makeNewsPage() {
        ScrollView sv = new ScrollView(this); sv.setVerticalScrollBarEnabled(false);
        newsBody = new LinearLayout(this); newsBody.setOrientation(LinearLayout.VERTICAL);
        newsBody.setPadding(dp(18), dp(8), dp(18), dp(18));
        sv.addView(newsBody);
        renderNews(cachedNews, cachedSports, cachedWeather);
        return sv;
    }

    /**
     * Skips while a fetch is running, or within five minutes of the last fetch that returned news
     * or sports; a zero timestamp always lets the fetch go ahead.
     */
    private void maybeFetchNews() {
        if (newsLoading) return; long now = System.currentTimeMillis();
        if (now - newsFetchedAt < 5 * 60 * 1000 && newsFetchedAt > 0) return; // 5 min cache
        fetchNews();
    }

    /**
     * Blocking GET with an 8 s connect and 10 s read timeout, decoded as UTF-8; lines are joined
     * without their line breaks, which leaves JSON parseable. Error statuses throw from
     * getInputStream.
     */
    private String httpGet(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setRequestProperty("User-Agent", "NextGenLauncher/1.1");
        try (InputStream in = c.getInputStream()) { BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String line; while ((line = r.readLine()) != null) sb.append(line);
        return sb.toString(); } finally { c.disconnect(); }
    }

    /**
     * Runs the three requests one after another on a new thread, each failing on its own to null.
     * Results return to the main thread, where only non-null values replace the cache and the news
     * page is redrawn from the cache.
     */
    private void fetchNews() {
        newsLoading = true;
        new Thread(new Runnable() { public void run() {
            JSONObject news = null, sports = null; String weather = null;
            // The system properties launcher.feed and launcher.weather point both services at another
            // base address.
            String feed = System.getProperty("launcher.feed", "https://launcher-feed.example");
            String forecast = System.getProperty("launcher.weather", "https://api.open-meteo.com");
            try { news = new JSONObject(httpGet(feed + "/api/news")); } catch (Exception ignored) {}
            try { sports = new JSONObject(httpGet(feed + "/api/sports")); } catch (Exception ignored) {}
            try {
                // Weather comes from the public Open-Meteo forecast API in Fahrenheit; the current
                // temperature is rounded and followed by a place name, so 41.6 shows as 42°.
                JSONObject wj = new JSONObject(httpGet(forecast + "/v1/forecast?latitude=43.677&longitude=-70.371&current=temperature_2m,weather_code&temperature_unit=fahrenheit"));
                JSONObject cur = wj.optJSONObject("current");
                if (cur != null) weather = Math.round(cur.optDouble("temperature_2m")) + "\u00B0  Westbrook";
            } catch (Exception ignored) {}
            final JSONObject fn = news, fs = sports; final String fw = weather;
            handler.post(new Runnable() { public void run() {
                newsLoading = false;
                // Each cached value is kept until a later fetch brings a new one, so a failed
                // request does not wipe it.
                if (fn != null) cachedNews = fn; if (fs != null) cachedSports = fs; if (fw != null) cachedWeather = fw;
                // The timestamp moves only when news or sports came back; weather alone does not
                // restart the five-minute window.
                if (fn != null || fs != null) newsFetchedAt = System.currentTimeMillis();
                renderNews(cachedNews, cachedSports, cachedWeather); } });
        } }).start();
    }

    /**
     * White card with a top margin; callers that need other layout params replace them after
     * calling this.
     */
    private LinearLayout newsCard() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(rounded(0xF2FFFFFF, 22)); c.setPadding(dp(16), dp(13), dp(16), dp(13));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(10);
        c.setLayoutParams(lp); return c;
    }
    /**
     * Rebuilds the whole news column: heading, weather and market cards, up to 12 stories, up to
     * 14 games and a refresh button. Null or empty feeds show a placeholder that reads as loading
     * while a fetch runs or none has succeeded, and as a failure otherwise.
     */
    private void renderNews(JSONObject news, JSONObject sports, String weather) {
        if (newsBody == null) return; newsBody.removeAllViews();
        TextView head = label("Today", 34, 0xFFFFFFFF, true); head.setShadowLayer(dp(3), 0, dp(1), 0x88000000); newsBody.addView(head);
        TextView sub = label(new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date()), 15, 0xDDFFFFFF, false); sub.setShadowLayer(dp(3), 0, dp(1), 0x88000000); newsBody.addView(sub);

        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout wc = newsCard(); wc.addView(label("WESTBROOK", 11, 0xFF8E8E93, true));
        wc.addView(label(weather == null ? "--\u00B0" : weather, 24, 0xFF111111, true));
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); wl.rightMargin = dp(10); wl.topMargin = dp(12);
        wc.setLayoutParams(wl); row.addView(wc);
        LinearLayout mc = newsCard(); mc.addView(label("DOW JONES", 11, 0xFF8E8E93, true));
        String mtxt = "\u2014";
        if (news != null && news.optJSONObject("market") != null) {
            JSONObject m = news.optJSONObject("market"); double pct = m.optDouble("changePct", 0);
            // Price with thousands separators and no decimals, then an arrow and the absolute
            // change to two places: price 38250.4 with changePct -0.734 shows "38,250  ▼ 0.73%".
            mtxt = String.format(Locale.US, "%,.0f  %s%.2f%%", m.optDouble("price", 0), pct >= 0 ? "\u25B2 " : "\u25BC ", Math.abs(pct));
        }
        mc.addView(label(mtxt, 20, 0xFF111111, true));
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); ml.topMargin = dp(12); mc.setLayoutParams(ml);
        row.addView(mc); newsBody.addView(row);

        TextView st = label("Top Stories", 22, 0xFFFFFFFF, true); st.setShadowLayer(dp(3), 0, dp(1), 0x88000000); st.setPadding(0, dp(18), 0, 0); newsBody.addView(st);
        JSONArray items = news == null ? null : news.optJSONArray("items");
        if (items == null || items.length() == 0) { LinearLayout e = newsCard(); e.addView(label(newsLoading || newsFetchedAt == 0 ? "Loading headlines\u2026" : "Headlines couldn't load. Tap Refresh.", 15, 0xFF636366, false)); newsBody.addView(e); }
        else for (int i = 0; i < Math.min(12, items.length()); i++) {
            // Items that are not JSON objects are skipped, so fewer than 12 cards can show even
            // when the array is longer.
            JSONObject it = items.optJSONObject(i); if (it == null) continue; final String link = it.optString("link", "");
            LinearLayout card = newsCard(); card.addView(label(it.optString("source", "News").toUpperCase(Locale.US), 11, 0xFFFF3B30, true));
            // The first story's title is larger than the rest.
            TextView ti = label(it.optString("title", ""), i == 0 ? 20 : 16, 0xFF111111, true); ti.setPadding(0, dp(4), 0, dp(4)); card.addView(ti);
            long ts = it.optLong("time", 0);
            // Story time is in epoch milliseconds; the age is at least one minute, shown in
            // minutes below an hour and in whole hours above, so 150 minutes reads "2h ago".
            if (ts > 0) { long mins = Math.max(1, (System.currentTimeMillis() - ts) / 60000); card.addView(label(mins < 60 ? mins + "m ago" : (mins / 60) + "h ago", 12, 0xFF8E8E93, false)); }
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception e) { toast("Can't open story"); } } });
            newsBody.addView(card); }

        TextView sportsTitle = label("Sports", 22, 0xFFFFFFFF, true); sportsTitle.setShadowLayer(dp(3), 0, dp(1), 0x88000000); sportsTitle.setPadding(0, dp(20), 0, 0); newsBody.addView(sportsTitle);
        TextView team = label("New England first", 13, 0xDDFFFFFF, false); newsBody.addView(team);
        JSONArray games = sports == null ? null : sports.optJSONArray("games");
        if (games == null || games.length() == 0) { LinearLayout ec = newsCard(); ec.addView(label(newsLoading || newsFetchedAt == 0 ? "Loading scores\u2026" : "Scores couldn't load. Tap Refresh.", 15, 0xFF636366, false)); newsBody.addView(ec); }
        else for (int i = 0; i < Math.min(14, games.length()); i++) {
            JSONObject g = games.optJSONObject(i); if (g == null) continue;
            LinearLayout card = newsCard();
            LinearLayout hr = new LinearLayout(this); hr.setOrientation(LinearLayout.HORIZONTAL);
            hr.addView(label(g.optString("league", ""), 11, 0xFF007AFF, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // A game counts as live when its state is "in"; its detail then gets a red dot and
            // bold text.
            String state = g.optString("state", ""); boolean live = "in".equals(state);
            hr.addView(label((live ? "\u25CF " : "") + g.optString("detail", ""), 12, live ? 0xFFFF3B30 : 0xFF8E8E93, live));
            card.addView(hr);
            JSONArray teams = g.optJSONArray("teams");
            if (teams != null) for (int t = 0; t < teams.length(); t++) { JSONObject to = teams.optJSONObject(t); if (to == null) continue;
                LinearLayout tr = new LinearLayout(this); tr.setOrientation(LinearLayout.HORIZONTAL); tr.setPadding(0, dp(3), 0, 0);
                // Each team row shows the full name if given, else the short name, with the score
                // on the right.
                tr.addView(label(to.optString("full", to.optString("name", "")), 16, 0xFF111111, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                tr.addView(label(to.optString("score", ""), 16, 0xFF111111, true)); card.addView(tr); }
            newsBody.addView(card); }

        TextView refresh = label("\u21BB  Refresh", 15, 0xFFFFFFFF, true); refresh.setGravity(Gravity.CENTER);
        refresh.setBackground(rounded(0x55FFFFFF, 16)); refresh.setPadding(dp(16), dp(11), dp(16), dp(11));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rl.topMargin = dp(16); refresh.setLayoutParams(rl);
        // Calls fetchNews directly, bypassing the five-minute check in maybeFetchNews.
        refresh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { newsFetchedAt = 0; fetchNews(); toast("Refreshing\u2026"); } });
        newsBody.addView(refresh);
    }

    // ---- drag & drop --------------------------------------------------------
    private View.OnDragListener dropListener(final int pageIdx, final int slot) {
        // Returns the drop handler for one page slot or, with page index -1, a dock slot. Targets
        // accept a drag at its start only while dragItem is set, grow 6% while hovered, and on
        // drop pass the item to handleDrop.
        return new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent e) {
                switch (e.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED: return dragItem != null;
                    case DragEvent.ACTION_DRAG_ENTERED: v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start(); return true;
                    case DragEvent.ACTION_DRAG_EXITED: v.animate().scaleX(1f).scaleY(1f).setDuration(120).start(); return true;
                    case DragEvent.ACTION_DROP: {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                        String item = dragItem;
                        // If dragItem is already cleared, the reference is read back from the
                        // drag's clip text.
                        if (item == null && e.getClipData() != null && e.getClipData().getItemCount() > 0)
                            item = String.valueOf(e.getClipData().getItemAt(0).getText());
                        if (item == null) return false;
                        // Only a drop in the middle of the target combines: 28–72% of its width
                        // and 15–65% of its height. On a 100 by 120 px cell a drop at (50, 40)
                        // combines, and one at (50, 100) moves.
                        boolean centre = v.getWidth() > 0 && e.getX() > v.getWidth() * 0.28f
                                && e.getX() < v.getWidth() * 0.72f && e.getY() > v.getHeight() * 0.15f && e.getY() < v.getHeight() * 0.65f;
                        handleDrop(item, pageIdx, slot, centre); dragItem = null; return true;
                    }
                    // Drag end clears dragItem and re-renders, which restores the dragged cell's
                    // alpha and every target's scale.
                    case DragEvent.ACTION_DRAG_ENDED: dragItem = null; render(); return true;
                }
                return true;
            }
        };
    }

    /**
     * Page index -1 means the dock; any other index must be a valid page.
     */
    private List<String> listFor(int pageIdx) { return pageIdx < 0 ? dock : pages.get(pageIdx); }

    /**
     * Removes the first occurrence of ref from each page and from the dock; folder contents are
     * not touched.
     */
    private void removeItem(String ref) { for (List<String> pg : pages) pg.remove(ref); dock.remove(ref); }

    /**
     * Applies a drop of item onto a slot of a page or the dock; dropping onto its own slot does
     * nothing. A centre drop of an app onto a folder adds it to that folder; onto another app on a
     * home page it puts a new folder holding both in that app's place and opens it. Otherwise the
     * item leaves its old place and is inserted at slot, clamped to the list end.
     */
    private void handleDrop(String item, int pageIdx, int slot, boolean combine) {
        List<String> target = listFor(pageIdx);
        String existing = slot < target.size() ? target.get(slot) : null;
        if (item.equals(existing)) return;
        if (combine && existing != null && item.startsWith("app:")) {
            if (existing.startsWith("folder:")) {
                JSONObject f = folders.get(existing.substring(7));
                // The dragged app is taken off pages and the dock before joining the folder, so it
                // does not show in both places.
                if (f != null) { removeItem(item); JSONArray a = f.optJSONArray("items"); if (a == null) a = new JSONArray();
                    a.put(item.substring(4)); try { f.put("items", a); } catch (Exception ignored) {}
                    haptic(root); saveState(); render(); return; }
            } else if (existing.startsWith("app:") && pageIdx >= 0) {
                // The target's index is looked up after removeItem because removing the dragged
                // item from the same page can move it one place left. The folder id is built from
                // the current time in milliseconds.
                removeItem(item); int i = target.indexOf(existing); String fid = "f" + System.currentTimeMillis();
                JSONObject f = new JSONObject(); JSONArray a = new JSONArray();
                a.put(existing.substring(4)); a.put(item.substring(4));
                try { f.put("name", "Folder"); f.put("items", a); } catch (Exception ignored) {}
                folders.put(fid, f); if (i >= 0) target.set(i, "folder:" + fid);
                haptic(root); saveState(); render(); openFolder(fid); return;
            }
        }
        removeItem(item);
        // A dock already holding five entries refuses the drop and sends the item to the first
        // free home slot instead. The count is taken after removeItem, so moving an app within a
        // full dock still works.
        if (pageIdx < 0 && dock.size() >= 5) { toast("Dock is full (5)"); addToHome(item); }
        else target.add(Math.min(slot, target.size()), item);
        // cascade if a page got too long
        if (pageIdx >= 0) {
            // Overflow moves on from the target page: with 24 slots and 25 entries, the last
            // entry moves to the front of the next page, which is created if it is missing, and
            // a next page that overflows in turn passes its own last entry on.
            for (int p = pageIdx; p < pages.size(); p++) while (pages.get(p).size() > cols * rows) {
                String over = pages.get(p).remove(pages.get(p).size() - 1);
                int np = p + 1; if (np >= pages.size()) pages.add(new ArrayList<String>());
                pages.get(np).add(0, over);
            }
        }
        while (pages.size() > 1 && pages.get(pages.size()-1).isEmpty()) pages.remove(pages.size()-1);
        // Every drop is saved and redrawn at once, including drops that end up unchanged.
        saveState(); render();
    }

    // ---- overlays: folder + library + settings -------------------------------
    private void closeOverlay() { overlay.setVisibility(View.GONE); overlay.removeAllViews(); }

    /**
     * Adds a new bottom sheet to the overlay, shows the overlay, and slides the sheet up 40dp
     * while it fades in. The empty click listener keeps taps on the sheet from reaching the
     * overlay, which would close it. Callers run closeOverlay first, because sheets otherwise pile
     * up.
     */
    private LinearLayout sheetCard() {
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(rounded(0xFFF2F2F7, 28)); sheet.setPadding(dp(20), dp(18), dp(20), dp(18));
        sheet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {} });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM; lp.leftMargin = dp(12); lp.rightMargin = dp(12); lp.bottomMargin = dp(16);
        overlay.addView(sheet, lp); overlay.setVisibility(View.VISIBLE);
        sheet.setTranslationY(dp(40)); sheet.setAlpha(0f);
        sheet.animate().translationY(0).alpha(1).setDuration(260).setInterpolator(new OvershootInterpolator(1.1f)).start();
        return sheet;
    }

    /**
     * Shows a folder's name as an editable title and its members in a four-column grid inside a
     * 320dp scroll area. Every title edit is written into the folder object, saved and redrawn at
     * once; a blank title is stored as "Folder".
     */
    private void openFolder(final String fid) {
        final JSONObject f = folders.get(fid); if (f == null) return;
        haptic(root); closeOverlay(); LinearLayout sheet = sheetCard();
        EditText title = new EditText(this); title.setText(f.optString("name", "Folder")); title.setTextSize(20);
        title.setTextColor(0xFF111111); title.setTypeface(Typeface.create("sans", Typeface.BOLD));
        title.setBackground(null); title.setGravity(Gravity.CENTER); title.setSingleLine(true);
        title.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                try { f.put("name", s.toString().trim().isEmpty() ? "Folder" : s.toString()); } catch (Exception ignored) {}
                saveState(); render(); }
        });
        sheet.addView(title);
        final JSONArray items = f.optJSONArray("items");
        final int fcols = 4;
        LinearLayout gridWrap = new LinearLayout(this); gridWrap.setOrientation(LinearLayout.VERTICAL);
        int count = items == null ? 0 : items.length();
        // At least one row is built even for an empty folder, since the loop runs while r * 4 <
        // max(1, count); five items give two rows, the second holding one app and three spacers.
        for (int r = 0; r * fcols < Math.max(1, count); r++) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < fcols; c++) {
                int i = r * fcols + c;
                if (i < count) {
                    final String comp = items.optString(i);
                    View cell = makeLibraryCell(comp, true);
                    // Long-pressing a member rebuilds the folder's array without it, sends the app
                    // to the first free home slot, and, once the folder is empty, deletes it and
                    // its references on the pages and in the dock.
                    cell.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            JSONArray na = new JSONArray();
                            for (int j = 0; j < items.length(); j++) if (!items.optString(j).equals(comp)) na.put(items.optString(j));
                            try { f.put("items", na); } catch (Exception ignored) {}
                            addToHome("app:" + comp);
                            if (na.length() == 0) { folders.remove(fid); dock.remove("folder:" + fid);
                                for (List<String> pg : pages) pg.remove("folder:" + fid); }
                            saveState(); closeOverlay(); render(); toast("Moved to home screen"); return true; } });
                    row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                } else row.addView(new FrameLayout(this), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            gridWrap.addView(row);
        }
        ScrollView sv = new ScrollView(this); sv.addView(gridWrap);
        sheet.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, dp(320)));
        TextView hint = label("Long-press an app to move it out of the folder", 12, 0xFF8E8E93, false);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(8), 0, 0); sheet.addView(hint);
    }

    /**
     * Icon and label cell for a component key, shared by folders and the library. An unknown
     * component shows the raw key as its label and a grey tile. Tapping closes the overlay and
     * launches once the spring animation ends.
     */
    private View makeLibraryCell(final String comp, boolean darkLabel) {
        AppInfo a = apps.get(comp);
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL); cell.setPadding(dp(2), dp(8), dp(2), dp(4));
        ImageView iv = new ImageView(this);
        if (a != null && a.icon != null) iv.setImageBitmap(a.icon); else iv.setBackground(rounded(0xFF888888, 14));
        final float rad = dp(56) * 0.23f;
        iv.setClipToOutline(true);
        iv.setOutlineProvider(new ViewOutlineProvider() { public void getOutline(View view, Outline o) { o.setRoundRect(0,0,view.getWidth(),view.getHeight(), rad); } });
        cell.addView(iv, new LinearLayout.LayoutParams(dp(52), dp(52)));
        // The flag only picks the label colour, dark when true and white when false.
        TextView t = label(a == null ? comp : a.label, 11, darkLabel ? 0xFF111111 : 0xFFFFFFFF, false);
        t.setGravity(Gravity.CENTER); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        cell.setOnClickListener(new View.OnClickListener() { public void onClick(final View v) {
            springTap(v, new Runnable() { public void run() { closeOverlay(); launchApp(comp, v); } }); } });
        return cell;
    }

    /**
     * Opens a library sheet 82% of the screen height with a search box; fill rebuilds the list
     * from allApps on every text change. An empty query groups apps under category headers, in the
     * order each category first appears in label order; any other query shows one flat grid.
     */
    private void openLibrary(final String preset) {
        closeOverlay(); LinearLayout sheet = sheetCard();
        ((FrameLayout.LayoutParams) sheet.getLayoutParams()).height = (int)(getResources().getDisplayMetrics().heightPixels * 0.82f);
        sheet.setLayoutParams(sheet.getLayoutParams());
        TextView head = label("App Library", 24, 0xFF111111, true); sheet.addView(head);
        final EditText search = new EditText(this); search.setHint("Search apps"); search.setText(preset); search.setTextSize(16);
        search.setBackground(rounded(0xFFE5E5EA, 12)); search.setPadding(dp(14), dp(10), dp(14), dp(10)); search.setSingleLine(true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); sp.topMargin = dp(10); sp.bottomMargin = dp(8);
        sheet.addView(search, sp);
        final ScrollView sv = new ScrollView(this); final LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list); sheet.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        final Runnable fill = new Runnable() { public void run() {
            String q = search.getText().toString().trim().toLowerCase(Locale.US);
            list.removeAllViews();
            List<AppInfo> shown = new ArrayList<AppInfo>();
            // Matching is a case-insensitive substring test on the label only, not the package
            // name.
            for (AppInfo a : allApps) if (q.isEmpty() || a.label.toLowerCase(Locale.US).contains(q)) shown.add(a);
            if (shown.isEmpty()) { TextView e = label("No apps found", 15, 0xFF8E8E93, false); e.setGravity(Gravity.CENTER); e.setPadding(0,dp(30),0,dp(30)); list.addView(e); return; }
            if (q.isEmpty()) {
                Map<String, List<AppInfo>> buckets = new LinkedHashMap<String, List<AppInfo>>();
                for (AppInfo a : shown) { String b = categoryOf(a); List<AppInfo> l = buckets.get(b); if (l==null){ l=new ArrayList<AppInfo>(); buckets.put(b,l);} l.add(a); }
                for (Map.Entry<String,List<AppInfo>> en : buckets.entrySet()) {
                    TextView ch = label(en.getKey(), 17, 0xFF111111, true);
                    ch.setPadding(dp(4), dp(14), 0, dp(2)); list.addView(ch);
                    addLibraryRows(list, en.getValue()); }
            } else addLibraryRows(list, shown);
        } };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { fill.run(); } });
        fill.run();
        TextView hint = label("Long-press an app to add, hide, or see info", 12, 0xFF8E8E93, false);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(8), 0, 0); sheet.addView(hint);
    }

    /**
     * Lays apps out four per row, filling the last row with empty frames so every cell keeps a
     * quarter of the width; long-press opens the app's menu.
     */
    private void addLibraryRows(LinearLayout list, List<AppInfo> items) {
        for (int i = 0; i < items.size(); i += 4) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 4; c++) {
                if (i + c < items.size()) {
                    final AppInfo a = items.get(i + c);
                    View cell = makeLibraryCell(a.comp(), true);
                    cell.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { libraryMenu(a); return true; } });
                    row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                } else row.addView(new FrameLayout(this), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            list.addView(row);
        }
    }

    /**
     * Returns the first category whose test passes, checking lowercase label keywords and package
     * substrings in a fixed order. Keywords match anywhere in the label, so a label holding "video
     * call" lands in Social & Communication because that test runs before Entertainment.
     */
    private String categoryOf(AppInfo a) {
        String p = a.pkg.toLowerCase(Locale.US), l = a.label.toLowerCase(Locale.US);
        if (p.contains("nextgen")) return "NextGen";
        if (l.matches(".*(message|mail|chat|whatsapp|telegram|signal|discord|messenger|phone|call).*") || p.contains("messaging") || p.contains("dialer")) return "Social & Communication";
        if (l.matches(".*(music|video|youtube|spotify|photo|camera|gallery|tv|movie|podcast).*") || p.contains("youtube") || p.contains("photos") || p.contains("camera")) return "Entertainment";
        if (l.matches(".*(bank|pay|wallet|shop|store|amazon|money|finance).*")) return "Finance & Shopping";
        if (l.matches(".*(map|clock|calendar|weather|note|file|drive|doc|sheet|setting).*") || p.contains("maps") || p.contains("calendar") || p.contains("clock")) return "Productivity & Utilities";
        if (l.matches(".*(health|fit|calm|meditation).*")) return "Health";
        return "Other";
    }

    /**
     * Action sheet for one app. Adding unhides the package and places the app only if no page or
     * dock already holds it; hiding removes its reference from pages and dock while it stays in
     * the library. isHidden is read when the sheet opens.
     */
    private void libraryMenu(final AppInfo a) {
        haptic(root); closeOverlay(); LinearLayout sheet = sheetCard();
        TextView t = label(a.label, 20, 0xFF111111, true); t.setGravity(Gravity.CENTER); sheet.addView(t);
        sheet.addView(menuButton("Add to home screen", new Runnable() { public void run() {
            hidden.remove(a.pkg);
            boolean present = false; for (List<String> pg : pages) if (pg.contains("app:"+a.comp())) present = true;
            if (dock.contains("app:"+a.comp())) present = true;
            if (!present) addToHome("app:" + a.comp()); saveState(); closeOverlay(); render(); toast("Added to home screen"); } }));
        final boolean isHidden = hidden.contains(a.pkg);
        sheet.addView(menuButton(isHidden ? "Unhide app" : "Hide app", new Runnable() { public void run() {
            // Unhiding appends the app to the first free home slot without checking whether it is
            // already placed.
            if (isHidden) { hidden.remove(a.pkg); addToHome("app:" + a.comp()); } else { hidden.add(a.pkg); removeItem("app:" + a.comp()); }
            saveState(); closeOverlay(); render(); toast(isHidden ? "App unhidden" : "App hidden \u2014 still in App Library"); } }));
        sheet.addView(menuButton("App info", new Runnable() { public void run() {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.pkg))); }
            catch (Exception e) { toast("Can't open app info"); } closeOverlay(); } }));
        sheet.addView(menuButton("Cancel", new Runnable() { public void run() { closeOverlay(); } }));
    }

    /**
     * Full-width tappable row in system-blue text that runs the given action when clicked.
     */
    private TextView menuButton(String text, final Runnable action) {
        TextView b = label(text, 16, 0xFF007AFF, false); b.setGravity(Gravity.CENTER);
        b.setBackground(rounded(0xFFFFFFFF, 14)); b.setPadding(dp(14), dp(13), dp(14), dp(13));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(8); b.setLayoutParams(lp);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); } });
        return b;
    }

    private TextView sectionTitle(String text) {
        TextView t = label(text.toUpperCase(Locale.US), 12, 0xFF8E8E93, true); t.setPadding(dp(4), dp(18), 0, dp(6)); return t;
    }

    /**
     * Settings row with the title taking the free width and an optional control on the right.
     */
    private LinearLayout settingRow(String title, View control) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(rounded(0xFFFFFFFF, 14)); r.setPadding(dp(16), dp(12), dp(16), dp(12));
        r.addView(label(title, 16, 0xFF111111, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (control != null) r.addView(control);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(6); r.setLayoutParams(lp);
        return r;
    }

    /**
     * Builds the settings sheet at 86% of screen height. Actions that change what the sheet shows
     * call openSettings again, so the sheet is rebuilt with current values.
     */
    private void openSettings() {
        closeOverlay(); LinearLayout sheet = sheetCard();
        ((FrameLayout.LayoutParams) sheet.getLayoutParams()).height = (int)(getResources().getDisplayMetrics().heightPixels * 0.86f);
        sheet.setLayoutParams(sheet.getLayoutParams());
        sheet.addView(label("Launcher Settings", 24, 0xFF111111, true));
        ScrollView sv = new ScrollView(this); LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        sv.addView(c); sheet.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        c.addView(sectionTitle("Home app"));
        c.addView(menuButton("Set as default home app", new Runnable() { public void run() { requestHomeRole(); } }));

        c.addView(sectionTitle("Grid"));
        LinearLayout presets = new LinearLayout(this); presets.setOrientation(LinearLayout.HORIZONTAL);
        presets.setBackground(rounded(0xFFE5E5EA, 12)); presets.setPadding(dp(3), dp(3), dp(3), dp(3));
        // The three grid presets as columns by rows; the one matching the current grid is drawn as
        // selected.
        int[][] sizes = {{4,5},{4,6},{5,6}};
        for (final int[] s : sizes) {
            boolean active = cols == s[0] && rows == s[1];
            TextView b = label(s[0] + " \u00D7 " + s[1], 15, active ? 0xFF111111 : 0xFF636366, active);
            b.setGravity(Gravity.CENTER); b.setPadding(0, dp(8), 0, dp(8));
            if (active) b.setBackground(rounded(0xFFFFFFFF, 10));
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Changing the grid flattens all pages in order and repacks them at the new
                // capacity: 30 items become pages of 24 and 6 in 4 x 6, and 20 and 10 in 4 x 5.
                cols = s[0]; rows = s[1];
                List<String> all = new ArrayList<String>(); for (List<String> pg : pages) all.addAll(pg);
                pages.clear(); pages.add(new ArrayList<String>());
                for (String ref : all) addToHome(ref);
                saveState(); render(); openSettings(); } });
            presets.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        c.addView(presets);

        c.addView(sectionTitle("Icon size"));
        // Progress 0..40 maps to icon scale 0.8..1.2, so a scale of 1.05 sets progress 25.
        final SeekBar seek = new SeekBar(this); seek.setMax(40); seek.setProgress(Math.round((iconScale - 0.8f) * 100));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each move by the user re-renders, but saving waits until the touch ends.
            public void onProgressChanged(SeekBar s, int p, boolean user) { iconScale = 0.8f + p / 100f; if (user) render(); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) { saveState(); } });
        c.addView(settingRow("Size", seek));
        Switch sw = new Switch(this); sw.setChecked(showLabels);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Both switches save and re-render at once.
            public void onCheckedChanged(CompoundButton b, boolean v) { showLabels = v; saveState(); render(); } });
        c.addView(settingRow("Icon labels", sw));
        Switch darkDock = new Switch(this); darkDock.setChecked(dockDark);
        darkDock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton b, boolean v) { dockDark = v; saveState(); render(); } });
        c.addView(settingRow("Dark dock", darkDock));

        c.addView(sectionTitle("Wallpaper"));
        c.addView(menuButton("Choose photo wallpaper", new Runnable() { public void run() {
            // Asks for a persistable read grant so the chosen image can still be opened after a
            // restart.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(i, REQ_WALLPAPER); } }));
        c.addView(menuButton("Use system wallpaper", new Runnable() { public void run() {
            // Clears the stored photo so the default gradient is shown, then opens the system
            // wallpaper picker.
            wallpaperUri = ""; saveState(); applyWallpaper();
            try { startActivity(new Intent(Intent.ACTION_SET_WALLPAPER)); } catch (Exception e) { toast("Open Settings to change wallpaper"); } } }));

        c.addView(sectionTitle("Notification badges"));
        c.addView(menuButton("Allow badge access", new Runnable() { public void run() {
            try { startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); } catch (Exception e) { toast("Open Settings \u2192 Notifications"); } } }));

        c.addView(sectionTitle("Hidden apps"));
        if (hidden.isEmpty()) { TextView none = label("None hidden. Long-press an app in App Library to hide it.", 14, 0xFF8E8E93, false); none.setPadding(dp(4), dp(4), dp(4), dp(4)); c.addView(none); }
        else for (final AppInfo a : allApps) if (hidden.contains(a.pkg)) {
            c.addView(menuButton("Unhide " + a.label, new Runnable() { public void run() { hidden.remove(a.pkg); addToHome("app:" + a.comp()); saveState(); render(); openSettings(); } })); }

        c.addView(sectionTitle("Backup"));
        c.addView(menuButton("Export layout backup", new Runnable() { public void run() {
            // Export suggests a file name and writes through onActivityResult once the user picks
            // a location.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "nextgen-launcher-backup.json").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, REQ_EXPORT); } }));
        c.addView(menuButton("Restore layout backup", new Runnable() { public void run() {
            // Restore accepts any file type; the content is checked only when it is parsed.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, REQ_IMPORT); } }));

        TextView ver = label("NextGen Launcher 1.0 \u00B7 Sample Works LLC", 12, 0xFFAEAEB2, false);
        ver.setGravity(Gravity.CENTER); ver.setPadding(0, dp(20), 0, dp(6)); c.addView(ver);
    }

    /**
     * On API 29 and later asks RoleManager for the home role unless it is already held. If the
     * role API is missing or throws, it opens the system home settings, and failing that shows a
     * toast with the settings path.
     */
    private void requestHomeRole() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = (RoleManager) getSystemService(ROLE_SERVICE);
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    if (rm.isRoleHeld(RoleManager.ROLE_HOME)) { toast("Already your home app"); return; }
                    startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), REQ_ROLE); return;
                }
            }
        } catch (Exception ignored) {}
        try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); }
        catch (Exception e) { toast("Settings \u2192 Apps \u2192 Default apps \u2192 Home app"); }
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Every document flow needs RESULT_OK and a data URI; any other result is dropped, and
        // only the role request shows a message.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            if (req == REQ_ROLE) toast("Pick NextGen Launcher to finish");
            return;
        }
        Uri uri = data.getData();
        if (req == REQ_WALLPAPER) {
            // Taking the persistable grant keeps the wallpaper URI readable in later sessions; a
            // failure is ignored and the URI is still stored.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
            try {
                wallpaperUri = uri.toString();
                saveState(); applyWallpaper(); toast("Wallpaper set");
            } catch (Exception e) { toast("That file didn't work \u2014 nothing changed"); }
        } else if (req == REQ_EXPORT) {
            try {
                OutputStream os = getContentResolver().openOutputStream(uri);
                // The backup is the same JSON saved to preferences, indented two spaces.
                os.write(stateJson().toString(2).getBytes("UTF-8")); os.close(); toast("Backup saved");
            } catch (Exception e) { toast("That file didn't work \u2014 nothing changed"); }
        } else if (req == REQ_IMPORT) {
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder(); String line; while ((line = r.readLine()) != null) sb.append(line);
                is.close();
                // Text that does not parse as a JSON object throws here, before anything changes;
                // otherwise it replaces the stored layout. The collections are cleared because
                // loadState appends, and cols, rows and the other settings take loadState's
                // defaults where the file omits them. The reload then follows the startup order.
                new JSONObject(sb.toString());
                prefs.edit().putString("layout", sb.toString()).apply();
                pages.clear(); dock.clear(); folders.clear(); hidden.clear();
                loadState(); loadApps(); reconcile(); saveState(); applyWallpaper();
                closeOverlay(); render(); toast("Layout restored");
            } catch (Exception e) { toast("That file didn't work \u2014 nothing changed"); }
        }
    }

    /**
     * Records where a touch on root went down and compares at release. A vertical travel of more
     * than 90dp either way opens the library; a shorter gesture in edit mode leaves edit mode.
     * Nothing happens while a sheet is showing.
     */
    private class SwipeListener implements View.OnTouchListener {
        private float startY;
        public boolean onTouch(View v, MotionEvent e) {
            if (overlay.getVisibility() == View.VISIBLE) return false;
            switch (e.getAction()) {
                // Taking the down event makes root the gesture's target, so the release reaches it.
                case MotionEvent.ACTION_DOWN: startY = e.getY(); return true;
                case MotionEvent.ACTION_UP:
                    float dy = e.getY() - startY;
                    if (dy > dp(90)) { openLibrary(""); return true; }
                    if (dy < -dp(90)) { openLibrary(""); return true; }
                    if (editMode) { setEditMode(false); }
                    return false;
            }
            return false;
        }
    }
}
