package ti.targets.omf.elf;

import java.io.IOException;

import xdc.targets.omf.Elf;

/**
 * A 32-bit ELF file: a view over Elf with the section header fields as int.
 */
public class Elf32 {
    /** One section header, its fields 32 bits wide */
    public static class SectHeader {
        public int sh_flags;
        public int sh_addr;
        public int sh_size;
    }

    private Elf elf;

    public Elf32(String path) throws IOException {
        elf = new Elf(path);
    }

    public SectHeader[] getSectionHeaders() {
        Elf.SectHeader[] hdrs = elf.getSectionHeaders();
        SectHeader[] result = new SectHeader[hdrs.length];
        for (int i = 0; i < hdrs.length; i++) {
            result[i] = new SectHeader();
            result[i].sh_flags = (int) hdrs[i].sh_flags;
            result[i].sh_addr = (int) hdrs[i].sh_addr;
            result[i].sh_size = (int) hdrs[i].sh_size;
        }
        return result;
    }

    /**
     * @return the value of the named symbol, or -1 if the file has no such symbol
     */
    public long getSymbolValue(String name) {
        return elf.getSymbolValue(name);
    }
}
