/*
 * Part of the USB display device stand-in: a shadow of UsbRequest (registered in
 * robolectric.properties). Queueing on the OUT endpoint through the connection that holds the
 * interface hands the bytes to the device at once; every queued request completes for the
 * connection's requestWait.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowUsbTransfer extends ShadowUsbRequest {

    @RealObject
    private UsbRequest request;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        ShadowUsbConnection link = Shadow.extract(connection);
        UsbDisplayDevice device = link.device;
        if (device != null && UsbDisplayDevice.attached == device && device.claimedBy == link
                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = new byte[length];
            buffer.get(data, 0, length);
            device.onHostData(data);
        }
        link.completed.add(request);
        return true;
    }
}
