package com.evleza.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications for the app.
 *
 * Two independent jobs:
 *
 *  1. REMINDERS for pending payments. The reminder list is stored in prefs and
 *     each entry gets an AlarmManager alarm; when it fires this receiver shows
 *     the notification.
 *
 *  2. CATCH NOTIFICATIONS for payments from bank messages waiting in Catch's
 *     queue: one notification that always reflects the queue.
 */
public class Notify extends BroadcastReceiver {

    static final String PREF = "hisaab.notify";
    static final String ACT_ALARM = "com.evleza.app.REMIND";
    static final String ACT_DISMISS = "com.evleza.app.CATCH_DISMISS";
    /**
     * Fixed id, so every showCatch call replaces the one catch notification instead of adding
     * another.
     */
    static final int ID_CATCH = 4100;
    /**
     * All reminders share this id and are told apart only by their tag, so the tag passed to
     * notify and to cancel must match.
     */
    static final int ID_REMIND = 4200;
    static final String CH_CATCH = "catch";
    static final String CH_PAY = "pay";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Two channels: payment reminders and the quiet catch channel. Recreating is
     *  idempotent; called from every notify path. */
    static void channels(Context ctx) {
        // Channels exist only from API 26. Older builders use the plain constructor and
        // setPriority instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel pay =
            new NotificationChannel(CH_PAY, "Payment reminders", NotificationManager.IMPORTANCE_DEFAULT);
        pay.setDescription("When a payment you owe is still pending");
        // Once a channel exists, Android keeps its importance and sound, so later edits to these
        // settings do not reach existing installs.
        nm.createNotificationChannel(pay);
        NotificationChannel cat =
            new NotificationChannel(CH_CATCH, "Payments to review", NotificationManager.IMPORTANCE_LOW);
        cat.setDescription("Payments from bank messages that may belong to a group");
        cat.setSound(null, null);
        cat.enableVibration(false);              // silent channel
        nm.createNotificationChannel(cat);
    }

    /** Pre-33 the permission is implied by the install; 33+ without it we must not
     *  notify. We also respect areNotificationsEnabled() so a user mute is honoured. */
    static boolean allowed(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33
            && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null manager counts as allowed; each notify path handles null on its own.
        return nm == null || nm.areNotificationsEnabled();
    }

    /** What happens when the user taps: MainActivity is opened with the
     *  "hisaab_open" extra. */
    static PendingIntent openIntent(Context ctx, String openJson, int rc) {
        Intent i = new Intent(ctx, MainActivity.class);
        // Distinct action per requestCode: PendingIntent equality ignores extras,
        // so two same-action notifications would share one cached PendingIntent
        // and the second would open the first's screen.
        i.setAction("com.evleza.app.OPEN." + rc);
        i.putExtra("hisaab_open", openJson);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT swaps in the latest openJson for the same request code. IMMUTABLE is
        // needed for apps targeting API 31 and above.
        int f = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(ctx, rc, i, f);
    }

    static Notification.Builder builder(Context ctx, String ch) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, ch) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify)
            .setAutoCancel(true).setShowWhen(true);
        b.setColor(0xFFE2572B)     // accent
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PRIVATE);
        return b;
    }

    // ─── reminders: schedule / show / cancel ─────────────────

    /** Replace the whole reminder set. Alarms are canceled THEN re-set so a paid
     *  debt can never leave a ghost. Entries in the past are dropped at schedule
     *  time — nothing back-delivers. */
    static void schedule(Context ctx, String listJson) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = prefs(ctx);
        // "n" is how many alarms the last call set. Cancelling relies on alarmIntent producing the
        // same request codes, 100 + i.
        int old = p.getInt("n", 0);
        for (int i = 0; i < old; i++) am.cancel(alarmIntent(ctx, i));
        // A null or malformed list becomes empty, which cancels every alarm and stores "[]".
        JSONArray arr; try { arr = new JSONArray(listJson == null ? "[]" : listJson); }
        catch (Exception e) { arr = new JSONArray(); }
        JSONArray kept = new JSONArray();
        long now = System.currentTimeMillis();
        // The cap counts only kept entries, so past entries use no slot. At most 20 alarms means
        // request codes 100 to 119.
        for (int i = 0; i < arr.length() && kept.length() < 20; i++) {   // hard cap
            JSONObject e = arr.optJSONObject(i);
            // A missing "at" reads as 0, so the entry is dropped as past.
            if (e == null || e.optLong("at") < now) continue;
            kept.put(e);
        }
        for (int i = 0; i < kept.length(); i++) {
            long at = kept.optJSONObject(i).optLong("at");
            // The alarm index is the position in kept, and kept is what gets stored, so
            // remind(idx) finds the same entry. set() may be delivered late on API 19 and above.
            am.set(AlarmManager.RTC_WAKEUP, at, alarmIntent(ctx, i));
        }
        p.edit().putString("list", kept.toString()).putInt("n", kept.length()).apply();
    }

    static PendingIntent alarmIntent(Context ctx, int i) {
        Intent i2 = new Intent(ctx, Notify.class);
        i2.setAction(ACT_ALARM); i2.putExtra("i", i);
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, 100 + i, i2, f);
    }

    /** The alarm fired. Still-permitted check at fire time too (the user may have
     *  revoked between scheduling and delivery — honour it silently). */
    static void remind(Context ctx, int idx) {
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString("list", "[]"));
            // An idx of -1 (missing extra) or a stale position gives null, so nothing is shown.
            JSONObject e = arr.optJSONObject(idx); if (e == null) return;
            if (!allowed(ctx)) return;
            channels(ctx);
            Notification.Builder b = builder(ctx, CH_PAY)
                .setContentTitle(e.optString("title", "Payment pending"))
                .setContentText(e.optString("text", ""))
                .setContentIntent(openIntent(ctx, e.optString("open", "{}"), 500 + idx));
            b.setStyle(new Notification.BigTextStyle().bigText(e.optString("text", "")));
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The tag falls back to "r" + idx when the entry has no "id". cancelReminder must be
            // given the same string.
            nm.notify(e.optString("id", "r" + idx), ID_REMIND, b.build());
        } catch (Exception ignore) {}
    }

    /** Removes a shown reminder by its tag. */
    static void cancelReminder(Context ctx, String id) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(id, ID_REMIND);
    }

    // ─── catch: one live notification, always reflecting the queue ───

    /** Re-post the capture notification from Catch's queue. Single in-place
     *  notification (one id) so many payments never spam the shade; an empty queue
     *  clears it. */
    static void showCatch(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        JSONArray q = Catch.pending(ctx);
        // The notification is also cleared when permission is gone, so a stale one does not
        // linger.
        if (q.length() == 0 || !allowed(ctx)) { nm.cancel(ID_CATCH); return; }
        channels(ctx);
        // The last queue entry is treated as the newest. For example, with 3 entries the title
        // reads "3 payments to review".
        JSONObject newest = q.optJSONObject(q.length() - 1);
        String title, text;
        if (q.length() == 1) {
            String amt = Catch.rupees(newest.optLong("amount"));
            if ("settle".equals(newest.optString("kind"))) {
                title = "Record " + amt + (newest.optString("dir").equals("credit") ? " received from " : " paid to ")
                    + newest.optString("member") + "?";
                text = "From your bank SMS · " + newest.optString("gname");
            } else {
                String to = newest.optString("payee").length() > 0 ? " to " + newest.optString("payee") : "";
                title = "Paid " + amt + to + ". Split it?";
                text = "Tap to add to " + newest.optString("gname");
            }
        } else {
            title = q.length() + " payments to review";
            String to = newest.optString("payee").length() > 0 ? " to " + newest.optString("payee") : "";
            text = "Latest: " + Catch.rupees(newest.optLong("amount")) + to + ".";
        }
        Intent dis = new Intent(ctx, Notify.class); dis.setAction(ACT_DISMISS);
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Fixed request code 90: there is only ever one dismiss action.
        PendingIntent dismiss = PendingIntent.getBroadcast(ctx, 90, dis, f);
        Notification.Builder b = builder(ctx, CH_CATCH)
            .setContentTitle(title).setContentText(text).setOnlyAlertOnce(true)
            .setNumber(q.length())
            .setContentIntent(openIntent(ctx, "{\"t\":\"catch\"}", 600))
            .setDeleteIntent(null);
        Notification.Action.Builder a = new Notification.Action.Builder(0, "Not for a group", dismiss);
        b.addAction(a.build());
        // Before API 26 there is no channel importance, so low priority keeps it quiet.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_LOW);
        nm.notify(ID_CATCH, b.build());
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        if (ACT_ALARM.equals(a)) {
            remind(ctx, intent.getIntExtra("i", -1));
        } else if (ACT_DISMISS.equals(a)) {
            Catch.dismissAll(ctx);
            showCatch(ctx);                       // → clears the queue we just emptied
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            // Restore the reminder set from the stored list.
            schedule(ctx, prefs(ctx).getString("list", "[]"));
            Catch.expire(ctx);
            showCatch(ctx);                       // re-post anything already queued
        }
    }
}
