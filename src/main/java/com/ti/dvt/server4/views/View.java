package com.ti.dvt.server4.views;

import com.ti.dvt.gridview.api.IPropertySupport;
import com.ti.dvt.gridview.api.Node;
import com.ti.dvt.gridview.api.Property;
import com.ti.dvt.gridview.api.Tab;
import com.ti.dvt.gridview.api.ViewDisplaySetting;
import com.ti.dvt.server4.Activator;
import com.ti.dvt.server4.ContentNode;
import com.ti.dvt.server4.ContentProperty;
import com.ti.dvt.server4.ControllerMap;
import com.ti.dvt.server4.ROVController;
import com.ti.dvt.server4.Settings;
import com.ti.dvt.server4.ViewManager;
import com.ti.dvt.server4.servers.IServerReader;
import com.ti.dvt.server4.servers.ServerRequest;

import java.beans.PropertyChangeListener;
import java.text.Format;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.graphics.RGB;

public class View implements IPropertySupport, IServerReader.IServerClient {
	
	/**
	 * Name of module as it appears in the GUI
	 */
	String modName;
	
	/**
	 * The name of the tab as it appears in the GUI
	 */
	String tabName;
	
	/**
	 * The type of the tab
	 */
	String tabType;
	
	/**
	 * This view's parent view
	 */
	View prevView;

	/**
	 * The server thread that is processing requests for this view
	 */
	IServerReader reader;
	
	/**
	 * Array of ContentNode objects that are returned as rootnodes to the GUI
	 */
	public ContentNode[] rootNodes = null;
	
	/**
	 * Array returned by the OS server containing the data that this view needs
	 * to transform into rootNodes.  If it is null, the view needs to wait for
	 * the server to respond or needs to request data from the server.
	 */
	public ContentNode[] result = null;
	
	/**
	 * The exception string of the most recent server request
	 */
	private String exception = null;
	
	/**
	 * Red RGB color value
	 */
	RGB red = new RGB (255, 0, 0);
	
	/**
	 * Brown RGB color value
	 */
	RGB brown = new RGB(128,0,0);
	
	/**
	 * Grey RGB color value
	 */
	RGB grey = new RGB(211, 211, 211);
	
	/**
	 * Persistent global settings
	 */
	Settings settings;
	
	/**
	 * The ROVController object that manages this view
	 */
	ROVController controller;
	
	/**
	 * Manages all views and layouts
	 */
	ViewManager viewManager;
	
	/**
	 * Constructor for view
	 * @param modName name of module as it appears in GUI
	 */
	View(String modName, String tabName, String tabType, View prevView,
			IServerReader reader, ROVController controller) {	
		this.modName = modName;
		this.tabName = tabName;
		this.tabType = tabType;
		this.prevView = prevView;
		this.reader = reader;
		this.controller = controller;
		this.viewManager = controller.getViewManager();
		settings = Activator.getDefault().getSettings();
	}
	
	public String getModName() {
		return modName;
	}
	
	public void setModName(String modName) {
		this.modName = modName;
	}
	
	public String getTabName() {
		return tabName;
	}
	
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	
	public ROVController getController() {
		return controller;
	}
	
	public void setController(ROVController controller) {
		this.controller = controller;
		return;
	}
	
	public void initialize(){};
	
	/******************************************************
	 *  IPropertySupport Methods
	 *****************************************************/ 
	
	public boolean addPropertyChangeListener(PropertyChangeListener listener) {
		return false;
	}

	public Node getChildNode(Node node, int index)
			throws DataNotAvailableException {
		return ((ContentNode)node).getChildren()[index];
	}

	public Node[] getChildNodes(Node node) throws DataNotAvailableException {
		return ((ContentNode)node).getChildren();
	}

	public Node[] getParentNodes() throws ReadingErrorException {
		try {
			ControllerMap.debugPrint("View.getParentNodes - " + modName + " - " + tabName);
			ControllerMap.timestamp("View: Retrieving data.");
			String error = retrieveData();
			ControllerMap.timestamp("View: Done retrieving data.");
			
			// check if there was an error while retrieving data
			if (error != "") {
				ControllerMap.debugPrint("Throwing exception: " + error);
				throw new ReadingErrorException(error);
			}
			
			// mark this view as no longer the first time before refresh
			viewManager.setFirstTime(modName + " " + tabName);
			
			// check if the target is running or ROV is frozen
			if (controller.getTargetRunning() || controller.getRovFrozen()) {
				ControllerMap.debugPrint("View.getParentNodes - Target running, or ROV frozen, calling greyOutData.");
				greyOutData();
			}
			ControllerMap.debugPrint("View.getParentNodes - Calling dataDifference.");
			dataDifference();
			
			ControllerMap.timestamp("View: getParentNodes returning nodes.");
			return rootNodes;
		} catch (Exception e) {
			if (e.getClass() == ReadingErrorException.class)
				throw (ReadingErrorException)e;
			e.printStackTrace();
			throw new ReadingErrorException("ROV Controller caught" + 
					" exception while retrieving view: " + e.toString());
		}
	}

	public Tab[] getNodeTabs(Node node) {
		return null;
	}

	public IPropertySupport getTabInterface(Node node, Tab tab) {
		return null;
	}

	public Object getPropertyValue(Node node, Property property)
			throws DataNotAvailableException, ReadingErrorException {
		if (property instanceof ContentNode)
			return null;
		return ((ContentProperty)property).getValue();
	}

	public Format getPropertyFormat(Node node, Property property)
			throws DataNotAvailableException {
		return null;
	}

	public ICellEditorValidator getPropertyValidator(Node node, Property property)
			throws DataNotAvailableException {
		return null;
	}

	public int getNumOfChildNodes(Node node) throws DataNotAvailableException {
		if (((ContentNode)node).getChildren() != null)
			return ((ContentNode)node).getChildren().length;
		return 0;
	}

	public int getNumOfNodeProperties(Node node)
			throws DataNotAvailableException {
		if (node instanceof ContentNode) {
			if (((ContentNode)node).getProperties() != null)
				return ((ContentNode)node).getProperties().length;
			return 0;
		}
		if (node instanceof Property) {
			return 0;
		}
		return 0;
	}

	public Property getNodeProperty(Node node, int index)
			throws DataNotAvailableException {
		return getNodeProperties(node)[index];
	}

	public Property[] getNodeProperties(Node node)
			throws DataNotAvailableException {
		return ((ContentNode)node).getProperties();
	}

	public boolean removePropertyChangeListener(
			PropertyChangeListener listener) {
		return false;
	}

	public void setPropertyFreeze(Node node, boolean freeze)
			throws DataNotAvailableException {
		
	}

	public void setPropertyValue(Node node, Property property, Object newValue)
			throws DataNotAvailableException {
		
	}

	public void freeze(boolean freeze) {
		
	}

	/**
	 * This is the overall top-level retrieveData function that calls
	 * createNodeTree() when result != null and also calls applyLayout
	 */
	public String retrieveData() throws ReadingErrorException {
		// the node tree has already been created
		
		if (rootNodes != null) {
			if (rootNodes.length == 0)
				return "No data to display.";
			return "";
		}
		
		// if the ROV is frozen
		if (controller.getRovFrozen())
			return "ROV paused";
			
		// if the target is running, return that message
		if (controller.getTargetRunning())
			return "Target Running";
		
		// if result has an exception, return that exception
		if (getException() != null) {
			return "Received exception from ROV server:\n" + getException();
		}
		if (getResult() != null) {
			// otherwise create the node tree and return the empty string
			ControllerMap.debugPrint("Creating node tree");
			rootNodes = createNodeTree();
			if (rootNodes.length == 0)
				return "No data to display.";
			
			// check if the first time refreshing the view and resize columns
			// if necessary to the number of columns currently displayed
			
			if (!viewManager.getFirstTime(modName + " " + tabName) &&
					!settings.containsViewinColumnCache(modName + "." + tabName)) {
				controller.fireAutoFit();
			}
			
			// check if the view manager has stored a layout for this view
			// and apply it
			View tmp = viewManager.getLayout(modName, tabName);
			if (tmp != null)
				applyLayout(tmp);					
			return "";
		} else {
			// place request to server if result is null
			ControllerMap.debugPrint("View.retrieveData - Placing request");
			try {
				placeRequest();
			} catch (Exception e) {
				ControllerMap.debugPrint ("View.retrieveData - Caught exception while trying to place request.");
				e.printStackTrace();
				throw new ReadingErrorException(e.toString());
			}
		}
		return "Acquiring data...";
	}
	
	/**
	 * Places a new request in the server queue for this view by making a new
	 * ServerRequest.ModuleRequest object that wraps this view.
	 */
	private synchronized void placeRequest() {
		ServerRequest.ModuleRequest modRequest = new ServerRequest.ModuleRequest(this, modName, tabName);
		if (reader.getWorkFlag()) {
			if (reader.duplicateRequest(modRequest)) {
				ControllerMap.debugPrint("Duplicate request - server already working on request.");
				return;
			} else {
				ControllerMap.debugPrint("Setting abort flag due to overriding request.");
				controller.setAbortFlag();
			}
		}
		ControllerMap.debugPrint("View - Placing request...");
		reader.putRequest(modRequest);
	}

	/******************************************************
	 *  IServerClient Methods
	 *****************************************************/ 
	
	/**
	 * Stores the result of the last request
	 */
	public synchronized void putResult(ContentNode[] node) {
		result = node;
	}
	
	public synchronized ContentNode[] getResult() {
		return this.result;
	}
	
	/**
	 * Stores the exception of the last request
	 */
	public synchronized void putException(String exception) {
		this.exception = exception;
	}
	
	/**
	 * Returns the exception that was received from the last request
	 */
	private synchronized String getException() {
		return this.exception;
	}
	
	
	/******************************************************
	 *  View Helper Methods
	 *****************************************************/ 
	public ViewDisplaySetting getDisplaySettings() {
		return null;
	}
	
	
	/******************************************************
	 *  Placeholder Methods
	 *****************************************************/ 

	ContentNode[] createNodeTree() {
		return null;
	}
	
	public void shutdown() {
	
	}
	public void refresh() {
	
	}

	/*****************************************************
	 *  Debugging Methods
	 *****************************************************/
	public void printNodes(Node node, String tabs) {
		ControllerMap.debugPrint(tabs + node.getDisplayName());
		int numOfChildren = 0;
		try {
			numOfChildren = getNumOfChildNodes(node);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < numOfChildren; i++) {
			try {
				printNodes(getChildNode(node, i), tabs + "  ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void applyLayout(View tmp) {
		
	}
	
	void copyExpandedState(ContentNode old, ContentNode _new) {
		_new.setExpandAll(old.getExpandAll());		
		ContentNode[] oldkids = old.getChildren();
		ContentNode[] newkids = _new.getChildren();
		
		if (oldkids == null || newkids == null)
			return;
		
		if (oldkids.length != newkids.length)
			return;
		
		for (int i = 0; i < oldkids.length; i++)
			copyExpandedState(oldkids[i], newkids[i]);
	}
	
	public void beginRefresh() {
		
	}
	
	public void endRefresh() {
		
	}
	
	protected void setPropertyChanged(Property property) {
		if (property.getBackgroundColor() != null &&
				property.getBackgroundColor().equals(red))
			property.setForegroundColor(brown);
		else
			property.setForegroundColor(red);
	}
	
	public void recursiveGreyOut() {
		for (int i = 0; i < rootNodes.length; i++)
			greyOutNode(rootNodes[i]);
	}
	
	void greyOutNode(ContentNode node) {
		node.setBackgroundColor(grey);
		ContentProperty[] props = node.getProperties();
		if (props != null)
		for (int i = 0; i < props.length; i++) {
			props[i].setBackgroundColor(grey);
		}
		ContentNode[] kids = node.getChildren();
		if (kids == null)
			return;
		for (int i = 0; i< kids.length; i++)
			greyOutNode(kids[i]);
	}
	
	void greyOutData() {
		
	}
	
	void dataDifference() {
		
	}
}
