/*
 * STAND-IN for the Eclipse workbench's shared images (see PlatformUI).
 */
package org.eclipse.ui;

import org.eclipse.swt.graphics.Image;

public interface ISharedImages {
    public static final String IMG_OBJS_ERROR_TSK = "IMG_OBJS_ERROR_TSK";

    public static final String IMG_OBJS_WARN_TSK = "IMG_OBJS_WARN_TSK";

    public Image getImage(String id);
}
