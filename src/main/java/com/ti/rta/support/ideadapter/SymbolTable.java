package com.ti.rta.support.ideadapter;

import com.ti.dvt.ideadapter.IDECPU;

import xdc.rov.ISymbolTable;

/**
 * The symbols of the program loaded in a debug session.
 */
public class SymbolTable implements ISymbolTable {
	private IDECPU cpu;

	public SymbolTable(IDECPU cpu) {
		this.cpu = cpu;
	}

	public long getSymbolValue(String name) {
		return cpu.lookupSymbol(name);
	}
}
