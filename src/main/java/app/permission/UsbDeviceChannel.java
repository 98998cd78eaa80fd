/*
 * Implements Transport for a USB device in host mode through one interface with both a bulk IN and
 * a bulk OUT endpoint. open claims the first such interface. write sends data as bulk requests in
 * chunks of at most 16 KB, and read does one bulk transfer that waits up to 500 ms. Until open
 * succeeds, and after close, write returns false and read returns -1.
 */
package app.permission;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbDeviceChannel implements Transport {

    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;

    public UsbDeviceConnection connection;


    public UsbDeviceChannel() {

    }

    public boolean open(Context context, UsbDevice device) {

        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface iface = device.getInterface(i);
            // If an interface has several bulk endpoints in one direction, the last one found is
            // kept.
            for (int ii = 0; ii < iface.getEndpointCount(); ii++) {
                UsbEndpoint endpoint = iface.getEndpoint(ii);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = endpoint;
                    }
                }
            }
            // An interface lacking either direction is skipped, and the fields are reset so a half
            // match does not carry into the next interface.
            if (inEndpoint != null && outEndpoint != null) {
                this.usbInterface = iface;
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                connection = usbManager.openDevice(device);
                // Passing true to claimInterface detaches any kernel driver bound to the
                // interface.
                return connection != null && connection.claimInterface(iface, true);
            } else {
                inEndpoint = null;
                outEndpoint = null;
                usbInterface = null;
            }

        }
        return false;
    }

    @Override
    public boolean write(byte[] data) {
        if (connection != null && outEndpoint != null) {
            // Example: 40000 bytes become chunks of 16384, 16384 and 7232, each sent and awaited
            // before the next, so they go out in order.
            byte[][] chunks = splitIntoChunks(data, 16 * 1024);
            for (byte[] chunk : chunks) {
                UsbRequest req = new UsbRequest();
                req.initialize(connection, outEndpoint);
                req.queue(ByteBuffer.wrap(chunk), chunk.length);
                // requestWait blocks until a queued request completes; with one request in flight,
                // that is this chunk's.
                connection.requestWait();
                req.close();
                // Zero-length packet after the last chunk when the total size is a multiple of the
                // max packet size, so the whole message ends as one transfer
                if (data.length % 512 == 0 && chunk == chunks[chunks.length - 1]) {
                    UsbRequest zeroLengthReq = new UsbRequest();
                    zeroLengthReq.initialize(connection, outEndpoint);
                    zeroLengthReq.queue(ByteBuffer.wrap(new byte[0]), 0);
                    connection.requestWait();
                    zeroLengthReq.close();
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean close() {
        try {
            if (inEndpoint != null) {
                inEndpoint = null;
            }
            if (outEndpoint != null) {
                outEndpoint = null;
            }
            if (usbInterface != null) {
                // releaseInterface needs the open connection, so it runs before the connection
                // closes.
                connection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int read(byte[] buffer) {
        if (connection != null && inEndpoint != null) {
            // A timeout or error gives a negative length, and both that and 0 come back as -1, so
            // ReadLoop delivers nothing.
            int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 500);
            if (length > 0) {
                return length;
            }
        }
        return -1;
    }


    public final byte[][] splitIntoChunks(byte[] data, int chunkSize) {
        // A non-empty array of at most chunkSize bytes is returned as the only chunk, without
        // copying.
        int numChunks = (int) Math.ceil((double) data.length / chunkSize);
        byte[][] chunks = new byte[numChunks][];
        if (numChunks < 2) {
            chunks[0] = data;
            return chunks;
        }
        for (int i = 0; i < numChunks; i++) {
            int start = i * chunkSize;
            // end is the chunk's length: chunkSize for all but the last, which takes what remains.
            int end = (i == numChunks - 1) ? data.length - start : chunkSize;
            byte[] chunk = new byte[end];
            System.arraycopy(data, start, chunk, 0, end);
            chunks[i] = chunk;
        }
        return chunks;
    }

}
