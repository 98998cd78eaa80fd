package app.permission;

import java.io.IOException;

public interface Transport {

    boolean write(byte[] data) throws IOException;

    boolean close();

    boolean read(byte[] buffer);
}
