/*
 * Looks up a symbol's address in the ELF file, reads that many bytes from the target through a
 * MemoryImage opened on the connect string, and prints them as hex bytes, as a little-endian value
 * of up to eight bytes, and as two checksums.
 */
package examples;

import xdc.rov.TargetDecoder;
import xdc.rov.TargetType;
import xdc.rov.monserver.MemoryImage;
import xdc.targets.omf.Elf;

/**
 * Reads a symbol's bytes from a live target through a monitor connection.
 * Arguments: ELF file, connect string (Net:127.0.0.1:PORT or Serial:PATH:BAUD),
 * symbol name, byte length.
 */
public class MonitorExample {
    public static void main(String[] args) throws Exception {
        Elf elf = new Elf(args[0]);
        long addr = elf.getSymbolValue(args[2]);
        int length = Integer.parseInt(args[3]);
        MemoryImage image = new MemoryImage(args[1], elf);

        int[] maus = new int[length];
        // A failed read is only reported; the array keeps its zeros and is printed anyway.
        if (!image.readMaus(maus, addr, length)) {
            System.out.println("read of " + args[2] + " failed");
        }
        TargetDecoder decoder = new TargetDecoder(TargetType.Endianess.LITTLE, 8);
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF keeps each byte to two hex digits.
            bytes.append(String.format("%02X ", maus[i] & 0xFF));
        }
        System.out.println(args[2] + " @ 0x" + Long.toHexString(addr) + ": " + bytes);
        System.out.println(args[2] + " as a little-endian value: 0x"
                + Long.toHexString(decoder.decodeMAUs(maus, 0, Math.min(length, 8), false)));
        System.out.println("checkSum:      0x" + Long.toHexString(image.checkSum(addr, length)));
        System.out.println("checkSumLocal: 0x" + Long.toHexString(image.checkSumLocal(addr, length)));
        image.close();
    }
}
