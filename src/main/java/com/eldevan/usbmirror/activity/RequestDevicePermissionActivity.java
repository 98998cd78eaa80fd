/*
 * Obtains the user's permission for one USB device or accessory, named in the launch intent by the
 * "type" and "data" extras, and passes the outcome to UsbConnectionManager. onCreate registers a
 * receiver for two package-private permission actions before asking UsbManager, so the system's
 * answer, sent back through a PendingIntent carrying one of those actions, has a listener waiting.
 * The receiver opens the device or accessory on a grant, reports an error otherwise, then finishes
 * the activity. onDestroy then unregisters the receiver.
 */
package com.eldevan.usbmirror.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import app.permission.UsbConnectionManager;

import app.log.Logger;

import java.util.Objects;

public class RequestDevicePermissionActivity extends Activity {

    /**
     * Stays null until registerPermissionReceiver runs and is reset to null on unregister, so a
     * second unregister call does nothing.
     */
    public BroadcastReceiver permissionReceiver = null;

    public void registerPermissionReceiver() {
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Device branch: a grant with a device opens it, while a grant without a device
                // and a refusal report the same error string, so callers cannot tell those two
                // cases apart.
                if("com.teligen.aircraft.usb.device.permission".equals(action)){
                    // Here this is the anonymous receiver, not the activity, so the lock only
                    // serialises this receiver's own callbacks.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                UsbConnectionManager.getInstance().openDevice(device);
                            } else {
                                UsbConnectionManager.getInstance().reportError("ERROR_USB_DEVICE_NOT_PERMISSION");
                            }
                        } else {
                            UsbConnectionManager.getInstance().reportError("ERROR_USB_DEVICE_NOT_PERMISSION");
                        }
                    }
                    // Finishes whatever the outcome; onDestroy then unregisters this receiver.
                    finish();
                }
                else if ("com.teligen.aircraft.usb.accessory.permission".equals(action)) {
                    UsbAccessory accessory;
                    synchronized (this) {
                        accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (accessory != null) {
                                UsbConnectionManager.getInstance().openAccessory(accessory);
                            } else {
                                UsbConnectionManager.getInstance().reportError("ERROR_USB_ACCESSORY_NOT_PERMISSION");
                            }
                        } else {
                            UsbConnectionManager.getInstance().reportError("ERROR_USB_ACCESSORY_NOT_PERMISSION");
                        }
                    }
                    finish();
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.teligen.aircraft.usb.device.permission");
        filter.addAction("com.teligen.aircraft.usb.accessory.permission");
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it; older releases have no such flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(permissionReceiver, filter);
        }
    }

    public void unregisterPermissionReceiver() {
        if (permissionReceiver != null) {
            unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info("USB", "USB授权页面打开");

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // 禁止在activity进入退出时候的动画显示
        this.overridePendingTransition(0, 0);

        // Registered before either request is made, so the permission result has a listener when
        // it arrives.
        registerPermissionReceiver();

        // requireNonNull throws if the launch intent lacks "type"; any value other than the two
        // handled ones finishes the activity without asking for anything.
        String type = Objects.requireNonNull(getIntent().getStringExtra("type")); // accessory | device
        switch (type) {
            case "device":
                UsbDevice device = getIntent().getParcelableExtra("data");
                requestDevicePermission(device);
                break;
            case "accessory":
                UsbAccessory accessory = getIntent().getParcelableExtra("data");
                requestAccessoryPermission(accessory);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterPermissionReceiver();
    }

    public void requestDevicePermission(UsbDevice device) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        Intent intent = new Intent("com.teligen.aircraft.usb.device.permission");
        intent.setPackage(getPackageName());
        // FLAG_MUTABLE lets UsbManager add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this
        // intent before broadcasting it, and setPackage keeps delivery inside this app. Both
        // request methods use request code 0; their different actions keep the two PendingIntents
        // distinct.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);

        // Returns at once; the user's answer arrives later in permissionReceiver.
        usbManager.requestPermission(device, pendingIntent);
    }

    public void requestAccessoryPermission(UsbAccessory accessory) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        Intent intent = new Intent("com.teligen.aircraft.usb.accessory.permission");
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);

        usbManager.requestPermission(accessory, pendingIntent);
    }
}
