/*
 * Hosts the app for the Robolectric tests. The constructor prepares a WebView package, a printer
 * binding and a device launcher, then sets up MainActivity and keeps its Capacitor WebView. call
 * posts a message to the bridge's androidBridge interface and polls the main looper until the
 * reply to the page appears. runServices turns queued service starts and stops into service
 * lifecycles. addDisplay and customerWebView handle the customer screen, and finishCustomerPage
 * completes its page load by hand.
 */
package com.mibevex.sunpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sunmi.peripheral.printer.BuiltInPrinter;
import com.sunmi.peripheral.printer.InnerPrinterManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Android's part for the app under Robolectric: starts MainActivity and calls its plugins as the page does. */
class Host {
    static final ComponentName LAUNCHER = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The binder handed to the printer bind below; tests set its state and read its paper list.
     */
    final BuiltInPrinter printer = new BuiltInPrinter();
    final ActivityController<MainActivity> controller;
    final WebView webView;
    final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Incremented for each call, so every message gets its own id within this Host.
     */
    private int callbackId;

    Host() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        // Sets the package that WebView.getCurrentWebViewPackage reports under Robolectric.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A bindService for the printer action and package now connects to printer. This is done
        // before setup so that binds made while the activity starts find it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InnerPrinterManager.ACTION).setPackage(InnerPrinterManager.PACKAGE),
                new ComponentName(InnerPrinterManager.PACKAGE, "BuiltInPrinter"), printer);
        // the device's own launcher: the app is not the default HOME until it is chosen
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, home);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // Runs work posted during setup, such as the service connection callback, which
        // Robolectric delivers on the main looper.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts {@code {"pluginId":…,"methodName":…,"options":…}} to the bridge; returns the reply sent back to the page. */
    String call(String message) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject msg = new JSONObject(message).put("callbackId", id).put("type", "message");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        // Replies may come from background threads, so the main looper is idled every 5 ms for up
        // to 30 seconds. Only the last script evaluated on the main WebView is checked, so the
        // reply is found only while nothing has run after it.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Matching the quoted id means id 1 does not match a reply for id 10.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
        }
        throw new AssertionError("no reply to " + message);
    }

    String call(String plugin, String method, String options) throws Exception {
        return call("{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Runs the services that the app started and destroys those it stopped, as Android does. */
    List<String> runServices() throws Exception {
        List<String> done = new ArrayList<>();
        while (shadowOf(app).peekNextStartedService() != null) {
            Intent i = shadowOf(app).getNextStartedService();
            if (i.getComponent() == null) continue; // the printer bind
            String name = i.getComponent().getClassName();
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            // A service is built and created once per class. The map's size, read after that, is
            // the start id, so the first service gets 1, a repeated start of it gets 1 again, and
            // a second service class gets 2.
            services.computeIfAbsent(name, n -> Robolectric.buildService(type, i).create()).startCommand(0, services.size());
            done.add("service started: " + name);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a service that was never run is still reported, with nothing to destroy.
            ServiceController<?> service = services.remove(i.getComponent().getClassName());
            if (service != null) service.destroy();
            done.add("service stopped: " + i.getComponent().getClassName());
        }
        return done;
    }

    /** Adds a presentation display, as a customer screen plugged in; returns its id. */
    int addDisplay() {
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", 2); // TYPE_EXTERNAL
        Display display = app.getSystemService(DisplayManager.class).getDisplay(id);
        ((ShadowDisplay) Shadow.extract(display)).setFlags(Display.FLAG_PRESENTATION);
        idle();
        return id;
    }

    /** The customer display's WebView while its presentation shows, else null. */
    WebView customerWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog is dismissed or is not a presentation. The WebView
        // is expected to be the presentation's content view.
        if (!(dialog instanceof Presentation) || !dialog.isShowing()) return null;
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Serves the customer WebView's page through its client, tells the client it has loaded, returns the page. */
    String finishCustomerPage() throws Exception {
        WebView web = customerWebView();
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the page is fetched by asking the client to
        // intercept a main-frame GET for the last loaded URL. This requires a customer WebView to
        // be showing.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // onPageFinished tells the client the page has loaded, and idle runs whatever that posts.
        shadowOf(web).getWebViewClient().onPageFinished(web, url.toString());
        idle();
        return html;
    }
}
