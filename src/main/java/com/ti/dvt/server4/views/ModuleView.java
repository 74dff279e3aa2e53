/*
 * Builds one tab's rows from the reader's result and marks values that differ from the previous
 * view's rows. Rows and properties are matched by position, not by name: for each index below the
 * shorter length, property j is compared with Objects.equals, then the children are compared the
 * same way. For example, with three old rows and two new ones only the first two pairs are
 * compared. applyLayout copies the expanded state in the same index order.
 */
package com.ti.dvt.server4.views;

import java.util.Objects;

import com.ti.dvt.server4.ContentNode;
import com.ti.dvt.server4.ContentProperty;
import com.ti.dvt.server4.ROVController;
import com.ti.dvt.server4.servers.IServerReader;

/**
 * One tab of one module: the rows the server decoded, greyed while the target
 * runs, with the values that changed since the previous view marked.
 */
public class ModuleView extends View {
	public ModuleView(String modName, String tabName, String tabType, View prevView,
			IServerReader reader, ROVController controller) {
		super(modName, tabName, tabType, prevView, reader, controller);
	}

	@Override
	ContentNode[] createNodeTree() {
		return getResult();
	}

	@Override
	void greyOutData() {
		if (rootNodes != null) {
			recursiveGreyOut();
		}
	}

	@Override
	void dataDifference() {
		if (rootNodes != null && prevView != null && prevView.rootNodes != null) {
			difference(prevView.rootNodes, rootNodes);
		}
	}

	private void difference(ContentNode[] old, ContentNode[] now) {
		if (old == null || now == null) {
			return;
		}
		for (int i = 0; i < Math.min(old.length, now.length); i++) {
			ContentProperty[] oldProps = old[i].getProperties();
			ContentProperty[] props = now[i].getProperties();
			for (int j = 0; props != null && oldProps != null && j < Math.min(oldProps.length, props.length); j++) {
				if (!Objects.equals(oldProps[j].getValue(), props[j].getValue())) {
					setPropertyChanged(props[j]);
				}
			}
			difference(old[i].getChildren(), now[i].getChildren());
		}
	}

	@Override
	public void applyLayout(View tmp) {
		if (tmp.rootNodes != null && rootNodes != null) {
			for (int i = 0; i < Math.min(tmp.rootNodes.length, rootNodes.length); i++) {
				copyExpandedState(tmp.rootNodes[i], rootNodes[i]);
			}
		}
	}
}
