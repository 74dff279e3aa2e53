package com.ti.rta.support.ideadapter;

import com.ti.dvt.ideadapter.IDECPU;

import xdc.rov.ICallStack;

/**
 * The call stacks of a debug session's target.
 */
public class CallStack implements ICallStack {
	public CallStack(IDECPU cpu) {
	}
}
