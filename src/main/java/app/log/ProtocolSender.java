/*
 * Posts media frames and screen details as Android messages to the single USB handler thread,
 * which frames and writes them. Each message carries the MessageType code in what, which the
 * handler maps back with fromCode, and the payload bytes in obj.
 */
package app.log;

import android.os.Handler;
import android.os.Message;

import app.log.Protocol.MessageType;
import app.permission.UsbMessageHandler;

public abstract class ProtocolSender {

    // Queues encoded frames on the USB handler thread
    public static void sendAudio(byte[] frames) {
        // The first getInstance call from any caller starts the handler thread.
        Handler handler = UsbMessageHandler.getInstance();
        Message msg = handler.obtainMessage();
        msg.what = MessageType.AUD.getCode();
        msg.obj = frames;
        // sendMessage only enqueues; framing and writing happen later on the handler thread, in
        // posting order.
        handler.sendMessage(msg);
    }

    public static void sendVideo(byte[] frames) {
        Handler handler = UsbMessageHandler.getInstance();
        Message msg = handler.obtainMessage();
        msg.what = MessageType.VID.getCode();
        msg.obj = frames;
        handler.sendMessage(msg);
    }

    // The fields go in the order BaseEncoder.sendHeaderData uses: rotation, then the two sizes
    public static void sendSystemInfo(int vw,int vh,int sw,int sh,int ro) {
        Handler handler = UsbMessageHandler.getInstance();
        byte[] rotation = Protocol.toBytes(ro);
        byte[] videoWidth = Protocol.toBytes(vw);
        byte[] videoHeight = Protocol.toBytes(vh);
        byte[] screenWidth = Protocol.toBytes(sw);
        byte[] screenHeight = Protocol.toBytes(sh);

        // Five 4-byte big-endian fields make a 20-byte payload: rotation, video width, video
        // height, screen width, screen height.
        byte[] result = new byte[rotation.length + videoWidth.length + videoHeight.length + screenWidth.length + screenHeight.length];
        int offset = 0;
        System.arraycopy(rotation, 0, result, offset, rotation.length);
        offset += rotation.length;
        System.arraycopy(videoWidth, 0, result, offset, videoWidth.length);
        offset += videoWidth.length;
        System.arraycopy(videoHeight, 0, result, offset, videoHeight.length);
        offset += videoHeight.length;
        System.arraycopy(screenWidth, 0, result, offset, screenWidth.length);
        offset += screenWidth.length;
        System.arraycopy(screenHeight, 0, result, offset, screenHeight.length);

        Message msg = handler.obtainMessage();
        msg.what = MessageType.SINF.getCode();
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
