/*
 * STAND-IN for the debugger grid view's API (the host view's types); only the
 * members that the object viewer calls.
 */
package com.ti.dvt.gridview.api;

import java.beans.PropertyChangeListener;
import java.text.Format;

import org.eclipse.jface.viewers.ICellEditorValidator;

/** What the grid view asks of the provider of its rows and tabs */
public interface IPropertySupport {
    /** The data is not there yet; the percentage tells how far along it is */
    public static class DataNotAvailableException extends Exception {
        private static final long serialVersionUID = 1L;
        private int percentage = -1;

        public DataNotAvailableException(String message) {
            super(message);
        }

        public void setPercentage(int percentage) {
            this.percentage = percentage;
        }

        public int getPercentage() {
            return percentage;
        }
    }

    /** The data can't be read; the message is shown in its place */
    public static class ReadingErrorException extends Exception {
        private static final long serialVersionUID = 1L;

        public ReadingErrorException(String message) {
            super(message);
        }
    }

    public boolean addPropertyChangeListener(PropertyChangeListener listener);

    public boolean removePropertyChangeListener(PropertyChangeListener listener);

    public Node[] getParentNodes() throws DataNotAvailableException, ReadingErrorException;

    public Node getChildNode(Node node, int index) throws DataNotAvailableException;

    public Node[] getChildNodes(Node node) throws DataNotAvailableException;

    public int getNumOfChildNodes(Node node) throws DataNotAvailableException;

    public Tab[] getNodeTabs(Node node);

    public IPropertySupport getTabInterface(Node node, Tab tab);

    public int getNumOfNodeProperties(Node node) throws DataNotAvailableException;

    public Property getNodeProperty(Node node, int index) throws DataNotAvailableException;

    public Property[] getNodeProperties(Node node) throws DataNotAvailableException;

    public Object getPropertyValue(Node node, Property property)
            throws DataNotAvailableException, ReadingErrorException;

    public Format getPropertyFormat(Node node, Property property) throws DataNotAvailableException;

    public ICellEditorValidator getPropertyValidator(Node node, Property property)
            throws DataNotAvailableException;

    public void setPropertyFreeze(Node node, boolean freeze) throws DataNotAvailableException;

    public void setPropertyValue(Node node, Property property, Object value) throws DataNotAvailableException;

    public void freeze(boolean freeze);

    public void refresh();

    public void shutdown();

    public void beginRefresh();

    public void endRefresh();

    public ViewDisplaySetting getDisplaySettings();
}
