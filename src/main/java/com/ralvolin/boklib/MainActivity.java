/*
 * Unity activity plus static entry points reached through UnityPlayer.currentActivity: opening app
 * settings, checking notification permission and launchability, copying to the clipboard, reading
 * the country code, and scheduling, cancelling and clearing local notifications. Scheduling packs
 * the notification data into an intent for LocalNotificationReceiver and hands it to AlarmManager.
 * The intent's type is "local_" plus the ID, so cancelling can rebuild a matching PendingIntent.
 * Instance callbacks reset the Unity player on create, keep the screen in portrait, forward
 * Firebase message intents to MessageForwardingService and let RuntimePermission claim permission
 * results first.
 */
package com.ralvolin.boklib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

/**
 * ライブラリのUnityマネージャー.
 *
 */
public class MainActivity extends UnityPlayerActivity {

    // ローカルPUSHの識別名.
    private static final String LOCAL_PUSH_TAG = "local_";
    // PUSHメッセージに付与されるID.
    private static final String EXTRA_FROM = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    /**
     * Fallback key read when the google.message_id extra is missing.
     */
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";

    /**
     * 設定アプリの起動.
     */
    public static void GoToAppSetting() {
        // Opens this app's details page in system settings; NO_HISTORY drops the page once the
        // user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * アプリ通知が許可されているか.
     *
     * @return 通知を許可しているかどうか.
     */
    public static boolean IsNortificationEnabled() {
        // Reports false when the user has turned notifications off for this app.
        NotificationManagerCompat manager = NotificationManagerCompat.from(UnityPlayer.currentActivity);
        return manager.areNotificationsEnabled();
    }

    /*
     * 指定のパッケージ名のアプリが起動可能かどうかの判定.
     * @param packageName 判定するパッケージ名
     * @return 指定のパッケージのアプリが起動可能なら true
     */
    public static boolean IsLaunchable(String packageName) {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        // A non-null launch intent means the package is installed and has a launcher entry.
        return (packageManager.getLaunchIntentForPackage(packageName) != null);
    }

    /**
     * クリップボードに値を設定する.
     *
     * @param label ラベル.
     * @param text コピーするテキスト.
     */
    public static void SetClipBoard(final String label, final String text) {
        // The clipboard write is posted to the UI thread, so this method returns before the clip
        // is actually set.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipBoard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(label, text);
                clipBoard.setPrimaryClip(clipData);
            }
        });
    }

    /**
     * 国コードの取得.
     *
     * @return 国コード
     */
    public static String GetCountryCode() {
        // Returns an empty string when resources or configuration are unavailable.
        Resources resources = UnityPlayer.currentActivity.getResources();
        if (resources == null) {
            return "";
        }
        Configuration config = resources.getConfiguration();
        if (config == null) {
            return "";
        }
        // From API 24 the first entry of the locale list is used; older versions read the single
        // locale field, and getCountry may itself give an empty string for a locale with no
        // region.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0).getCountry();
        } else {
            return config.locale.getCountry();
        }
    }

    /**
     * 生成時の呼び出し.
     *
     * @param savedInstanceState 前回終了時の状態
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // インスタンスが既にある場合は終了する.
        if (mUnityPlayer != null) {
            // Done before super.onCreate, so the old player is shut down before the parent class's
            // setup runs.
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * 再開時の呼び出し.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 縦固定に変更する.
        Configuration config = getResources().getConfiguration();
        // Portrait is requested only when the current orientation differs, so a resume already in
        // portrait changes nothing.
        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * プッシュ通知からの来たIntentの処理.
     * @param intent Intent
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Only intents with both a sender key and a message ID, taken from either key, are re-sent
        // to MessageForwardingService with the RECEIVE action and all original extras.
        Bundle b = intent.getExtras();
        
        // FireBaseのデータだけ処理する
        if(b != null) {
            String from = b.getString(EXTRA_FROM);

            String messageID = b.getString(EXTRA_MESSAGE_ID_KEY);
            if (messageID == null) {
                messageID = b.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
            }
            
            if (from != null && messageID != null) {
                // MessageForwardingService に渡す
                Intent mgIntent = new Intent(this, MessageForwardingService.class);
                mgIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                mgIntent.putExtras(intent);
                startService(mgIntent);
            }
        }
        
        // Runs for every intent, so a later getIntent returns the newest intent rather than the
        // launch intent.
        setIntent(intent);
    }

    /*
     * パーミッションリクエストの返り値受け取り
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        // RuntimePermission returns true only for its own request code; every other code reaches
        // the parent implementation.
        if (!RuntimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * ローカルプッシュの登録.
     *
     * @param year 年
     * @param month 月
     * @param day 日付
     * @param hour 時間
     * @param minute 分
     * @param second 秒
     * @param notificationId 通知ID
     * @param ticker 通知を出すときに上に表示するテキスト
     * @param title タイトルテキスト
     * @param message メッセージテキスト
     * @param sound_path サウンドのパス
     */
    public static void SendNotification(
            final int year,
            final int month,
            final int day,
            final int hour,
            final int minute,
            final int second,
            final int notificationId,
            final String ticker,
            final String title,
            final String message,
            final String sound_path) {
        // Requires a current Unity activity; the application context is used, so the alarm does
        // not hold on to the activity.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
        notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
        notificationIntent.putExtra("TICKER", ticker);
        notificationIntent.putExtra("TITLE", title);
        notificationIntent.putExtra("MESSAGE", message);
        notificationIntent.putExtra("SOUND_PATH", sound_path);

        // The type makes intents for different IDs unequal under Intent.filterEquals, and
        // RemoveRegistNotification sets the same type to find this alarm again.
        notificationIntent.setType(LOCAL_PUSH_TAG + notificationId);

        Calendar calendar = Calendar.getInstance();
        final long now = calendar.getTimeInMillis();
        // Calendar months are zero-based, so a month of 12 becomes 11, December; milliseconds are
        // not reset and keep the value from the current time.
        calendar.set(year, month - 1, day, hour, minute, second);
        final long limit = calendar.getTimeInMillis();

        // A time at or before now is ignored, and nothing is scheduled.
        if(limit > now) {
            // The request code is the notification ID; FLAG_UPDATE_CURRENT replaces the extras of
            // a pending intent with the same ID and type, so registering an ID again reschedules
            // it with the new text.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            /* Android 23以上 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // RTC_WAKEUP uses wall-clock time and wakes the device; this variant also fires
                // while the device is idle in Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
            /* Android 19以上 */
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // setExact is used because from API 19 plain set may deliver the alarm late.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
            /* Android 18以下 */
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
        }
    }

    /**
     * 音声設定なしのメッセージのみ.
     */
    public static void SendNotification(
            final int year,
            final int month,
            final int day,
            final int hour,
            final int minute,
            final int second,
            final int notificationId,
            final String ticker,
            final String title,
            final String message) {
        // Passes "Default" as the sound path.
        SendNotification(year, month, day, hour, minute, second, notificationId, ticker, title, message, "Default");
    }

    /**
     * ティッカー指定なし(タイトルを使う).
     */
    public static void SendNotification(
            final int year,
            final int month,
            final int day,
            final int hour,
            final int minute,
            final int second,
            final int notificationId,
            final String title,
            final String message) {
        // The title is also used as the ticker.
        SendNotification(year, month, day, hour, minute, second, notificationId, title, title, message, "Default");
    }

    /**
     * タイトルのみ.
     */
    public static void SendNotification(
            final int year,
            final int month,
            final int day,
            final int hour,
            final int minute,
            final int second,
            final int notificationId,
            final String title) {
        // The title doubles as the ticker, and the message is empty.
        SendNotification(year, month, day, hour, minute, second, notificationId, title, title, "", "Default");
    }

    /**
     * 指定の通知IDの通知をキャンセルする.
     *
     * @param notificationId キャンセルする通知ID.
     */
    public static void RemoveRegistNotification(final int notificationId) {
        // Rebuilds an intent equal to the scheduled one, with the same receiver class, type and
        // request code; extras are not compared, so they are left out.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
        notificationIntent.setType(LOCAL_PUSH_TAG + notificationId);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        // Stops only the pending alarm for this ID; a notification already shown stays on screen.
        alarmIntent.cancel();
        alarmManager.cancel(alarmIntent);
    }

    /**
    * 全ての通知をクリアする.
    */
    public static void ClearAllNotification() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes this app's posted notifications, but alarms already scheduled still fire later.
        notificationManager.cancelAll();
    }
}
