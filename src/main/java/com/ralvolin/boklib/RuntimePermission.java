/*
 * Bridges Android runtime permission checks and requests to Unity. requestPermission stores the
 * target game object and method name in static fields. MainActivity's onRequestPermissionsResult
 * then passes results here, and for request code 1 the first grant result is sent to that object
 * as "true" or "false" before the stored names are reset. Before API 23 no dialog is shown and
 * "true" is sent at once. A second request made before the first answer overwrites the stored
 * names.
 */
package com.ralvolin.boklib;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

/**
 * Runtime Permission のためのライブラリ
 */
public class RuntimePermission {
    private static final int REQUEST_CODE_PERMISSION = 1;
    private static String gameObjectName;
    private static String funcName;

    public static boolean isGranted( String permission ){
        return (PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission)
                ==PermissionChecker.PERMISSION_GRANTED);
    }
    public static boolean shouldShowRequestPermissionRationale( String permission ){
        return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission);
    }
    public static void requestPermission( String permission, String goName, String _funcName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gameObjectName = goName;
            funcName = _funcName;
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                    new String[]{permission},
                    REQUEST_CODE_PERMISSION);
        } else {
            UnityPlayer.UnitySendMessage( goName, _funcName, String.valueOf( true) );
        }
    }
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean res = false;
        if (requestCode == REQUEST_CODE_PERMISSION)
        {
            boolean result = false;
            // An empty result array reports false.
            if(grantResults.length>0){
                if( grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    result = true;
                }
            }
            UnityPlayer.UnitySendMessage( gameObjectName, funcName, String.valueOf( result ) );
            gameObjectName = "";
            funcName = "";
            res = true;
        }
        return res;
    }
}
