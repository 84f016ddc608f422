// Replacement for the Sunmi printer client library (not served by any registry):
// only the members SunPrinterPlugin calls.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

/** The built-in printer's service, as the bound binder hands it on. */
public interface SunmiPrinterService {
    /**
     * Unlike Sunmi's AIDL-generated interface, these methods declare no RemoteException.
     */
    int updatePrinterState();

    void enterPrinterBuffer(boolean clean);

    void openDrawer(InnerResultCallback callback);

    void printBitmap(Bitmap bitmap, InnerResultCallback callback);

    void lineWrap(int lines, InnerResultCallback callback);

    void cutPaper(InnerResultCallback callback);

    void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback);
}
