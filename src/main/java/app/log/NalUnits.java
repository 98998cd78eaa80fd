package app.log;

public abstract class  NalUnits {
    public static boolean containsIdrFrame(byte[] data) {
        if (data == null || data.length < 5) {
            return false;
        }

        // Iterate through the NAL units in the data
        for (int i = 0; i < data.length - 3; i++) {
            // Check for the NAL unit start code (0x000001 or 0x00000001)
            if ((data[i] == 0x00 && data[i + 1] == 0x00 && (data[i + 2] == 0x01 || (data[i + 2] == 0x00 && data[i + 3] == 0x01)))) {
                // Skip the start code to get to the NAL unit type
                int startCodeLength = (data[i + 2] == 0x01) ? 3 : 4;
                i += startCodeLength;

                // Check if this NAL unit is an IDR frame
                if (i < data.length && isIdrNal(data[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isIdrNal(byte nalHeader) {
        // Extract the NAL unit type (nal_unit_type) from the first byte of the NAL header
        int nalUnitType = nalHeader & 0x1F;

        // Check if the NAL unit type corresponds to an IDR frame (type 5)
        return nalUnitType == 5;
    }
}
