package com.ti.dvt.server4;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.ti.dvt.server4.servers.IServerReader;
import com.ti.dvt.server4.views.ModuleView;
import com.ti.dvt.server4.views.View;

/**
 * The views of a controller, one per module and tab. On a halt each view is
 * replaced by a new one that reads again; the old one stays at hand as the
 * layout and the previous data of the new one.
 */
public class ViewManager {
	private ROVController controller;
	private IServerReader reader;
	private HashMap<String, View> views = new HashMap<String, View>();
	private HashMap<String, View> layouts = new HashMap<String, View>();
	private HashSet<String> shown = new HashSet<String>();

	public ViewManager(ROVController controller, IServerReader reader) {
		this.controller = controller;
		this.reader = reader;
	}

	public synchronized View getView(ContentNode node, ContentTab tab) {
		String key = node.getDisplayName() + " " + tab.getDisplayName();
		View view = views.get(key);
		if (view == null) {
			view = new ModuleView(node.getDisplayName(), tab.getDisplayName(), null,
					layouts.get(key), reader, controller);
			views.put(key, view);
		}
		return view;
	}

	/** The target halted: every view reads again */
	public synchronized void onHalt() {
		for (Map.Entry<String, View> e : views.entrySet()) {
			View old = e.getValue();
			if (old.rootNodes != null) {
				layouts.put(e.getKey(), old);
			}
			e.setValue(new ModuleView(old.getModName(), old.getTabName(), null,
					layouts.get(e.getKey()), reader, controller));
		}
	}

	/** The view that was shown before the last halt, or null */
	public synchronized View getLayout(String modName, String tabName) {
		return layouts.get(modName + " " + tabName);
	}

	/** Mark the view "module tab" as shown */
	public synchronized void setFirstTime(String view) {
		shown.add(view);
	}

	/** Whether the view "module tab" has been shown */
	public synchronized boolean getFirstTime(String view) {
		return shown.contains(view);
	}
}
