/*
 * Loads a whole ELF file into memory and decodes it once, in the constructor, so the accessors can
 * be called in any order afterwards. The constructor checks the magic, picks the word size and
 * byte order from the identification bytes, and decodes every section header into a SectHeader. It
 * then reads each symbol table section, resolving names through the string table section that its
 * sh_link names. Symbols are kept by name in file order, and getSymbolValue and getDataSymbols
 * answer from that map.
 */
package xdc.targets.omf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an ELF file, 32 or 64 bit, in either byte order: its section headers
 * and the symbols of its symbol table.
 */
public class Elf {
    /** One section header, its fields widened to long */
    public static class SectHeader {
        public long sh_type;
        public long sh_flags;
        public long sh_addr;
        public long sh_offset;
        public long sh_size;
        /**
         * sh_link is a section index; for a symbol table it is the index of its string table.
         */
        public long sh_link;
        public long sh_entsize;
    }

    private static final int SHT_SYMTAB = 2;
    /**
     * A symbol's type is the low four bits of its st_info byte.
     */
    private static final int STT_OBJECT = 1;

    /**
     * Holds the whole file. Every read is absolute, so the buffer position never changes.
     */
    private ByteBuffer buf;
    private boolean is64;
    private SectHeader[] sectHdrs;
    /** symbol name to {value, size, info} */
    private LinkedHashMap<String, long[]> symbols = new LinkedHashMap<String, long[]>();

    public Elf(String path) throws IOException {
        buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
        // The magic is read before the byte order is set, so the buffer's default big-endian order
        // compares the four bytes in file order.
        if (buf.limit() < 52 || buf.getInt(0) != 0x7F454C46) {
            throw new IOException("'" + path + "' is not an ELF file");
        }
        // Identification byte 4 is the class: 2 means 64 bit, and any other value is read as 32
        // bit.
        is64 = buf.get(4) == 2;
        // Identification byte 5 is the data encoding: 2 is big endian, and any other value is read
        // as little endian.
        buf.order(buf.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        long shoff = is64 ? buf.getLong(0x28) : word(0x20);
        // Masking reads the 16-bit fields as unsigned, so 0xFFFF becomes 65535, not -1.
        int shentsize = buf.getShort(is64 ? 0x3A : 0x2E) & 0xFFFF;
        int shnum = buf.getShort(is64 ? 0x3C : 0x30) & 0xFFFF;

        sectHdrs = new SectHeader[shnum];
        for (int i = 0; i < shnum; i++) {
            // Entries are stepped by the header's own entry size rather than by a fixed size.
            int p = (int) shoff + i * shentsize;
            SectHeader h = new SectHeader();
            h.sh_type = word(p + 4);
            if (is64) {
                h.sh_flags = buf.getLong(p + 8);
                h.sh_addr = buf.getLong(p + 16);
                h.sh_offset = buf.getLong(p + 24);
                h.sh_size = buf.getLong(p + 32);
                // In the 64-bit layout, sh_link is a 4-byte field at 40, and sh_entsize follows
                // sh_info and sh_addralign at 56.
                h.sh_link = word(p + 40);
                h.sh_entsize = buf.getLong(p + 56);
            } else {
                h.sh_flags = word(p + 8);
                h.sh_addr = word(p + 12);
                h.sh_offset = word(p + 16);
                h.sh_size = word(p + 20);
                h.sh_link = word(p + 24);
                h.sh_entsize = word(p + 36);
            }
            sectHdrs[i] = h;
        }
        // A second pass is needed because sh_link may name a later section, so all headers must
        // exist first.
        for (int i = 0; i < shnum; i++) {
            if (sectHdrs[i].sh_type == SHT_SYMTAB) {
                readSymbols(sectHdrs[i], sectHdrs[(int) sectHdrs[i].sh_link]);
            }
        }
    }

    /**
     * Walks whole entries only: with sh_size 40 and entsize 16, entries start at +0 and +16, and a
     * third would end at 48, so it is skipped. The 64-bit layout puts st_info at 4, ahead of the
     * value and size; the 32-bit layout puts it at 12, after them. Empty names are dropped, and
     * the first symbol of a name wins.
     */
    private void readSymbols(SectHeader symtab, SectHeader strtab) {
        int entsize = (int) symtab.sh_entsize;
        for (long p = symtab.sh_offset; p + entsize <= symtab.sh_offset + symtab.sh_size; p += entsize) {
            int q = (int) p;
            String name = string(strtab.sh_offset + word(q));
            long value = is64 ? buf.getLong(q + 8) : word(q + 4);
            long size = is64 ? buf.getLong(q + 16) : word(q + 8);
            int info = buf.get(is64 ? q + 4 : q + 12) & 0xFF;
            if (name.length() > 0 && !symbols.containsKey(name)) {
                symbols.put(name, new long[] {value, size, info});
            }
        }
    }

    private long word(int pos) {
        // Reads four bytes as unsigned, so FF FF FF FF gives 4294967295 rather than -1.
        return buf.getInt(pos) & 0xFFFFFFFFL;
    }

    private String string(long pos) {
        StringBuilder sb = new StringBuilder();
        // Stops at a NUL or at the end of the buffer, mapping each byte to a char from 0 to 255.
        for (int p = (int) pos; p < buf.limit() && buf.get(p) != 0; p++) {
            sb.append((char) (buf.get(p) & 0xFF));
        }
        return sb.toString();
    }

    public SectHeader[] getSectionHeaders() {
        return sectHdrs;
    }

    /**
     * @return the value of the named symbol, or -1 if the file has no such symbol
     */
    public long getSymbolValue(String name) {
        long[] sym = symbols.get(name);
        return sym == null ? -1 : sym[0];
    }

    /**
     * @return the data objects (symbols of type STT_OBJECT with a size), name to byte size, in file order
     */
    public Map<String, Long> getDataSymbols() {
        LinkedHashMap<String, Long> data = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, long[]> e : symbols.entrySet()) {
            // An st_info of 0x11 has type 1 and is kept if its size is above zero.
            if ((e.getValue()[2] & 0xF) == STT_OBJECT && e.getValue()[1] > 0) {
                data.put(e.getKey(), e.getValue()[1]);
            }
        }
        return data;
    }
}
