package com.ti.dvt.server4;

import com.ti.dvt.gridview.api.Tab;

/**
 * A tab of a module: one view of its objects.
 */
public class ContentTab extends Tab {
	public ContentTab(String displayName) {
		setDisplayName(displayName);
	}
}
