package com.ti.dvt.server4;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;

import com.ti.dvt.gridview.api.Node;

/**
 * Context-menu action: remove the selected nodes from the favorites.
 */
public class RemoveFromFavoritesAction extends Action {
	private ROVController controller;
	private ArrayList<Node[]> nodes;

	/** @param nodes the selected nodes, each as its path from the root */
	public RemoveFromFavoritesAction(ROVController controller, ArrayList<Node[]> nodes) {
		super("Remove from Favorites");
		this.controller = controller;
		this.nodes = nodes;
	}

	@Override
	public void run() {
		for (Node[] path : nodes) {
			controller.removeFavourite(path[path.length - 1]);
		}
		controller.fireLHSRefresh();
	}
}
