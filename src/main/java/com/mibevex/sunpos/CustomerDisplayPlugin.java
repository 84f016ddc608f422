/*
 * Shows a customer-facing web page on a secondary screen and keeps it in step with the app. JS
 * calls start, which sets wanted and shows a Presentation on the first presentation-category
 * display. That Presentation builds a WebView that loads /customer-display.html through the
 * Capacitor bridge's local server. update stores the latest state string, and push hands it to
 * window.cdUpdate once the page has finished loading; onPageFinished pushes again, so a state sent
 * earlier still arrives. A display listener reshows the screen when a display is added while
 * wanted, and tears it down when the shown display is removed.
 */
package com.mibevex.sunpos;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * CustomerDisplay — จอหันให้ลูกค้า. เปิด DisplayManager → เจอจอที่ 2 (USB/จอลูก
 * หรือ HDMI ของเครื่อง) → สร้าง Presentation ที่มี WebView โหลด
 * /customer-display.html แล้วยิง JS bridge `window.cdUpdate(state)` ทุกครั้งที่
 * JS เรียก update
 *
 * เปิดใช้ได้ตลอดเวลา ไม่ผูกกับ kiosk/background toggle. จอหายกลับ active อัตโนมัติ.
 */
@CapacitorPlugin(name = "CustomerDisplay")
public class CustomerDisplayPlugin extends Plugin {

    /**
     * Non-null from a show() that did not throw until dismiss(); status and start report its
     * isShowing().
     */
    private Presentation presentation;
    private WebView web;
    /**
     * Set only by start and stop, and read only by onDisplayAdded, so a screen plugged in after
     * stop stays blank.
     */
    private boolean wanted = false;
    /**
     * Reset by dismiss(), so a freshly built WebView must finish loading before push() sends
     * anything.
     */
    private boolean pageReady = false;
    /**
     * Kept across dismiss(), so after a reconnect the new page receives the last state in
     * onPageFinished.
     */
    private String lastState;

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) { if (wanted) show(); }
        @Override public void onDisplayRemoved(int displayId) {
            // Compares display ids, so removing some other display leaves the presentation up.
            if (presentation != null && presentation.getDisplay().getDisplayId() == displayId) dismiss();
        }
        @Override public void onDisplayChanged(int displayId) { }
    };

    @Override
    public void load() {
        DisplayManager manager = displayManager();
        if (manager != null) manager.registerDisplayListener(displayListener, null);
    }

    @Override
    protected void handleOnDestroy() {
        DisplayManager manager = displayManager();
        if (manager != null) manager.unregisterDisplayListener(displayListener);
        dismiss();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("available", secondDisplay() != null);
        out.put("showing", presentation != null && presentation.isShowing());
        call.resolve(out);
    }

    @PluginMethod
    public void start(PluginCall call) {
        wanted = true;
        getActivity().runOnUiThread(() -> {
            show();
            JSObject out = new JSObject();
            out.put("showing", presentation != null && presentation.isShowing());
            call.resolve(out);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        wanted = false;
        getActivity().runOnUiThread(() -> {
            dismiss();
            call.resolve();
        });
    }

    /** ยิง state JSON ไปหา web view ของจอลูก */
    @PluginMethod
    public void update(PluginCall call) {
        // รับ state เป็น JSON string ใน field 'state'
        lastState = call.getString("state", "{}");
        // push() touches the WebView and so runs on the UI thread; the call resolves without
        // waiting for delivery.
        getActivity().runOnUiThread(this::push);
        call.resolve();
    }

    private void push() {
        if (web == null || !pageReady || lastState == null) return;
        // ส่ง string เป็น JSON literal (escape ให้เรียบร้อย)
        String quoted = JSONObject.quote(lastState);
        // The window.cdUpdate guard makes this a no-op if the page has not defined the function.
        web.evaluateJavascript("window.cdUpdate && window.cdUpdate(" + quoted + ")", null);
    }

    private void show() {
        // Returns early so a repeated start or display-added event does not stack a second
        // presentation.
        if (presentation != null && presentation.isShowing()) return;
        Display target = secondDisplay();
        if (target == null) return;
        if (getActivity() == null || getActivity().isFinishing()) return;

        presentation = new DisplayPresentation(getActivity(), target);
        // Thrown if the display vanished between lookup and show; clearing presentation lets
        // status report false and a later display event retry.
        try { presentation.show(); } catch (WindowManager.InvalidDisplayException e) {
            presentation = null;
        }
    }

    private void dismiss() {
        if (presentation != null) {
            // Exceptions from dismiss are ignored so the WebView teardown below still runs.
            try { presentation.dismiss(); } catch (Exception ignored) {}
        }
        presentation = null;
        // Nulling web afterwards makes push() return early until a new Presentation builds one.
        if (web != null) web.destroy();
        web = null;
        pageReady = false;
    }

    private Display secondDisplay() {
        DisplayManager dm = displayManager();
        if (dm == null) return null;
        // Presentation category จะได้เฉพาะจอเสริม (ไม่รวมจอหลัก) — ดังนั้น
        // เอา displays[0] ได้ทันที
        Display[] all = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // With several secondary displays, only the first one returned is used.
        return all.length > 0 ? all[0] : null;
    }

    private DisplayManager displayManager() {
        return (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
    }

    /** Presentation = dialog-ish window ที่ attach ไป display อื่น */
    private class DisplayPresentation extends Presentation {
        DisplayPresentation(Context ctx, Display display) { super(ctx, display); }

        @Override
        protected void onCreate(Bundle s) {
            super.onCreate(s);
            // build WebView เอง — asset โหลดผ่าน local server ของ Capacitor Bridge
            // โดย intercept request ส่งให้ bridge ตอบ
            web = new WebView(getContext());
            web.setBackgroundColor(Color.BLACK);
            WebSettings ws = web.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setMediaPlaybackRequiresUserGesture(false);
            ws.setTextZoom(100);

            // ใช้ URL เดียวกับ local server ของ Bridge
            final String base = getBridge().getLocalUrl(); // ex. http://localhost
            web.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                    // ให้ local server ของ Capacitor ตอบ
                    return getBridge().getLocalServer().shouldInterceptRequest(req);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                    return !req.getUrl().toString().startsWith(base);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Set here rather than after loadUrl, because evaluateJavascript before the
                    // page loads would find no cdUpdate.
                    pageReady = true;
                    // ถ้ามี state ค้าง ดันไปเลย
                    push();
                }
            });
            setContentView(web);
            // load
            String target = Uri.parse(base)
                .buildUpon().path("/customer-display.html").build().toString();
            web.loadUrl(target);
        }
    }
}
