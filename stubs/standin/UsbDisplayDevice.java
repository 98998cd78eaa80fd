/*
 * Stand-in for the USB display device (hardware, not rebuilt here). It is a UsbDevice with the
 * library's own ids and one interface with a bulk IN and a bulk OUT endpoint, attached through
 * Robolectric's ShadowUsbManager, and it speaks the device's side of app/log/Protocol: every
 * packet is a 16-byte header (length, sequence, type, extra; big-endian) and a payload. It answers
 * a SETR heartbeat with a SETV built from its own settings, can send commands, one packet per
 * transfer, and keeps every packet that it receives. A transfer from the app ends at a short or
 * zero-length USB packet, and a packet that such an end cuts off is dropped, as the device reads
 * each transfer as whole packets. ShadowUsbConnection and ShadowUsbTransfer carry the bytes
 * between it and the app, through the connection that holds its interface.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import app.log.Protocol.MessageType;

public class UsbDisplayDevice {

    /** The device that is plugged in now; the USB shadows talk to it. */
    public static volatile UsbDisplayDevice attached;

    public static class Packet {
        public final MessageType type;
        public final byte[] payload;

        Packet(MessageType type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }

        public int intAt(int offset) {
            return ByteBuffer.wrap(payload, offset, 4).getInt();
        }
    }

    // What the device reports in SETV.
    public int mode = 2;
    public int resolution = 0;
    public int orientation = 0;
    public String name = "USB Display";
    public long firmwareDate = 20240101L;
    public String updateUrl = "";
    public int verticalMode = 0;
    public int autoRotate = 0;
    public int fullMode = 0;

    public final UsbDevice device;
    /** The open connection that has claimed the interface, or null. */
    public volatile ShadowUsbConnection claimedBy;
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private int sequence = 0;

    public UsbDisplayDevice() {
        this(1452, 4781);
    }

    public UsbDisplayDevice(int vendorId, int productId) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface iface = new UsbInterface(0, 0, "mirror", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "mirror", 0, 250);
        config.setInterfaces(new Parcelable[]{iface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "Display maker", "USB Display", "1.0", new UsbConfiguration[]{config}, "0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the device in, with or without the app's permission to open it. */
    public UsbDisplayDevice attach(boolean permitted) {
        attached = this;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return this;
    }

    public void detach() {
        shadowOf(usbManager()).removeUsbDevice(device);
        attached = null;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** One queued write to the OUT endpoint; whole packets are kept and answered. */
    synchronized void onHostData(byte[] data) {
        fromHost.write(data, 0, data.length);
        byte[] all = fromHost.toByteArray();
        int start = 0;
        while (all.length - start >= 16) {
            ByteBuffer header = ByteBuffer.wrap(all, start, 16);
            int length = header.getInt();
            header.getInt();
            int code = header.getInt();
            if (length < 16 || all.length - start < length) {
                break;
            }
            Packet packet = new Packet(MessageType.fromCode(code), Arrays.copyOfRange(all, start + 16, start + length));
            received.add(packet);
            start += length;
            if (packet.type == MessageType.SETR) {
                sendDeviceInfo();
            }
        }
        fromHost.reset();
        if (data.length > 0 && data.length % 512 == 0) {
            // The last USB packet was full, so the transfer goes on.
            fromHost.write(all, start, all.length - start);
        }
    }

    /** The SETV answer, laid out as MirrorController.handleDeviceInfo reads it. */
    public void sendDeviceInfo() {
        ByteBuffer info = ByteBuffer.allocate(316);
        info.putInt(mode).putInt(resolution).putInt(orientation);
        info.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 32));
        info.putInt((int) firmwareDate);
        info.put(Arrays.copyOf(updateUrl.getBytes(StandardCharsets.UTF_8), 256));
        info.putInt(verticalMode).putInt(autoRotate).putInt(fullMode);
        send(MessageType.SETV, info.array());
    }

    /** Sends a command whose payload is the given big-endian ints (none for STOP, PAUS, RESM). */
    public void send(MessageType type, int... values) {
        ByteBuffer payload = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            payload.putInt(value);
        }
        send(type, payload.array());
    }

    public synchronized void send(MessageType type, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(16 + payload.length);
        packet.putInt(16 + payload.length).putInt(sequence++).putInt(type.getCode()).putInt(0).put(payload);
        toHost.add(packet.array());
    }

    public int count(MessageType type) {
        int n = 0;
        for (Packet packet : received) {
            if (packet.type == type) {
                n++;
            }
        }
        return n;
    }

    /** The n-th packet (from 1) of this type that the device received, or null. */
    public Packet get(MessageType type, int n) {
        for (Packet packet : received) {
            if (packet.type == type && --n == 0) {
                return packet;
            }
        }
        return null;
    }
}
