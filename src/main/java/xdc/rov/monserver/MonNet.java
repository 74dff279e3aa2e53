/*
 * Opens a TCP socket to a host and port parsed from an "<IP>:<PORT>" string, and hands out that
 * socket's own streams as the monitor's byte channel. The socket field stays null until open
 * succeeds, so open must run before the stream getters or close.
 */
package xdc.rov.monserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MonNet implements IMonitor {
    private Socket port;

    public void open(String address) throws Exception {
        String machine_addr = "";
        Integer port_addr = 0;
        String[] tokens;
        try {
            tokens = address.split(":");
            machine_addr = tokens[0];
            port_addr = Integer.valueOf(tokens[1]);
        } catch (Exception e) {
            System.err.println("Error: connection name '" + address
                    + "' is not in the expected format <IP>:<PORT>");
            throw e;
        }

        try {
            this.port = new Socket(machine_addr, port_addr);
            return;
        } catch (Exception e) {
            System.err.println("Error: failed to connect to " + machine_addr + ":" + port_addr);
            throw e;
        }
    }
    public OutputStream getOutputStream() throws IOException {
        return this.port.getOutputStream();
    }
    public InputStream getInputStream() throws IOException {
        return this.port.getInputStream();
    }
    public void close() throws IOException {
        this.port.close();
    }
}
