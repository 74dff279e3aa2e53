/*
 * STAND-IN for the Eclipse workbench (see PlatformUI): only its shared images.
 */
package org.eclipse.ui;

public interface IWorkbench {
    public ISharedImages getSharedImages();
}
