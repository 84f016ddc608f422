/*
 * Exercises the CustomerDisplay plugin through Host. Each test posts status, start, update or stop
 * calls as the page would, and plugs or unplugs presentation displays with ShadowDisplayManager.
 * Once started, the plugin shows a Presentation on the added display, and that presentation's
 * WebView loads customer-display.html. Host.finishCustomerPage then serves that page and marks it
 * loaded. State reaches the page only as a cdUpdate script, and an update sent before the page has
 * loaded runs once it has.
 */
package com.mibevex.sunpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayPluginTest {
    private static final String STATE = "{\"items\":[{\"name\":\"Latte\"},{\"name\":\"Mocha\"}],\"total\":\"95\"}";
    /**
     * The expected script passes the state as one quoted JavaScript string, not as an object. The
     * window.cdUpdate guard makes the script do nothing on a page that lacks that function.
     */
    private static final String CD_UPDATE = "window.cdUpdate && window.cdUpdate(" + JSONObject.quote(STATE) + ")";

    private static String call(Host host, String method) throws Exception {
        return host.call("CustomerDisplay", method, "{}");
    }

    private static void update(Host host) throws Exception {
        host.call("CustomerDisplay", "update", "{\"state\":" + JSONObject.quote(STATE) + "}");
    }

    private static String lastScript(Host host) {
        return shadowOf(host.customerWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void statusReportsSecondDisplay() throws Exception {
        Host host = new Host();
        host.addDisplay();
        // One display is added but start is not called, so the reply is available true, showing
        // false.
        assertTrue(call(host, "status").contains("\"data\":{\"available\":true,\"showing\":false}"));
    }

    @Test
    public void startShowsCustomerPageOnSecondDisplay() throws Exception {
        Host host = new Host();
        int display = host.addDisplay();
        assertTrue(call(host, "start").contains("\"data\":{\"showing\":true}"));
        // The presentation's window must sit on the display id that addDisplay returned.
        assertEquals(display, ShadowDialog.getLatestDialog().getWindow().getDecorView().getDisplay().getDisplayId());
        assertEquals(host.controller.get().getBridge().getLocalUrl() + "/customer-display.html",
                shadowOf(host.customerWebView()).getLastLoadedUrl());
        assertTrue(host.finishCustomerPage().contains("window.cdUpdate = function"));
    }

    @Test
    public void updateHandsStateToPage() throws Exception {
        Host host = new Host();
        host.addDisplay();
        call(host, "start");
        host.finishCustomerPage();
        update(host);
        assertEquals(CD_UPDATE, lastScript(host));
    }

    @Test
    public void stopDismissesDisplay() throws Exception {
        Host host = new Host();
        host.addDisplay();
        call(host, "start");
        call(host, "stop");
        assertNull(host.customerWebView());
        assertTrue(call(host, "status").contains("\"showing\":false"));
    }

    @Test
    public void displayUnpluggedAndPluggedAgain() throws Exception {
        Host host = new Host();
        int display = host.addDisplay();
        call(host, "start");
        // Removing the display and idling lets the plugin take the presentation down. Start is
        // still in effect, so the next display added gets the presentation back.
        ShadowDisplayManager.removeDisplay(display);
        host.idle();
        assertNull(host.customerWebView());
        host.addDisplay();
        assertNotNull(host.customerWebView());
    }

    @Test
    public void noDisplayEarlyUpdateAndStopped() throws Exception {
        Host host = new Host();
        // Start with no display replies showing false but is remembered, so the display added next
        // gets the presentation.
        assertTrue(call(host, "start").contains("\"data\":{\"showing\":false}"));
        host.addDisplay();
        update(host);
        // Until the page has loaded, the update runs nothing in the customer WebView.
        assertNull(lastScript(host));
        host.finishCustomerPage();
        assertEquals(CD_UPDATE, lastScript(host));
        call(host, "stop");
        // After stop, a newly plugged display stays without a presentation.
        host.addDisplay();
        assertNull(host.customerWebView());
    }
}
