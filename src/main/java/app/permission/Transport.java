package app.permission;

import java.io.IOException;

public interface Transport {

    boolean write(byte[] data) throws IOException;

    boolean close();

    /** Reads into buffer; returns the number of bytes read, or -1 when nothing was read. */
    int read(byte[] buffer);
}
