/*
 * STAND-IN for a debugger's debug session (the host of the object viewer):
 * a CPU whose program's symbols come from an ELF file (xdc.targets.omf.Elf)
 * and whose memory is an xdc.rov.IMemoryImage, such as the monserver
 * MemoryImage on a dump file or a monitor connection. Connecting, loading,
 * running, halting and disconnecting fire the debugger's events.
 */
package com.ti.dvt.ideadapter;

import java.util.Vector;

import com.ti.dvt.symbolmanager.SymbolManager;

import xdc.rov.IMemoryImage;
import xdc.targets.omf.Elf;

public class DebugSession implements IDECPU {
    private final Vector<IIDECPUEventListener> listeners = new Vector<IIDECPUEventListener>();
    private final IMemoryImage memory;
    private final String cpu;
    private Elf program;
    private boolean connected;
    private boolean suspended = true;

    public DebugSession(String cpu, IMemoryImage memory) {
        this.cpu = cpu;
        this.memory = memory;
    }

    public void connect() {
        connected = true;
        fire(CPU_CONNECTED);
    }

    /** Load the program's symbols from an ELF file */
    public void loadProgram(String elfPath) throws Exception {
        fire(CPU_START_PROGRAM_LOADING);
        program = new Elf(elfPath);
        SymbolManager.get().setSymbolFile(this, elfPath);
        fire(SYMBOLS_LOADED);
        fire(CPU_PROGRAM_LOADED);
    }

    public void run() {
        suspended = false;
        fire(CPU_RUNNING);
    }

    public void halt() {
        suspended = true;
        fire(CPU_HALTED);
    }

    public void disconnect() {
        fire(CPU_DISCONNECTING);
        connected = false;
        fire(CPU_DISCONNECTED);
    }

    private void fire(int eventID) {
        for (IIDECPUEventListener l : new Vector<IIDECPUEventListener>(listeners)) {
            l.onIDECPUEvent(eventID);
        }
    }

    public void addEventListener(IIDECPUEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(IIDECPUEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isTargetConnected() {
        return connected;
    }

    public boolean isTargetSuspended() {
        return suspended;
    }

    public String getCPUSubFamily() {
        return cpu;
    }

    public long lookupSymbol(String name) {
        return program == null ? -1 : program.getSymbolValue(name);
    }

    public boolean readMemory(int[] out, long addr, int length) {
        try {
            return connected && memory.readMaus(out, addr, length);
        } catch (Exception e) {
            return false;
        }
    }
}
