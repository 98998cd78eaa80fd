/*
 * Frames payloads for the USB link and reads such frames back. buildPacket puts a 16-byte header
 * of four big-endian ints before the payload: total length, a running sequence number, the type's
 * code bytes and a flag word from encodeHeader. parseMessageType reads the type back from offset
 * 8. The static status and sequenceNumber are shared by all callers, and each built packet
 * advances the sequence, so packets should be built in sending order.
 */
package app.log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Protocol {

    /**
     * Sent as the flag word of every type whose label is empty, such as video and audio.
     */
    public static int status;
    /**
     * Goes up by one per built packet; past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    public static int sequenceNumber;

    /**
     * The Enum MessageType.
     */
    public enum MessageType {
        /**
         * Each header array is the big-endian form of that entry's code, so fromCode and
         * parseMessageType map values the same way.
         */
        UNK("", new byte[]{0, 0, 0, 0}, 0),
        VID("", new byte[]{0, 0, 0, 1}, 1),
        AUD("", new byte[]{0, 0, 0, 2}, 2),
        SETS("SETS", new byte[]{0, 0, 0, 3}, 3),
        SETR("SETR", new byte[]{0, 0, 0, 4}, 4),
        SETC("SETC", new byte[]{0, 0, 0, 5}, 5),
        SETF("SETF", new byte[]{0, 0, 0, 6}, 6),
        SETV("SETV", new byte[]{0, 0, 0, 7}, 7),
        DBG("", new byte[]{0, 0, 0, 8}, 8),
        STOP("STOP", new byte[]{0, 0, 0, 9}, 9),
        UPG("", new byte[]{0, 0, 0, 10}, 10),
        UPGI("", new byte[]{0, 0, 0, 11}, 11),
        PING("PING", new byte[]{0, 0, 0, 12}, 12),
        SINF("SINF", new byte[]{0, 0, 0, 13}, 13),
        LOCK("LOCK", new byte[]{0, 0, 0, 14}, 14),
        PAUS("PAUS", new byte[]{0, 0, 0, 15}, 15),
        RESM("RESM", new byte[]{0, 0, 0, 16}, 16),
        ;

        public String label;
        public byte[] header;
        public int code;

        private MessageType(String label, byte[] header, int code) {
            this.label = label;
            this.header = header;
            this.code = code;
        }

        public static MessageType[] allTypes() {
            return new MessageType[]{UNK, VID, AUD, SETS, SETR, SETC, SETF, SETV, DBG, STOP, UPG, UPGI, PING, SINF, LOCK, PAUS,
                    RESM};
        }

        /**
         * Types with an empty label carry the current status, SETR carries 1, and every other
         * labelled type carries 0.
         */
        public byte[] encodeHeader() {
            if(this.label.equals("")){
                return toBytes(status);
            }else if(this.label.equals("SETR")){
                return toBytes(1);
            }
            return toBytes(0);
        }
        public byte[] getHeader() {
            return header;
        }

        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }


        /**
         * A code with no match, such as 17, falls back to UNK rather than throwing.
         */
        public static MessageType fromCode(int code) {
            for (MessageType msgType : MessageType.values()) {
                if (msgType.getCode() == code) {
                    return msgType;
                }
            }
            return UNK;
        }
    }
    /**
     * Convert an int to an array the of 4 bytes that represents this int.
     *
     * @param i A 32 bit int
     * @return An array of 4 bytes that represent this int, most significant byte first.
     */
    public static byte[] toBytes(int i) {
        // Example: 258 gives {0, 0, 1, 2}, since the shifts by 24, 16, 8 and 0 put the highest
        // byte first and the cast keeps only the low 8 bits.
        byte[] result = new byte[4];
        for (int c = 0; c < 4; c++) {
            result[c] = (byte) (i >> (24 - c * 8));
        }
        return result;
    }

    // Reads a NUL-terminated UTF-8 string; empty if no terminator is found
    public static String readCString(byte[] data) {
        try {
            // A terminator at index 0 leaves this at 0 as well, so that case also yields an empty
            // string.
            int zeroIndex = 0;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 0) {
                    zeroIndex = i;
                    break;
                }
            }
            return new String(data, 0, zeroIndex, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Reads the first 4 bytes as an unsigned int, optionally with the byte order reversed
    public static long readUnsignedInt(byte[] data, boolean invert) {
        byte[] readableData = new byte[] {
                0, 0, 0, 0
        };
        // Needs at least 4 bytes. Without invert the read is little-endian and with invert it is
        // big-endian, so {1, 0, 0, 0} gives 1 or 16777216.
        if (!invert) {
            readableData[0] = data[0];
            readableData[1] = data[1];
            readableData[2] = data[2];
            readableData[3] = data[3];
        } else {
            readableData[0] = data[3];
            readableData[1] = data[2];
            readableData[2] = data[1];
            readableData[3] = data[0];
        }
        // The mask keeps all 32 bits as a positive long, so four 0xFF bytes give 4294967295, not
        // -1.
        return ByteBuffer.wrap(readableData).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    // Reads the first 4 bytes as a big-endian int
    public static int readBigEndianInt(byte[] bytes) {
        return ((bytes[3] & 0xFF)) | ((bytes[2] & 0xFF) << 8) | ((bytes[1] & 0xFF) << 16) | ((bytes[0] & 0xFF) << 24);
    }

    // JAVAレスポンスデータからデータタイプをチェックするメソッド
    public static Protocol.MessageType parseMessageType(byte[] readableData) {
        byte[] b = new byte[4];
        // The type word sits after the length and sequence words that buildPacket writes, so the
        // array needs at least 12 bytes.
        System.arraycopy(readableData, 8, b, 0, 4);
        for (Protocol.MessageType type : Protocol.MessageType.values()) {
            if (readBigEndianInt(type.getHeader()) == readBigEndianInt(b)) {
                return type;
            }
        }
        return Protocol.MessageType.UNK;
    }

    // 独自ヘッダーを付けるメソッド
    public static byte[] buildPacket(MessageType messageType, byte[] payload) {

        // The length counts the 16 header bytes plus the payload, so a 100-byte payload is
        // announced as 116.
        byte[] length = toBytes(16 + payload.length);
        byte[] identifier = toBytes(sequenceNumber);
        byte[] header = messageType.encodeHeader();
        sequenceNumber = sequenceNumber + 1;

        // Merge all part in one and then return it.
        return concat(length, identifier, messageType.getHeader(), header, payload);
    }

    /**
     * Quick way to concatenate several arrays
     *
     * @param arrays the arrays to concatenate
     * @return a concatenation of all the source arrays
     */
    public static byte[] concat(byte[]... arrays) {
        int size = 0;
        int offset = 0;
        for (int i = 0; i < arrays.length; i++) {
            size += arrays[i].length;
        }
        byte[] res = new byte[size];
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, res, offset, arrays[i].length);
            offset += arrays[i].length;
        }
        return res;
    }
}
