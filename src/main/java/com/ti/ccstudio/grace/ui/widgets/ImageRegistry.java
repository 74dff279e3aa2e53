package com.ti.ccstudio.grace.ui.widgets;

import java.util.HashMap;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images made from files, one per path, disposed with the registry.
 */
public class ImageRegistry {
    private final Display display;
    private final HashMap<String, Image> images = new HashMap<String, Image>();

    public ImageRegistry(Display display) {
        this.display = display;
    }

    /** @return the image of the file, or null if the file can't be read as an image */
    public synchronized Image createImage(String path) {
        Image image = images.get(path);
        if (image == null) {
            try {
                image = new Image(display, path);
            } catch (SWTException e) {
                return null;
            }
            images.put(path, image);
        }
        return image;
    }

    public synchronized void dispose() {
        for (Image image : images.values()) {
            image.dispose();
        }
        images.clear();
    }
}
