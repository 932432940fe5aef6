/*
 * Robolectric tests for ServiceModule, which starts one of two foreground services chosen by mode
 * and reports battery and notification settings. Robolectric only queues service intents, so
 * runStarted acts as the system: it takes the next started intent, then creates and starts that
 * service class. The tests can then inspect its foreground notification, binder and media player.
 * Each test gets a fresh module bound to the activity; answers collects callback payloads and
 * start returns the newest one. setUp registers the audio resource with the MediaPlayer shadow so
 * the service's player can be prepared and started.
 */
package com.lorletec.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorletec.app.R;
import com.lorletec.app.service.DaemonService;
import com.lorletec.app.service.MediaPlayService;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceModuleTest {
    PandoraEntry activity;
    ShadowApplication application;
    NotificationManager manager;
    ServiceModule module = new ServiceModule();
    /**
     * The callback casts each payload, so an answer that is not a JSONObject fails the test with
     * ClassCastException.
     */
    final List<JSONObject> answers = new ArrayList<>();
    final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            answers.add((JSONObject) data);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        application = shadowOf(activity.getApplication());
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // Each instance field gets its own UniSDKInstance, both on the same activity.
        module.mWXSDKInstance = new UniSDKInstance(activity);
        // Registers the raw audio's URI with a 1000 ms duration and no preparation delay, so the
        // service's player can prepare against it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://jxcs.Android/" + R.raw.runback),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    JSONObject start(String json) {
        module.startFrontService(JSON.parseObject(json), callback);
        // Reads the answer right after the call, so the module has to answer synchronously.
        return answers.get(answers.size() - 1);
    }

    /** Plays Android's part: runs the service that the module asked for. */
    ServiceController<? extends Service> runStarted() throws Exception {
        // Returns null if the module queued no start, and the next line then throws.
        Intent intent = application.getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Start id 1 makes this the service's first onStartCommand.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @Test
    public void checkNoticesPermissionFollowsTheSystem() {
        // The shadow reports notifications enabled by default.
        assertTrue(module.checkNoticesPermission());
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(module.checkNoticesPermission());
    }

    @Test
    public void checkIsLimitTellsBatteryOptimisation() {
        JSONObject result = module.checkIsLimit();
        // Without an exemption the app is limited and data is true; once the exemption is set,
        // data turns false.
        assertEquals(true, result.get("flag"));
        assertEquals("success", result.get("msg"));
        assertEquals(true, result.get("data"));
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations("jxcs.Android", true);
        assertEquals(false, module.checkIsLimit().get("data"));
    }

    @Test
    public void openSafeSettingOpensBatteryOptimisationPage() {
        module.openSafeSetting();
        Intent opened = application.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:jxcs.Android", opened.getDataString());
    }

    @Test
    public void startFrontServiceRunsDaemonWithItsNotification() throws Exception {
        // With no mode the daemon service is chosen; its foreground notification carries the given
        // title and text and cannot be swiped away.
        assertEquals(true, start("{title:'Guard',content:'on duty'}").get("flag"));
        ServiceController<? extends Service> daemon = runStarted();
        assertTrue(daemon.get() instanceof DaemonService);
        Notification n = shadowOf(daemon.get()).getLastForegroundNotification();
        assertEquals("Guard", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("on duty", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void stopServiceStopsItAndAllowsNewStart() throws Exception {
        start("{mode:'media'}");
        ServiceController<? extends Service> media = runStarted();
        module.stopService(callback);
        assertEquals(true, answers.get(answers.size() - 1).get("flag"));
        // stopService only queues a stop, so the test destroys the controller itself before
        // checking that onDestroy removed the notification.
        assertEquals(MediaPlayService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        media.destroy();
        assertNull(shadowOf(manager).getNotification(MediaPlayService.NOTICE_ID));

        // After a stop, a start with another mode is accepted again, so stopService clears the
        // module's started state.
        assertEquals(true, start("{mode:'none'}").get("flag"));
        ServiceController<? extends Service> daemon = runStarted();
        assertNotNull(shadowOf(manager).getNotification(DaemonService.NOTICE_ID));
        module.stopService(callback);
        assertEquals(DaemonService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        daemon.destroy();
        assertNull(shadowOf(manager).getNotification(DaemonService.NOTICE_ID));
    }

    @Test
    public void bindingMediaPlayServiceGivesTheRunningService() throws Exception {
        start("{mode:'media'}");
        ServiceController<? extends Service> media = runStarted();
        // onBind is called directly; the binder must hand back the very instance that is running.
        MediaPlayService.LocalBinder binder = (MediaPlayService.LocalBinder) media.get().onBind(new Intent());
        assertSame(media.get(), binder.getService());
    }

    @Test
    public void modeChoosesTheServiceClass() throws Exception {
        // Empty, missing and none modes all select DaemonService; only media selects
        // MediaPlayService.
        String[][] cases = {{"{}", "DaemonService"}, {"{mode:''}", "DaemonService"},
                {"{mode:'none'}", "DaemonService"}, {"{mode:'media'}", "MediaPlayService"}};
        for (String[] c : cases) {
            start(c[0]);
            assertEquals("com.lorletec.app.service." + c[1], application.getNextStartedService().getComponent().getClassName());
            // A stop with a null callback must still reset the state, or the next case would be
            // refused.
            module.stopService(null);
        }

        // An unknown mode fails without queuing a start and leaves the module free to start
        // afterwards.
        assertEquals(false, start("{mode:'video'}").get("flag"));
        assertNull(application.getNextStartedService());
        assertEquals(true, start("{}").get("flag"));
    }

    @Test
    public void secondStartIsRefused() {
        start("{}");
        // Takes the first start's intent off the queue, so the final check sees only what the
        // second start queued.
        application.getNextStartedService();
        JSONObject again = start("{mode:'media'}");
        assertEquals(false, again.get("flag"));
        // The refusal message says the service is already started and must not be started again.
        assertEquals("服务已启动，请勿重复启动。", again.get("msg"));
        assertNull(application.getNextStartedService());
    }

    @Test
    public void emptyTitleAndContentFallBackToTheAppLabel() throws Exception {
        // Empty strings count as missing: the title becomes the app label and the text the label
        // followed by a running suffix.
        start("{mode:'media',title:'',content:''}");
        ServiceController<? extends Service> media = runStarted();
        Notification n = shadowOf(media.get()).getLastForegroundNotification();
        assertEquals("Host App", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Host App正在运行", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void onDestroyCancelsTheServiceNotification() {
        // A notification posted under each service's NOTICE_ID from outside shows that onDestroy
        // cancels by ID, whoever posted it.
        Notification left = new Notification();
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class).create();
        manager.notify(DaemonService.NOTICE_ID, left);
        daemon.destroy();
        assertNull(shadowOf(manager).getNotification(DaemonService.NOTICE_ID));

        ServiceController<MediaPlayService> media = Robolectric.buildService(MediaPlayService.class).create();
        manager.notify(MediaPlayService.NOTICE_ID, left);
        media.destroy();
        assertNull(shadowOf(manager).getNotification(MediaPlayService.NOTICE_ID));
    }

    @Test
    public void mediaPlayServiceLoopsSilently() throws Exception {
        start("{mode:'media'}");
        ServiceController<? extends Service> media = runStarted();
        // The player lives in a private field and is read by reflection.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(media.get(), "mediaPlayer");
        assertTrue(mediaPlayer.isLooping());
        ShadowMediaPlayer player = shadowOf(mediaPlayer);
        // Volumes at 0 together with looping mean the service plays its audio silently and without
        // end.
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertEquals(0f, player.getRightVolume(), 0f);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // A second start, as from another page's module, keeps the one player.
        media.startCommand(0, 2);
        // The same object, still STARTED, shows that the second onStartCommand neither replaced
        // nor restarted the player.
        assertSame(mediaPlayer, ReflectionHelpers.getField(media.get(), "mediaPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        media.destroy();
        // Destroying the service releases the player, which the shadow reports as the END state.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
