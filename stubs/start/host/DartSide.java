// The host's part, not the app's: the Dart side of the Flutter stand-in, with Android's part that
// a device plays around it. It opens MainActivity as Android does (the VPN state service's binder
// registered for binding), calls methods on the app's channels, and hears what they send. The
// start and the tests drive the app through it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.telrania.freevpn.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.strongswan.android.logic.VpnStateService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class DartSide {
    public static final String CHANNEL = "lunar/vpn";
    private static final long QUIET_MS = 300;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public final VpnStateService vpnStateService;
    /** What the app sent on pingCh, downloadCh and uploadCh, by channel. */
    public final Map<String, List<Object>> received = new TreeMap<>();
    private final Set<PendingIntent> fired = new HashSet<>();

    private DartSide(Intent intent, BiConsumer<String, Object> onMessage) {
        Application app = RuntimeEnvironment.getApplication();
        vpnStateService = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), vpnStateService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        for (String channel : new String[] {"pingCh", "downloadCh", "uploadCh"}) {
            received.put(channel, new ArrayList<>());
            messenger.setMessageListener(channel, message -> {
                received.get(channel).add(message);
                onMessage.accept(channel, message);
            });
        }
        idle();
    }

    /** Opens MainActivity with intent (null: as the launcher opens it). */
    public static DartSide open(Intent intent) {
        return open(intent, (channel, message) -> { });
    }

    public static DartSide open(Intent intent, BiConsumer<String, Object> onMessage) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return new DartSide(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class), onMessage);
    }

    /**
     * Calls method on lunar/vpn and runs the main looper until the reply comes, or until nothing is
     * left to run for a while (some methods never reply), or 70 seconds have passed.
     */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        messenger.invokeMethod(CHANNEL, method, arguments, reply);
        long[] busy = {System.currentTimeMillis()};
        idleUntil(() -> {
            if (!quiet()) {
                busy[0] = System.currentTimeMillis();
            }
            return reply.kind != null || System.currentTimeMillis() - busy[0] > QUIET_MS;
        });
        return reply;
    }

    /** Runs the main looper until done, or 70 seconds have passed. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 70_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Android's part: fires, once each, the alarms whose time has come. */
    public void fireDueAlarms() {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis() && fired.add(alarm.operation)) {
                alarms.fireAlarm(alarm);
            }
        }
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static boolean quiet() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The outcome of a call: success with its value, error with its code, notImplemented, or none. */
    public static class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            value = errorCode;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return kind == null ? "no reply" : kind + (value == null ? "" : " " + value);
        }
    }
}
