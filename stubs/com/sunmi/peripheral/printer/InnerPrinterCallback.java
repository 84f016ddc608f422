// Replacement for the Sunmi printer client library (not served by any registry):
// only the members SunPrinterPlugin calls.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
