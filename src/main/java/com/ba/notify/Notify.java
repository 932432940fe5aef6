/*
 * A uni-app module whose JS-callable methods post, clear and check permission for Android
 * notifications. show overlays the JSON options on fixed defaults and builds one launch Intent for
 * the app's entry activity that carries the channel, ID, type and extend extras. It then creates a
 * NotifyUtils for the chosen notifyType, sets auto-cancel and ongoing, and calls the matching
 * notify_ method. requestPermissions stores its callback in callbackRequest so that
 * onRequestPermissionsResult can later report the system dialog's answer for request code 301. The
 * notifyUtils field is replaced by every call to show, clearById or clear.
 */
package com.ba.notify;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class Notify extends UniModule {

    /**
     * Holds the NotifyUtils built by the most recent show, clearById or clear call; every call
     * creates a fresh one, so nothing carries over between calls.
     */
    NotifyUtils notifyUtils;

    @UniJSMethod(uiThread = true)
    public void show(JSONObject jsonObject, UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Context context = mUniSDKInstance.getContext();

        //小图标
        int smallIcon = R.mipmap.ba_notify_icon;

        //左右按钮图标
        int leftIcon = R.mipmap.ba_left_icon;
        int rightIcon = R.mipmap.ba_right_icon;


        //通用
        String channelID = "1";
        String channelName = "默认";
        // With the default ID 0, the PendingIntents below get request codes 0 to 3.
        int ID = 0;
        int notifyType = 0;


        boolean isSound = true;
        boolean isLights = true;
        boolean isVibrate = true;
        boolean autoCancel = true;
        boolean ongoing = false;

        String title = "";
        String ticker = "";
        String content = "";

        String bigUrl = "";
        String thumbUrl = "";

        String leftBtnText = "";
        String rightBtnText = "";

        List<String> msgList = new ArrayList<>();

        //进度条
        int maxProgress = 100;
        int progress = 0;
        boolean indeterminate = false;
        String finishText = "";

        //扩展
        String extend = "";

        // A null jsonObject leaves every default in place; otherwise only keys that are present
        // override their defaults.
        if (jsonObject != null) {
            /**
             * 通用字段
             */
            //渠道ID
            if (jsonObject.containsKey("channelID")) {
                channelID = jsonObject.getString("channelID");
            }
            //渠道名
            if (jsonObject.containsKey("channelName")) {
                channelName = jsonObject.getString("channelName");
            }
            //id
            if (jsonObject.containsKey("ID")) {
                ID = jsonObject.getIntValue("ID");
            }
            //通知栏类型  0:普通样式（默认），1：大图样式，2:大按钮样式, 3:横幅, 4:多消息, 5:多行文本, 6:进度条
            if (jsonObject.containsKey("notifyType")) {
                notifyType = jsonObject.getIntValue("notifyType");
            }
            //是否有声音(默认:有)
            if (jsonObject.containsKey("isSound")) {
                isSound = jsonObject.getBooleanValue("isSound");
            }
            //是否震动(默认:震动)
            if (jsonObject.containsKey("isVibrate")) {
                isVibrate = jsonObject.getBooleanValue("isVibrate");
            }
            //是否有lights(默认:有)
            if (jsonObject.containsKey("isLights")) {
                isLights = jsonObject.getBooleanValue("isLights");
            }
            //是否点击后消失
            if (jsonObject.containsKey("autoCancel")) {
                autoCancel = jsonObject.getBooleanValue("autoCancel");
            }
            //是否常驻
            if (jsonObject.containsKey("ongoing")) {
                ongoing = jsonObject.getBooleanValue("ongoing");
            }
            //标题
            if (jsonObject.containsKey("title")) {
                title = jsonObject.getString("title");
            }
            //顶部状态栏文字(默认第一行)
            if (jsonObject.containsKey("ticker")) {
                ticker = jsonObject.getString("ticker");
            }
            //如果未提供ticker通知，则使用标题
            if (TextUtils.isEmpty(ticker)) {
                ticker = title;
            }
            //内容
            if (jsonObject.containsKey("content")) {
                content = jsonObject.getString("content");
            }
            /***
             *  大图模式，横幅模式字段 即 notifyType为1或者3
             */
            //大图url
            if (jsonObject.containsKey("bigUrl")) {
                bigUrl = jsonObject.getString("bigUrl");
            }
            //小图url
            if (jsonObject.containsKey("thumbUrl")) {
                thumbUrl = jsonObject.getString("thumbUrl");
            }

            /**
             * 大按钮，横幅(hud)模式的按钮字段 即 notifyType为2或者3
             */
            //左按钮文字
            if (jsonObject.containsKey("leftBtnText")) {
                leftBtnText = jsonObject.getString("leftBtnText");
            }
            //右按钮文字
            if (jsonObject.containsKey("rightBtnText")) {
                rightBtnText = jsonObject.getString("rightBtnText");
            }

            /**
             * 多消息模式的按钮字段 即 notifyType为4
             * 目标为额外字段 : msgList
             */
            if (jsonObject.containsKey("msgList")) {
                JSONArray msgJsonArray = jsonObject.getJSONArray("msgList");
                try {
                    // The array is serialized again and parsed as a String list; if this throws,
                    // for example when msgList is JSON null, msgList keeps its empty list, and the
                    // null check below covers a null result from parseArray.
                    msgList = JSONArray.parseArray(msgJsonArray.toJSONString(), String.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (msgList == null) {
                    msgList = new ArrayList<>();
                }
            }

            /**
             * 进度条字段 即 notifyType为6
             */
            //最大进度
            if (jsonObject.containsKey("maxProgress")) {
                maxProgress = jsonObject.getIntValue("maxProgress");
            }
            //进度
            if (jsonObject.containsKey("progress")) {
                progress = jsonObject.getIntValue("progress");
            }
            //是否不确定进度
            if (jsonObject.containsKey("indeterminate")) {
                indeterminate = jsonObject.getBooleanValue("indeterminate");
            }
            //进度文字
            if (jsonObject.containsKey("finishText")) {
                finishText = jsonObject.getString("finishText");
            }
            //扩展
            if (jsonObject.containsKey("extend")) {
                extend = jsonObject.getString("extend");
            }
        }

        // An explicit class name targets the app's entry activity, and SINGLE_TOP keeps an
        // instance already on top from being recreated, so that instance receives the tap Intent
        // as a new Intent; the extras let the page tell which notification was opened.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(context.getPackageName(), "io.dcloud.PandoraEntry");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BaNotifyChannelID", channelID);
        intent.putExtra("BaNotifyChannelName", channelName);
        intent.putExtra("BaNotifyID", ID);
        intent.putExtra("notifyType", notifyType);
        intent.putExtra("extend",extend);


        // requestCode ID * 4 for the tap, and ID * 4 + 1 to ID * 4 + 3 for the buttons below, keep
        // each notification's PendingIntents apart, so one notification does not reuse another's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ID * 4, intent,getPendingIntentFlags());

        // A notifyType outside 0 to 6 matches no case, so nothing is posted and no error is
        // reported.
        switch (notifyType) {
            case 0://普通样式 默认
                //一些变量
                notifyUtils = new NotifyUtils(context, channelID, channelName, ID, isSound, isVibrate, isLights);
                notifyUtils.setAutoCancel(autoCancel);
                notifyUtils.setOngoing(ongoing);
                //通知
                notifyUtils.notify_normal_singline(pendingIntent, smallIcon, ticker, title, content);
                break;

            case 1://大图模式

                notifyUtils = new NotifyUtils(context, channelID, channelName, ID, isSound, isVibrate, isLights);
                notifyUtils.setAutoCancel(autoCancel);
                notifyUtils.setOngoing(ongoing);

                //获取大图
                Bitmap bigBitmap = BitmapUtil.getBitmapByUrl(bigUrl);
                Bitmap thumbBitmap;

                //如果没有设置小图 就用大图
                if (TextUtils.isEmpty(thumbUrl)) {
                    thumbBitmap = bigBitmap;
                } else {
                    thumbBitmap = BitmapUtil.getBitmapByUrl(thumbUrl);
                }

                //通知
                notifyUtils.notify_bigPic(pendingIntent, smallIcon, ticker, title, content, bigBitmap, thumbBitmap);
                break;
            case 2://大按钮模式


                //NOTE:这里判断大按钮点击事件跳到activity
                intent.putExtra("Notify-Click", "leftBtn");
                intent.putExtra("leftBtnText", leftBtnText);
                //左侧大按钮 ,这里的requestCode传偏移ID 否则第二次通知无法区分 直接挂起
                PendingIntent leftIntent = PendingIntent.getActivity(context, ID * 4 + 1, intent, getPendingIntentFlags());

                //NOTE:这里判断大按钮点击事件跳到activity
                intent.putExtra("Notify-Click", "rightBtn");
                intent.putExtra("rightBtnText", rightBtnText);

                //右侧大按钮
                PendingIntent rightIntent = PendingIntent.getActivity(context, ID * 4 + 2, intent, getPendingIntentFlags());


                notifyUtils = new NotifyUtils(context, channelID, channelName, ID, isSound, isVibrate, isLights);
                notifyUtils.setAutoCancel(autoCancel);
                notifyUtils.setOngoing(ongoing);

                //通知
                notifyUtils.notify_button(smallIcon, leftIcon, leftBtnText, leftIntent, rightIcon, rightBtnText, rightIntent, ticker, title, content);
                break;

            case 3://横幅模式

                //NOTE:这里判断大按钮点击事件跳到activity
                intent.putExtra("Notify-Click", "leftBtn");
                intent.putExtra("leftBtnText", leftBtnText);
                //左侧大按钮 ,这里的requestCode传偏移ID 否则第二次通知无法区分 直接挂起
                leftIntent = PendingIntent.getActivity(context, ID * 4 + 1, intent, getPendingIntentFlags());

                //NOTE:这里判断大按钮点击事件跳到activity
                intent.putExtra("Notify-Click", "rightBtn");
                intent.putExtra("rightBtnText", rightBtnText);

                //右侧大按钮
                rightIntent = PendingIntent.getActivity(context, ID * 4 + 2, intent, getPendingIntentFlags());

                notifyUtils = new NotifyUtils(context, channelID, channelName, ID, isSound, isVibrate, isLights);

                //获取小图
                thumbBitmap = BitmapUtil.getBitmapByUrl(thumbUrl);

                notifyUtils.setAutoCancel(autoCancel);
                notifyUtils.setOngoing(ongoing);
                //推送
                notifyUtils.notify_HeadUp(pendingIntent, smallIcon, thumbBitmap, ticker, title, content, leftIcon, leftBtnText, leftIntent, rightIcon, rightBtnText, rightIntent);
                break;

            case 4: //多消息
                // Multi-message mode reuses thumbUrl as its summary icon.
                Bitmap summaryIconBit = BitmapUtil.getBitmapByUrl(thumbUrl);

                notifyUtils = new NotifyUtils(context, channelID, channelName, ID, isSound, isVibrate, isLights);
                notifyUtils.setAutoCancel(autoCancel);
                notifyUtils.setOngoing(ongoing);

                notifyUtils.notify_mailbox(pendingIntent, smallIcon, summaryIconBit, (ArrayList) msgList, ticker, title, content);
                break;
            case 5://多行模式
                //NOTE:这里判断大按钮点击事件跳到activity
                intent.putExtra("Notify-Click", "deleteBtn");
                //删除按钮 ,这里的requestCode传偏移ID 否则第二次通知无法区分 直接挂起
                PendingIntent deleteIntent = PendingIntent.getActivity(context, ID * 4 + 3, intent, getPendingIntentFlags());

                notifyUtils = new NotifyUtils(context, channelID, channelName, ID, isSound, isVibrate, isLights);
                notifyUtils.setAutoCancel(autoCancel);
                notifyUtils.setOngoing(ongoing);

                notifyUtils.notify_normail_moreline(pendingIntent, deleteIntent, smallIcon, ticker, title, content);

                break;
            case 6: //进度条 notify_progress
                notifyUtils = new NotifyUtils(context, channelID, channelName, ID, isSound, isVibrate, isLights);
                notifyUtils.setAutoCancel(autoCancel);
                notifyUtils.setOngoing(ongoing);

                notifyUtils.notify_progress(pendingIntent, smallIcon, ticker, title, content);
                // The values come from the JSON, or are max 100, progress 0 and not indeterminate
                // when those keys are absent, and they are applied after the progress notification
                // has been set up.
                notifyUtils.setProgress(maxProgress, progress, indeterminate, finishText);
                break;

        }


    }

    /**
     * Keeps the requestPermissions callback until the system dialog answers; since both uses go
     * through invokeAndKeepAlive, the JS side can receive the immediate result and the later grant
     * result on the same callback.
     */
    UniJSCallback callbackRequest;

    /**
     * On Android 12 and above, PendingIntents must declare mutability, so FLAG_IMMUTABLE is added.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
     * request code.
     */
    private int getPendingIntentFlags() {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return flags;
    }

    /**
     * 判断是否有通知权限
     *
     * @param callback 结果(isNotifyPermission)
     */
    @UniJSMethod(uiThread = true)
    public void isNotifyPermission(UniJSCallback callback) {
        boolean isNotifyPermission = false;
        Context context = mUniSDKInstance.getContext();
        // Below API 33 notifications need no runtime permission, so true is reported there even if
        // the user has switched notifications off, which isNotifyEnabled checks instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int result = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
            isNotifyPermission = result == PackageManager.PERMISSION_GRANTED; //用户是否授予了通知权限
        } else {
            isNotifyPermission = true;
        }
        JSONObject object = new JSONObject();
        object.put("isNotifyPermission", isNotifyPermission);
        callback.invoke(object);
    }

    /**
     * 请求获取通知权限
     *
     * @param callback 结果(requestPermissions,isNotifyPermission)
     */
    @UniJSMethod(uiThread = true)
    public void requestPermissions(UniJSCallback callback) {
        // Stored before the dialog opens, because the grant result arrives later in
        // onRequestPermissionsResult, which reads this field.
        callbackRequest = callback;
        Activity context = (Activity) mUniSDKInstance.getContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int result = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
                boolean isNotifyPermission = result == PackageManager.PERMISSION_GRANTED; //用户是否授予了通知权限
                // When the permission is already granted no dialog opens and
                // onRequestPermissionsResult is not called, so the caller receives only the
                // immediate result.
                if (!isNotifyPermission) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 301);
                }
            }

            // ok true means only that the request was started or was not needed, not that the
            // permission was granted; the grant arrives later with action "requestPermissions".
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "error " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 301) {
            // An empty grantResults array, as from an interrupted request, counts as denied.
            boolean isNotifyPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            JSONObject object = new JSONObject();
            object.put("action", "requestPermissions");
            object.put("isNotifyPermission", isNotifyPermission);
            callbackRequest.invokeAndKeepAlive(object);
        }
    }

    /**
     * 判断通知是否关闭
     *
     * @param callback 结果 (isNotifyEnabled)
     */
    @UniJSMethod(uiThread = true)
    public void isNotifyEnabled(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        // Reports the user-facing notification switch for the app, which is separate from the
        // runtime permission that isNotifyPermission checks.
        boolean isNotifyEnabled = NotifyUtils.areNotificationsEnabled(context); //用户是否关闭了通知权限
        JSONObject object = new JSONObject();
        object.put("isNotifyEnabled", isNotifyEnabled);
        callback.invoke(object);
    }

    /**
     * 前往设置通知
     */
    @UniJSMethod(uiThread = true)
    public void goSetNotify(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        NotifyUtils.gotoSetNotification(context);
    }

    /**
     * 删除通知 清除通知栏（指定ID）
     *
     * @param jsonObject 清除通知栏信息
     */
    @UniJSMethod(uiThread = true)
    public void clearById(JSONObject jsonObject) {
        Context context = mUniSDKInstance.getContext();
        // These defaults differ from show's channel name "默认"; the ID, 0 when absent, is what gets
        // passed to clear(ID).
        String channelID = "1";
        String channelName = "channel_1";
        int ID = 0;

        if (jsonObject != null) {
            //渠道ID
            if (jsonObject.containsKey("channelID")) {
                channelID = jsonObject.getString("channelID");
            }
            //渠道名
            if (jsonObject.containsKey("channelName")) {
                channelName = jsonObject.getString("channelName");
            }
            //id
            if (jsonObject.containsKey("ID")) {
                ID = jsonObject.getIntValue("ID");
            }

        }

        // Sound, vibration and lights are passed as false, since this method posts no
        // notification.
        notifyUtils = new NotifyUtils(context, channelID, channelName, ID, false, false, false);

        notifyUtils.clear(ID);

    }

    /**
     * 删除通知 清除 通知栏 (全部)
     *
     * @param jsonObject 清除通知栏信息
     */
    @UniJSMethod(uiThread = true)
    public void clear(JSONObject jsonObject) {
        Context context = mUniSDKInstance.getContext();
        String channelID = "1";
        String channelName = "channel_1";
        int ID = 0;

        if (jsonObject != null) {
            //渠道ID
            if (jsonObject.containsKey("channelID")) {
                channelID = jsonObject.getString("channelID");
            }
            //渠道名
            if (jsonObject.containsKey("channelName")) {
                channelName = jsonObject.getString("channelName");
            }
            //id
            if (jsonObject.containsKey("ID")) {
                ID = jsonObject.getIntValue("ID");
            }
        }

        notifyUtils = new NotifyUtils(context, channelID, channelName, ID, false, false, false);
        // Here the parsed ID only reaches the constructor; clear() itself takes no ID.
        notifyUtils.clear();
    }


    /**
     * 回调
     */
    private void onResult(UniJSCallback callback, boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    /**
     * A null callback is ignored, and data is added only when given; invokeAndKeepAlive leaves the
     * callback usable for later calls such as the permission result.
     */
    private void onResult(UniJSCallback callback, boolean ok, String msg, JSONObject data) {
        if (callback == null) return;
        JSONObject obj = new JSONObject();
        obj.put("ok", ok);
        obj.put("msg", msg);
        if (data != null) {
            obj.put("data", data);
        }
        callback.invokeAndKeepAlive(obj);
    }

}
