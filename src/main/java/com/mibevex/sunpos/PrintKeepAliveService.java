/*
 * Foreground service that keeps the process, CPU and Wi-Fi running while the app is in the
 * background or the screen is off. The static start picks startForegroundService on Android O and
 * later, otherwise startService. onStartCommand posts the notification, calls startForeground and
 * then acquires a partial wake lock and a Wi-Fi lock; onDestroy releases both. onTaskRemoved
 * reposts under the same notification id, so the text is replaced rather than added.
 */
package com.mibevex.sunpos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service — ประคอง process + WakeLock + WifiLock ให้แอปรับงานพิมพ์ได้
 * ต่อเนื่องแม้ย่อแอปหรือจอดับ.
 *
 * Service start/stop โดย DeviceMode plugin (single source of truth = shared
 * preference 'moonup-device-mode'). คืน START_STICKY ให้ระบบสร้าง service ใหม่
 * หลังถูก kill.
 *
 * notification ใช้ channel IMPORTANCE_LOW (ไม่มีเสียง) แต่ยังเห็นไอคอนเพื่อเช็คได้ว่าเปิดไว้.
 * OS 13+ ต้องขอ POST_NOTIFICATIONS permission — DeviceMode plugin จะถามแทนในจังหวะเปิด toggle.
 */
public class PrintKeepAliveService extends Service {

    static final String CHANNEL = "print-service";
    /**
     * The same id in startForeground and onTaskRemoved makes the later notify overwrite the
     * running notification.
     */
    private static final int NOTIFICATION_ID = 7001;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, PrintKeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later this requires startForeground soon after start, which onStartCommand
            // does before anything else.
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, PrintKeepAliveService.class));
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = notification(
                "MoonUp กำลังรับงานพิมพ์",
                "งานพิมพ์ครัว/บาร์/ใบเสร็จออกได้แม้ย่อแอปหรือจอดับ");
        // On API 34 and later the service declares the special-use type; earlier versions pass 0,
        // meaning no type.
        int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, fgsType);

        // ถือ WakeLock + WifiLock ให้ CPU และ WiFi ทำงานต่อตอนจอดับ
        holdLocks();

        // START_STICKY — ระบบสร้าง service ใหม่หลัง process ถูก kill
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // ผู้ใช้ปัด task ทิ้ง — เปลี่ยนข้อความ notification ให้แตะเพื่อเปิดแอปกลับมา
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null) {
            mgr.notify(NOTIFICATION_ID, notification(
                    "แอป MoonUp ถูกปิด — งานพิมพ์หยุด",
                    "แตะที่นี่เพื่อเปิดแอปและรับงานพิมพ์ต่อ"));
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The isHeld checks allow onDestroy even if onStartCommand never acquired the locks.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void holdLocks() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "moonup:print");
            // ถือตลอดตอน foreground อยู่ — ไม่ใช่รายครั้งของการพิมพ์
            wakeLock.setReferenceCounted(false);
        }
        // Because the lock is not reference-counted, repeated onStartCommand calls keep a single
        // hold that one release() frees.
        if (!wakeLock.isHeld()) wakeLock.acquire();

        if (wifiLock == null) {
            // If the Wi-Fi service is unavailable, wifiLock stays null and only the wake lock is
            // held.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // Android 10+ WIFI_MODE_FULL_LOW_LATENCY (4); ก่อนหน้าใช้ FULL_HIGH_PERF
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, "moonup:print");
                wifiLock.setReferenceCounted(false);
            }
        }
        // The null check covers devices where no Wi-Fi lock could be created.
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
    }

    private Notification notification(String title, String text) {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr != null) {
            // The channel is created only on the first call; later calls reuse it, and its
            // importance stays as first created.
            NotificationChannel ch = mgr.getNotificationChannel(CHANNEL);
            if (ch == null) {
                ch = new NotificationChannel(CHANNEL, "บริการพิมพ์",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("แสดงตลอดเวลาที่แอปรับงานพิมพ์อยู่เบื้องหลัง");
                mgr.createNotificationChannel(ch);
            }
        }
        // แตะ notification — เอาขึ้นมา front แอปคืน
        Intent openApp = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means both notifications share one PendingIntent
        // that opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setPriority applies only before O; from O on, the channel's low importance governs.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pi)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }
}
