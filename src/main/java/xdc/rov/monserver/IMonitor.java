package xdc.rov.monserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to a target monitor. MemoryImage loads an implementation by
 * name ("Mon" + connection type) and talks to the monitor through its streams.
 */
public interface IMonitor {
    /** Open the connection; the address is the part of the connect name after the type */
    public void open(String address) throws Exception;

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public void close() throws IOException;
}
