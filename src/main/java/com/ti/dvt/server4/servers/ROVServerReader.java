/*
 * Runs one worker loop that takes ServerRequests from a FIFO queue, starts the server before
 * handling the first non-shutdown request, and dispatches by request type. The queue, current and
 * server are guarded by this object's monitor, and putRequest wakes the waiting take. Each answer
 * goes to its client only after current is cleared, and then the controller refreshes the left or
 * right grid. A ShutDownRequest, a failed startup or an interrupt ends the loop.
 */
package com.ti.dvt.server4.servers;

import java.util.LinkedList;
import java.util.ServiceLoader;

import com.ti.dvt.server4.ContentNode;
import com.ti.dvt.server4.ControllerMap;
import com.ti.dvt.server4.ROVController;

/**
 * The thread between a controller and its object-viewer server: it takes
 * requests from a queue, starts the server for the executable at the first
 * one, hands each answer to the request's client, then makes the grid ask
 * again. A ShutDownRequest ends it.
 */
public class ROVServerReader implements Runnable, IServerReader {
	private final LinkedList<ServerRequest> queue = new LinkedList<ServerRequest>();
	/**
	 * The request taken from the queue and not yet finished, or null when idle; getWorkFlag and
	 * duplicateRequest read it.
	 */
	private ServerRequest current = null;
	private IServer server = null;
	/**
	 * Only the run thread reads and writes this, so it needs no lock.
	 */
	private boolean started = false;

	private int controllerIndex;
	private String executable;
	private String xdcRoot;
	private String xdcPath;
	private String cpu;

	public ROVServerReader(int controllerIndex, String executable, String xdcRoot, String xdcPath, String cpu) {
		this.controllerIndex = controllerIndex;
		this.executable = executable;
		this.xdcRoot = xdcRoot;
		this.xdcPath = xdcPath;
		this.cpu = cpu;
	}

	/** Use this server instead of the one found on the class path */
	public synchronized void setServer(IServer server) {
		this.server = server;
	}

	private synchronized IServer getServer() {
		if (server == null) {
			// Only the first provider is kept; if none is found, server stays null and startServer
			// reports the failure.
			server = ServiceLoader.load(IServer.class).findFirst().orElse(null);
		}
		return server;
	}

	public synchronized void putRequest(ServerRequest request) {
		queue.add(request);
		notifyAll();
	}

	public synchronized boolean getWorkFlag() {
		return current != null;
	}

	public synchronized boolean duplicateRequest(ServerRequest request) {
		// Only ModuleRequest defines equals (same client, module and tab); other request types
		// match only the same instance.
		return request.equals(current) || queue.contains(request);
	}

	private synchronized ServerRequest take() throws InterruptedException {
		// The loop rechecks after each wakeup, so a spurious wakeup cannot remove from an empty
		// queue.
		while (queue.isEmpty()) {
			wait();
		}
		current = queue.removeFirst();
		return current;
	}

	private synchronized boolean shuttingDown() {
		for (ServerRequest r : queue) {
			if (r instanceof ServerRequest.ShutDownRequest) {
				return true;
			}
		}
		return false;
	}

	public void run() {
		// Looked up once, so the controller must be registered in ControllerMap before this thread
		// starts.
		ROVController controller = ControllerMap.getController(controllerIndex);
		try {
			while (true) {
				ServerRequest request = take();
				if (request instanceof ServerRequest.ShutDownRequest) {
					if (started) {
						// Requests queued after the shutdown are never handled.
						server.shutdown();
					}
					return;
				}
				// A failed start ends the thread, and requests still in the queue are never
				// answered.
				if (!started && !startServer(controller)) {
					return;
				}
				if (request instanceof ServerRequest.ClearCacheRequest) {
					server.clearCache();
					synchronized (this) {
						current = null;
					}
				} else if (request instanceof ServerRequest.ModuleListRequest) {
					answer(request, null, null);
					// the grid asks again for what was answered
					controller.fireLHSRefresh();
				} else if (request instanceof ServerRequest.ModuleRequest) {
					ServerRequest.ModuleRequest req = (ServerRequest.ModuleRequest) request;
					answer(request, req.modName, req.tabName);
					controller.fireRHSRefresh();
				}
			}
		} catch (InterruptedException e) {
			ControllerMap.debugPrint("Server reader interrupted.");
		} finally {
			// Clears current on every exit path, so getWorkFlag reports idle once the thread has
			// ended.
			synchronized (this) {
				current = null;
			}
		}
	}

	/** Answer the module list (modName null) or one module's tab; the work is done before the client hears */
	private void answer(ServerRequest request, String modName, String tabName) {
		ContentNode[] result = null;
		String error = null;
		try {
			result = (modName == null) ? server.getModuleList() : server.getModuleView(modName, tabName);
		} catch (Exception e) {
			ControllerMap.debugPrint("Server exception: " + e);
			// Falls back to toString when the exception has no message.
			error = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
		synchronized (this) {
			// Cleared before the client is called, so a client that asks again from putResult is
			// not seen as a duplicate.
			current = null;
		}
		// A shutdown waiting in the queue makes the result be dropped.
		if (shuttingDown()) {
			return;
		}
		if (error == null) {
			request.client.putResult(result);
		} else {
			request.client.putException(error);
		}
	}

	private boolean startServer(ROVController controller) {
		controller.updateStartupProgress(40, "Starting ROV server for " + executable + " ...");
		try {
			IServer s = getServer();
			if (s == null) {
				throw new Exception("No ROV server was found.");
			}
			s.startup(executable, xdcRoot, xdcPath, cpu, controller.getSymbolTable(),
					controller.getMemoryReader(), controller.getCallStack());
		} catch (Exception e) {
			ControllerMap.debugPrint("ROV server failed to start: " + e);
			// Set before the refresh so that the left grid can show why startup failed.
			controller.startupFail = e.getMessage() != null ? e.getMessage() : e.toString();
			controller.fireLHSRefresh();
			return false;
		}
		started = true;
		controller.serverInitialized = true;
		controller.updateStartupProgress(70, "Reading the module list ...");
		return true;
	}
}
