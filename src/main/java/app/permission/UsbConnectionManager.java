/*
 * Finds a supported USB accessory or, if none, a supported host-mode device, checks permission,
 * opens the matching Transport and starts a read loop that hands incoming bytes to one listener.
 * setup must run before connectAny, because lookup and opening use the stored context. Both
 * outcomes of an open arrive through onError, with ok true and a null message on success. close
 * stops the loop, closes the transport and calls onClosed only when a transport was open.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.display.AllowList;
import com.eldevan.usbmirror.activity.RequestDevicePermissionActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class UsbConnectionManager {
    public static UsbConnectionManager instance;

    public static UsbConnectionManager getInstance() {
        if (instance == null) {
            instance = new UsbConnectionManager();
        }
        return instance;
    }

    public interface ConnectionListener {
        void onClosed();
        void onError(boolean ok, String error);
        void onData(byte[] data);
    }

    private final static String MODE_DEVICE = "MODE_DEVICE";
    private final static String MODE_ACCESSORY = "MODE_ACCESSORY";

    public String mode;
    public Transport transport;
    public ReadLoop readThread;
    public Context context;
    public ConnectionListener listener;

    public void onReady() {
    }

    public void setup(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isAccessoryMode() {
        // isConnected is checked first, so before any open this returns false without reading
        // mode.
        return isConnected() && mode.equals(MODE_ACCESSORY);
    }

    public boolean isConnected() {
        return transport != null;
    }

    public void notifyClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Only the first supported accessory is used, or failing that the first supported device.
     */
    public void connectAny() {

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory accessory = findAccessory(usbManager);
        if (accessory != null) {
            requestAccessoryPermission(usbManager, accessory);
        } else {
            UsbDevice device = findDevice(usbManager);
            if (device != null) {
                requestDevicePermission(usbManager, device);
            } else {
                notifyError("ERROR_USB_NOT_EXIST");
            }
        }
    }

    public void reconnect() {
        // Closing first stops the old loop and transport, so a connected listener gets onClosed
        // before the new attempt reports.
        close();
        connectAny();
    }

    public final void requestDevicePermission(UsbManager usbManager, UsbDevice device) {
        // Runs on a new thread so opening does not block the caller; without permission, an
        // activity is started with the device in its extras instead of opening it.
        new Thread(() -> {
            if (usbManager.hasPermission(device)) {
                openDevice(device);
            } else {
                Intent intent = new Intent(context, RequestDevicePermissionActivity.class);
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "device");
                intent.putExtra("data", device);
                context.startActivity(intent);
            }
        }).start();
    }

    public final void requestAccessoryPermission(UsbManager usbManager, UsbAccessory accessory) {
        new Thread(() -> {
            if (usbManager.hasPermission(accessory)) {
                openAccessory(accessory);
            } else {
                Intent intent = new Intent(context, RequestDevicePermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "accessory");
                intent.putExtra("data", accessory);
                context.startActivity(intent);
            }
        }).start();
    }

    /**
     * Polls the current transport on its own thread until stopReading is called or the transport
     * field is cleared.
     */
    public class ReadLoop extends Thread {

        public boolean running = true;

        public ReadLoop() {
            this.setPriority(Thread.MAX_PRIORITY);
        }

        public void stopReading() {
            this.running = false;
            this.interrupt();
        }

        @Override
        public void run() {
            while (this.running) {
                Transport current = transport;
                if (current == null) {
                    break;
                }
                try {
                    // At most 1024 bytes per pass; reads of 0 or -1 deliver nothing, and a
                    // 300-byte read is delivered as a 300-byte copy.
                    byte[] buffer = new byte[1024];
                    int read = current.read(buffer);
                    if (read > 0) {
                        notifyData(Arrays.copyOf(buffer, read));
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                    instance.close();
                    return;
                }
                try {
                    // stopReading interrupts this pause, and the loop then leaves at the running
                    // check.
                    sleep(500L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void notifyError(String error) {
        if (listener != null) {
            // A null message means success, which is how openDevice and openAccessory report a
            // good open.
            listener.onError(error == null, error);
        }
    }

    public void notifyData(byte[] data) {
        if (listener != null) {
            listener.onData(data);
        }
    }

    public void reportError(String error) {
        notifyError(error);
    }

    public boolean write(byte[] data) {
        // Returns false instead of throwing when nothing is open or the transport write fails.
        if (transport == null) {
            return false;
        }

        try {
            return transport.write(data);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        // Read before teardown, because isConnected turns false once transport is cleared; a
        // second close therefore does not notify again.
        boolean shouldNotifyClosed = isConnected();

        try {
            if (readThread != null) {
                // The loop is told to stop before the transport closes, so it leaves at its next
                // check.
                readThread.stopReading();
                readThread = null;
            }

            if (transport != null) {
                transport.close();
                transport = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shouldNotifyClosed) {
            notifyClosed();
        }

    }

    public void openDevice(UsbDevice device) {
        mode = MODE_DEVICE;
        UsbDeviceChannel channel = new UsbDeviceChannel();
        boolean result = channel.open(context, device);
        if (result) {
            // Assigned before the loop starts, because the loop exits at once when it finds this
            // field null.
            transport = channel;
            readThread = new ReadLoop();
            readThread.start();
            notifyError(null);
        } else {
            notifyError("ERROR_USB_DEVICE_OPEN_FAIL");
        }
    }

    public void openAccessory(UsbAccessory accessory) {
        mode = MODE_ACCESSORY;
        UsbAccessoryChannel channel = new UsbAccessoryChannel();
        boolean result = channel.open(context, accessory);
        if (result) {
            transport = channel;
            readThread = new ReadLoop();
            readThread.start();
            notifyError(null);
        } else {
            notifyError("ERROR_USB_ACCESSORY_OPEN_FAIL");
        }
    }

    /**
     * One fixed vendor and product pair is accepted directly; any other pair must be in AllowList.
     */
    public boolean isSupportedDevice(UsbDevice device) {
        int vendorId = device.getVendorId();
        int productId = device.getProductId();

        if (vendorId == 1452 && productId == 4781) return true;

        return AllowList.containsPair(vendorId, productId);
    }

    public boolean isSupportedAccessory(UsbAccessory accessory) {

        String model = accessory.getModel();

        if (Objects.equals(model, "elfcast")) return true;

        return AllowList.containsName(model);
    }

    public UsbDevice findDevice(UsbManager usbManager) {
        Collection<UsbDevice> deviceList = usbManager.getDeviceList().values();
        // When several devices match, the map's iteration order decides which one is returned.
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList) {

                if (isSupportedDevice(device)) {
                    return device;
                }

            }
        }
        return null;
    }


    public UsbAccessory findAccessory(UsbManager usbManager) {

        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        // getAccessoryList returns null when no accessory is attached.
        if (accessoryList != null) {
            for (UsbAccessory accessory : accessoryList) {
                if (isSupportedAccessory(accessory)) {
                    return accessory;
                }
            }
        }

        return null;
    }
}
