// Replacement for the Sunmi printer client library (not served by any registry):
// only the members SunPrinterPlugin calls.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) { super(message); }
}
