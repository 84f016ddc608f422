// Stand-in for the Sunmi built-in printer, a device: the service binder that
// InnerPrinterManager binds. It prints one line to standard output for each thing it does.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.Binder;

import java.util.ArrayList;
import java.util.List;

public class BuiltInPrinter extends Binder implements SunmiPrinterService {
    /** 1 = ready; a test sets a problem code such as 4 (out of paper). */
    public volatile int state = 1;
    /** What came out of the printer, one line for each thing done. */
    public final List<String> paper = new ArrayList<>();
    private List<String> buffer;

    @Override public int updatePrinterState() { return state; }

    @Override public void enterPrinterBuffer(boolean clean) {
        if (clean || buffer == null) buffer = new ArrayList<>();
    }

    @Override public void openDrawer(InnerResultCallback callback) { run("drawer opened"); }

    @Override public void printBitmap(Bitmap bitmap, InnerResultCallback callback) {
        run("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Override public void lineWrap(int lines, InnerResultCallback callback) { run("feed " + lines); }

    @Override public void cutPaper(InnerResultCallback callback) { run("cut"); }

    @Override public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) {
        List<String> done = buffer;
        buffer = null;
        if (commit) done.forEach(this::run);
        callback.onPrintResult(0, "ok");
    }

    private synchronized void run(String what) {
        if (buffer != null) { buffer.add(what); return; }
        paper.add(what);
        System.out.println("[printer] " + what);
    }
}
