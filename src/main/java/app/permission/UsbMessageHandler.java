/*
 * Runs one background looper that turns each queued message into a framed packet and writes it to
 * the current USB connection, so packets are numbered and sent in posting order.
 */
package app.permission;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.log.Protocol;

public class UsbMessageHandler extends Handler {

    public UsbMessageHandler(Looper looper) {
        super(looper);
    }

    public static volatile UsbMessageHandler instance;

    /**
     * synchronized so concurrent first callers still create only one handler thread.
     */
    public static synchronized UsbMessageHandler getInstance() {
        if (instance == null) {
            HandlerThread handlerThread = new HandlerThread("UsbCommunicationHandleThread");
            handlerThread.start();
            instance = new UsbMessageHandler(handlerThread.getLooper());
        }
        return instance;
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int msgType = msg.what;
        byte[] msgData = (byte[]) msg.obj;
        byte[] packet = Protocol.buildPacket(Protocol.MessageType.fromCode(msgType), msgData);
        UsbConnectionManager.getInstance().write(packet);
    }
}
