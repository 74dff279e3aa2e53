package xdc.rov;

/**
 * The symbols of the program on a target.
 */
public interface ISymbolTable {
    /** @return the address of the named symbol, or -1 if there is none */
    public long getSymbolValue(String name);
}
