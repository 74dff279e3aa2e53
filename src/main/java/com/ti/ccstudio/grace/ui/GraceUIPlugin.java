package com.ti.ccstudio.grace.ui;

import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The configuration UI plug-in: its icons, loaded from the class path once
 * each.
 */
public class GraceUIPlugin {
    private static final HashMap<String, Image> images = new HashMap<String, Image>();

    /**
     * @param path the plug-in relative path of an icon, such as "icons/elcl16/checkmark.gif"
     * @return the icon, or null if the plug-in has none at that path
     */
    public static synchronized Image getImage(String path) {
        Image image = images.get(path);
        if (image == null || image.isDisposed()) {
            InputStream in = GraceUIPlugin.class.getResourceAsStream("/" + path);
            if (in == null) {
                return null;
            }
            image = new Image(Display.getCurrent(), in);
            images.put(path, image);
        }
        return image;
    }
}
