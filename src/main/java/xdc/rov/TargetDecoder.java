package xdc.rov;

/**
 * Decodes target values from MAU (minimum addressable unit) arrays.
 */
public class TargetDecoder {
    private TargetType.Endianess endianess;
    private int bitsPerMau;

    public TargetDecoder(TargetType.Endianess endianess, int bitsPerMau) {
        this.endianess = endianess;
        this.bitsPerMau = bitsPerMau;
    }

    /**
     * Join count MAUs, starting at offset, into one value in the target's byte order.
     * MAUs may hold sign-extended bytes, so each is masked to its width first.
     *
     * @param signed whether the value's top bit is a sign bit
     */
    public long decodeMAUs(int[] maus, int offset, int count, boolean signed) {
        long mask = (bitsPerMau >= 64) ? -1L : (1L << bitsPerMau) - 1;
        long value = 0;
        for (int i = 0; i < count; i++) {
            int idx = (endianess == TargetType.Endianess.BIG) ? offset + i : offset + count - 1 - i;
            value = (value << bitsPerMau) | (maus[idx] & mask);
        }
        int bits = count * bitsPerMau;
        if (signed && bits < 64 && (value & (1L << (bits - 1))) != 0) {
            value -= 1L << bits;
        }
        return value;
    }
}
