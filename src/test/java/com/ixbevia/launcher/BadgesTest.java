/*
 * Checks notification badges on home and dock cells. Notifications are added to the shadowed
 * BadgeService before it connects, and a launched MainActivity is then read for badge text. A
 * later posted notification must be recounted once the main looper idles. A settings tap must open
 * the notification-listener access screen.
 */
package com.ixbevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
    /** BadgeService's counts show on the cells, ongoing ones left out and above 99 as "99+"; a refresh recounts. */
    @Test public void badgeCountsShowOnCellsAndRefreshRecounts() throws Exception {
        Phone.installApps(6);
        BadgeService badges = Robolectric.setupService(BadgeService.class);
        Notification plain = new Notification(), ongoing = new Notification();
        // The ongoing flag keeps notification 3 out of org.app05's count, so the expected badge is
        // 2, not 3.
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        shadowOf(badges).addActiveNotification("org.app05", 1, plain);
        shadowOf(badges).addActiveNotification("org.app05", 2, plain);
        shadowOf(badges).addActiveNotification("org.app05", 3, ongoing);
        // 120 notifications exceed 99, so the badge text is expected to be capped at "99+".
        for (int i = 0; i < 120; i++) shadowOf(badges).addActiveNotification("org.app06", 10 + i, plain);
        badges.onListenerConnected();
        MainActivity a = Phone.start().get();
        assertEquals(List.of("2", "App 05"), Phone.texts(Phone.cell(a, "App 05")));
        assertEquals(List.of("99+", "App 06"), Phone.texts(Phone.cell(a, "App 06")));
        shadowOf(badges).addActiveNotification("org.app01", 1, plain);
        badges.onNotificationPosted(null); Phone.idle();
        assertEquals(List.of("1"), Phone.texts(Phone.dock(a).getChildAt(0)));
        Phone.tap(a, "\u2699"); Phone.tap(a, "Allow badge access");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", Phone.started().getAction());
    }
}
