/*
 * Keeps the device's Wi-Fi and CPU awake while PC printing access is on, and runs as a foreground
 * service with an ongoing notification. Each start command re-posts the notification, using the
 * intent's "text" extra when one is present. It acquires a Wi-Fi lock and a partial wake lock only
 * on the first start and keeps them in fields until onDestroy releases them. Removing the app's
 * task stops the service, which also releases the locks.
 */
package com.example.multistorebilling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

public final class LanKeepAliveService extends Service {

    /**
     * A null value means no lock has been taken yet, so repeated start commands never create a
     * second lock; onDestroy resets both fields to null.
     */
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Used when a sticky restart delivers a null intent or the extra is absent; an empty
        // string sent by MainActivity still replaces it.
        String text = "PC access is on";
        if (intent != null) {
            String t = intent.getStringExtra("text");
            if (t != null) text = t;
        }

        final String channelId = "pc_access";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on the first start; later starts reuse the existing one.
            if (nm.getNotificationChannel(channelId) == null) {
                NotificationChannel ch = new NotificationChannel(
                        channelId,
                        "PC access",
                        NotificationManager.IMPORTANCE_LOW
                );
                ch.setDescription("Keeps PC printing online");
                nm.createNotificationChannel(ch);
            }
        }

        PendingIntent pi = null;

        // This is null when the package has no launcher activity, and the notification then has no
        // tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            pi = PendingIntent.getActivity(
                    this,
                    0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        builder.setContentTitle("MultiStore – PC access on");
        builder.setContentText(text);
        // Ongoing and alert-once flags let repeated starts update the notification silently
        // instead of alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(pi);
        Notification n = builder.build();

        // API 34 and later also pass the connectedDevice type that the manifest declares; older
        // versions call startForeground directly. Both use a fixed notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, 4711, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(4711, n);
        }

        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // Low-latency mode is used from API 29 on, where the high-performance mode is
            // deprecated.
            int mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            WifiManager.WifiLock lock = wm.createWifiLock(mode, "multistore:pcaccess");
            // Without reference counting, a single release frees the lock no matter how many times
            // it was acquired.
            lock.setReferenceCounted(false);
            lock.acquire();
            wifiLock = lock;
        }

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "multistore:pcaccess"
            );
            lock.setReferenceCounted(false);
            // Held for at most 12 hours
            lock.acquire(12 * 60 * 60 * 1000L);
            wakeLock = lock;
        }

        // The system recreates the service after it is killed, which is why a null intent is
        // handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // isHeld and the catch let teardown continue when a lock has already expired or was never
        // taken.
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {
        }

        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }

        // Clearing the fields lets the next start acquire fresh locks.
        wifiLock = null;
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The service stops when the user removes the app's task, and onDestroy then releases both
        // locks.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
