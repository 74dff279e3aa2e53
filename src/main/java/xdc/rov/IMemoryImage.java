package xdc.rov;

/**
 * Target memory, as the object viewer reads it.
 */
public interface IMemoryImage {
    /**
     * Read a contiguous memory range into a MAU array.
     *
     * @param out_data array to receive MAUs
     * @param addr starting MAU address
     * @param length number of MAUs to read
     * @return true if successful
     */
    public boolean readMaus(int[] out_data, long addr, int length) throws Exception;
}
