/*
 * STAND-IN for the debugger grid view's API (the host view's types); only the
 * members that the object viewer calls.
 */
package com.ti.dvt.gridview.api;

import java.beans.PropertyChangeEvent;

/** Tells the grid to refresh; the event type is the property name */
public class GridChangeEvent extends PropertyChangeEvent {
    private static final long serialVersionUID = 1L;

    public GridChangeEvent(Object source, Node node, Object oldValue, Object newValue, String eventType) {
        super(source, eventType, oldValue, newValue);
    }
}
