/*
 * STAND-IN for the debugger's symbol manager: it gives the symbol file that a
 * debug session loaded (DebugSession registers it when it loads a program).
 */
package com.ti.dvt.symbolmanager;

import java.util.HashMap;

public class SymbolManager {
    /** The symbol files loaded on one CPU */
    public static class SymbolPackage {
        private final SymbolFile[] files;

        SymbolPackage(SymbolFile[] files) {
            this.files = files;
        }

        public SymbolFile[] getSymbolFiles() {
            return files;
        }
    }

    /** One loaded symbol file */
    public static class SymbolFile {
        private final String name;

        SymbolFile(String name) {
            this.name = name;
        }

        public String getSymbolFileName() {
            return name;
        }
    }

    private static final SymbolManager instance = new SymbolManager();
    private final HashMap<Object, SymbolPackage> packages = new HashMap<Object, SymbolPackage>();

    public static SymbolManager get() {
        return instance;
    }

    /** @return the symbols loaded on the CPU, or null if it has loaded none */
    public synchronized SymbolPackage getSymbolPackage(Object project, Object cpu) {
        return packages.get(cpu);
    }

    public synchronized void setSymbolFile(Object cpu, String path) {
        packages.put(cpu, new SymbolPackage(new SymbolFile[] {new SymbolFile(path)}));
    }
}
