package com.ti.dvt.server4.servers;

import com.ti.dvt.server4.ContentNode;

/**
 * A thread that passes requests to an object-viewer server and hands the
 * answers back to their clients.
 */
public interface IServerReader {
	/** Who asked: receives the answer to its request */
	public interface IServerClient {
		public void putResult(ContentNode[] result);

		public void putException(String exception);
	}

	/** Queue a request */
	public void putRequest(ServerRequest request);

	/** Whether a request is being worked on */
	public boolean getWorkFlag();

	/** Whether the same request is being worked on or waits in the queue */
	public boolean duplicateRequest(ServerRequest request);
}
