package com.ti.dvt.server4.servers;

import com.ti.dvt.server4.ContentNode;

import xdc.rov.ICallStack;
import xdc.rov.IMemoryImage;
import xdc.rov.ISymbolTable;

/**
 * An object-viewer server: it decodes a program's objects from target memory.
 * The reader uses the one handed to it, else the first one found through
 * java.util.ServiceLoader.
 */
public interface IServer {
	/**
	 * Start for an executable, reading the target through the given symbols, memory and call stacks.
	 * Throws with the reason when the server can't start.
	 */
	public void startup(String executable, String xdcRoot, String xdcPath, String cpu,
			ISymbolTable symbols, IMemoryImage memory, ICallStack callStack) throws Exception;

	/** The modules, each a node with its tabs */
	public ContentNode[] getModuleList() throws Exception;

	/** The rows of one tab of one module */
	public ContentNode[] getModuleView(String modName, String tabName) throws Exception;

	/** Forget what was read from the target */
	public void clearCache();

	public void shutdown();
}
