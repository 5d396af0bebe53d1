/*
 * Exercises the static calls that Unity scripts make on MainActivity and RuntimePermission,
 * starting each test from an activity launched in @Before. Effects are read back through
 * Robolectric shadows: started activities and services, the clipboard, the notification switch and
 * the requested orientation. Answers sent back to scripts show up in Android's log under the tag
 * "Unity", because UnityPlayer.UnitySendMessage writes them there as gameObject.method(message),
 * so permission tests read the latest entry of that log. Config qualifiers change the orientation
 * or the locale for single tests only.
 */
package com.ralvolin.boklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    @Config(qualifiers = "land")
    public void launchCreatesPlayerAndAsksForPortrait() {
        // Launching must create a UnityPlayer for this activity, whose constructor stores it in
        // currentActivity. The device is configured as landscape here, so a portrait request has
        // to come from the activity itself.
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void goToAppSettingOpensThisAppsDetails() {
        MainActivity.GoToAppSetting();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Must open the system's app-details screen for the package given in the Uri. The flags
        // are compared with equals, so no further flag may be set.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals(Uri.parse("package:com.solrodex.game.android.novel"), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, started.getFlags());
    }

    @Test
    public void notificationSwitchIsReported() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The switch is flipped both ways so that a constant return value cannot pass.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(MainActivity.IsNortificationEnabled());
        shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(MainActivity.IsNortificationEnabled());
    }

    @Test
    public void onlyAppsWithALauncherActivityAreLaunchable() {
        assertTrue(MainActivity.IsLaunchable(activity.getPackageName()));
        // A package that is not installed in the shadow package manager must not count as
        // launchable.
        assertFalse(MainActivity.IsLaunchable("com.example.absent"));
    }

    @Test
    public void clipboardGetsLabelAndText() {
        MainActivity.SetClipBoard("code", "ABC123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void countryCodeIsTheFirstLocalesCountry() {
        assertEquals("JP", MainActivity.GetCountryCode());
    }

    @Test
    public void pushIntentIsForwardedAndOthersAreNot() {
        // An intent without the "google.message_id" extra is not a push and must not start any
        // service.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("other", "x"));
        assertNull(shadowOf(activity).getNextStartedService());

        // With "google.message_id" present, the intent must reach MessageForwardingService with
        // the RECEIVE action and all its extras. The activity's own intent must then carry the new
        // extras.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1").putExtra("body", "hi");
        controller.newIntent(push);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", service.getAction());
        assertEquals("m1", service.getStringExtra("google.message_id"));
        assertEquals("hi", service.getStringExtra("body"));
        assertEquals("m1", activity.getIntent().getStringExtra("google.message_id"));
    }

    @Test
    public void permissionAnswerReachesTheGameObject() {
        String perm = Manifest.permission.CAMERA;
        // CAMERA starts out ungranted in Robolectric, so this proves isGranted reads the real
        // permission state.
        assertFalse(RuntimePermission.isGranted(perm));
        shadowOf(activity.getApplication()).grantPermissions(perm);
        assertTrue(RuntimePermission.isGranted(perm));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        assertTrue(RuntimePermission.shouldShowRequestPermissionRationale(perm));

        // Each answer comes from a fresh activity. Granted gives "true", denied gives "false", and
        // an empty result array, as when a request is cancelled, also gives "false".
        assertEquals("Player.OnPermission(true)", answer(new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals("Player.OnPermission(false)", answer(new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals("Player.OnPermission(false)", answer(new int[0]));
    }

    /** Requests a permission from a newly launched activity and gives the system's answer. */
    private static String answer(int[] grants) {
        // Launches a fresh activity and expects requestPermission to use request code 1, the code
        // onRequestPermissionsResult routes to the game object. The last "Unity" log entry is the
        // newest message, because entries pile up across calls within one test.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RuntimePermission.requestPermission(Manifest.permission.CAMERA, "Player", "OnPermission");
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, grants);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void otherRequestCodesGoToTheDefaultHandling() {
        RuntimePermission.requestPermission(Manifest.permission.CAMERA, "Player", "OnPermission");
        // Request code 2 is not the plugin's, so no message may reach the scripts and the "Unity"
        // log must stay empty.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
