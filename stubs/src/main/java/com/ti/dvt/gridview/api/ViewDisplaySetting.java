/*
 * STAND-IN for the debugger grid view's API (the host view's types); only the
 * members that the object viewer calls.
 */
package com.ti.dvt.gridview.api;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;

/** How the grid shows a provider's data; the provider overrides what it keeps */
public class ViewDisplaySetting {
    public enum DisplayCharacteristics { VIEW_TABS_ON_SELECT_MODE }

    private DisplayCharacteristics characteristics;
    private Property property;
    private Property value;

    public ViewDisplaySetting(DisplayCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /** The actions of the context menu over the selected node paths */
    public Action[] getContextMenuActions(ArrayList<Node[]> nodes) {
        return new Action[0];
    }

    public Object getLHSSelection() {
        return null;
    }

    public void setLHSSelection(Object selection) {
    }

    public Object getRHSSelection() {
        return null;
    }

    public void setRHSSelection(Object selection) {
    }

    /** The header of the property column */
    public void setProperty(Property property) {
        this.property = property;
    }

    /** The header of the value column */
    public void setValue(Property value) {
        this.value = value;
    }
}
