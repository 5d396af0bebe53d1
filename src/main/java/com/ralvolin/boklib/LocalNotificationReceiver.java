/*
 * Turns a broadcast scheduled by MainActivity.SendNotification into a system notification. The
 * intent's extras carry the notification ID, title and message. onReceive builds a notification
 * that opens the app's launch activity when tapped. It uses the app icon as the large icon and a
 * drawable named s_icon as the small icon. It then posts the notification under the same ID, so a
 * later broadcast with that ID replaces the earlier notification.
 */
package com.ralvolin.boklib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

/**
 * ローカルプッシュ用の受信クラス.
 *
 */
public class LocalNotificationReceiver extends BroadcastReceiver{
    /**
     * 受信時の呼び出し.
     *
     * @param context コンテキスト
     * @param intent 受け取ったインテント
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Defaults to 0 when the extra is absent; the ID is also the PendingIntent request code
        // below, so each ID gets its own tap intent.
        int notifyId = intent.getIntExtra("NOTIFICATION_ID", 0);

        String contentTitle = intent.getStringExtra("TITLE");
        String contentText = intent.getStringExtra("MESSAGE");
        String tickerText = intent.getStringExtra("TICKER");
        String whichSound = intent.getStringExtra("SOUND_PATH");

        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without application info the method returns and no notification is posted.
            return;
        }
        int largeIconBitmapID = applicationInfo.icon;
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIconBitmapID);
        // getIdentifier returns 0 when the package has no drawable named s_icon.
        int smallIconResId = context.getResources().getIdentifier("s_icon", "drawable", context.getPackageName());

        // ティッカーにはタイトルを表示する.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentIntent(contentIntent)
                        .setTicker(contentTitle)
                        .setSmallIcon(smallIconResId)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setLargeIcon(largeIconBitmap)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID already on screen updates that notification instead of adding a
        // second one.
        notificationManager.notify(notifyId,builder.build());
    }
}
