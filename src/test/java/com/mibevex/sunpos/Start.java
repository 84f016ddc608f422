/*
 * Runs MainActivity as on a device, drives it from a script file and prints what happens after
 * each step. Each line is a pause, a resume, a wait or a bridge message sent through Host.call.
 * After every line, and after every second of a wait, report prints only what changed: scripts the
 * main page ran, started activities, service starts and stops, new notifications and the customer
 * display's state.
 */
package com.mibevex.sunpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start: MainActivity under Robolectric, with the built-in printer stand-in bound
 * and a customer display plugged in. Sends it the lines of the file named by -Dcalls:
 * a plugin call as the page posts it, or pause, resume, wait N (seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Set<String> shown = new HashSet<>();
    private Host host;
    private String lastScript;
    private String lastDisplay;
    private WebView loadedWeb;

    @Test
    public void run() throws Exception {
        host = new Host();
        host.addDisplay();
        // The file path comes from the calls system property; blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("pause")) host.controller.pause();
            else if (line.equals("resume")) host.controller.resume();
            else if (line.startsWith("wait ")) {
                // Waits one second at a time with a report each second, so timed events show when
                // they happen.
                for (int s = Integer.parseInt(line.substring(5)); s > 0; s--) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    report();
                }
            } else {
                // The reply is stored as lastScript, so report does not print it again as a page
                // script.
                lastScript = host.call(line);
                System.out.println("reply: " + lastScript);
            }
            report();
        }
    }

    /** Prints what Android was asked to do since the last line. */
    private void report() throws Exception {
        host.idle();
        String script = shadowOf(host.webView).getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastScript)) System.out.println("page ran: " + (lastScript = script));
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + i);
        }
        host.runServices().forEach(System.out::println);
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            String text = "notification [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " (tap: " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")";
            // getAllNotifications returns every posted notification each time, so the shown set
            // keeps each one printed only once.
            if (shown.add(text)) System.out.println(text);
        }
        WebView web = host.customerWebView();
        String display = "customer display: " + (web == null ? "not showing" : "showing "
                + shadowOf(web).getLastLoadedUrl() + ", last script: " + shadowOf(web).getLastEvaluatedJavascript());
        if (!display.equals(lastDisplay)) System.out.println(lastDisplay = display);
        // Each newly shown customer WebView has its page served and marked loaded once, so later
        // cdUpdate scripts can reach it.
        if (web != null && web != loadedWeb) {
            loadedWeb = web;
            host.finishCustomerPage();
        }
    }
}
