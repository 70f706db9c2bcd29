// The start: the host's part, not the app's. It runs the app as Android does, under Robolectric:
// MyApplication and MainActivity from the manifest, the speed-test stand-in serving on 127.0.0.1
// with the setting pointed at it, and the Dart side played by the Flutter stand-in. It reads the
// calls file (-Dcalls, one lunar/vpn call a line: the method, then key=value arguments), sends each
// call, and prints its reply or error, what arrives on pingCh, downloadCh and uploadCh, and each
// notification posted. Alarms whose time has come fire, as a device fires them.
// Run it with: mvn test -Pstart [-Dcalls=FILE]
package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try (SpeedTestServer server = SpeedTestServer.start()) {
            DartSide dart = DartSide.open(null, (channel, message) -> System.out.println("  " + channel + ": " + message));
            NotificationManager notifications = (NotificationManager) dart.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] words = line.split("\\s+(?=\\w+=)");
                String method = words[0];
                HashMap<String, String> arguments = null;
                for (int i = 1; i < words.length; i++) {
                    if (arguments == null) {
                        arguments = new HashMap<>();
                    }
                    String[] pair = words[i].split("=", 2);
                    arguments.put(pair[0], pair[1]);
                }
                System.out.println("> " + line);
                System.out.println("< " + dart.call(method, arguments));
                dart.fireDueAlarms();
                for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                    Notification notification = posted.getNotification();
                    if (shown.add(notification)) {
                        System.out.println("  notification " + posted.getId() + ": "
                                + notification.extras.get(Notification.EXTRA_TITLE) + " / "
                                + notification.extras.get(Notification.EXTRA_TEXT));
                    }
                }
            }
        }
    }
}
