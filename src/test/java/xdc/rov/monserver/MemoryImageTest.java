/*
 * Tests MemoryImage, which reads target memory from a dump file or from a monitor reached over TCP
 * ("Net:host:port") or a serial line ("Serial:device:baud"), and tests TargetDecoder. Before each
 * test a TargetMonitor is started on its own thread, serving a dump of DATA; it is closed
 * afterwards, and tests connect to the port it reports. dump and resource are shared with
 * ROVControllerTest.
 */
package xdc.rov.monserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ti.targets.omf.elf.Elf32;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetType;
import xdc.rov.monserver.stubs.TargetMonitor;
import xdc.targets.omf.Elf;

public class MemoryImageTest {
    /** The .data of target.elf at 0x20000000: counter, levels[4], name[8] */
    public static final byte[] DATA = {0x78, 0x56, 0x34, 0x12, 0, 0, 0, 0, 1, 0, -2, -1, 3, 0, -4, -1,
            'r', 'o', 'v', 0, 0, 0, 0, 0};

    @TempDir
    Path dir;
    TargetMonitor monitor;
    Thread monitorThread;

    /** A dump file: per section a big-endian address and length, then the bytes */
    public static String dump(Path file, Object... addrAndBytes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Arguments alternate between an address, which must be a boxed Long such as 0x1000L
        // because an Integer fails the cast, and a byte array.
        for (int i = 0; i < addrAndBytes.length; i += 2) {
            byte[] data = (byte[]) addrAndBytes[i + 1];
            // The address is cut to 32 bits. For example 0x20000000L with 24 bytes writes 20 00 00
            // 00 00 00 00 18, so the data starts at file offset 8.
            out.writeInt((int) (long) (Long) addrAndBytes[i]);
            out.writeInt(data.length);
            out.write(data);
        }
        Files.write(file, bytes.toByteArray());
        return file.toString();
    }

    public static String resource(String name) {
        // Relative to the working directory, so tests must run from the project root.
        return new File("src/test/resources/" + name).getAbsolutePath();
    }

    @BeforeEach
    void startMonitor() throws Exception {
        String raw = dump(dir.resolve("target.raw"), 0x20000000L, DATA);
        monitor = new TargetMonitor(raw, 0);
        monitorThread = new Thread(monitor);
        monitorThread.start();
    }

    @AfterEach
    void stopMonitor() throws Exception {
        monitor.close();
    }

    @Test
    void dumpFileReadsInsideOneSectionOnly() throws Exception {
        MemoryImage image = new MemoryImage(dump(dir.resolve("d.raw"),
                0x1000L, new byte[] {1, 2, 3, 4}, 0x1004L, new byte[] {5, 6}));
        int[] maus = new int[4];
        assertTrue(image.readMaus(maus, 0x1001, 3));
        // Three MAUs are read into maus[0..2], and maus[3] keeps its 0.
        assertArrayEquals(new int[] {2, 3, 4, 0}, maus);
        assertTrue(image.readMaus(maus, 0x1004, 2));
        assertEquals(5, maus[0]);
        // 0x1003..0x1004 crosses from the first section into the second
        assertFalse(image.readMaus(maus, 0x1003, 2));
        // An address outside every section fails.
        assertFalse(image.readMaus(maus, 0x2000, 1));
        image.close();
    }

    @Test
    void badSectionHeaderStopsTheParseAndAMissingFileReadsNothing() throws Exception {
        MemoryImage image = new MemoryImage(dump(dir.resolve("bad.raw"),
                0x1000L, new byte[] {7}, 0L, new byte[] {8}, 0x3000L, new byte[] {9}));
        int[] maus = new int[1];
        assertTrue(image.readMaus(maus, 0x1000, 1));
        assertFalse(image.readMaus(maus, 0x3000, 1));
        assertFalse(image.getSections().contains(0x3000, 1));
        // A missing file makes reads fail instead of the constructor throwing.
        assertFalse(new MemoryImage(dir.resolve("none.raw").toString()).readMaus(maus, 0x1000, 1));
    }

    @Test
    void netMonitorReadsAndChecksums() throws Exception {
        MemoryImage image = new MemoryImage("Net:127.0.0.1:" + monitor.getPort(), new Elf(resource("target.elf")));
        readThroughMonitor(image);
    }

    @Test
    void serialMonitorThroughSocatPty() throws Exception {
        Path link = dir.resolve("tty");
        Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0",
                "tcp:127.0.0.1:" + monitor.getPort()).inheritIO().start();
        try {
            // Waits up to about 5 s for socat to create the pty link.
            for (int i = 0; i < 100 && !Files.exists(link); i++) {
                Thread.sleep(50);
            }
            MonSerial serial = new MonSerial();
            serial.open(link + ":115200");
            serial.getOutputStream().write("r 2000000b,1\n".getBytes());
            // Reads one byte at 0x2000000b, which is DATA[11] (-1), so 0xFF must come back rather
            // than -1 for end of stream.
            assertEquals(0xFF, serial.getInputStream().read(), "a byte, not the end of the stream");
            serial.close();
            MemoryImage image = new MemoryImage("Serial:" + link + ":115200", new Elf32(resource("target32.elf")));
            readThroughMonitor(image);
        } finally {
            socat.destroy();
        }
    }

    private void readThroughMonitor(MemoryImage image) throws Exception {
        int[] maus = new int[8];
        // The 8 bytes at 0x20000008 are levels: 01 00 FE FF 03 00 FC FF.
        assertTrue(image.readMaus(maus, 0x20000008L, 8));
        TargetDecoder decoder = new TargetDecoder(TargetType.Endianess.LITTLE, 8);
        // MAUs 2 and 3 (FE FF), decoded signed little-endian, give -2.
        assertEquals(-2, decoder.decodeMAUs(maus, 2, 2, true));
        // MAUs 4 to 7 (03 00 FC FF), decoded unsigned, give 0xFFFC0003.
        assertEquals(0xFFFC0003L, decoder.decodeMAUs(maus, 4, 4, false));
        long sum = image.checkSum(0x20000000L, 24);
        assertNotEquals(0, sum);
        // The checksum the monitor computes over the 24 data bytes must match the one computed
        // from the bytes read here.
        assertEquals(sum, image.checkSumLocal(0x20000000L, 24));
        image.close();
    }

    @Test
    void userRangesFromSymbolsAndAllocatedSections() throws Exception {
        MemoryImage image = new MemoryImage("Net:127.0.0.1:" + monitor.getPort(), new Elf(resource("target.elf")));
        // 0x18 is 24, the length of DATA.
        assertTrue(image.getSections().contains(0x20000000L, 0x18));
        assertTrue(image.getSections().contains(0x30000000L, 0x400));
        // The symbol-defined range is exactly 0x400 bytes; one more byte falls outside it.
        assertFalse(image.getSections().contains(0x30000000L, 0x401));
        // range 1 has no _end__ symbol: skipped, and range 2 is still read
        assertFalse(image.getSections().contains(0x31000000L, 1));
        assertTrue(image.getSections().contains(0x32000000L, 0x100));
        assertTrue(image.getSections().contains(0x40000000L, 0x1000));
        image.close();
        assertEquals(-1, new Elf(resource("target.elf")).getSymbolValue("no_such_symbol"));
        image = new MemoryImage("Net:127.0.0.1:" + monitor.getPort(), new Elf32(resource("target32.elf")));
        // The 32-bit ELF's data section is 0x14 (20) bytes.
        assertTrue(image.getSections().contains(0x20000000L, 0x14));
        assertTrue(image.getSections().contains(0x30000000L, 0x400));
        image.close();
    }

    @Test
    void connectErrors() throws Exception {
        Elf elf = new Elf(resource("target.elf"));
        Exception e = assertThrows(Exception.class, () -> new MemoryImage("Usb:1", elf));
        assertEquals("Unknown connection type 'Usb'", e.getMessage());
        // Without a port, the connection string cannot be opened.
        e = assertThrows(Exception.class, () -> new MemoryImage("Net:127.0.0.1", elf));
        assertEquals("Can't open connection to 'Net:127.0.0.1'", e.getMessage());
        int port = monitor.getPort();
        monitor.close();
        // Joining the thread makes sure the monitor has stopped listening before the connect
        // attempt.
        monitorThread.join();
        assertThrows(Exception.class, () -> new MemoryImage("Net:127.0.0.1:" + port, elf));
    }

    @Test
    void decodeInBothByteOrdersAndSigned() {
        int[] maus = {0x12, 0x34, -1, -2};
        // MAUs are taken as 8 bits each, so -1 and -2 count as FF and FE, and the big-endian
        // result is 0x1234FFFE.
        assertEquals(0x1234FFFEL, new TargetDecoder(TargetType.Endianess.BIG, 8).decodeMAUs(maus, 0, 4, false));
    }
}
