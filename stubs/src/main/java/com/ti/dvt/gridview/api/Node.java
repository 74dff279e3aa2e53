/*
 * STAND-IN for the debugger grid view's API (the host view's types); only the
 * members that the object viewer calls.
 */
package com.ti.dvt.gridview.api;

/** A row of the grid: a tree node */
public class Node {
    private String displayName;
    private String propertyName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
