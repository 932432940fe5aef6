/*
 * Robolectric tests for the Notify module. Each test binds a fresh module to a real PandoraEntry
 * activity and calls its JS methods with fastjson objects parsed from loose JSON (unquoted keys,
 * single quotes). The tests then check the posted notifications through the NotificationManager
 * shadow, and the JSON answers through a callback that collects them in a list. show posts a
 * notification and reads it back under the request's ID, and lastAnswer gives the newest payload.
 * The cases cover defaults, every notifyType, reposting under one ID, progress, permissions, the
 * settings page, clearing, and BitmapUtil loading images from a file, over HTTP and from base64.
 */
package com.ba.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * A 48-pixel-square image, as the size checks below expect; it is used as a local path and,
     * served over HTTP, as a remote URL.
     */
    static final String PICTURE = "src/main/res/mipmap/ba_notify_icon.png";

    PandoraEntry activity;
    NotificationManager manager;
    /**
     * JUnit makes a new test object for each method, so every test starts with a fresh module.
     */
    Notify notify = new Notify();
    /**
     * Every payload the module sent back, in order; invoke and invokeAndKeepAlive are recorded
     * alike.
     */
    final List<Object> answers = new ArrayList<>();
    final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) {
            answers.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Binds the module to this activity before any call.
        notify.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /**
     * fastjson's getIntValue gives 0 for a missing ID, so requests without one are read back under
     * ID 0.
     */
    Notification show(String json) {
        JSONObject object = JSON.parseObject(json);
        notify.show(object, callback);
        return shadowOf(manager).getNotification(object.getIntValue("ID"));
    }

    JSONObject lastAnswer() {
        // Throws if no answer has arrived yet; the cast expects the module to answer with a
        // JSONObject.
        return (JSONObject) answers.get(answers.size() - 1);
    }

    @Test
    public void showPostsPlainNotification() {
        // Tapping the body must reopen the host activity with the notification ID in the
        // BaNotifyID extra.
        Notification n = show("{ID:5,title:'Hi',content:'Body',ticker:'Tick'}");
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tick", n.tickerText.toString());
        assertEquals(R.mipmap.ba_notify_icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("io.dcloud.PandoraEntry", tap.getComponent().getClassName());
        assertEquals(5, tap.getIntExtra("BaNotifyID", -1));
    }

    @Test
    public void showDefaultsAndTickerFallsBackToTitle() {
        // Without channel fields the module must fall back to channel 1 with the default name and
        // high importance, and the ticker must fall back to the title.
        Notification n = show("{title:'T'}");
        assertEquals("T", n.tickerText.toString());
        assertEquals("1", n.getChannelId());
        assertEquals("默认", manager.getNotificationChannel("1").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("1").getImportance());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);

        // A new channel ID creates a second channel; its silent, non-vibrating settings are read
        // from the manager, not from the notification.
        n = show("{ID:1,channelID:'quiet',isSound:false,isVibrate:false,autoCancel:false,ongoing:true}");
        assertEquals("quiet", n.getChannelId());
        assertNull(manager.getNotificationChannel("quiet").getSound());
        assertFalse(manager.getNotificationChannel("quiet").shouldVibrate());
        assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void unknownNotifyTypePostsNothing() {
        // notifyType 9 matches no style, so nothing is posted; size counts every active
        // notification.
        show("{ID:3,notifyType:9,title:'x'}");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void eachStyleShowsItsParts() {
        Notification n = show("{ID:10,notifyType:1,title:'pic',bigUrl:'" + PICTURE + "'}");
        // The big picture comes from the file path in bigUrl, and the large icon is set as well
        // even though no thumbUrl is given.
        assertEquals(48, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertNotNull(n.getLargeIcon());

        n = show("{ID:20,notifyType:2,title:'btn',leftBtnText:'Yes',rightBtnText:'No'}");
        assertEquals("Yes", n.actions[0].title.toString());
        assertEquals("No", n.actions[1].title.toString());
        // Each button's PendingIntent reports which button was pressed in the Notify-Click extra.
        assertEquals("rightBtn", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("Notify-Click"));

        n = show("{ID:30,notifyType:3,title:'hud',thumbUrl:'" + PICTURE + "',leftBtnText:'L',rightBtnText:'R'}");
        // Type 3 is the heads-up style: high priority, thumbnail, a tap intent on the body and
        // both buttons.
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.contentIntent);
        assertEquals(2, n.actions.length);

        n = show("{ID:40,notifyType:4,title:'box',msgList:['one','two']}");
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(Arrays.asList("one", "two"), Arrays.asList(lines[0].toString(), lines[1].toString()));

        n = show("{ID:50,notifyType:5,title:'long',content:'a long text'}");
        assertEquals("a long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Type 5 also sets a delete intent, which fires when the notification is dismissed and
        // reports deleteBtn.
        assertEquals("deleteBtn", shadowOf(n.deleteIntent).getSavedIntent().getStringExtra("Notify-Click"));
    }

    @Test
    public void showAgainUnderTheSameIdCarriesTheNewExtras() {
        show("{ID:5,title:'a',extend:'first'}");
        Notification n = show("{ID:5,title:'b',extend:'second'}");
        assertEquals("second", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("extend"));
    }

    @Test
    public void buttonsOfNeighbouringIdsKeepTheirOwnClicks() {
        Notification first = show("{ID:0,notifyType:2,title:'a'}");
        Notification second = show("{ID:1,notifyType:3,title:'b'}");
        assertEquals(0, shadowOf(first.actions[0].actionIntent).getSavedIntent().getIntExtra("BaNotifyID", -1));
        Intent right = shadowOf(second.actions[1].actionIntent).getSavedIntent();
        assertEquals("rightBtn", right.getStringExtra("Notify-Click"));
        assertEquals(1, right.getIntExtra("BaNotifyID", -1));
    }

    @Test
    public void progressBarThenFinishText() {
        // Trace through NotifyUtils.setProgress: 4 of 10 keeps the bar, the indeterminate update
        // shows a spinning bar, and 10 of 10 removes the bar (max back to 0) and swaps in
        // finishText.
        Notification n = show("{ID:6,notifyType:6,title:'dl',content:'busy',maxProgress:10,progress:4}");
        assertEquals(10, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(4, n.extras.getInt(Notification.EXTRA_PROGRESS));

        n = show("{ID:6,notifyType:6,title:'dl',indeterminate:true}");
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        n = show("{ID:6,notifyType:6,title:'dl',content:'busy',maxProgress:10,progress:10,finishText:'done'}");
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("done", n.extras.getString(Notification.EXTRA_TEXT));
        // Every update replaced the same notification, so only one is active.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void isNotifyPermissionFollowsTheGrant() {
        // Robolectric starts with POST_NOTIFICATIONS denied, so the first answer is false.
        notify.isNotifyPermission(callback);
        assertEquals(false, lastAnswer().get("isNotifyPermission"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notify.isNotifyPermission(callback);
        assertEquals(true, lastAnswer().get("isNotifyPermission"));
    }

    @Test
    public void requestPermissionsAnswersNowAndAfterTheDialog() {
        // The call answers at once with ok and success, before any dialog result exists.
        notify.requestPermissions(callback);
        assertEquals(true, lastAnswer().get("ok"));
        assertEquals("success", lastAnswer().get("msg"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(301, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // The result is answered through the callback kept from the request, tagged with the
        // requestPermissions action.
        notify.onRequestPermissionsResult(301, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("requestPermissions", lastAnswer().get("action"));
        assertEquals(true, lastAnswer().get("isNotifyPermission"));

        // An empty grant array, as when the dialog is dismissed, counts as not granted.
        notify.onRequestPermissionsResult(301, request.requestedPermissions, new int[0]);
        assertEquals(false, lastAnswer().get("isNotifyPermission"));
        int count = answers.size();
        // A result for another request code must produce no answer at all.
        notify.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(count, answers.size());
    }

    @Test
    public void isNotifyEnabledFollowsTheSystem() {
        // The shadow reports notifications enabled until told otherwise.
        notify.isNotifyEnabled(callback);
        assertEquals(true, lastAnswer().get("isNotifyEnabled"));
        shadowOf(manager).setNotificationsEnabled(false);
        notify.isNotifyEnabled(callback);
        assertEquals(false, lastAnswer().get("isNotifyEnabled"));
    }

    @Test
    public void goSetNotifyOpensThisAppsSettings() {
        notify.goSetNotify(callback);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        // The package extra must be the app's own package under the test build.
        assertEquals("jxcs.Android", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void clearByIdLeavesOtherIds() {
        show("{ID:1,title:'a'}");
        show("{ID:2,title:'b'}");
        // Clearing ID 1 must leave ID 2, so the module cancels by ID rather than everything.
        notify.clearById(JSON.parseObject("{ID:1}"));
        assertNull(shadowOf(manager).getNotification(1));
        assertNotNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void clearCancelsAll() {
        show("{ID:1,title:'a'}");
        show("{ID:2,title:'b'}");
        // clear must accept a null argument.
        notify.clear(null);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void bitmapFromFileUrlAndBase64() throws Exception {
        // A plain file path is accepted where a URL is expected.
        assertEquals(48, BitmapUtil.getBitmapByUrl(PICTURE).getHeight());

        byte[] png = Files.readAllBytes(Paths.get(PICTURE));
        // Port 0 lets the system pick a free port, which is read back through getAddress, so the
        // test needs no fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            Bitmap fetched = BitmapUtil.getBitmapByUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
            assertEquals(48, fetched.getWidth());
        } finally {
            // Stops the server at once, even when the assertion failed.
            server.stop(0);
        }

        // Text that is not valid base64 must give null instead of an exception.
        assertNull(BitmapUtil.tranBase64ToBitmap("not base64 !!"));
    }
}
