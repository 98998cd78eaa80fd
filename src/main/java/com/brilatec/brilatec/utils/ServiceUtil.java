/*
 * Holds one process-wide Intent and one shared ServiceConnection for UsbmirrorService, so start,
 * stop, bind and unbind all act on the same service. Every call does nothing and returns false
 * until SetIntent has supplied an intent. The binder is captured when the connection reports the
 * service connected, and GetBinder reads it back.
 */
package com.brilatec.brilatec.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.eldevan.usbmirror.UsbmirrorService;

public class ServiceUtil {
    private static Intent usbmirrorServiceIntent = null;
    private static UsbmirrorService.UsbmirrorServiceBinder usbmirrorServiceBinder;
    /**
     * Shared by Bind and Unbind; unbindService needs the same connection object that was passed to
     * bindService.
     */
    private static ServiceConnection usbmirrorServiceBinderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            usbmirrorServiceBinder = (UsbmirrorService.UsbmirrorServiceBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            usbmirrorServiceBinder = null;
        }
    };

    public static Intent GetIntent() {
        return usbmirrorServiceIntent;
    }

    public static void SetIntent(Intent intent) {
        usbmirrorServiceIntent = intent;
    }

    /**
     * True means only that an intent was set and the start was requested, not that the service is
     * running.
     */
    public static boolean Start(Context context) {
        if (usbmirrorServiceIntent != null) {
            context.startService(usbmirrorServiceIntent);
            return true;
        }
        return false;
    }

    public static boolean Stop(Context context) {
        if (usbmirrorServiceIntent != null) {
            return context.stopService(usbmirrorServiceIntent);
        }
        return false;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
     * onServiceConnected, so GetBinder can still return null right after this returns true.
     */
    public static boolean Bind(Context context) {
        if (usbmirrorServiceIntent != null) {
            return context.bindService(usbmirrorServiceIntent, usbmirrorServiceBinderConnection, Context.BIND_AUTO_CREATE);
        }
        return false;
    }

    public static boolean Unbind(Context context) {
        if (usbmirrorServiceIntent != null) {
            context.unbindService(usbmirrorServiceBinderConnection);
            // An explicit unbind gets no onServiceDisconnected, so the binder is dropped here.
            usbmirrorServiceBinder = null;
            return true;
        }
        return false;
    }

    public static UsbmirrorService.UsbmirrorServiceBinder GetBinder() {
        return usbmirrorServiceBinder;
    }
}
