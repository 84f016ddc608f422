package com.mibevex.sunpos;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * DeviceMode — toggle สองอย่างของ Android ที่ POS ใช้ตอนตั้งใช้งาน:
 *
 *   background: เปิด foreground Service (มี notification ค้าง) ให้ process ไม่ถูกฆ่า
 *               ตอนแอปถูกเลื่อนไป background หรือจอดับ → ยังรับงานพิมพ์ได้
 *
 *   kiosk:      เปิด component `KioskHome` (HOME intent) ผ่าน
 *               PackageManager.setComponentEnabledSetting() เปิดตอน enable ปิดตอน disable.
 *               enable ครั้งแรกแล้วแอปยังไม่ใช่ launcher หลัก จะเปิดหน้าเลือก HOME ให้.
 *
 * สถานะของ toggle เก็บใน SharedPreferences — เปิดแอปใหม่ service กลับ active อัตโนมัติ.
 *
 * JS side เรียก DeviceMode.state() / DeviceMode.setBackground({enabled}) /
 * DeviceMode.setKiosk({enabled}) — return object สถานะสด ๆ.
 */
@CapacitorPlugin(name = "DeviceMode")
public class DeviceModePlugin extends Plugin {

    /**
     * The same file is read by backgroundWanted; renaming it drops the stored toggles.
     */
    private static final String PREFS = "moonup-device-mode";
    private static final long TICK_MS = 5000L;

    /**
     * Written by lifecycle callbacks and read inside tick.
     */
    private volatile boolean paused;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** ระหว่างแอปอยู่ background ยิง window event "moonupPrintTick" เข้า WebView ทุก TICK_MS */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The chain ends on resume or once both toggles are off; it only reschedules while
            // both checks pass.
            if (!paused || !backgroundWanted(getContext())) return;
            if (getBridge() != null) getBridge().triggerWindowJSEvent("moonupPrintTick");
            // Each tick posts the next, one every 5000 ms.
            main.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public void load() {
        // ตอนเปิดแอป ถ้าผู้ใช้เคยเปิดค้างไว้ ให้ถือว่า state จริง = service เปิดอัตโนมัติ
        // (กันกรณี OS ฆ่า process ไปแล้ว Java objects หายหมดแต่ข้อมูล pref ยังอยู่)
        if (backgroundWanted(getContext())) startService();
    }

    /** Class helper สำหรับ service ไป check ตอน start เอง */
    static boolean backgroundWanted(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Kiosk alone also keeps the service wanted.
        return p.getBoolean("background", false) || p.getBoolean("kiosk", false);
    }

    @Override
    protected void handleOnPause() {
        paused = true;
        // Removing first keeps repeated pauses from running two tick chains; the first tick fires
        // TICK_MS after pausing.
        main.removeCallbacks(tick);
        main.postDelayed(tick, TICK_MS);
    }

    @Override
    protected void handleOnResume() {
        paused = false;
        // A tick already running still sees paused false and stops.
        main.removeCallbacks(tick);
    }

    // ---- สถานะ ----

    @PluginMethod
    public void state(PluginCall call) {
        call.resolve(stateObject());
    }

    // ---- background printing service ----

    @PluginMethod
    public void setBackground(PluginCall call) {
        // getBoolean can yield null; Boolean.TRUE.equals turns that into false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        prefs().edit().putBoolean("background", enabled).apply();
        // Re-evaluated from both prefs, so turning background off keeps the service while kiosk is
        // on.
        applyBackgroundService();
        call.resolve(stateObject());
    }

    // ---- kiosk (default HOME) ----

    @SuppressWarnings("deprecation")
    @PluginMethod
    public void setKiosk(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // Read before the write, so the picker opens only on an off-to-on change.
        boolean prev = prefs().getBoolean("kiosk", false);
        prefs().edit().putBoolean("kiosk", enabled).apply();

        // toggle อลิอัส HOME — ต้อง DONT_KILL_APP เพราะไม่งั้นแอปจะ kill ตัวเองตอน flip
        getContext().getPackageManager().setComponentEnabledSetting(
                kioskComponent(),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // kiosk ก็ชอบทำงานเบื้องหลังด้วย
        applyBackgroundService();

        // ตั้งใหม่ ๆ จะให้ user เลือก default HOME ทันที
        if (enabled && !prev && !isDefaultHome()) {
            // Skipped when this app already resolves as default HOME.
            openHomePicker();
        }
        call.resolve(stateObject());
    }

    /** เปิดหน้าให้ user ตั้ง default HOME เอง */
    @PluginMethod
    public void openHomeSettings(PluginCall call) {
        openHomePicker();
        call.resolve();
    }

    /**
     * เปิดหน้าตั้งค่า battery optimization — ให้ผู้ใช้ยกเว้นแอปจาก Doze
     * (กันการ Doze กิน process ค้าง printer socket)
     */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            // fallback — เปิด Settings ทั่วไป ผู้ใช้ไปหาเอง
            getContext().startActivity(
                    new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    // ---- internals ----

    private void applyBackgroundService() {
        if (backgroundWanted(getContext())) {
            // Asked before starting so the notification can show on Android 13+; the request does
            // not wait for an answer.
            askNotificationPermission();
            startService();
        } else {
            // Reached only when both toggles are off.
            PrintKeepAliveService.stop(getContext());
        }
    }

    private void startService() {
        try {
            // A failed start is swallowed; prefs still say the toggle is on.
            PrintKeepAliveService.start(getContext());
        } catch (Exception e) {
            // ระบบไม่อนุญาต FGS อาจ fail — กลืน แอปทำงานต่อได้ปกติ
        }
    }

    /** Android 13+ — Service FGS ต้องมี notification permission ไม่งั้น notification
     *  ไม่แสดง */
    private void askNotificationPermission() {
        // Below Android 13 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // requestPermissions needs an activity; without one nothing is asked.
        if (getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7002);
        }
    }

    /** เช็ค app เป็น default HOME รึยัง เพื่อเลือก UX prompt */
    private boolean isDefaultHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = getContext().getPackageManager();
        // With no default HOME chosen, resolution yields the system chooser from another package,
        // so this returns false.
        ResolveInfo ri = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && ri.activityInfo != null
                && getContext().getPackageName().equals(ri.activityInfo.packageName);
    }

    /**
     * เปิดหน้า HOME_SETTINGS ให้ user เลือก default HOME — ถ้าเปิดไม่ได้
     * fallback ไป HOME chooser
     */
    private void openHomePicker() {
        // เปิด Settings → หน้าเลือก HOME
        Intent i = new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            // Return so the chooser only opens when the settings screen fails to start.
            return;
        } catch (Exception e) {
            // HOME chooser baseline
            Intent base = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(base, "เลือก MoonUp Cashier เป็นหน้าจอหลัก")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
        }
    }

    private ComponentName kioskComponent() {
        // The class name must match the HOME component that setKiosk enables and disables.
        return new ComponentName(getContext().getPackageName(),
                "com.mibevex.sunpos.KioskHome");
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private JSObject stateObject() {
        JSObject out = new JSObject();
        out.put("background", prefs().getBoolean("background", false));
        out.put("kiosk", prefs().getBoolean("kiosk", false));
        // Derived from the stored toggles, not from whether the service is actually running.
        out.put("serviceActive", backgroundWanted(getContext()));
        out.put("isDefaultHome", isDefaultHome());
        return out;
    }
}
