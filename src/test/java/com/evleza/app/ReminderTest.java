/*
 * Robolectric tests for reminders. The page hands Notify a JSON list, and each future entry
 * becomes an alarm. A fired alarm posts a notification tagged with the entry id, and tapping it
 * reopens the activity at the entry's open target. The helpers build entries and fire an alarm by
 * sending its PendingIntent and draining the main looper, where the receiver runs.
 */
package com.evleza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    final long now = System.currentTimeMillis();

    List<ScheduledAlarm> alarms() { return shadowOf(am).getScheduledAlarms(); }
    /**
     * An entry holds a trigger time in ms, an id, a title, a text, and open, a JSON target passed
     * back to the page as a string.
     */
    String entry(long at, String id) { return "{'at':" + at + ",'id':'" + id + "','title':'Pay " + id + "','text':'₹500 pending','open':'{\"g\":\"" + id + "\"}'}"; }
    void fire(ScheduledAlarm alarm) throws Exception { alarm.operation.send(); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void reminderFiresOpensItsTargetAndComesBackAfterBoot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        Start.ready(a);
        // Entries go in out of order; old is already past and gets no alarm, so two are set, the
        // earliest being r1 an hour out.
        Start.bridge(a).setReminders("[" + entry(now + 7200000, "r2") + "," + entry(now - 1000, "old") + "," + entry(now + 3600000, "r1") + "]");
        assertEquals(2, alarms().size());
        assertEquals(now + 3600000, alarms().get(0).triggerAtTime);
        fire(alarms().get(0));
        Notification n = nm.getNotification("r1", Notify.ID_REMIND);
        assertEquals("Pay r1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("₹500 pending", n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();                                         // the tap
        // The tap starts the activity; handing that intent to onNewIntent delivers the open target
        // to onOpenTarget.
        a.onNewIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("window.onOpenTarget && window.onOpenTarget(\"{\\\"g\\\":\\\"r1\\\"}\")", Start.js(a));
        Start.bridge(a).clearReminder("r1");
        assertNull(nm.getNotification("r1", Notify.ID_REMIND));

        for (ScheduledAlarm s : alarms()) am.cancel(s.operation);        // a reboot loses the alarms
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // BOOT_COMPLETED rebuilds the alarms from what was stored, bringing the count back to two.
        assertEquals(2, alarms().size());
    }

    @Test public void scheduleCapsReplacesAndNeedsThePermission() throws Exception {
        StringBuilder many = new StringBuilder("[");
        // Twenty-five entries a millisecond apart, all in the future.
        for (int i = 0; i < 25; i++) many.append(i > 0 ? "," : "").append(entry(now + 60000 + i, "r" + i));
        Notify.schedule(app, many + "]");
        assertEquals(20, alarms().size());
        // Only 20 of the 25 were scheduled, and a new list replaces the old one rather than adding
        // to it.
        Notify.schedule(app, "[" + entry(now + 60000, "r1") + "]");
        assertEquals(1, alarms().size());
        fire(alarms().get(0));                                          // no permission: nothing shown
        assertEquals(0, nm.size());
        // Input that is not a JSON list cancels every alarm.
        Notify.schedule(app, "not a list");
        assertEquals(0, alarms().size());
    }

    @Test public void notifStateAsksOnceThenTellsTheAnswer() {
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity.Bridge br = Start.bridge(a);
        assertEquals("ask", br.notifState());
        br.askNotif();
        // Refusing request 12 tells the page notif ok false; the state reads off until a rationale
        // may be shown, then ask, then on once granted.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, Start.refuse(a, 12));
        assertEquals("window.onNative && window.onNative({t:'notif',ok:false})", Start.js(a));
        assertEquals("off", br.notifState());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals("ask", br.notifState());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("on", br.notifState());
    }
}
