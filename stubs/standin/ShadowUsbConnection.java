/*
 * Part of the USB display device stand-in: a shadow of UsbDeviceConnection (registered in
 * robolectric.properties). It belongs to the device that was plugged in when it was opened. A
 * bulk read on the IN endpoint waits up to its timeout for the next packet that the device sends,
 * once this connection has claimed the interface; requestWait hands back the request that
 * ShadowUsbTransfer completed. Releasing the interface or closing the connection frees the claim.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection extends ShadowUsbDeviceConnection {

    final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();
    /** The device that was plugged in when this connection was opened. */
    final UsbDisplayDevice device = UsbDisplayDevice.attached;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (device == null || UsbDisplayDevice.attached != device || device.claimedBy != this
                || endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return -1;
        }
        try {
            byte[] packet = device.toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (packet == null) {
                return -1;
            }
            int n = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface iface, boolean force) {
        if (device == null || UsbDisplayDevice.attached != device) {
            return false;
        }
        device.claimedBy = this;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface iface) {
        if (device == null || device.claimedBy != this) {
            return false;
        }
        device.claimedBy = null;
        return true;
    }

    @Implementation
    protected void close() {
        if (device != null && device.claimedBy == this) {
            device.claimedBy = null;
        }
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return completed.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
