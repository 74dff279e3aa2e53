/*
 * STAND-IN for the debugger host's CPU interface (a debug session); only the
 * members that the object viewer calls. DebugSession beside it implements it.
 */
package com.ti.dvt.ideadapter;

public interface IDECPU {
    /** Receives the debugger's events; the ids are listed in DebugSession */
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
