/*
 * STAND-IN for the debugger grid view's API (the host view's types); only the
 * members that the object viewer calls.
 */
package com.ti.dvt.gridview.api;

/** A tab of the grid's right-hand side */
public class Tab {
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
