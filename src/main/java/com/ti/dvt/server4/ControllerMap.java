package com.ti.dvt.server4;

import java.util.HashMap;

/**
 * The controllers that are open, by index, so that a server reader can find
 * its controller; and the object viewer's debug log, printed when the system
 * property rov.debug is set.
 */
public class ControllerMap {
	private static final HashMap<Integer, ROVController> controllers = new HashMap<Integer, ROVController>();
	private static int nextIndex = 0;
	private static final boolean debug = System.getProperty("rov.debug") != null;
	private static final long start = System.currentTimeMillis();

	public static synchronized int addController(ROVController controller) {
		controllers.put(nextIndex, controller);
		return nextIndex++;
	}

	public static synchronized void removeController(int index) {
		controllers.remove(index);
	}

	public static synchronized ROVController getController(int index) {
		return controllers.get(index);
	}

	public static void debugPrint(String message) {
		if (debug) {
			System.out.println("ROV: " + message);
		}
	}

	/** Log a message with the milliseconds since the plug-in was loaded */
	public static void timestamp(String message) {
		debugPrint((System.currentTimeMillis() - start) + " ms: " + message);
	}
}
