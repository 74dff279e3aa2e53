package com.ti.dvt.server4.servers;

/**
 * A request to an object-viewer server.
 */
public abstract class ServerRequest {
	/** The client that receives the answer, if any */
	public IServerReader.IServerClient client;

	/** The list of modules */
	public static class ModuleListRequest extends ServerRequest {
		public ModuleListRequest(IServerReader.IServerClient client) {
			this.client = client;
		}
	}

	/** One tab of one module */
	public static class ModuleRequest extends ServerRequest {
		public String modName;
		public String tabName;

		public ModuleRequest(IServerReader.IServerClient client, String modName, String tabName) {
			this.client = client;
			this.modName = modName;
			this.tabName = tabName;
		}

		public boolean equals(Object o) {
			if (!(o instanceof ModuleRequest)) {
				return false;
			}
			ModuleRequest r = (ModuleRequest) o;
			return r.client == client && r.modName.equals(modName) && r.tabName.equals(tabName);
		}

		public int hashCode() {
			return modName.hashCode() ^ tabName.hashCode();
		}
	}

	/** Forget what was read from the target: it has run since */
	public static class ClearCacheRequest extends ServerRequest {
	}

	/** Stop the server and its reader */
	public static class ShutDownRequest extends ServerRequest {
	}
}
