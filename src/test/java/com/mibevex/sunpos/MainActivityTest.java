/*
 * Checks that MainActivity's bridge registers the SunPrinter, DeviceMode and CustomerDisplay
 * plugins. It also checks that the WebView gets text zoom 100 with wide viewport and overview
 * mode, and that status and navigation bars stay hidden.
 */
package com.mibevex.sunpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    @Test
    public void startsBridgeWithPluginsFullScreen() {
        Host host = new Host();
        Bridge bridge = host.controller.get().getBridge();
        for (String id : new String[] {"SunPrinter", "DeviceMode", "CustomerDisplay"}) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        WebSettings ws = host.webView.getSettings();
        assertEquals(100, ws.getTextZoom());
        assertTrue(ws.getUseWideViewPort());
        assertTrue(ws.getLoadWithOverviewMode());
        WindowInsetsController bars = host.controller.get().getWindow().getInsetsController();
        // Zero means neither bar type is requested visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & BARS);
        // bars pulled down, then the window gets its focus back
        bars.show(BARS);
        // Regaining focus hides again the bars that show made visible.
        host.controller.get().onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & BARS);
    }
}
