package com.ti.rta.support.ideadapter;

import com.ti.dvt.ideadapter.IDECPU;

import xdc.rov.ICallStack;

/**
 * The call stacks of a debug session's target.
 */
public class CallStack implements ICallStack {
	private IDECPU cpu;

	public CallStack(IDECPU cpu) {
		this.cpu = cpu;
	}
}
