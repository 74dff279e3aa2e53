/*
 * STAND-IN for the Eclipse workbench's shared images (see PlatformUI).
 */
package org.eclipse.ui;

import org.eclipse.swt.graphics.Image;

public interface ISharedImages {
    public Image getImage(String id);
}
