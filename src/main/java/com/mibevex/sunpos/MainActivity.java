package com.mibevex.sunpos;

import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ต้อง register ก่อน super.onCreate() — BridgeActivity สร้าง WebView กับ JS bridge
        // ตอน super() ถ้า plugin ไม่อยู่ในลิสต์ตอนนั้น เรียก plugin จาก JS ไม่เจอ
        registerPlugin(SunPrinterPlugin.class);
        registerPlugin(DeviceModePlugin.class);
        registerPlugin(CustomerDisplayPlugin.class);
        super.onCreate(savedInstanceState);
        // ล็อกขนาดฟอนต์เป็นปกติ 100% — แอปไม่ auto-scale ตามการตั้ง "ขนาดข้อความ" ของเครื่อง
        WebSettings ws = getBridge().getWebView().getSettings();
        ws.setTextZoom(100);
        // ใช้ viewport ตาม meta tag ของหน้า ไม่ใช่ viewport default ของ browser
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // Runs after super.onCreate, once the window and its decor view exist.
        enterFullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ผู้ใช้เผลอดึงแถบบน/ล่าง หรือมี system dialog เปิดแล้วปิดลง — เก็บ bar ซ่อนไว้ทุกครั้ง
        if (hasFocus) enterFullScreen();
    }

    /** ซ่อน status bar + navigation bar เพื่อใช้เป็น POS เต็มจอ */
    private void enterFullScreen() {
        // flavor 'staff' ไม่ซ่อน OS bar
        if (getPackageName().endsWith(".staff")) return;
        WindowInsetsControllerCompat ctrl =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A swipe shows the bars only briefly; they hide again on their own, and regaining focus
        // hides them too.
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
    }
}
