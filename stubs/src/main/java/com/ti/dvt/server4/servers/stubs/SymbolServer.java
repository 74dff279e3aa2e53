/*
 * STAND-IN for the object-viewer server, which decodes a program's objects
 * from target memory. This one takes the executable's data symbols as its
 * modules, each with one tab, and shows a module's memory as rows of 32-bit
 * little-endian words decoded with TargetDecoder, read at the module's symbol
 * through the controller's symbol table and memory image. Found through
 * java.util.ServiceLoader (META-INF/services).
 */
package com.ti.dvt.server4.servers.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.ti.dvt.server4.ContentNode;
import com.ti.dvt.server4.ContentProperty;
import com.ti.dvt.server4.ContentTab;
import com.ti.dvt.server4.servers.IServer;

import xdc.rov.ICallStack;
import xdc.rov.IMemoryImage;
import xdc.rov.ISymbolTable;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetType;
import xdc.targets.omf.Elf;

public class SymbolServer implements IServer {
    public static final String TAB = "Basic";

    private Map<String, Long> modules;
    private ISymbolTable symbols;
    private IMemoryImage memory;
    private final HashMap<String, ContentNode[]> cache = new HashMap<String, ContentNode[]>();
    private final TargetDecoder decoder = new TargetDecoder(TargetType.Endianess.LITTLE, 8);

    public void startup(String executable, String xdcRoot, String xdcPath, String cpu,
            ISymbolTable symbols, IMemoryImage memory, ICallStack callStack) throws Exception {
        this.modules = new Elf(executable).getDataSymbols();
        this.symbols = symbols;
        this.memory = memory;
    }

    public ContentNode[] getModuleList() {
        ArrayList<ContentNode> list = new ArrayList<ContentNode>();
        for (String name : modules.keySet()) {
            ContentNode module = new ContentNode();
            module.setDisplayName(name);
            module.setPropertyName(name);
            module.setTabs(new ContentTab[] {new ContentTab(TAB)});
            module.setChildren(new ContentNode[0]);
            list.add(module);
        }
        return list.toArray(new ContentNode[0]);
    }

    public synchronized ContentNode[] getModuleView(String modName, String tabName) throws Exception {
        ContentNode[] rows = cache.get(modName);
        if (rows != null) {
            return rows;
        }
        long addr = symbols.getSymbolValue(modName);
        if (addr == -1 || !modules.containsKey(modName)) {
            throw new Exception("No module named " + modName);
        }
        int size = (int) (long) modules.get(modName);
        int[] maus = new int[size];
        if (!memory.readMaus(maus, addr, size)) {
            throw new Exception("Target memory at 0x" + Long.toHexString(addr) + " can't be read.");
        }
        ArrayList<ContentNode> list = new ArrayList<ContentNode>();
        for (int off = 0; off < size; off += 4) {
            ContentNode row = new ContentNode();
            row.setDisplayName(modName + "[" + off / 4 + "]");
            row.setProperties(new ContentProperty[] {
                    property(modName, "address", "0x" + Long.toHexString(addr + off)),
                    property(modName, "value", "0x" + Long.toHexString(
                            decoder.decodeMAUs(maus, off, Math.min(4, size - off), false)))});
            list.add(row);
        }
        rows = list.toArray(new ContentNode[0]);
        cache.put(modName, rows);
        return rows;
    }

    private static ContentProperty property(String module, String name, String value) {
        ContentProperty p = new ContentProperty(module);
        p.setDisplayName(name);
        p.setPropertyName(name);
        p.value(value);
        return p;
    }

    public synchronized void clearCache() {
        cache.clear();
    }

    public void shutdown() {
        modules = null;
    }
}
