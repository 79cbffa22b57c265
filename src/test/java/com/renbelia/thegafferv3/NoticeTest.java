/*
 * Drives match-day notices through the same `Bridge` the page would call, obtained by launching
 * the real activity. It then checks alarms, notifications and stored preferences through
 * Robolectric's shadow services. Alarms are fired by hand and the main looper is idled so the
 * receiver's work runs, and a reboot is a sent `BOOT_COMPLETED` broadcast. `setUp` moves the
 * default time zone so that "now" is local midday, out of quiet hours, and `tearDown` puts it
 * back.
 */
package com.renbelia.thegafferv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** The match-day notices as the web layer and the system reach them. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private final TimeZone saved = TimeZone.getDefault();
    private Application app;
    private MainActivity.Bridge bridge;
    private ShadowAlarmManager alarms;
    private NotificationManager notices;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A zone where it is midday now, so the notice is out of quiet hours.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is `12 - utcHour`, so a UTC hour of 15 gives "GMT-3" and 3 gives "GMT+9". The
        // result always falls between -11 and +12, and the minutes are left as they are.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        app = RuntimeEnvironment.getApplication();
        // This is the very object registered under `BRIDGE`, so calls on it follow the page's
        // path.
        bridge = (MainActivity.Bridge) shadowOf(MainActivityTest.launch())
            .getJavascriptInterface(MainActivity.BRIDGE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver's own store, where the tests read "shown", "at" and "title".
        prefs = app.getSharedPreferences(NoticeReceiver.PREFS, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so leaving it changed would affect later tests.
        TimeZone.setDefault(saved);
    }

    @Test
    public void scheduleArmsOneAlarmAtTheAllowedTime() {
        // An hour after local midday is still outside quiet hours.
        long at = System.currentTimeMillis() + 3_600_000L;
        // A refused call must not arm anything, so the alarm list is checked as empty afterwards.
        assertFalse(bridge.schedule("friendly", "Derby", "Tonight", at));
        assertFalse(bridge.schedule("match", " \t", "Tonight", at));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        assertTrue(bridge.schedule("match", "Derby", "Tonight", at));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The trigger must equal `fireAt` with no day shown yet (null), not the raw "at" value.
        assertEquals(NoticeRules.fireAt(at, System.currentTimeMillis(), null, TimeZone.getDefault()),
            alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void alarmShowsTheNoticeOnceADayInTheStoredLanguageAndTheTapOpensTheGame()
        throws Exception {
        bridge.setLang("es");
        // A time already past is still accepted, and the alarm is fired by hand anyway.
        assertTrue(bridge.schedule("goals", "Gol!", "Two up", System.currentTimeMillis() - 1000));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs the broadcast that the fired alarm delivered to the receiver.
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Gol!", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two up", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        // The channel name is Spanish because `setLang("es")` was stored before the alarm fired.
        assertEquals(Strings.ES.noticeChannel,
            notices.getNotificationChannel(NoticeReceiver.CHANNEL).getName());
        // "shown" records today as a `NoticeRules.day` string, which is the once-a-day marker.
        // "at" back at 0 means no notice is pending.
        assertEquals(NoticeRules.day(System.currentTimeMillis(), TimeZone.getDefault()),
            prefs.getString("shown", null));
        assertEquals(0, prefs.getLong("at", 0));

        // Tapping the notice must start `MainActivity`.
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second notice the same day waits for 08:00 tomorrow.
        assertTrue(bridge.schedule("weekly", "Week", "Report", System.currentTimeMillis() - 1000));
        // Tomorrow at 08:00:00.000 in the shifted default zone; for example, from 10 March this is
        // 11 March 08:00.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 8);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // With "shown" already today, firing shows nothing (the count stays 1) and re-arms the
        // alarm for tomorrow's 08:00.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(notices).size());
        assertEquals(tomorrow.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void withNotificationsOffTheNoticeIsDropped() {
        // With notifications off, the alarm still fires, but nothing is shown, no title is kept
        // and no alarm remains, so the notice is not retried.
        shadowOf(notices).setNotificationsEnabled(false);
        assertTrue(bridge.schedule("ramadan", "Iftar", "Match after", System.currentTimeMillis()));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notices).size());
        assertNull(prefs.getString("title", null));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootRearmsAndCancelRemovesTheNotice() {
        long at = System.currentTimeMillis() + 3_600_000L;
        assertTrue(bridge.schedule("match", "Derby", "Tonight", at));
        // `getNextScheduledAlarm` removes the alarm from the shadow, which mimics the alarms a
        // reboot wipes. `peek` would leave it in place.
        ScheduledAlarm lost = alarms.getNextScheduledAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The boot broadcast must re-arm from the stored state at the same trigger time. This only
        // works if the receiver is registered for that action.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(lost.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // `cancel` clears both the armed alarm and the stored "at".
        bridge.cancel();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, prefs.getLong("at", 0));
    }
}
