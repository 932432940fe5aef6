/*
 * Posts notifications in several styles through NotificationCompat, every one under the single ID
 * given to the constructor. The constructor creates the channel on Android 8.0 and later, or else
 * folds the sound, vibration and light choices into a defaults mask. Each notify_ method builds a
 * fresh builder through getBuilder, adds its style and posts through send, replacing whatever this
 * object posted last. The builder stays in a field so setProgress can change and repost the last
 * notification. setAutoCancel and setOngoing only affect builders made after they are called.
 */
package com.ba.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;

/**
 * Builds and posts the notification styles that Notify offers, all under one channel and one ID.
 */
public class NotifyUtils {

    private Context context;
    private NotificationManager manager;
    /**
     * Builder of the latest notify_ call; setProgress edits it, so it is null until one of those
     * has run, and setProgress before that throws NullPointerException.
     */
    private NotificationCompat.Builder builder;
    private String channelID;
    /**
     * Every post and repost uses this ID, so a new notification replaces the previous one instead
     * of appearing beside it.
     */
    private int ID;
    //低于8.0时的声音、震动、灯光
    private int defaults = 0;
    private boolean autoCancel = true;
    private boolean ongoing = false;

    /**
     * The system keeps the sound, vibration and light settings of a channel that already exists,
     * so building again with the same channel ID and other flags does not change them.
     */
    public NotifyUtils(Context context, String channelID, String channelName, int ID, boolean isSound, boolean isVibrate, boolean isLights) {
        this.context = context;
        this.channelID = channelID;
        this.ID = ID;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 高重要性，横幅才会弹出
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (!isSound) {
                // setSound(null, null) silences the channel; leaving it alone keeps the default
                // sound.
                channel.setSound(null, null);
            }
            channel.enableVibration(isVibrate);
            channel.enableLights(isLights);
            manager.createNotificationChannel(channel);
        } else {
            // Below 8.0 the choices become bits of the defaults mask, for example sound plus
            // vibrate gives DEFAULT_SOUND | DEFAULT_VIBRATE = 1 | 2 = 3.
            if (isSound) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (isVibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (isLights) {
                defaults |= Notification.DEFAULT_LIGHTS;
            }
        }
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    /**
     * A new builder per call means styles, buttons and progress of an earlier notification never
     * carry over. On 8.0 and later defaults stays 0, as the channel decides sound, vibration and
     * lights there.
     */
    private NotificationCompat.Builder getBuilder(PendingIntent pendingIntent, int smallIcon, String ticker, String title, String content) {
        builder = new NotificationCompat.Builder(context, channelID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(defaults)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing);
        return builder;
    }

    private void send() {
        // Posting again under the same ID replaces the shown notification.
        manager.notify(ID, builder.build());
    }

    /**
     * 普通样式
     */
    public void notify_normal_singline(PendingIntent pendingIntent, int smallIcon, String ticker, String title, String content) {
        getBuilder(pendingIntent, smallIcon, ticker, title, content);
        send();
    }

    /**
     * 大图样式
     */
    public void notify_bigPic(PendingIntent pendingIntent, int smallIcon, String ticker, String title, String content, Bitmap bigPic, Bitmap thumbPic) {
        getBuilder(pendingIntent, smallIcon, ticker, title, content)
                .setLargeIcon(thumbPic)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPic));
        send();
    }

    /**
     * 两个按钮样式
     */
    public void notify_button(int smallIcon, int leftIcon, String leftBtnText, PendingIntent leftIntent, int rightIcon, String rightBtnText, PendingIntent rightIntent, String ticker, String title, String content) {
        // The body gets no content intent, so only the two buttons send anything.
        getBuilder(null, smallIcon, ticker, title, content)
                .addAction(leftIcon, leftBtnText, leftIntent)
                .addAction(rightIcon, rightBtnText, rightIntent);
        send();
    }

    /**
     * 横幅样式
     */
    public void notify_HeadUp(PendingIntent pendingIntent, int smallIcon, Bitmap thumbPic, String ticker, String title, String content, int leftIcon, String leftBtnText, PendingIntent leftIntent, int rightIcon, String rightBtnText, PendingIntent rightIntent) {
        getBuilder(pendingIntent, smallIcon, ticker, title, content)
                .setLargeIcon(thumbPic)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(leftIcon, leftBtnText, leftIntent)
                .addAction(rightIcon, rightBtnText, rightIntent);
        send();
    }

    /**
     * 多消息样式 每条消息一行
     */
    public void notify_mailbox(PendingIntent pendingIntent, int smallIcon, Bitmap summaryIcon, ArrayList<String> msgList, String ticker, String title, String content) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // An empty list gives an inbox with no lines; a null list throws.
        for (String msg : msgList) {
            inboxStyle.addLine(msg);
        }
        getBuilder(pendingIntent, smallIcon, ticker, title, content)
                .setLargeIcon(summaryIcon)
                .setStyle(inboxStyle);
        send();
    }

    /**
     * 多行文本样式
     */
    public void notify_normail_moreline(PendingIntent pendingIntent, PendingIntent deleteIntent, int smallIcon, String ticker, String title, String content) {
        getBuilder(pendingIntent, smallIcon, ticker, title, content)
                .setDeleteIntent(deleteIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        send();
    }

    /**
     * 进度条样式 之后由setProgress更新
     */
    public void notify_progress(PendingIntent pendingIntent, int smallIcon, String ticker, String title, String content) {
        // 每次更新进度不再响铃
        getBuilder(pendingIntent, smallIcon, ticker, title, content).setOnlyAlertOnce(true);
        send();
    }

    /**
     * 更新同一ID的进度条 进度达到最大值时去掉进度条并显示完成文字
     */
    public void setProgress(int maxProgress, int progress, boolean indeterminate, String finishText) {
        // Trace: max 10 and progress 4 show a 4/10 bar; progress 10 or more removes the bar and,
        // if finishText is not empty, replaces the text. The indeterminate flag only applies while
        // progress is below max, so max 0 with progress 0 removes the bar.
        if (progress < maxProgress) {
            builder.setProgress(maxProgress, progress, indeterminate);
        } else {
            builder.setProgress(0, 0, false);
            if (!TextUtils.isEmpty(finishText)) {
                builder.setContentText(finishText);
            }
        }
        send();
    }

    /**
     * Cancels any ID, not only the one this object posts under.
     */
    public void clear(int ID) {
        manager.cancel(ID);
    }

    public void clear() {
        // cancelAll removes every notification the app has posted, including those from other
        // NotifyUtils objects.
        manager.cancelAll();
    }

    public static boolean areNotificationsEnabled(Context context) {
        // Reflects the app-wide switch only; a channel that the user turned off is not seen here.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 打开本应用的通知设置页
     */
    public static void gotoSetNotification(Context context) {
        Intent intent = new Intent();
        // 8.0 and later have a page for this app's notification settings, addressed by the package
        // extra; older versions open the general app details page through a package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets a context that is not an activity start the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
