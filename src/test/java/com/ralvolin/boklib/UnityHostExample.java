/*
 * Drives the plugin's calls one after another and prints each result instead of asserting it. The
 * order carries dependencies: external storage is mounted before launch, an alarm is scheduled
 * before it is peeked and fired, and a permission is requested before its result is delivered.
 * Each block reads its effect back through a Robolectric shadow or through the "Unity" log.
 */
package com.ralvolin.boklib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.solrodex.sgp.SgpUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * The start: Robolectric plays Android and this class plays the game's scripts, calling the plugin
 * as Unity's Java bridge does and printing what each call gives back.
 * Run with {@code mvn test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // SgpUtility's file calls at the end throw IOException when external storage is not
        // mounted, so the state is set before the activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        System.out.println("GetCountryCode: " + MainActivity.GetCountryCode());
        System.out.println("IsLaunchable(own app): " + MainActivity.IsLaunchable(activity.getPackageName()));
        System.out.println("IsLaunchable(com.example.absent): " + MainActivity.IsLaunchable("com.example.absent"));
        System.out.println("IsNortificationEnabled: " + MainActivity.IsNortificationEnabled());

        MainActivity.SetClipBoard("code", "ABC123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());

        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        // One is added to the month because Calendar months are zero-based.
        MainActivity.SendNotification(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), 7, "Hello", "A minute later");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm gives the earliest pending alarm, which here is the one just
        // scheduled for id 7.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        System.out.println("alarm scheduled at: " + new java.util.Date(alarm.getTriggerAtMs()));
        // Firing the PendingIntent and then idling the main looper posts notification 7, whose
        // extras hold the title and text.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notification posted: " + shadowOf(notifications).getNotification(7).extras);
        MainActivity.SendNotification(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), 8, "Later");
        // The loop prints the request code of each alarm still scheduled, which shows whether id
        // 8's alarm was cancelled.
        MainActivity.RemoveRegistNotification(8);
        for (ShadowAlarmManager.ScheduledAlarm left : shadowOf(alarms).getScheduledAlarms()) {
            System.out.println("alarm left after RemoveRegistNotification(8): id " + shadowOf(left.operation).getRequestCode());
        }
        MainActivity.ClearAllNotification();
        // size() counts the notifications still shown, so after the clear it shows whether
        // notification 7 went away.
        System.out.println("notifications after ClearAllNotification: " + shadowOf(notifications).size());

        MainActivity.GoToAppSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("GoToAppSetting started: " + settings.getAction() + " " + settings.getData());

        RuntimePermission.requestPermission(Manifest.permission.CAMERA, "Player", "OnPermission");
        // Request code 1 marks the plugin's own permission request, so the grant is passed on to
        // the "Player" game object and written to the "Unity" log.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("UnitySendMessage: " + ShadowLog.getLogsForTag("Unity").get(0).msg);

        // The "google.message_id" extra marks the intent as a push, so a service should be started
        // and printed.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1"));
        System.out.println("push forwarded: " + shadowOf(activity).getNextStartedService());

        // The term id has to be letters and digits only; a hyphenated one is rejected with
        // IllegalArgumentException.
        SgpUtility.setTermId("abc123");
        System.out.println("getTermId: " + SgpUtility.getTermId());
        SgpUtility.setAuthCode("code1");
        // Unity's bridge reaches the package-private getAuthCode through JNI; Java does it by reflection.
        Method getAuthCode = SgpUtility.class.getDeclaredMethod("getAuthCode");
        // setAccessible is needed because this class sits in another package from the
        // package-private method.
        getAuthCode.setAccessible(true);
        // getAuthCode returns an array of codes, and its first element should be the one just
        // stored.
        System.out.println("getAuthCode: " + ((String[]) getAuthCode.invoke(null))[0]);
    }
}
