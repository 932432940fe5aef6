/*
 * Runs uni-app module methods from a script under Robolectric and acts as the Android system that
 * answers them. run builds one PandoraEntry activity and registers the service's audio with the
 * media shadow. For each script line, module gets a cached instance, and call invokes the named JS
 * method with the parsed JSON and the printing callback. Then playAndroid handles the services,
 * pages and permission requests that the call queued, and printNotifications lists what is posted.
 * The modules, running and answered fields carry state from line to line, so a later stop or
 * repeated permission read finds what earlier lines left.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorletec.app.R;
import com.lorletec.app.service.MediaPlayService;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the uni-app host's part for the modules, with Robolectric playing Android.
 * Reads the calls file (-Dcalls=FILE, default example/calls.txt), a call a line:
 * {@code <module class> <method> [<JSON object>]}; blank lines and lines starting with # are skipped.
 * Run: mvn -q test -Dtest=HostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Single activity behind every module's UniSDKInstance; permission requests are read back from
     * its shadow.
     */
    PandoraEntry activity;
    /**
     * Application shadow, the queue from which started and stopped service intents and opened
     * activities are taken.
     */
    ShadowApplication android;
    /**
     * Module instances keyed by class name; insertion order is the order in which permission
     * results are delivered to them.
     */
    final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Live service controllers keyed by class name, so a later stop intent for that component
     * destroys the instance that was started.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * getLastRequestedPermission keeps returning the same request, so this remembers the one
     * already granted; without it the request would be granted and re-delivered after every line.
     */
    ShadowActivity.PermissionsRequest answered;

    /**
     * Passed for every UniJSCallback parameter; it only prints, so a module's answer appears in
     * the output under the line that caused it.
     */
    final UniJSCallback printer = new UniJSCallback() {
        public void invoke(Object data) {
            System.out.println("  callback: " + data);
        }

        public void invokeAndKeepAlive(Object data) {
            System.out.println("  callback (kept alive): " + data);
        }
    };

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start and resume, so modules get a live context
        // that can start services and request permissions.
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        android = shadowOf(activity.getApplication());
        // Robolectric stands in for the device's decoder: it has to be told of the service's audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.runback),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps spaces inside the JSON: "M show {a: 1}" gives M, show and "{a:
            // 1}". A line with a single word has no parts[1] and throws here.
            String[] parts = line.split("\\s+", 3);
            // With no JSON part, every non-callback parameter receives null.
            call(module(parts[0]), parts[1], parts.length > 2 ? JSON.parseObject(parts[2]) : null);
            // Runs after the call, because the intents and requests it handles only exist once the
            // module has made them.
            playAndroid();
            printNotifications();
        }
    }

    /**
     * Created on first use through the no-argument constructor and bound to the activity; later
     * lines naming the same class reuse the instance and its state. Both instance fields point at
     * one object, so whichever a module reads, it sees the same instance.
     */
    UniModule module(String name) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            module = (UniModule) Class.forName(name).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(activity);
            module.mWXSDKInstance = module.mUniSDKInstance;
            modules.put(name, module);
        }
        return module;
    }

    /**
     * getMethods includes inherited public methods; the first one with this name and either
     * annotation wins, so overloads are not told apart. Each UniJSCallback parameter gets printer,
     * every other parameter gets the same JSON object. Void results print nothing, and an
     * exception inside the method arrives wrapped in InvocationTargetException.
     */
    void call(UniModule module, String name, JSONObject json) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name)
                    && (method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == UniJSCallback.class ? printer : json;
                }
                Object result = method.invoke(module, args);
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned: " + result);
                }
                return;
            }
        }
        // Reached only when no annotated method has this name, so a misspelt script line stops the
        // run.
        throw new IllegalArgumentException("no JS method " + name + " in " + module.getClass().getName());
    }

    /** Android's part: runs started services, destroys stopped ones, shows opened pages, grants requests. */
    void playAndroid() throws Exception {
        Intent intent;
        // Drains every start the call queued; each service is created and given one onStartCommand
        // with flags 0 and start id 1.
        while ((intent = android.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // A second start of the same class replaces the earlier controller in the map.
            running.put(type.getName(), service);
            System.out.println("  service running: " + type.getName());
            // Binding is done by calling onBind directly, to check that a MediaPlayService binder
            // hands back the very instance that is running.
            IBinder binder = service.get().onBind(intent);
            if (binder instanceof MediaPlayService.LocalBinder) {
                System.out.println("  bound: LocalBinder.getService() is the running service: "
                        + (((MediaPlayService.LocalBinder) binder).getService() == service.get()));
            }
        }
        while ((intent = android.getNextStoppedService()) != null) {
            // A stop for a class that was never started here finds nothing and is skipped.
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("  service destroyed: " + intent.getComponent().getClassName());
            }
        }
        while ((intent = android.getNextStartedActivity()) != null) {
            System.out.println("  activity opened: " + intent.getAction() + " data=" + intent.getData()
                    + (intent.getExtras() != null ? " extras=" + intent.getExtras() : ""));
        }
        // Only the latest request is visible, so if one call made two requests the earlier one
        // goes unanswered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // Granting at application level makes later permission checks succeed, and the modules
            // are then told through onRequestPermissionsResult.
            android.grantPermissions(request.requestedPermissions);
            System.out.println("  permission request " + request.requestCode + " granted: " + Arrays.toString(request.requestedPermissions));
            // A new int array is all zeros and PERMISSION_GRANTED is 0, so every entry reads as
            // granted.
            int[] granted = new int[request.requestedPermissions.length];
            // Every module gets the result, not only the one that asked, so each module has to
            // check the request code itself.
            for (UniModule module : modules.values()) {
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
    }

    /**
     * Prints every active notification in ID order, one line each, marking which style extras,
     * buttons and flags it carries.
     */
    void printNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = manager.getActiveNotifications();
        // Sorting by ID makes the output order independent of how the manager happens to list
        // them.
        Arrays.sort(notifications, Comparator.comparingInt(StatusBarNotification::getId));
        for (StatusBarNotification active : notifications) {
            Notification n = active.getNotification();
            Bundle extras = n.extras;
            StringBuilder line = new StringBuilder("  notification " + active.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            if (extras.get(Notification.EXTRA_PICTURE) != null) {
                line.append(" | big picture");
            }
            if (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null) {
                line.append(" | big text: ").append(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            }
            if (extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null) {
                line.append(" | lines: ").append(Arrays.toString(extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
            }
            // Indeterminate is tested first because such a bar can still carry a max; a bar
            // removed with setProgress(0, 0, false) has max 0 and prints nothing.
            if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
                line.append(" | progress: indeterminate");
            } else if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                line.append(" | progress: ").append(extras.getInt(Notification.EXTRA_PROGRESS)).append('/').append(extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
            if (n.actions != null) {
                for (Notification.Action action : n.actions) {
                    line.append(" | button: ").append(action.title);
                }
            }
            // Ongoing notifications cannot be swiped away by the user.
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                line.append(" | ongoing");
            }
            System.out.println(line);
        }
    }
}
