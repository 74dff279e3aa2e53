package com.ti.dvt.server4;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

import com.ti.dvt.gridview.api.Node;

/**
 * A node of the object viewer's trees: a module on the left, a row of a view
 * on the right, with its children, tabs and property values.
 */
public class ContentNode extends Node {
	private ContentNode[] children;
	private ContentTab[] tabs;
	private ContentProperty[] properties;
	private Image icon;
	private Image nIcon;
	private RGB backgroundColor;
	private boolean expandAll;

	public ContentNode[] getChildren() {
		return children;
	}

	public void setChildren(ContentNode[] children) {
		this.children = children;
	}

	public ContentTab[] getTabs() {
		return tabs;
	}

	public void setTabs(ContentTab[] tabs) {
		this.tabs = tabs;
	}

	public ContentProperty[] getProperties() {
		return properties;
	}

	public void setProperties(ContentProperty[] properties) {
		this.properties = properties;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	/** The icon of the node when it is not selected */
	public void setNIcon(Image nIcon) {
		this.nIcon = nIcon;
	}

	public RGB getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(RGB color) {
		this.backgroundColor = color;
	}

	public boolean getExpandAll() {
		return expandAll;
	}

	public void setExpandAll(boolean expandAll) {
		this.expandAll = expandAll;
	}

	/**
	 * Follow a path of display names from this node downward.
	 *
	 * @param path the display names, this node's first
	 * @return the node at the end of the path, or null if the path leaves the tree
	 */
	public ContentNode findChild(List<String> path) {
		if (path.isEmpty() || !path.get(0).equals(getDisplayName())) {
			return null;
		}
		if (path.size() == 1) {
			return this;
		}
		if (children != null) {
			for (ContentNode child : children) {
				ContentNode found = child.findChild(path.subList(1, path.size()));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
