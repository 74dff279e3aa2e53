/*
 * STAND-IN for the Eclipse workbench (org.eclipse.ui.workbench), which needs a
 * running IDE: only the shared images, as blank 16x16 placeholders.
 */
package org.eclipse.ui;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public final class PlatformUI {
    private static final HashMap<String, Image> images = new HashMap<String, Image>();

    private static final IWorkbench workbench = () -> id -> {
        synchronized (images) {
            Image image = images.get(id);
            if (image == null || image.isDisposed()) {
                image = new Image(Display.getCurrent(), 16, 16);
                images.put(id, image);
            }
            return image;
        }
    };

    public static IWorkbench getWorkbench() {
        return workbench;
    }
}
