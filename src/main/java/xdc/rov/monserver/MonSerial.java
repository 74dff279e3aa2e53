/*
 * Wraps a jssc serial port as a monitor channel. open parses "<PORT>[:<BAUDRATE>]", sets 8 data
 * bits, 1 stop bit and no parity, and then builds one input and one output stream. Both streams
 * are inner classes that read and write straight through the shared port field, so open must
 * finish before either is used. serialEvent, when invoked for received-character events, drains
 * the reported bytes and prints them as text.
 */
package xdc.rov.monserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class MonSerial implements IMonitor, SerialPortEventListener {
    private SerialPort port;
    private SerialInput input;
    private SerialOutput output;

    /**
     * Every write goes straight to the port without buffering; a port failure is logged and then
     * rethrown wrapped in an IOException.
     */
    class SerialOutput extends OutputStream {
        @Override
        public void write(int b)
        throws IOException {
            System.err.println("write 1 byte");
            try {
                port.writeInt(b);
            } catch (SerialPortException e) {
                errorMessage("SerialOutput.write", e);
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len)
        throws IOException {
            byte[] write_data = b;
            // The array is copied only when a subrange is asked for. For example, off 2 and len 3
            // on a 10-byte array sends bytes 2 to 4.
            if (off != 0 || len != b.length) {
                if (len == 0) return;
                write_data = Arrays.copyOfRange(b, off, off + len);
            }
            try {
                port.writeBytes(write_data);
            } catch (SerialPortException e) {
                errorMessage("SerialOutput.write[]", e);
                throw new IOException(e);
            }
        }
    }

    /**
     * read() blocks on a one-byte port read and masks it to 0..255. A port failure is logged and
     * returned as -1, which callers see as end of stream.
     */
    class SerialInput extends InputStream {
        @Override
        public int read() {
            try {
                return 0xFF & port.readBytes(1)[0];
            } catch (SerialPortException e) {
                errorMessage("SerialOutput.read", e);
                return -1;
            }
        }

        @Override
        public int read(byte b[], int off, int len) {
            if (len == 0) return 0;
            try {
                /* Block for the first byte, then take whatever else is already buffered */
                int first = read();
                if (first == -1) return -1;
                b[off] = (byte) first;
                len--;
                off++;

                // Returns 1 when nothing more is buffered or the caller wanted only one byte.
                int input_count = port.getInputBufferBytesCount();
                if (input_count == 0 || len == 0) return 1;
                // Takes the smaller of the remaining request and the buffered count. For example,
                // len 8 with 5 bytes buffered reads 1 + 5 = 6 bytes and returns 6.
                int n = (len < input_count) ? len : input_count;
                byte out[] = port.readBytes(n);
                System.arraycopy(out, 0, b, off, out.length);
                return 1 + out.length;
            } catch (SerialPortException e) {
                errorMessage("SerialOutput.read[]", e);
                return -1;
            }
        }
    }

    public void open(String address) throws Exception {
        String port_addr = "";
        int rate = 115200;
        String[] tokens;
        try {
            // "COM3:9600" gives port COM3 at 9600 baud, while "COM3" keeps the 115200 default. A
            // non-numeric rate throws, is reported, and is rethrown.
            tokens = address.split(":");
            port_addr = tokens[0];
            if (tokens.length > 1) rate = Integer.parseInt(tokens[1]);
        } catch (Exception e) {
            System.err.println("Error: COM port address '" + address
                    + "' is not in the expected format <PORT>:<BAUDRATE>");
            throw e;
        }

        try {
            this.port = new SerialPort(port_addr);
            port.openPort();
            // RTS and DTR are set. A failure is only logged, and the port stays open.
            if (!port.setParams(rate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE, true, true)) {
                System.err.println("Error setting serial port to: "
                        + rate + "baud, 8 bits, 1 stop, no parity");
            }
        } catch (SerialPortException e) {
            System.err.println("Error opening serial port " + port_addr + ": " + e);
            // The port is closed only if openPort got that far, so a failed open leaves no device
            // held.
            if (port.isOpened()) port.closePort();
            throw e;
        }

        // The streams exist only after a successful open; before that, the getters return null.
        this.input = new SerialInput();
        this.output = new SerialOutput();
    }

    public synchronized void serialEvent(SerialPortEvent serialPortEvent) {
        if (serialPortEvent.isRXCHAR()) {
            try {
                byte[] b = port.readBytes(serialPortEvent.getEventValue());
                if (b.length > 0) {
                    String str = new String(b);
                    System.err.println("serialEvent message: '" + str + "'");
                }
            } catch (SerialPortException e) {
                errorMessage("serialEvent", e);
            }
        }
    }

    private static void errorMessage(String where, Throwable e) {
        System.err.println("Error inside Serial." + where + "()");
        e.printStackTrace();
    }

    public OutputStream getOutputStream() throws IOException {
        return output;
    }
    public InputStream getInputStream() throws IOException {
        return input;
    }
    /**
     * SerialInput and SerialOutput keep the default InputStream and OutputStream close, which does
     * nothing, so closePort is what releases the device. Its failure is logged, not thrown.
     */
    public void close() throws IOException {
        input.close();
        output.close();
        try { port.closePort(); }
        catch (SerialPortException e) {
            errorMessage("MonSerial.close", e);
        }
    }
}
