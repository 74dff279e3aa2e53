package com.ti.dvt.server4;

import org.eclipse.swt.graphics.RGB;

/**
 * A favorite whose node is no longer in the tree: shown greyed, so that it
 * can be removed.
 */
public class InvalidContentNode extends ContentNode {
	private String keyName;

	/** @param path the display names of the favorite's path */
	public InvalidContentNode(String[] path) {
		keyName = String.join(".", path);
		setDisplayName(path[path.length - 1]);
		setPropertyName(keyName);
		setBackgroundColor(new RGB(211, 211, 211));
		setChildren(new ContentNode[0]);
	}

	/** The favorite's key */
	public String getKeyName() {
		return keyName;
	}
}
