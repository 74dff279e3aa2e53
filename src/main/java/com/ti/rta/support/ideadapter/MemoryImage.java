/*
 * Adapts a debug session's CPU to IMemoryImage; readMaus passes each request and its success
 * result straight to cpu.readMemory.
 */
package com.ti.rta.support.ideadapter;

import com.ti.dvt.ideadapter.IDECPU;

import xdc.rov.IMemoryImage;

/**
 * Target memory, read through a debug session.
 */
public class MemoryImage implements IMemoryImage {
	private IDECPU cpu;

	public MemoryImage(IDECPU cpu) {
		this.cpu = cpu;
	}

	public boolean readMaus(int[] out_data, long addr, int length) throws Exception {
		return cpu.readMemory(out_data, addr, length);
	}
}
