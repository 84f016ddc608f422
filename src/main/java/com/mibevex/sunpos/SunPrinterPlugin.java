/*
 * A Capacitor plugin that gives the web layer three calls: one to check the built-in Sunmi
 * printer, one to print a PNG on it, and one to send raw bytes to a LAN printer. Loading the
 * plugin binds the printer service. The bind callback stores or clears the shared service
 * reference, and bindError keeps the text of the last failure. printImage and sendRaw check their
 * arguments on the calling thread, then hand the work to one shared single-thread executor, so
 * jobs run one at a time in submission order and resolve or reject from that thread.
 */
package com.mibevex.sunpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "SunPrinter")
public class SunPrinterPlugin extends Plugin {

    /**
     * Caps how long printImage waits for the buffered job's result callback; after this the call
     * is rejected as unresponsive.
     */
    private static final long BUILTIN_TIMEOUT_MS = 20000;

    /**
     * One worker thread, so a print job and a socket send never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile so the bind callback's writes reach plugin calls without locking.
     */
    private volatile SunmiPrinterService service;
    private volatile String bindError;
    /**
     * Set at the start of each bind attempt, whether or not it succeeds, so status can space out
     * retries.
     */
    private volatile long lastBindAt;

    @Override
    public void load() {
        bind();
    }

    /**
     * Synchronized so two status calls cannot bind at the same time. A false return from
     * bindService or an exception leaves the service null and records the reason in bindError.
     */
    private synchronized void bind() {
        lastBindAt = System.currentTimeMillis();
        try {
            boolean ok = InnerPrinterManager.getInstance().bindService(getContext(),
                new InnerPrinterCallback() {
                    @Override
                    protected void onConnected(SunmiPrinterService sunmiPrinterService) {
                        service = sunmiPrinterService;
                        // Clears any earlier failure once a connection arrives.
                        bindError = null;
                    }
                    @Override
                    protected void onDisconnected() {
                        // bindError is left as it was, so status shows either the old error or the
                        // pending message.
                        service = null;
                    }
                });
            if (!ok) {
                bindError = "เครื่องนี้ไม่มีเครื่องพิมพ์ในตัว (ต้องใช้เครื่อง POS)";
            }
        } catch (InnerPrinterException e) {
            bindError = "เชื่อมเครื่องพิมพ์ในตัวไม่ได้: " + e.getMessage();
        }
    }

    @Override
    protected void handleOnDestroy() {
        try {
            InnerPrinterManager.getInstance().unBindService(getContext(), null);
        } catch (Exception ignored) {}
        io.shutdownNow();
    }

    @PluginMethod
    public void status(PluginCall call) {
        // ยังไม่เชื่อม — ลอง bind ใหม่ตอนถูกเรียก (เว้นช่วง 15 วิ)
        if (service == null && System.currentTimeMillis() - lastBindAt > 15000) {
            bind();
        }
        JSObject ret = new JSObject();
        ret.put("builtin", service != null);
        if (service == null) {
            ret.put("message",
                bindError != null ? bindError : "กำลังเชื่อมเครื่องพิมพ์ในตัว");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void printImage(PluginCall call) {
        String base64Png = call.getString("base64Png");
        // Boolean.TRUE.equals turns a null result into false instead of throwing.
        boolean cut = Boolean.TRUE.equals(call.getBoolean("cut", true));
        boolean openDrawer = Boolean.TRUE.equals(call.getBoolean("openDrawer", false));
        // Limits copies to 1..5, so 0 becomes 1 and 9 becomes 5.
        int copies = Math.max(1, Math.min(5, call.getInt("copies", 1)));

        // Takes a local copy so a disconnect during the job cannot null the reference the worker
        // uses.
        SunmiPrinterService svc = service;
        if (svc == null) {
            call.reject(bindError != null ? bindError : "เครื่องพิมพ์ในตัวยังไม่พร้อม");
            return;
        }
        if (base64Png == null || base64Png.isEmpty()) {
            call.reject("ไม่มีรูปงานพิมพ์");
            return;
        }

        io.execute(() -> {
            try {
                // Checks the printer state before decoding; any code that stateProblem does not
                // list counts as ready.
                String problem = stateProblem(svc.updatePrinterState());
                if (problem != null) { call.reject(problem); return; }

                byte[] data = Base64.decode(base64Png, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) { call.reject("อ่านรูปงานพิมพ์ไม่ได้"); return; }

                // Single-element arrays let the anonymous callback write values that the worker
                // reads under the same lock.
                final Object lock = new Object();
                final String[] error = {null};
                final boolean[] done = {false};
                InnerResultCallback cb = new InnerResultCallback() {
                    @Override public void onRunResult(boolean isSuccess) {}
                    @Override public void onReturnString(String result) {}
                    @Override public void onRaiseException(int code, String msg) {
                        finish("เครื่องพิมพ์แจ้งข้อผิดพลาด " + code + ": " + msg);
                    }
                    @Override public void onPrintResult(int code, String msg) {
                        finish(code == 0 ? null
                            : "พิมพ์ไม่สำเร็จ (" + code + "): " + msg);
                    }
                    // Only the first result counts; later callbacks return early, so an exception
                    // followed by a print result keeps the exception message.
                    private void finish(String err) {
                        synchronized (lock) {
                            if (done[0]) return;
                            error[0] = err;
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                };

                // Commands are buffered and sent together by exitPrinterBufferWithCallback. The
                // drawer opens once, and each copy prints, feeds 3 lines and may cut.
                svc.enterPrinterBuffer(true);
                if (openDrawer) svc.openDrawer(null);
                for (int i = 0; i < copies; i++) {
                    svc.printBitmap(bitmap, null);
                    svc.lineWrap(3, null);
                    if (cut) svc.cutPaper(null);
                }
                svc.exitPrinterBufferWithCallback(true, cb);

                // รอคิวพิมพ์เสร็จ ไม่เกิน BUILTIN_TIMEOUT_MS
                synchronized (lock) {
                    // The loop re-checks done to cope with spurious wakeups and recomputes the
                    // time left. If the callback fired before the lock was taken, the loop is
                    // skipped.
                    long deadline = System.currentTimeMillis() + BUILTIN_TIMEOUT_MS;
                    while (!done[0]) {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) break;
                        lock.wait(left);
                    }
                }
                bitmap.recycle();

                // A timeout is checked before a reported error, because error is only set when
                // done is true.
                if (!done[0]) { call.reject("เครื่องพิมพ์ในตัวไม่ตอบกลับ"); return; }
                if (error[0] != null) { call.reject(error[0]); return; }
                call.resolve();
            } catch (Exception e) {
                call.reject("พิมพ์ไม่สำเร็จ: " + e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void sendRaw(PluginCall call) {
        String host = call.getString("host");
        // Defaults: port 9100, and 8000 ms used for both the connect and the read timeout.
        int port = call.getInt("port", 9100);
        int timeoutMs = call.getInt("timeoutMs", 8000);
        String base64 = call.getString("base64");

        // An empty base64 passes this check: the worker connects, writes nothing and resolves.
        if (host == null || host.isEmpty() || base64 == null) {
            call.reject("ข้อมูลเครื่องพิมพ์ LAN ไม่ครบ");
            return;
        }

        io.execute(() -> {
            // Try-with-resources closes the socket on both success and failure.
            try (Socket socket = new Socket()) {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                socket.setSoTimeout(timeoutMs);
                OutputStream out = socket.getOutputStream();
                // ส่งทีละก้อน 4096 ไบต์
                int chunk = 4096;
                // Writes in 4096-byte chunks with a flush after each; 10000 bytes go out as 4096,
                // 4096 and 1808.
                for (int off = 0; off < data.length; off += chunk) {
                    int len = Math.min(chunk, data.length - off);
                    out.write(data, off, len);
                    out.flush();
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("ส่งงานไปเครื่องพิมพ์ " + host + ":" + port
                    + " ไม่ได้: " + e.getMessage(), e);
            }
        });
    }

    // แปลรหัสสถานะจาก updatePrinterState() เป็นข้อความ; null = พร้อมพิมพ์
    private static String stateProblem(int state) {
        // Codes 7 and 8 share one message; every unlisted code returns null.
        switch (state) {
            case 2: return "เครื่องพิมพ์กำลังเตรียมตัว ลองใหม่อีกครั้ง";
            case 3: return "เชื่อมต่อเครื่องพิมพ์ในตัวไม่ได้";
            case 4: return "กระดาษหมด";
            case 5: return "เครื่องพิมพ์ร้อนเกินไป";
            case 6: return "ฝาเครื่องพิมพ์เปิดอยู่";
            case 7:
            case 8: return "ใบมีดตัดกระดาษติด";
            case 9: return "ไม่พบกระดาษ";
            case 505: return "ไม่พบเครื่องพิมพ์ในตัว";
            default: return null;
        }
    }
}
