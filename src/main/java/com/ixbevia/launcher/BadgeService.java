/*
 * Watches the system's active notifications and sends per-package badge counts to components
 * inside this app. When the listener connects, it registers a private receiver for the refresh
 * action and sends a first snapshot. After that, every posted or removed notification, and every
 * refresh request, triggers a full recount of the current active set.
 */
package com.ixbevia.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

public class BadgeService extends NotificationListenerService {
    public static final String ACTION_BADGES = "com.ixbevia.launcher.BADGES";
    public static final String ACTION_REFRESH = "com.ixbevia.launcher.BADGE_REFRESH";
    public static final String EXTRA_COUNTS = "counts";
    private BroadcastReceiver refreshReceiver;

    @Override public void onListenerConnected(){
        super.onListenerConnected();
        refreshReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { broadcastCounts(); }
        };
        IntentFilter f = new IntentFilter(ACTION_REFRESH);
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions register with no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0;
        registerReceiver(refreshReceiver, f, flags);
        broadcastCounts();
    }
    @Override public void onListenerDisconnected(){
        // Unregistering a receiver that was never registered throws; that is swallowed so super
        // still runs.
        try { unregisterReceiver(refreshReceiver); } catch(Exception ignored){}
        super.onListenerDisconnected();
    }
    @Override public void onNotificationPosted(StatusBarNotification sbn){ broadcastCounts(); }
    @Override public void onNotificationRemoved(StatusBarNotification sbn){ broadcastCounts(); }

    // Counts non-ongoing notifications per package and broadcasts them to this app
    private void broadcastCounts(){
        try {
            Map<String,Integer> m = new HashMap<>();
            StatusBarNotification[] all = getActiveNotifications();
            if (all != null) {
                for (StatusBarNotification sbn : all) {
                    // Ongoing notifications are left out, so they never add to a badge.
                    if (sbn.isOngoing()) continue;
                    String pkg = sbn.getPackageName();
                    // Example: three active notifications from one package, one of them ongoing,
                    // give that package a count of 2.
                    m.put(pkg, m.getOrDefault(pkg, 0) + 1);
                }
            }
            Bundle b = new Bundle();
            for (Map.Entry<String,Integer> e : m.entrySet()) b.putInt(e.getKey(), e.getValue());
            Intent i = new Intent(ACTION_BADGES);
            // Setting the package limits delivery to this app's own receivers.
            i.setPackage(getPackageName());
            i.putExtra(EXTRA_COUNTS, b);
            sendBroadcast(i);
        } catch (Exception ignored) {}
    }
}
