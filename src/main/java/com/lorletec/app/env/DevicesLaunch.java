/*
 * Opens the system request to exempt this app from battery optimisation.
 */
package com.lorletec.app.env;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class DevicesLaunch {

    /**
     * 跳转到系统设置页面，让用户为本应用关闭电池优化
     */
    public static void launchSystem(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI names the app that the request is for.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
