/*
 * Puts the app in the foreground through a started service that shows an ongoing notification.
 * onStartCommand reads the "title" and "content" extras sent by the caller. If they are missing or
 * empty, it uses the app label and the label followed by "正在运行". From API 26 it creates the
 * high-importance channel "j_front_service" and calls startForeground under NOTICE_ID. Below API
 * 26 it passes an empty Notification. onDestroy cancels the notification with the same id.
 */
package com.lorletec.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.dcloud.PandoraEntry;

public class DaemonService extends Service{
    private final static String TAG = "DaemonService";
    // 服务中的唯一通知id
    public static final int NOTICE_ID = 10086;

    private Handler handler = new Handler();
    private Runnable updateNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            updateNotification();
            handler.postDelayed(this, 1000); // 每1秒更新一次通知
        }
    };

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(this, "j_front_service").setOngoing(true).build();
        manager.notify(NOTICE_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"DaemonService---->onCreate被调用，启动前台service");
        // 系统重启服务时intent可能为null
        String title = intent != null ? intent.getStringExtra("title") : null;
        String content= intent != null ? intent.getStringExtra("content") : null;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道的id
            String id = "j_front_service";
            // 用户可以看到的通知渠道的名字.
            String name = "前台通知";
            // 重要性
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // 最后在notificationmanager中创建该通知渠道
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This runs on every start. An existing channel with the same id is kept, so later
            // changes to the importance here do not reach channels already created on the device.
            mNotificationManager.createNotificationChannel(mChannel);

            Intent notificationIntent = new Intent(this,PandoraEntry.class);
            // Tapping the notification opens PandoraEntry.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                //1.应用名称
                String appName = applicationInfo.loadLabel(getPackageManager()).toString();
                String msg =  appName+"正在运行";
                // Example: if the app label is "Foo" and no extras were sent, the title becomes
                // "Foo" and the content becomes "Foo正在运行".
                if(title==null || "".equals(title)){
                    title = appName;
                }

                if(content==null || "".equals(content)){
                    content = msg;
                }
                //通知的UI界面
                Notification notification = new NotificationCompat.Builder(this,id)
                        //通知的图标
                        .setSmallIcon(applicationInfo.icon)
                        //通知的标题
                        .setContentTitle(title)
                        //通知的内容
                        .setContentText(content)
                        //通知的时间
                        .setWhen(System.currentTimeMillis())
                        //通知的点击事件
                        .setContentIntent(pendingIntent)
                        //设置不可清除
                        .setOngoing(true)
                        // until you cancel the notification
                        .setAutoCancel(false)
                        .build();
                // Promotes the service to the foreground with the notification. If the package
                // lookup above throws, this call is skipped and only the log line remains.
                startForeground(NOTICE_ID, notification);
            } catch (PackageManager.NameNotFoundException e) {
                // 这句话应该不可能出现
                Log.e(TAG,"获取应用包信息出错");
            }
        } else {

            startForeground(NOTICE_ID, new Notification());
        }
        // Service's default return is START_STICKY, so the system may recreate the service and
        // call onStartCommand with a null intent. That is why the extras are null-checked.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the ongoing notification. The id matches the one passed to startForeground.
        manager.cancel(NOTICE_ID);
        Log.d(TAG,"DaemonService---->onDestroy，前台service被杀死");
    }
}
