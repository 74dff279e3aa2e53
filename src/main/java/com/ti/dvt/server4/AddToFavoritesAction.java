package com.ti.dvt.server4;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;

import com.ti.dvt.gridview.api.Node;

/**
 * Context-menu action: add the selected nodes to the favorites.
 */
public class AddToFavoritesAction extends Action {
	private ROVController controller;
	private ArrayList<Node[]> nodes;

	/** @param nodes the selected nodes, each as its path from the root */
	public AddToFavoritesAction(ROVController controller, ArrayList<Node[]> nodes) {
		super("Add to Favorites");
		this.controller = controller;
		this.nodes = nodes;
	}

	/** The display names of a node path; joined by "." they make its favorite key */
	static String[] displayNames(Node[] path) {
		ArrayList<String> names = new ArrayList<String>();
		for (Node n : path) {
			if (n != null) {
				names.add(n.getDisplayName());
			}
		}
		return names.toArray(new String[0]);
	}

	@Override
	public void run() {
		for (Node[] path : nodes) {
			String[] names = displayNames(path);
			controller.addToFavourite(path[path.length - 1], String.join(".", names), names);
		}
		controller.fireLHSRefresh();
	}
}
