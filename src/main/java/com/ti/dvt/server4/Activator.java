package com.ti.dvt.server4;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The object viewer plug-in: its settings and its icons.
 */
public class Activator {
	private static Activator plugin;

	private Settings settings = new Settings();

	public static synchronized Activator getDefault() {
		if (plugin == null) {
			plugin = new Activator();
		}
		return plugin;
	}

	public Settings getSettings() {
		return settings;
	}

	/**
	 * @param path the plug-in relative path of an icon, such as "icons/views/bookmark.gif"
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return ImageDescriptor.createFromURL(Activator.class.getResource("/" + path));
	}
}
