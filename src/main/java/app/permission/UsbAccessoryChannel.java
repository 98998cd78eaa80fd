/*
 * Implements Transport over an Android USB accessory, reading and writing through one file
 * descriptor from UsbManager.openAccessory. open must succeed before read or write do anything;
 * until then, and after close, write returns false and read returns -1. A read that reaches end of
 * stream or throws also closes the whole connection through the shared UsbConnectionManager.
 */
package app.permission;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbAccessoryChannel implements Transport {

    public UsbAccessory accessory = null;
    public ParcelFileDescriptor descriptor = null;
    public FileInputStream input = null;
    public FileOutputStream output = null;

    public UsbAccessoryChannel() {

    }

    public boolean open(Context context, UsbAccessory accessory) {
        this.accessory = accessory;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // openAccessory returns null when the accessory cannot be opened; then no streams are made
        // and open returns false.
        descriptor = usbManager.openAccessory(accessory);
        if (descriptor != null) {
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            input = new FileInputStream(fileDescriptor);
            output = new FileOutputStream(fileDescriptor);
            return true;
        }
        return false;
    }


    @Override
    public boolean write(byte[] data) throws IOException {
        if (output != null) {
            output.write(data);
            output.flush();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean close() {
        // Both streams close before the descriptor they share; the first exception skips the
        // remaining steps, leaves those fields set and makes close return false.
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (descriptor != null) {
                descriptor.close();
                descriptor = null;
            }
            if (accessory != null) {
                accessory = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int read(byte[] buffer) {
        if (input != null) {
            try {
                int read = input.read(buffer);
                if (read == -1) {
                    // End of stream means the accessory is gone, so the manager tears the
                    // connection down and tells its listener.
                    UsbConnectionManager.getInstance().close();
                }
                return read;
            } catch (Exception e) {
                e.printStackTrace();
                UsbConnectionManager.getInstance().close();
                return -1;
            }
        }
        return -1;
    }
}
