// Replacement for the Sunmi printer client library (not served by any registry):
// only the members SunPrinterPlugin calls. It binds the printer service through Android.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class InnerPrinterManager {
    public static final String ACTION = "com.sunmi.peripheral.printer.BIND";
    public static final String PACKAGE = "com.sunmi.peripheral.printer";

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();
    private ServiceConnection connection;

    public static InnerPrinterManager getInstance() { return INSTANCE; }

    public synchronized boolean bindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        unBindService(context, callback); // a rebind replaces the earlier connection
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                callback.onConnected(binder instanceof SunmiPrinterService ? (SunmiPrinterService) binder : null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { callback.onDisconnected(); }
        };
        try {
            if (!context.bindService(new Intent(ACTION).setPackage(PACKAGE), conn, Context.BIND_AUTO_CREATE)) {
                context.unbindService(conn);
                return false;
            }
        } catch (SecurityException e) {
            throw new InnerPrinterException(e.getMessage());
        }
        connection = conn;
        return true;
    }

    public synchronized void unBindService(Context context, InnerPrinterCallback callback) {
        if (connection == null) return;
        context.unbindService(connection);
        connection = null;
    }
}
