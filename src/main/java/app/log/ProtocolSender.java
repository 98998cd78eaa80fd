package app.log;

import android.os.Handler;
import android.os.Message;

import app.log.Protocol.MessageType;
import app.permission.UsbMessageHandler;

public abstract class ProtocolSender {

    // Queues encoded frames on the USB handler thread
    public static void sendAudio(byte[] frames) {
        Handler handler = UsbMessageHandler.getInstance();
        Message msg = handler.obtainMessage();
        msg.what = MessageType.AUD.getCode();
        msg.obj = frames;
        handler.sendMessage(msg);
    }

    public static void sendVideo(byte[] frames) {
        Handler handler = UsbMessageHandler.getInstance();
        Message msg = handler.obtainMessage();
        msg.what = MessageType.VID.getCode();
        msg.obj = frames;
        handler.sendMessage(msg);
    }

    public static void sendSystemInfo(int w,int h,int d,int r,int b) {
        Handler handler = UsbMessageHandler.getInstance();
        byte[] width = Protocol.toBytes(b);
        byte[] height = Protocol.toBytes(w);
        byte[] density = Protocol.toBytes(h);
        byte[] rotation = Protocol.toBytes(d);
        byte[] bitrate = Protocol.toBytes(r);

        byte[] result = new byte[width.length + height.length + density.length + rotation.length + bitrate.length];
        int offset = 0;
        System.arraycopy(width, 0, result, offset, width.length);
        offset += width.length;
        System.arraycopy(height, 0, result, offset, height.length);
        offset += height.length;
        System.arraycopy(density, 0, result, offset, density.length);
        offset += density.length;
        System.arraycopy(rotation, 0, result, offset, rotation.length);
        offset += rotation.length;
        System.arraycopy(bitrate, 0, result, offset, bitrate.length);

        Message msg = handler.obtainMessage();
        msg.what = MessageType.SINF.getCode();
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
