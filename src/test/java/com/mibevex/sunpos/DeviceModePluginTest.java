/*
 * Tests the DeviceMode plugin: its state, setBackground and setKiosk calls, its settings shortcuts
 * and the PrintKeepAliveService it keeps running. The two toggles are stored in the
 * moonup-device-mode shared preferences and read when Host starts the activity. setKiosk also
 * enables or disables the KioskHome component. The service runs while either toggle is on. Starts
 * and stops the plugin asks for stay queued until Host.runServices creates, starts or destroys the
 * service, after which the tests check its notification, wake lock and Wi-Fi lock.
 */
package com.mibevex.sunpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceModePluginTest {
    private static final String STARTED = "service started: " + PrintKeepAliveService.class.getName();
    private static final String STOPPED = "service stopped: " + PrintKeepAliveService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final ComponentName kioskHome = new ComponentName(app, "com.mibevex.sunpos.KioskHome");

    /**
     * Written with commit, so the values are stored before a Host is built. Tests call this before
     * new Host() so the plugin starts with these values.
     */
    private void savePrefs(boolean background, boolean kiosk) {
        app.getSharedPreferences("moonup-device-mode", 0).edit()
                .putBoolean("background", background).putBoolean("kiosk", kiosk).commit();
    }

    private static String set(Host host, String method, boolean enabled) throws Exception {
        return host.call("DeviceMode", method, "{\"enabled\":" + enabled + "}");
    }

    private String nextActivity() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    private PrintKeepAliveService service(Host host) {
        return (PrintKeepAliveService) host.services.get(PrintKeepAliveService.class.getName()).get();
    }

    @Test
    public void stateReadsPreferencesAndDefaultHome() throws Exception {
        savePrefs(false, true);
        pm.setComponentEnabledSetting(kioskHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Host host = new Host();
        // Removing the device launcher after setup leaves the enabled KioskHome as the only HOME
        // activity, so isDefaultHome is true. serviceActive is true from kiosk alone, with
        // background false.
        shadowOf(pm).removeActivity(Host.LAUNCHER);
        assertTrue(host.call("DeviceMode", "state", "{}").contains(
                "\"data\":{\"background\":false,\"kiosk\":true,\"serviceActive\":true,\"isDefaultHome\":true}"));
    }

    @Test
    public void setBackgroundRunsForegroundServiceThenStopsIt() throws Exception {
        Host host = new Host();
        assertTrue(set(host, "setBackground", true).contains("\"background\":true,\"kiosk\":false,\"serviceActive\":true"));
        assertTrue(app.getSharedPreferences("moonup-device-mode", 0).getBoolean("background", false));
        // Nothing granted POST_NOTIFICATIONS here, and turning background on requests it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(host.controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The plugin only queued the start; runServices performs it, exactly once.
        assertEquals(List.of(STARTED), host.runServices());
        PrintKeepAliveService service = service(host);
        assertEquals("print-service", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        // The start id is arbitrary. START_STICKY asks Android to restart the service if its
        // process is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        // While running, the service holds a wake lock and one Wi-Fi lock; both are released once
        // it is destroyed below.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        assertTrue(set(host, "setBackground", false).contains("\"serviceActive\":false"));
        assertEquals(List.of(STOPPED), host.runServices());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void setKioskTogglesHomeAndOpensHomeSettingsOnlyFirstTime() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host host = new Host();
        assertTrue(set(host, "setKiosk", true).contains("\"kiosk\":true,\"serviceActive\":true,\"isDefaultHome\":false"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(kioskHome));
        // The first time kiosk is turned on, the home settings screen opens.
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextActivity());
        assertEquals(List.of(STARTED), host.runServices());

        set(host, "setKiosk", true);
        // Turning kiosk on again starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        set(host, "setKiosk", false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(kioskHome));
        // This is checked with contains, since the list also holds any start queued by the
        // repeated setKiosk true.
        assertTrue(host.runServices().contains(STOPPED));
    }

    @Test
    public void serviceStaysWhileTheOtherToggleIsOn() throws Exception {
        Host host = new Host();
        set(host, "setBackground", true);
        set(host, "setKiosk", true);
        // Background is still on, so turning kiosk off leaves the service running and no stop is
        // queued.
        assertTrue(set(host, "setKiosk", false).contains("\"serviceActive\":true"));
        assertFalse(host.runServices().contains(STOPPED));
    }

    @Test
    public void openHomeSettingsStartsHomeSettings() throws Exception {
        new Host().call("DeviceMode", "openHomeSettings", "{}");
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextActivity());
    }

    @Test
    public void openBatterySettingsStartsBatteryOptimisationSettings() throws Exception {
        new Host().call("DeviceMode", "openBatterySettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity());
    }

    @Test
    public void openBatterySettingsFallsBackToSettings() throws Exception {
        Host host = new Host();
        // a device with the general Settings screen only
        shadowOf(app).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(settings);
        shadowOf(pm).addIntentFilterForActivity(settings, filter);
        host.call("DeviceMode", "openBatterySettings", "{}");
        assertEquals(Settings.ACTION_SETTINGS, nextActivity());
    }

    @Test
    public void printTickWhilePausedStopsOnResume() throws Exception {
        savePrefs(true, false);
        Host host = new Host();
        // With background on, pausing makes the plugin fire moonupPrintTick on the main WebView.
        // After 5 seconds of idling, the tick is the last script run.
        host.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String tick = "window.Capacitor.triggerEvent(\"moonupPrintTick\", \"window\")";
        assertEquals(tick, shadowOf(host.webView).getLastEvaluatedJavascript());
        // After resume and 10 more seconds, the last script is no longer the tick.
        host.controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadowOf(host.webView).getLastEvaluatedJavascript().equals(tick));
    }

    @Test
    public void serviceStartsAgainWhenAppStartsWithPreferenceOn() throws Exception {
        savePrefs(true, false);
        // With background saved as on, creating the activity alone queues one service start.
        assertEquals(List.of(STARTED), new Host().runServices());
    }

    @Test
    public void swipedAwayNotificationTapReopensApp() throws Exception {
        savePrefs(true, false);
        Host host = new Host();
        host.runServices();
        // Swiping the task away makes the service post one notification, with the title asserted
        // below, whose tap intent targets MainActivity.
        service(host).onTaskRemoved(new Intent());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("แอป MoonUp ถูกปิด — งานพิมพ์หยุด", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
