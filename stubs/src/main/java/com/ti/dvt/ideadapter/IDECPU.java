/*
 * STAND-IN for the debugger host's CPU interface (a debug session); only the
 * members that the object viewer calls. DebugSession beside it implements it.
 */
package com.ti.dvt.ideadapter;

public interface IDECPU {
    /** The ids of the debugger's events */
    public static final int SYMBOLS_LOADED = 0;
    public static final int SYMBOLS_UNLOADED = 1;
    public static final int CPU_HALTED = 2;
    public static final int CPU_RUNNING = 3;
    public static final int CPU_BREAKPOINT_HIT = 4;
    public static final int CPU_CONNECTED = 5;
    public static final int CPU_DISCONNECTED = 6;
    public static final int CPU_RESET = 7;
    public static final int CPU_PROGRAM_LOADED = 8;
    public static final int CPU_RESTART = 9;
    public static final int CPU_START_PROGRAM_LOADING = 10;
    public static final int CPU_DISCONNECTING = 11;
    public static final int CPU_ON_MEMORY_UPDATE = 12;
    public static final int CPU_EXT_MEMORY_CHANGE = 13;
    public static final int CPU_ON_FATAL = 14;

    /** Receives the debugger's events */
    public interface IIDECPUEventListener {
        public void onIDECPUEvent(int eventID);
    }

    public void addEventListener(IIDECPUEventListener listener);

    public void removeEventListener(IIDECPUEventListener listener);

    public boolean isTargetConnected();

    public boolean isTargetSuspended();

    public String getCPUSubFamily();

    /** @return the address of the named symbol of the loaded program, or -1 */
    public long lookupSymbol(String name);

    /** Read length MAUs of target memory at addr into out; false if they can't be read */
    public boolean readMemory(int[] out, long addr, int length);
}
