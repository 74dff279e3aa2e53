/*
 * STAND-IN for the debugger grid view's API (the host view's types); only the
 * members that the object viewer calls.
 */
package com.ti.dvt.gridview.api;

import org.eclipse.swt.graphics.RGB;

/** A cell of the grid: one property of a node */
public interface Property {
    public RGB getBackgroundColor();

    public void setForegroundColor(RGB color);
}
