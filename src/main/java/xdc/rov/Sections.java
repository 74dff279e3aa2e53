package xdc.rov;

import java.util.ArrayList;

/**
 * The valid address ranges of a target's memory.
 */
public class Sections {
    private ArrayList<long[]> ranges = new ArrayList<long[]>();

    /** Add the range [addr, addr + length) */
    public void addSection(long addr, long length) {
        ranges.add(new long[] {addr, length});
    }

    /** Whether [addr, addr + length) lies inside one range */
    public boolean contains(long addr, long length) {
        for (long[] r : ranges) {
            if (addr >= r[0] && addr + length <= r[0] + r[1]) {
                return true;
            }
        }
        return false;
    }
}
