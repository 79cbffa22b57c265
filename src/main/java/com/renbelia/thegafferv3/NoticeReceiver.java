/*
 * Keeps one pending notice in private preferences and delivers it through an inexact alarm
 * broadcast. schedule cleans and stores the notice, then arm asks NoticeRules for the next allowed
 * time and sets the alarm. Boot and package-replaced broadcasts call arm again, because alarms do
 * not survive a reboot. When the alarm fires, onReceive checks the notice again with mayShow, then
 * either re-arms or posts it, records the day in "shown" and clears the stored fields. arm and
 * onReceive share state only through the "at" and "shown" preference keys.
 */
package com.renbelia.thegafferv3;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.TimeZone;

/**
 * Shows the one pending match / goals / weekly notice. The notice is stored in preferences,
 * the alarm is re-armed on boot and after an app update.
 */
public final class NoticeReceiver extends BroadcastReceiver {
    static final String PREFS = "gaffer-notice";
    static final String CHANNEL = "gaffer-notices";
    /**
     * Request code for both pending intents and the notification id, so each new alarm or
     * notification replaces the previous one.
     */
    private static final int ID = 7701;
    static final String ACTION = "com.renbelia.thegafferv3.NOTICE";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The same request code and intent give back the same PendingIntent each time, so cancel
     * removes the alarm that arm set.
     */
    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, NoticeReceiver.class).setAction(ACTION);
        return PendingIntent.getBroadcast(context, ID, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Arm one notice. Returns false if the kind, title, body or time were rejected. */
    static boolean schedule(Context context, String kind, String title, String body, long at) {
        String cleanTitle = NoticeRules.clean(title, NoticeRules.MAX_TITLE);
        String cleanBody = NoticeRules.clean(body, NoticeRules.MAX_BODY);
        // The text is cleaned first: a title of only whitespace or control characters becomes null
        // and is rejected before anything is stored.
        if (!NoticeRules.kindOk(kind) || cleanTitle == null || cleanBody == null || at <= 0) {
            return false;
        }
        // Overwrites any earlier notice but keeps "shown", so a notice scheduled after one was
        // already shown today moves to the next day.
        prefs(context).edit()
            .putString("kind", kind)
            .putString("title", cleanTitle)
            .putString("body", cleanBody)
            .putLong("at", at)
            .apply();
        arm(context);
        return true;
    }

    static void cancel(Context context) {
        // "shown" is kept on purpose, so the limit of one notice per day still applies after a
        // cancel.
        prefs(context).edit().remove("kind").remove("title").remove("body").remove("at").apply();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.cancel(pending(context));
        }
    }

    private static void arm(Context context) {
        SharedPreferences prefs = prefs(context);
        long at = prefs.getLong("at", 0);
        if (at <= 0) {
            return;
        }
        // Fire time is max(at, now), moved out of quiet hours and past the shown day; for example,
        // at 23:30 with nothing shown yet gives 08:00 the next day.
        long fire = NoticeRules.fireAt(at, System.currentTimeMillis(),
            prefs.getString("shown", null), TimeZone.getDefault());
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // Inexact, non-waking alarm.
            manager.set(AlarmManager.RTC, fire, pending(context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent counts as having no action and is ignored.
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            arm(context);
            return;
        }
        if (!ACTION.equals(action)) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        long at = prefs.getLong("at", 0);
        long now = System.currentTimeMillis();
        String title = prefs.getString("title", null);
        String body = prefs.getString("body", null);
        // A notice that was cleared or never stored ends here and is not re-armed.
        if (at <= 0 || title == null || body == null) {
            return;
        }
        if (!NoticeRules.mayShow(at, now, prefs.getString("shown", null), TimeZone.getDefault())) {
            // Too early, in quiet hours or already shown today: re-arm for the next allowed time.
            arm(context);
            return;
        }
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) {
            // Notifications are off: drop the notice rather than queue it forever.
            cancel(context);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every delivery so that its name follows the current app
            // language, read from the "gaffer" preferences.
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, Strings.of(context.getSharedPreferences(
                    "gaffer", Context.MODE_PRIVATE).getString("lang", "")).noticeChannel,
                NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launch = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(context, ID, launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification uses the app icon as its small icon; tapping it opens MainActivity and
        // dismisses the notification.
        builder.setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(open);
        manager.notify(ID, builder.build());
        // The shown day comes from now, not from at, so another notice scheduled later today waits
        // until 08:00 tomorrow.
        prefs.edit()
            .putString("shown", NoticeRules.day(now, TimeZone.getDefault()))
            .remove("kind").remove("title").remove("body").remove("at")
            .apply();
    }
}
