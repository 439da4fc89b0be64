/*
 * Checks PC access: setPcAccess requests notification permission and starts or stops
 * LanKeepAliveService, which runs in the foreground with an ongoing notification on a
 * low-importance channel while holding a Wi-Fi lock and a wake lock. Later start commands only
 * replace the notification text, destroy releases and clears both locks, and removing the task
 * stops the service.
 */
package com.example.multistorebilling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.example.multistorebilling.RecordingCallback.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PcAccessTest {
    /**
     * Services started and stopped by the activity are recorded on this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Service intent carrying the notification text in the "text" extra.
     */
    private Intent textIntent(String text) {
        return new Intent(app, LanKeepAliveService.class).putExtra("text", text);
    }

    /**
     * Reads EXTRA_TEXT from the latest startForeground notification, which reflects the most
     * recent start command.
     */
    private static String shownText(LanKeepAliveService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pcAccessOnRunsTheServiceInTheForegroundAndOffStopsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching on answers success with null right away, without waiting for the permission
        // answer.
        RecordingCallback on = call(activity, "setPcAccess", Map.of("on", true, "text", "Till 2 online"));
        assertEquals("success", on.kind);
        assertNull(on.value);
        // Notification permission is requested with code 7105.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7105, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, request.requestedPermissions);
        // Robolectric only records the start, so the service is built from the recorded intent to
        // make its text extra reach onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LanKeepAliveService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) runs onStartCommand with start id 1, which is where the notification
        // and the locks appear.
        LanKeepAliveService service = Robolectric.buildService(LanKeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(4711, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("pc_access", n.getChannelId());
        assertEquals("MultiStore – PC access on", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Till 2 online", shownText(service));
        // Masking checks that both bits are set while ignoring others; a notification with only
        // FLAG_ONGOING_EVENT would give a value different from flags.
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        assertEquals(flags, n.flags & flags);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("pc_access");
        assertEquals("PC access", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // Both locks are held for as long as the service runs.
        assertTrue(service.wifiLock.isHeld());
        assertTrue(service.wakeLock.isHeld());

        // Both "on": false and a map with no "on" stop the service, so a missing flag counts as
        // off.
        for (Map<String, Object> arguments : List.of(Map.<String, Object>of("on", false), Map.<String, Object>of())) {
            RecordingCallback off = call(activity, "setPcAccess", arguments);
            assertEquals("success", off.kind);
            assertEquals(LanKeepAliveService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void laterStartsOnlyUpdateTheTextAndDestroyReleasesTheLocks() {
        // The controller is kept so later commands reach the same service instance.
        ServiceController<LanKeepAliveService> controller =
                Robolectric.buildService(LanKeepAliveService.class, textIntent("first")).create().startCommand(0, 1);
        LanKeepAliveService service = controller.get();
        WifiManager.WifiLock wifiLock = service.wifiLock;
        PowerManager.WakeLock wakeLock = service.wakeLock;

        // A second command changes only the text; assertSame shows the locks were not acquired
        // again.
        controller.withIntent(textIntent("second")).startCommand(0, 2);
        assertEquals("second", shownText(service));
        assertSame(wifiLock, service.wifiLock);
        assertSame(wakeLock, service.wakeLock);
        // A null intent falls back to the default text "PC access is on".
        service.onStartCommand(null, 0, 3);
        assertEquals("PC access is on", shownText(service));
        // An empty string is shown as it is; only a null intent gets the default.
        service.onStartCommand(textIntent(""), 0, 4);
        assertEquals("", shownText(service));

        // Destroying releases both locks and sets both fields to null.
        controller.destroy();
        assertFalse(wifiLock.isHeld());
        assertFalse(wakeLock.isHeld());
        assertNull(service.wifiLock);
        assertNull(service.wakeLock);
    }

    @Test
    public void removingTheTaskStopsTheService() {
        // Created but never started, so only the task-removal path is exercised.
        LanKeepAliveService service = Robolectric.buildService(LanKeepAliveService.class).create().get();
        // Removing the app's task makes the service stop itself.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
