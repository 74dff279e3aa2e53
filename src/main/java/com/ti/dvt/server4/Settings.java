package com.ti.dvt.server4;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.prefs.Preferences;

/**
 * The object viewer's settings that persist between sessions: the favorites,
 * the left and right selections, and the column and node caches.
 */
public class Settings {
	private final Preferences prefs = Preferences.userRoot().node("com/ti/dvt/server4");

	/** The favorites, key to the display names of the node's path; one per line, fields tab-separated */
	private synchronized LinkedHashMap<String, String[]> favorites() {
		LinkedHashMap<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (String line : prefs.get("favorites", "").split("\n")) {
			if (line.length() > 0) {
				String[] fields = line.split("\t", -1);
				String[] values = new String[fields.length - 1];
				System.arraycopy(fields, 1, values, 0, values.length);
				map.put(fields[0], values);
			}
		}
		return map;
	}

	private synchronized void putFavorites(LinkedHashMap<String, String[]> map) {
		StringBuilder sb = new StringBuilder();
		for (String key : map.keySet()) {
			sb.append(key);
			for (String v : map.get(key)) {
				sb.append('\t').append(v);
			}
			sb.append('\n');
		}
		prefs.put("favorites", sb.toString());
	}

	public String[] getAllFavoriteNodes() {
		return favorites().keySet().toArray(new String[0]);
	}

	/** @return the display names of the favorite's path, or null if the key is no favorite */
	public String[] findFavorite(String key) {
		return favorites().get(key);
	}

	public synchronized void addToFavorite(String key, String[] values) {
		LinkedHashMap<String, String[]> map = favorites();
		map.put(key, values);
		putFavorites(map);
	}

	public synchronized void removeFavorite(String key) {
		LinkedHashMap<String, String[]> map = favorites();
		map.remove(key);
		putFavorites(map);
	}

	private String[] getList(String key) {
		String value = prefs.get(key, null);
		return value == null ? null : value.split("\n", -1);
	}

	public String[] getLHSSelection() {
		return getList("lhsSelection");
	}

	public void setLHSSelection(String[] selection) {
		prefs.put("lhsSelection", String.join("\n", selection));
	}

	public String[] getRHSSelection() {
		return getList("rhsSelection");
	}

	public void setRHSSelection(String[] selection) {
		prefs.put("rhsSelection", String.join("\n", selection));
	}

	/** Whether the column widths of the view "module.tab" have been saved */
	public boolean containsViewinColumnCache(String view) {
		String[] views = getList("columnCache");
		return views != null && java.util.Arrays.asList(views).contains(view);
	}

	/** @return the tab names cached for the node, or null if it has none */
	public String[] retrieveCacheByNode(ContentNode node) {
		return getList("nodeCache." + node.getDisplayName());
	}

	/** Cache the node's current tab names */
	public void updateNode(ContentNode node) {
		ArrayList<String> names = new ArrayList<String>();
		for (ContentTab tab : node.getTabs()) {
			names.add(tab.getDisplayName());
		}
		prefs.put("nodeCache." + node.getDisplayName(), String.join("\n", names));
	}
}
