/*
 * Keeps the app in the foreground by looping a bundled raw audio resource at zero volume while an
 * ongoing notification is shown. A LocalBinder lets a bound client in the same process reach the
 * service instance. onStartCommand creates the MediaPlayer or reuses it, then sets looping and
 * zero volume. It then posts the notification on channel "j_media_service", with the
 * media-playback type from API 29, and only after that starts playback. onDestroy stops and
 * releases the player and cancels the notification under NOTICE_ID.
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
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorletec.app.R;

import io.dcloud.PandoraEntry;

public class MediaPlayService extends Service {
    private final static String TAG = "MediaPlayService";
    // 服务中的唯一通知id
    public static final int NOTICE_ID = 10096;
    /**
     * Created lazily on the first start and kept across later starts. It is stopped and released
     * only in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    /**
     * A single binder exists per service instance and is returned to every client that binds.
     */
    private final IBinder binder = new LocalBinder();



    public class LocalBinder extends Binder {
        /**
         * Returns the outer service object directly, so it only works for clients in the same
         * process.
         */
        public MediaPlayService getService() {
            // 返回此Service的实例，这样我们就可以在Activity中调用Service的公共方法
            return MediaPlayService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 系统重启服务时intent可能为null
        String title = intent != null ? intent.getStringExtra("title") : null;
        String content= intent != null ? intent.getStringExtra("content") : null;
        // 初始化MediaPlayer
        try {
            // 创建MediaPlayer并设置音频资源
            // A second start keeps the player that is already there.
            if (mediaPlayer == null) {
                // MediaPlayer.create returns a player that is already prepared, so start() can be
                // called later without a separate prepare step.
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.runback);
            }
            mediaPlayer.setLooping(true);  // 设置循环播放
            // Both channels are set to 0, so the loop runs without any audible output.
            mediaPlayer.setVolume(0,0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 通知渠道的id
                String id = "j_media_service";
                // 用户可以看到的通知渠道的名字.
                String name = "后台播放音乐";
                // 重要性
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                // 最后在notificationmanager中创建该通知渠道
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // This runs on every start. An existing channel with this id is kept unchanged.
                mNotificationManager.createNotificationChannel(mChannel);

                Intent notificationIntent = new Intent(this,PandoraEntry.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


                try {
                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    //1.应用名称
                    String appName = applicationInfo.loadLabel(getPackageManager()).toString();
                    String msg =  appName+"正在运行";
                    // Example: if the app label is "Foo" and no extras were sent, the notification
                    // shows "Foo" and "Foo正在运行".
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
                            .setAutoCancel(false)
                            .build();
                    // The media-playback type has to be declared as foregroundServiceType for this
                    // service in the manifest. The call that takes a type exists from API 29.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(NOTICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else {
                        startForeground(NOTICE_ID, notification);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // 这句话应该不可能出现
                    Log.e(TAG,"获取应用包信息出错");
                }
            } else {
                startForeground(NOTICE_ID, new Notification());
            }
            // Playback begins only after the foreground call. Any exception in this block, from
            // the player or from the notification code, is printed, and the method still returns
            // normally.
            mediaPlayer.start();
        }catch (Exception e){
            e.printStackTrace();
        }

        // The default return is START_STICKY, so a recreated service gets a null intent. The
        // extras above are read with that in mind.
        return super.onStartCommand(intent, flags, startId);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // After release the player cannot be used again. Since this instance is being
            // destroyed, the field is not reset.
            mediaPlayer.release();  // 释放MediaPlayer资源
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the ongoing notification by the same id that was passed to startForeground.
        manager.cancel(NOTICE_ID);
        Log.d(TAG,"MediaPlayService---->onDestroy，前台service被杀死");
    }

}
