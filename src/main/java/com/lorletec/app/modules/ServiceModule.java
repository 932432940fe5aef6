/*
 * Exposes JavaScript-callable methods to a uni-app page. Some check whether notifications are
 * enabled, some check whether the app is exempt from battery optimizations, and one opens a system
 * settings screen. The rest start and stop one of two foreground services. The fields isStart and
 * crtMode carry state from startFrontService to stopService. A start records which service class
 * it used, so the stop targets the same class. A second start is refused until stopService clears
 * the flag.
 */
package com.lorletec.app.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.lorletec.app.env.DevicesLaunch;
import com.lorletec.app.service.DaemonService;
import com.lorletec.app.service.MediaPlayService;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ServiceModule extends UniModule {
    String TAG = "ServiceModule";
    /**
     * Set true only after a start call returns without throwing, and cleared by stopService. While
     * it is true, startFrontService reports failure through the callback and starts nothing.
     */
    private boolean isStart = false;
    /**
     * Holds the mode of the last successful start. stopService maps it the same way as the start
     * did: empty or "none" maps to DaemonService, and "media" maps to MediaPlayService.
     */
    private String crtMode="";
    @UniJSMethod(uiThread = false)
    public boolean checkNoticesPermission() {
        return NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();
    }

    //检查活动是否被限制
    @JSMethod(uiThread=false)
    public JSONObject checkIsLimit() {
        Context context = mWXSDKInstance.getContext();
        // isOpen is true when the app is not exempt from battery optimizations, meaning the system
        // may still limit it. It is returned under "data".
        boolean isOpen =  !isIgnoringBatteryOptimizations(context);
        return getResultData(true,"success",isOpen);
    }


    //跳转到系统设置页面
    @JSMethod(uiThread=false)
    public  void openSafeSetting(){
        Context context = mWXSDKInstance.getContext();
        DevicesLaunch.launchSystem(context);
    }
    /**
     * Returns false when no PowerManager is available, so checkIsLimit then reports the app as
     * limited.
     */
    private boolean isIgnoringBatteryOptimizations(Context context) {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return isIgnoring;
    }

    @UniJSMethod(uiThread = true)
    public  void startFrontService( JSONObject jsonObject, UniJSCallback callback) {

        String title = jsonObject.getString("title");
        String content= jsonObject.getString("content");
        String mode = jsonObject.getString("mode");

        // Runs outside the try, so the instance context must be an Activity and jsonObject must be
        // non-null, or the exception reaches the caller instead of the callback.
        Activity context = (Activity) mUniSDKInstance.getContext();

        if(this.isStart){
            if (callback != null) {
                callback.invoke(getResultData(false,"服务已启动，请勿重复启动。",null));
            }
        }else{
        try {
                Intent myIntent = null;
                // Mode routing: null, empty or "none" selects DaemonService, and "media" selects
                // MediaPlayService.
                if(mode!=null&&!mode.isEmpty() && !mode.equals("none")) {
                    if(mode!=null && mode.equals("media")){
                        myIntent = new Intent(context.getApplicationContext(), MediaPlayService.class);
                    }
                }else{
                    myIntent = new Intent(context.getApplicationContext(), DaemonService.class);
                }
                myIntent.putExtra("title",title);
                myIntent.putExtra("content",content);

                // From API 26 a service started this way must call startForeground soon after
                // starting. Both services do so in onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplication().startForegroundService(myIntent);
                } else {
                    context.getApplication().startService(myIntent);
                }
                // The mode and flag are recorded only after the start call succeeds, so a throwing
                // start leaves isStart false and a retry is allowed.
                this.crtMode = mode;
                this.isStart = true;
                if (callback != null) {
                    callback.invoke(getResultData(true,"success",null));
                }
        } catch (Exception e){
                if (callback != null) {
                    callback.invoke(getResultData(false,e.getMessage(),null));
                }
        }
        }
    }

    @UniJSMethod(uiThread = true)
    public  void stopService( UniJSCallback callback) {
        Activity context = (Activity) mUniSDKInstance.getContext();
        Intent myIntent = null;
        // Rebuilds the Intent from the stored mode so that the same service class that was started
        // gets stopped.
        if(this.crtMode!=null&& !this.crtMode.isEmpty() && !this.crtMode.equals("none")) {
            if(this.crtMode!=null && this.crtMode.equals("media")){
                myIntent = new Intent(context.getApplicationContext(), MediaPlayService.class);
            }
        }else{
            myIntent = new Intent(context.getApplicationContext(), DaemonService.class);
        }

        context.getApplication().stopService(myIntent);
        if (callback != null) {
            callback.invoke(getResultData(true,"success",null));
        }
        // The flag is cleared even when nothing was running, so stopService can be called at any
        // time.
        this.isStart = false;
    }


    /**
     * Builds the reply envelope, leaving out "data" when it is null. For example, (true,
     * "success", null) gives {"flag":true,"msg":"success"}.
     */
    private JSONObject getResultData(boolean flag, String msg, Object data) {
        JSONObject ret = new JSONObject();
        ret.put("flag", flag);
        ret.put("msg",msg);
        if(data!=null){
            ret.put("data", data);
        }
        return ret;
    }
}
