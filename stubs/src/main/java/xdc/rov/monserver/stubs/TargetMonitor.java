/*
 * STAND-IN for a target device running the memory monitor. It serves the
 * memory held in a dump file (the format MemoryImage(String) reads) on a TCP
 * port of the loopback address, answering the monitor commands:
 *   r <hexaddr>,<hexlen>   the bytes of that range
 *   c <hexaddr>,<hexlen>   the CRC32 of those bytes, 4 bytes little-endian
 * Bytes outside the dump's sections read as 0. For a serial connection, bridge
 * a pty to it with socat: socat pty,link=<path>,raw,echo=0 tcp:127.0.0.1:<port>
 */
package xdc.rov.monserver.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.CRC32;

import xdc.rov.monserver.MemoryImage;

public class TargetMonitor implements Runnable {
    private final String dumpPath;
    private final ServerSocket server;

    /** Listen on the loopback address; port 0 picks a free one */
    public TargetMonitor(String dumpPath, int port) throws IOException {
        this.dumpPath = dumpPath;
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serve connections, one thread each, until close */
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "target monitor connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "US-ASCII"));
            OutputStream out = sock.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                String[] args = line.length() > 2 ? line.substring(2).split(",") : new String[0];
                if (args.length != 2) {
                    continue;
                }
                byte[] bytes = read(Long.parseLong(args[0].trim(), 16), Integer.parseInt(args[1].trim(), 16));
                if (line.startsWith("r ")) {
                    out.write(bytes);
                } else if (line.startsWith("c ")) {
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    long v = crc.getValue();
                    out.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
                }
                out.flush();
            }
        } catch (Exception e) {
            System.err.println("TargetMonitor: " + e);
        }
    }

    /** The target's memory, read anew from the dump at each command */
    private byte[] read(long addr, int length) throws Exception {
        MemoryImage image = new MemoryImage(dumpPath);
        try {
            int[] maus = new int[length];
            if (!image.readMaus(maus, addr, length)) {
                int[] one = new int[1];
                for (int i = 0; i < length; i++) {
                    boolean inside = image.getSections().contains(addr + i, 1);
                    maus[i] = inside && image.readMaus(one, addr + i, 1) ? one[0] : 0;
                }
            }
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) maus[i];
            }
            return bytes;
        } finally {
            image.close();
        }
    }

    /** Arguments: dump file, TCP port */
    public static void main(String[] args) throws Exception {
        TargetMonitor monitor = new TargetMonitor(args[0], Integer.parseInt(args[1]));
        System.out.println("Target monitor serving " + args[0] + " on 127.0.0.1:" + monitor.getPort());
        monitor.run();
    }
}
