/*
 * Checks how the plugin schedules local notifications under Robolectric. Each test launches a
 * MainActivity, schedules through the static MainActivity calls using a Calendar time, and then
 * inspects the shadow alarm and notification managers. A scheduled alarm turns into a posted
 * notification only after its PendingIntent is sent and the main looper is idled, so some tests
 * assert on both stages. The remaining tests cover rescheduling an id, a time in the past,
 * cancelling a single id and clearing the notifications already shown.
 */
package com.ralvolin.boklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.solrodex.game.android.novel.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private MainActivity activity;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume before any test makes the
        // static MainActivity calls.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Breaks a Calendar into the separate fields that SendNotification takes. Calendar.MONTH is
     * zero-based, so one is added: a March time gives 2 from Calendar and passes 3. HOUR_OF_DAY
     * passes 14:05 as hour 14 rather than 2.
     */
    private static void sendAt(Calendar at, int id, String title, String message) {
        MainActivity.SendNotification(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), id, title, message);
    }

    @Test
    public void smallIconKeepsTheGivenResourceId() {
        // Confirms that the R constant used below as the expected small icon is the drawable named
        // s_icon in this app's package.
        assertEquals(R.drawable.s_icon,
                activity.getResources().getIdentifier("s_icon", "drawable", activity.getPackageName()));
    }

    @Test
    public void alarmAtTheGivenTimePostsTheNotification() throws Exception {
        Calendar at = Calendar.getInstance();
        // One minute ahead keeps the time in the future, and milliseconds are zeroed because
        // SendNotification only takes whole seconds.
        at.add(Calendar.MINUTE, 1);
        at.set(Calendar.MILLISECOND, 0);
        sendAt(at, 7, "Title", "Text");

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // Compares whole seconds, since dividing by 1000 drops the milliseconds: a trigger of
        // 61000 or of 61999 both give 61.
        assertEquals(at.getTimeInMillis() / 1000, scheduled.get(0).getTriggerAtMs() / 1000);

        // Sending the alarm's PendingIntent delivers it, and idling the main looper runs the
        // delivery, after which notification 7 must exist.
        scheduled.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.s_icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void schedulingAnIdAgainShowsTheNewText() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        // Both calls use the same id and time. The one alarm that fires must post the second title
        // and text.
        sendAt(at, 7, "Old", "old");
        sendAt(at, 7, "New", "new");
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("New", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("new", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pastTimeSchedulesNothing() {
        Calendar at = Calendar.getInstance();
        // A time one minute in the past must leave no alarm at all.
        at.add(Calendar.MINUTE, -1);
        sendAt(at, 7, "Title", "Text");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void removeCancelsOnlyItsOwnAlarm() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        sendAt(at, 1, "One", "1");
        sendAt(at, 2, "Two", "2");
        // Alarms are told apart by the PendingIntent request code, which equals the notification
        // id, so removing id 1 must leave only request code 2.
        MainActivity.RemoveRegistNotification(1);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(2, shadowOf(scheduled.get(0).operation).getRequestCode());
    }

    @Test
    public void clearRemovesEveryShownNotification() {
        // These notifications are posted straight to the manager without SendNotification, so
        // ClearAllNotification must remove ones it did not schedule itself.
        notifications.notify(1, new Notification());
        notifications.notify(2, new Notification());
        MainActivity.ClearAllNotification();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
