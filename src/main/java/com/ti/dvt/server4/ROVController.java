/*
 * Connects a debug session's CPU events to a grid view of runtime objects. It serves a two-root
 * tree through the grid's property-support interface: a Favorites node and a node for the loaded
 * executable. initialize builds the symbol table, memory and call-stack readers, a ROVServerReader
 * and a ViewManager, then starts the reader on its own thread. getParentNodes queues one
 * module-list request and keeps throwing DataNotAvailableException with a percentage until
 * putResult or putException supplies the list or an error. The result, exception, abort and
 * running flags are kept behind synchronized accessors, and listeners are told to redraw the tree
 * (LHS) or the view (RHS) through GridChangeEvents.
 */
package com.ti.dvt.server4;

import com.ti.dvt.gridview.api.GridChangeEvent;
import com.ti.dvt.gridview.api.IPropertySupport;
import com.ti.dvt.gridview.api.Node;
import com.ti.dvt.gridview.api.Property;
import com.ti.dvt.gridview.api.Tab;
import com.ti.dvt.gridview.api.ViewDisplaySetting;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.server4.servers.IServer;
import com.ti.dvt.server4.servers.IServerReader;
import com.ti.dvt.server4.servers.ROVServerReader;
import com.ti.dvt.server4.servers.ServerRequest;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.rta.support.ideadapter.CallStack;
import com.ti.rta.support.ideadapter.MemoryImage;
import com.ti.rta.support.ideadapter.SymbolTable;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.Format;
import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.graphics.Image;

import xdc.rov.ICallStack;
import xdc.rov.IMemoryImage;
import xdc.rov.ISymbolTable;

public class ROVController implements IPropertySupport, IServerReader.IServerClient, IDECPU.IIDECPUEventListener{
	
	public static final long serialVersionUID = 2;
	/**
	 * Null until initialize gets past all of its checks, and null again after reset or shutdown;
	 * getParentNodes and the CPU event handler treat null as "no server running".
	 */
	ROVServerReader reader = null;
	Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	private boolean targetRunning = false;
	private boolean rovFrozen = false;

	/**
	 * Set when the target runs and by reset and shutdown; cleared on halt and at the end of
	 * initialize.
	 */
	private Boolean abortFlag = false;
	/**
	 * Built once per session by getParentNodes: index 0 is the Favorites root and index 1 the
	 * executable root. It stays null until the module list arrives and after reset.
	 */
	private ContentNode [] moduleTree = null;

	private ContentNode [] result = null;
	private String exception = null;

	/**
	 * Ensures only one module-list request is queued per session; reset clears it so the next
	 * session asks again.
	 */
	private boolean parentsRequested = false;
	/**
	 * Milliseconds at which the module-list request was queued; zero means no request is pending,
	 * which disables the 30-second long-wait message.
	 */
	private long requestTime = 0;
	
	private IDECPU device;

	private String execName;
	private String fullExecName;
	
	/**
	 * Only ever set to false in the code shown; while it is false, halt and running events are
	 * ignored.
	 */
	public boolean serverInitialized = false;
	/**
	 * When non-null, getParentNodes reports it as a startup failure instead of polling.
	 */
	public String startupFail = null;
	public boolean programLoading = false;
	public boolean targetConnected = false;
	
	/**
	 * Progress shown by the next DataNotAvailableException thrown while the module list is
	 * pending.
	 */
	private int startupPercent;
	private String startupMessage;

	/**
	 * Stays -1 until ControllerMap.addController assigns an index in initialize.
	 */
	private int controllerIndex = -1;
	private static Image execIcon = Activator.getImageDescriptor("icons/views/program_obj.gif").createImage();
	private static Image favIcon = Activator.getImageDescriptor("icons/views/bookmark.gif").createImage();

	private String xdcRoot;
	private String xdcPath;

	/**
	 * Empty means the tool paths are usable; any other text blocks initialize and is thrown by
	 * getParentNodes.
	 */
	private String badXdcRoot="";
	private ViewDisplaySetting setting;
	private SymbolTable symTab;
	private CallStack callStack;
	private MemoryImage memReader;
	
	private ViewManager viewManager;
	
	private Settings settings;
	
	/**
	 * Property names that mark the two tree roots; the context menu checks the first element of a
	 * selected path against favoritesNode.
	 */
	public static String execNode = "EXECUTABLENODE";
	public static String favoritesNode = "FAVORITESNODE";
	
	/**
	 * A null devObj leaves device unset and registers no listener. The null-session message can be
	 * overwritten by verifyPaths below if the paths are also bad.
	 */
	public ROVController(Object devObj, String xdcRt, String xdcPth)
	{
		ControllerMap.timestamp("Beginning of ROVController constructor.");

		if (devObj == null)
		{
			badXdcRoot = "ROV was passed a null debug session.";
		}
		else
		{
			device = (IDECPU) devObj;
			device.addEventListener(this);
		}
		settings = Activator.getDefault().getSettings();
		
		this.xdcRoot = xdcRt;
		this.xdcPath = xdcPth;
		// Runs after the null check, so a path problem replaces the null-session message.
		verifyPaths();

		ControllerMap.debugPrint("XDCROOT = " + xdcRt);
		ControllerMap.debugPrint("XDCPATH = " + xdcPth);
		
		// Display settings for the grid. The context menu offers add or remove favorite actions
		// depending on which selected leaves are already stored in Settings.
		setting = new ViewDisplaySetting(ViewDisplaySetting.DisplayCharacteristics.VIEW_TABS_ON_SELECT_MODE)
		{
			@Override
			public Action[] getContextMenuActions(ArrayList<Node[]> nodes)
			{
				// Counts the selected paths that could be added and those that could be removed;
				// paths ending in a node with children count toward neither.
				int numAddableNode = 0;
				int numRemovedNode = 0;
				int len = nodes.size();
				for (int nIdx = 0; nIdx < len; nIdx++)
				{					
					Node []aNode = nodes.get(nIdx);
					// Only leaves can be favorites, so a path whose last element is a ContentNode
					// with children is skipped.
					if ( (aNode[aNode.length-1] instanceof ContentNode)
							&& (((ContentNode)aNode[aNode.length-1]).getChildren() != null)
							&& (((ContentNode)aNode[aNode.length-1]).getChildren().length != 0) )
					{
						continue;
					}
					
					if((nodes.size() == 1) && (aNode[0].getPropertyName() == favoritesNode))
					{
						// cannot add Root favorites, but can remove it
						numRemovedNode++;
						continue;
					}
					// The favorite key joins non-null display names with dots, e.g. a path
					// [app.out, ModA, inst0] gives "app.out.ModA.inst0".
					StringBuffer keyBuffer = new StringBuffer();
					
					for (int i = 0; i < aNode.length; i++) {
						if (aNode[i] != null) {
							keyBuffer.append(aNode[i].getDisplayName());
							if (i != (aNode.length - 1))
								keyBuffer.append(".");
						}
					}					
					if (settings.findFavorite(keyBuffer.toString()) == null )
					{
						numAddableNode++;
					}
					else
					{
						numRemovedNode++;
					}
				}

				// A mixed selection gets both actions; a selection with nothing to add or remove
				// gets an empty array.
				if ((numAddableNode != 0) && (numRemovedNode != 0))
				{
					return new Action[] { new AddToFavoritesAction(ROVController.this, nodes), new RemoveFromFavoritesAction(ROVController.this, nodes) };
				}
				else if (numAddableNode != 0)
				{
					return new Action[] { new AddToFavoritesAction(ROVController.this, nodes) };
				}
				else if (numRemovedNode != 0)
				{
					return new Action[] { new RemoveFromFavoritesAction(ROVController.this, nodes) };
				}
				
				return new Action[0];
			}

			@Override
			public Object getLHSSelection()
			{
				// LHS and RHS selections are kept in Settings as String arrays; the setters ignore
				// any other type.
				return settings.getLHSSelection();
			}

			@Override
			public void setLHSSelection(Object obj)
			{
				if (obj instanceof String[])
				{
					settings.setLHSSelection((String[]) obj);
				}
			}

			@Override
			public Object getRHSSelection()
			{
				return settings.getRHSSelection();
			}

			@Override
			public void setRHSSelection(Object obj)
			{
				if (obj instanceof String[])
				{
					settings.setRHSSelection((String[]) obj);
				}
			}

		};

		// Column descriptors for the Property and Value columns. execName is still null at this
		// point, since only initialize assigns it.
		ContentProperty nodeProperty = new ContentProperty(execName);
		nodeProperty.setDisplayName("Property");
		nodeProperty.setPropertyName("Property");
		nodeProperty.value("Property");
		nodeProperty.setWidth(0);

		ContentProperty nodevalue = new ContentProperty(execName);
		nodevalue.setDisplayName("Value");
		nodevalue.setPropertyName("Value");
		nodevalue.value("Value");
		nodevalue.setWidth(0);

		setting.setProperty(nodeProperty);
		setting.setValue(nodevalue);
		
		ControllerMap.timestamp("End of ROVController constructor.");
	}

	/**
	 * Only registers the event listener. settings, the display setting and the paths stay null,
	 * and badXdcRoot keeps its empty default.
	 */
	public ROVController(Object devObj)
	{
		ControllerMap.timestamp("Beginning of ROVController constructor.");

		device = (IDECPU) devObj;
		device.addEventListener(this);
		
		ControllerMap.timestamp("End of ROVController constructor.");
	}
	
	/**
	 * Normalises a null xdcPath to "" and records why xdcRoot is unusable (null, empty or not an
	 * existing file). It never clears an earlier message; reset empties badXdcRoot before calling
	 * it.
	 */
	private void verifyPaths()
	{
		if (xdcPath == null)
		{
			xdcPath = "";
		}

		if ((xdcRoot == null) || (xdcRoot.equals("")))
		{
			badXdcRoot = "The path to the XDC tools has not been set.";
		}
		else
		{
			File xdcRootFile = new File(xdcRoot);
			if (!xdcRootFile.exists())
			{
				badXdcRoot = "The specified path to the XDC tools \"" + xdcRoot + "\" does not exist.";
			}
		}
	}
	
	/**
	 * Requires initialize to have created the reader first.
	 */
	public void setServer(IServer server)
	{
		reader.setServer(server);
	}
	
    /**
     * Returns early, leaving reader null, when the paths are bad, no symbol file is loaded, or the
     * target is disconnected. getParentNodes then explains which case applies.
     */
    public void initialize()
    {
    	ControllerMap.timestamp("Beginning of ROVController.initialize");
    	
    	ControllerMap.debugPrint("===== Initialize has been called ========");
    	
    	if (!badXdcRoot.equals(""))
    	{	
    		return;
    	}
    	
    	if (SymbolManager.get().getSymbolPackage(null, device) == null)
		{
			ControllerMap.debugPrint("No program loaded (no symbol package / symbol files), returning from initialize.");
			return;
		}

    	if (SymbolManager.get().getSymbolPackage(null, device).getSymbolFiles().length == 0)
    	{
    		ControllerMap.debugPrint("No program loaded (no symbol package / symbol files), returning from initialize.");
    		return;
    	}
    	
		targetConnected = device.isTargetConnected();
		
		if (!targetConnected)
		{
			return;
		}

		// Only the first symbol file of the package is used as the executable.
		fullExecName = SymbolManager.get().getSymbolPackage(null, device).getSymbolFiles()[0].getSymbolFileName();
		ControllerMap.debugPrint("Filename = " +fullExecName);

		// Takes the base name after the last separator of either kind, e.g. "/work/Debug/app.out"
		// gives "app.out". With no separator, max is -1 and the whole name is kept.
		int split = Math.max(fullExecName.lastIndexOf('\\'), fullExecName.lastIndexOf('/'));
		execName = fullExecName.substring(split + 1);

    	// Registered before the reader is built, because the reader receives this index.
    	controllerIndex = ControllerMap.addController(this);
		
    	symTab = new SymbolTable(device);
    	memReader = new MemoryImage(device);
    	callStack = new CallStack(device);
    	
		ControllerMap.timestamp("ROVController.initialize creating new ROVServerReader instance.");		

    	ControllerMap.debugPrint("CPU = " + device.getCPUSubFamily());
    	reader = new ROVServerReader(controllerIndex, fullExecName, xdcRoot, xdcPath, device.getCPUSubFamily());

		viewManager = new ViewManager(this, reader);
		
		ControllerMap.timestamp("ROVController.initialize calling start on ROVServerReader thread.");				
    	// The reader runs on its own thread; work reaches it only through putRequest.
    	Thread t = new Thread(reader);
    	t.setName("ROV Server Reader Thread");
    	t.start();
    	
    	ControllerMap.debugPrint("Server Reader started.");
    	
    	// reset sets the abort flag, so it is cleared here once a new server is running.
    	clearAbortFlag();
    }
    
	/**
	 * Polled by the grid. The first call queues the module-list request and throws 20% progress.
	 * Later calls throw the server's error, build and return the tree once the result arrives, or
	 * throw the current progress. After the tree exists, only the favorites are refreshed.
	 */
	public Node[] getParentNodes() throws DataNotAvailableException, ReadingErrorException 
	{
		Node [] ret = null;

		ControllerMap.debugPrint("ROVController - Inside getParentNodes...");
		
		if (!badXdcRoot.equals(""))
		{
			throw(new ReadingErrorException(badXdcRoot));
		}

		// Without a reader, the reasons are reported in priority order: loading in progress, then
		// target disconnected, then no symbols.
		if ( (reader == null) )
		{
			targetConnected = device.isTargetConnected();
			
			if (programLoading)
			{
				throw(new ReadingErrorException("Waiting for program to finish loading..."));
			}
			
			if (!targetConnected)
			{
				throw(new ReadingErrorException("Target is not connected."));
			}
			
			throw(new ReadingErrorException("No program or symbols loaded."));
		}
		
		if (startupFail != null)
		{
			throw(new ReadingErrorException("ROV failed to start.\n\n" + startupFail + "\n\n" +
					"To correct path issues:\n" +
					"For CCS projects, go to the project properties, look under " +
					"CCS Build->RTSC->Products and Repositories, and ensure that " +
					"all required products and repositories are checked. Or, to " +
					"set the default path settings for all applications built outside of " +
					"CCS, go to Window->Preferences...->CCS->RTSC->Products and Respositories. " +
					"Finally, close and re-open ROV (make sure ROV is closed in all " +
					"perspectives). In older versions of CCS, you will have to " +
					"terminate and relaunch the debug session for the changes to take effect."));
		}
		
		if (moduleTree == null)
		{
			if (!parentsRequested)
			{
				ControllerMap.debugPrint("Placing new module list request");
				
				// Set before queueing so that later polls fall through to the result checks
				// instead of queueing again.
				parentsRequested = true;
				ServerRequest.ModuleListRequest req = new ServerRequest.ModuleListRequest(this);
				reader.putRequest(req);
				requestTime = System.currentTimeMillis();
				
				startupMessage ="Creating XDC Shell ...";
				startupPercent=20;
				DataNotAvailableException ex = new DataNotAvailableException(startupMessage);
				ex.setPercentage(startupPercent);
				ControllerMap.debugPrint("===== Setting percentage to 10% =======");
				throw(ex);
			}
			else if (getException() != null)
			{
				ControllerMap.debugPrint("Controller received exception from server.");
				throw(new ReadingErrorException("Received exception from ROV server:\n" + getException()));
			}
			else if (getResult() != null)
			{
				requestTime = 0;
				
				ControllerMap.debugPrint("Module list received, parsing...");
				
				// Favorites
				ContentNode favoritesNode = new ContentNode();
				favoritesNode.setDisplayName("Favorites");
				favoritesNode.setPropertyName(ROVController.favoritesNode);
				favoritesNode.setIcon(favIcon);
				favoritesNode.setNIcon(favIcon);
				
				// moduleTree is still null here, so getFavourites adds nothing and this first list
				// is empty; later calls fill it in.
				ContentNode[] childrenAccordingToSettings = getFavourites();
				favoritesNode.setChildren(childrenAccordingToSettings);
				
				// Executable Files
				ContentNode executableFilesNode = new ContentNode();
				executableFilesNode.setDisplayName(execName);
				executableFilesNode.setPropertyName(execNode);
				executableFilesNode.setIcon(execIcon);
				executableFilesNode.setNIcon(execIcon);
				
				executableFilesNode.setChildren(getResult());
				
				moduleTree = new ContentNode[2];
				moduleTree[0]= favoritesNode;
				moduleTree[1]= executableFilesNode;
				
				ret = moduleTree;

				ControllerMap.debugPrint("======== Printing nodes... ========");
				for(int i=0;i<moduleTree.length;i++)
				{
					printNodes(moduleTree[i], "");
				}

				ControllerMap.debugPrint("Returning module tree in ROVController.getParentNodes: " + System.currentTimeMillis());
				
				// Both panes are redrawn once the tree exists.
				fireRHSRefresh();
				fireLHSRefresh();
			}
			else
			{
				ControllerMap.debugPrint("ROVController - Updating startup exception.");
				// After 30000 ms without a result, the message switches to the long-parse hint at
				// 30%. Before that, the last message from here or from updateStartupProgress is
				// rethrown.
				if ( (requestTime != 0) && (System.currentTimeMillis() - requestTime) > 30000)
				{
					// If ROV has been waiting for this list for more than 30 seconds:
					String sanitizeExecName = fullExecName.replaceAll("(/Debug)|(/Release)", "");
					String runtimeOutputName = sanitizeExecName.replaceAll(".out$", "");
                    
					StringBuffer msg= new StringBuffer();
					msg.append("Parsing DWARF data ...\n");
					msg.append("If this process takes too long, you can cancel this ROV session, create a new empty file ");
					msg.append(runtimeOutputName);
					msg.append(".rov.json, and restart ROV. For a");
					msg.append(" detailed explanation of this feature, see");
					msg.append(" http://rtsc.eclipseprojects.io/docs-tip/Runtime_Object_Viewer");
					msg.append("#Retrieving_constructed_objects.");

					startupMessage =msg.toString();
					startupPercent=30;
				}
				
				DataNotAvailableException ex = new DataNotAvailableException(startupMessage);
				ex.setPercentage(startupPercent);
				throw(ex);
			}
		}
		else
		{
			ControllerMap.debugPrint("Module Tree complete, returning tree");
			// Favorites are rebuilt on every call so that additions and removals in Settings
			// appear in the tree.
			moduleTree[0].setChildren(getFavourites());
			ret = moduleTree;
		}
		
		return ret;
		
	}
	
	/**
	 * Resolves each stored favorite path against the tree roots, keeping the lookup from the last
	 * root. An unresolved non-empty path becomes a greyed InvalidContentNode, and an empty path is
	 * dropped from Settings. Nothing is added while moduleTree is null.
	 */
	public ContentNode[] getFavourites()
	{
		String[]  nodes = settings.getAllFavoriteNodes();
		
		ArrayList<ContentNode> favourites = new ArrayList<ContentNode>();
		
		for(String key : nodes)
		{
			String[]  fav = settings.findFavorite(key);
			ArrayList<String> path = new ArrayList<String>();
			for(String name: fav)
			{
				path.add(name);
			}
			if(moduleTree != null)
			{
				ContentNode favoriteNode = null;
				for(ContentNode child : moduleTree)
				{
					favoriteNode=child.findChild(path);
					
				}
				if(favoriteNode == null)
				{
					if(fav.length > 0)
					{
						favoriteNode = getGreyOutContentNode(fav);
					}
					else
					{
					    settings.removeFavorite(key);
					}
				}
				if (favoriteNode != null)
					favourites.add(favoriteNode);
			}
			
		}
		return favourites.toArray(new ContentNode[0]);
	}
	
	//this is called by Remove from Favorite action from context menu
	public void removeFavourite(Node n )
	{
		// if "null" removed, remove "null"
		if(n instanceof InvalidContentNode )
		{
			settings.removeFavorite(((InvalidContentNode)n).getKeyName());
			return;
		}
		
		// Removes every stored key whose path resolves to this exact node instance (identity
		// comparison), so duplicate keys for one node all go. moduleTree must already be built.
		String[]  nodes = settings.getAllFavoriteNodes();
		for(String key : nodes)
		{
			String[]  fav = settings.findFavorite(key);
			
			ArrayList<String> path = new ArrayList<String>();
			for(String name: fav)
			{
				path.add(name);
			}
            
			ContentNode favoriteNode = null;
			for(ContentNode child : moduleTree)
			{
				ContentNode ret = child.findChild(path);
				if(ret != null)
				{
					favoriteNode = ret;
				}
			}
			if(favoriteNode != null)
			{
				if( favoriteNode == n)
				{
					settings.removeFavorite(key);
				}
			}
		}
		
		
	}
	
	
	// Used by Add from Favorite action from context menu
	public void addToFavourite(Node n, String key,String [] values )
	{
		// if not already in favorite, add it
		boolean found = false;
		// Scans the stored favorites for one that resolves to the same node instance; the key is
		// stored only if none does. moduleTree must already be built.
		String[]  nodes = settings.getAllFavoriteNodes();
		for(String k : nodes)
		{
			String[]  fav = settings.findFavorite(k);
			
			ArrayList<String> path = new ArrayList<String>();
			for(String name: fav)
			{
				path.add(name);
			}
            
			ContentNode favoriteNode = null;
			for(ContentNode child : moduleTree)
			{
				ContentNode ret = child.findChild(path);
				if(ret != null)
				{
					favoriteNode = ret;
				}
			}
			if(favoriteNode != null)
			{
				if( favoriteNode == n)
				{
					found = true;
					break;
				}
				
			}
		}
		
		if(!found)
		{
			settings.addToFavorite(key, values);
			return ;
		}
		
	}
	

	// NULL favorites
	private ContentNode getGreyOutContentNode(String[] f)
	{
		return new InvalidContentNode(f);
	}
	
	/**
	 * Views are supplied by the ViewManager, which is null before initialize and after reset; null
	 * is returned then.
	 */
	public IPropertySupport getTabInterface(Node n, Tab t) 
	{
		ControllerMap.debugPrint("ROVController.getTabInterface " + n.getDisplayName() + " - " + t.getDisplayName());	
		
		if (viewManager != null)
			return viewManager.getView((ContentNode)n, (ContentTab)t);
		
		return null;
	}

	/**
	 * Assumes n is a ContentNode with non-null children, and i must be a valid index into them.
	 */
	public Node getChildNode(Node n, int i) throws DataNotAvailableException 
	{
		return ((ContentNode)n).getChildren()[i];
	}

	public Node[] getChildNodes(Node n) throws DataNotAvailableException {
		return ((ContentNode)n).getChildren();
	}

	/**
	 * The node-property methods return null or 0; the data is exposed through tabs instead.
	 */
	public Property[] getNodeProperties(Node n) throws DataNotAvailableException {
		return null;
	}

	public Property getNodeProperty(Node n, int index)
			throws DataNotAvailableException {
		return null;
	}

	/**
	 * When the node has tabs and Settings holds a cache entry for it, updateNode runs first, and
	 * the tabs are read again afterwards.
	 */
	public Tab[] getNodeTabs(Node n) 
	{
		ContentNode node = (ContentNode)n;
		Tab[] tabs= node.getTabs();
		if(tabs != null && tabs.length!=0){
		if(settings.retrieveCacheByNode(node)!=null)
		{
			settings.updateNode(node);
		}
		}

		return node.getTabs();
	}
	
	/**
	 * Lifecycle events (symbols, connect, program load, disconnect) are always handled. Halt and
	 * running events are handled only once serverInitialized is true.
	 */
	public void onIDECPUEvent(int eventID)
	{	
		printEvent(eventID);
		
		switch (eventID)
		{
			case IDECPU.SYMBOLS_LOADED:
				// Symbols loaded while the target is disconnected only redraw the tree, so that
				// getParentNodes can report the disconnected state.
				if (!device.isTargetConnected())
				{
					ControllerMap.debugPrint("Received SYMBOLS_LOADED, but target is not connected.");
					targetConnected = false;
					fireLHSRefresh();
					return;
				}
				
				// reset shuts down the old server before initialize starts a new one for the new
				// symbols.
				reset();
				initialize();
				fireLHSRefresh();
				
				break;
				
			case IDECPU.SYMBOLS_UNLOADED:
				break;
			
			case IDECPU.CPU_CONNECTED:
				targetConnected = true;
				
				if (reader != null)
				{
					ControllerMap.debugPrint("Server is non-null, ignoring CPU_CONNECTED\n");
					break;
				}
				
			    initialize();
			    fireLHSRefresh();
				break;
				
			case IDECPU.CPU_PROGRAM_LOADED:
				// Cleared before the other checks so getParentNodes stops reporting a load in
				// progress even if no server is started.
				programLoading = false;
				
				if (reader != null)
				{
					ControllerMap.debugPrint("Server is non-null, ignoring PROGRAM_LOADED\n");
					break;
				}
				
				if (!device.isTargetConnected())
				{
					ControllerMap.debugPrint("Device is not connected, ignoring PROGRAM_LOADED\n");
					break;
				}
				
			    initialize();
			    fireLHSRefresh();
				break;
				
			case IDECPU.CPU_DISCONNECTING:
				ControllerMap.debugPrint("CPU Disconnecting, shutting down ROV.");
				targetConnected = false;
				reset();
				fireLHSRefresh();
				break;
				
			case IDECPU.CPU_START_PROGRAM_LOADING:
				// reset clears programLoading, so the flag must be set after it.
				reset();
				programLoading = true;
				fireLHSRefresh();
				break;
				
			default:
				if (!serverInitialized)
				{
					ControllerMap.debugPrint("Server not yet initialized...");
					break;
				}
				
				switch (eventID)
				{
				    case IDECPU.CPU_HALTED:
				    	ControllerMap.debugPrint("Received CPU Halted event.");
				    	
				    	// While frozen, only the flags are updated; the views are not told about
				    	// the halt and no cache clear is queued.
				    	if (rovFrozen)
				    	{
				    		setTargetRunning(false);
							clearAbortFlag();
							break;
				    	}
				    	
						setTargetRunning(false);
						clearAbortFlag();
						viewManager.onHalt();
						
						// The server's cache is cleared on each halt so the next reads come from
						// the stopped target.
						ServerRequest.ClearCacheRequest cacheClear = new ServerRequest.ClearCacheRequest();
				    	reader.putRequest(cacheClear);
				    	
				    	ControllerMap.debugPrint("Firing GUI refresh");
				    	fireRHSRefresh();
						break;
						
				    case IDECPU.CPU_RUNNING:
				    	ControllerMap.debugPrint("Received CPU Running event.");
				    	
				    	if (rovFrozen)
				    	{
				    		setTargetRunning(true);
							setAbortFlag();
							break;
				    	}
				    	
						setTargetRunning(true);
						setAbortFlag();

				    	fireRHSRefresh();
						break;
						
				    default:
				    	break;
				}
		}
	}
	
	/**
	 * Simulates a run then a halt, which clears the server cache and redraws. While frozen, or
	 * before serverInitialized is set, both events change nothing visible.
	 */
	public void refresh() 
	{
		ControllerMap.debugPrint("ROVController - Received refresh command.");
		
		ControllerMap.debugPrint("ROVController.refresh: Firing CPU_RUNNING.");		
		onIDECPUEvent(IDECPU.CPU_RUNNING);
		
		ControllerMap.debugPrint("ROVController.refresh: Firing CPU_HALTED.");
		onIDECPUEvent(IDECPU.CPU_HALTED);
	}
	
	public void beginRefresh() {
	}
	
	public void endRefresh() {
	}

	public ViewDisplaySetting getDisplaySettings(){
		return this.setting;
	}
	
	public boolean addPropertyChangeListener(PropertyChangeListener pcl) 
	{
		ControllerMap.debugPrint("ROVController - Adding controller listener");
		this.listeners.add(pcl);
		return true;
	}
	
	/**
	 * A node with null children counts as having zero.
	 */
	public int getNumOfChildNodes(Node n) throws DataNotAvailableException {
		Node [] nodes = getChildNodes(n);
		
		return (nodes == null) ? 0 : nodes.length;
	}

	public int getNumOfNodeProperties(Node n)
			throws DataNotAvailableException {
		return 0;
	}

	public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
		return this.listeners.remove(pcl);
	}

	public Format getPropertyFormat(Node n, Property p)
			throws DataNotAvailableException {
		return null;
	}

	public void setPropertyFreeze(Node n, boolean bValue)
			throws DataNotAvailableException {
	}

	public void setPropertyValue(Node n, Property p, Object obj)
			throws DataNotAvailableException 
			{
			}

	public Object getPropertyValue(Node n, Property p) throws DataNotAvailableException, ReadingErrorException 
	{
		return null;
	}
	
	public ICellEditorValidator getPropertyValidator(Node n, Property p) 
			throws DataNotAvailableException {
		return null;
	}
	public void refreshTab(String tabKey, String tabName) {
	}
	
	/**
	 * The result and exception pairs are the hand-off from the server side to getParentNodes; both
	 * are cleared by reset.
	 */
	public synchronized void putResult(ContentNode [] res)
	{
		result = res;
	}
	
	private synchronized ContentNode [] getResult()
	{
		return result;
	}
	
	public synchronized void putException(String ex)
	{
		exception = ex;
	}
	
	private synchronized String getException()
	{
		return exception;
	}
	
	public synchronized void setTargetRunning(Boolean b)
	{
		targetRunning = b;
	}
	
	/**
	 * A set flag always means running. Otherwise the device is asked, and any state other than
	 * suspended counts as running.
	 */
	public synchronized Boolean getTargetRunning()
	{
		if(targetRunning)
		{
			return true;
		}
		else
		{
			if(device.isTargetSuspended())
			{	
				return false;
			}
			else
			{
				return true;
			}			
		}
	}


	/**
	 * Unfreezing runs refresh to catch up on the missed halt; freezing only redraws the view.
	 */
	public void freeze(boolean freeze)
	{
		ControllerMap.debugPrint("ROVController - freeze called: " + freeze);
		rovFrozen = freeze;
		
		if (!freeze)
		{
			refresh();
		}
		else
		{
			fireRHSRefresh();
		}
		
		
	}
	
	public Boolean getRovFrozen()
	{
		return rovFrozen;
	}
	
	/**
	 * Each fire method sends a GridChangeEvent whose property name ("grid_lhs_refresh",
	 * "grid_RHS_refresh", "grid_auto_fit") tells listeners what to redraw.
	 */
	public void fireLHSRefresh()
	{
		ControllerMap.debugPrint("Firing LHS Refresh");
		
		GridChangeEvent gce = new GridChangeEvent(this, null, null, null, 
				"grid_lhs_refresh");

		for (int i = 0; i < listeners.size(); i++)
		{
			listeners.get(i).propertyChange(gce);
		}
	}
	
	public void fireRHSRefresh()
	{
		ControllerMap.debugPrint("Firing RHS Refresh");
		
		GridChangeEvent gce = new GridChangeEvent(this, null, null, null, 
				"grid_RHS_refresh");

		for (int i = 0; i < listeners.size(); i++)
		{
			listeners.get(i).propertyChange(gce);
		}
	}

	public void fireAutoFit()
	{
		GridChangeEvent gce = new GridChangeEvent(this, null, null, null, 
				"grid_auto_fit");

		for (int i = 0; i < listeners.size(); i++)
		{
			listeners.get(i).propertyChange(gce);
		}		
	}
	
	public synchronized boolean  getAbortFlag()
	{
		return abortFlag;
	}
	
	public synchronized void  setAbortFlag()
	{
		ControllerMap.debugPrint("Setting abort flag true.");
		abortFlag = true;
	}
	
	public synchronized void  clearAbortFlag()
	{
		this.abortFlag = false;
	}
	
	public ViewManager getViewManager()
	{
		return viewManager;
	}
	
	public IDECPU getIDECPU()
	{
		return device;
	}
	
	public IMemoryImage getMemoryReader()
	{
		return memReader;
	}
	
	public ISymbolTable getSymbolTable()
	{
		return symTab;
	}
	
	public ICallStack getCallStack()
	{
		return callStack;
	}
	
	private void printEvent(int event)
	{
		switch (event)
		{
			case IDECPU.SYMBOLS_LOADED:
				ControllerMap.debugPrint("------ Received event: SYMBOLS_LOADED");
				break;
				
			case IDECPU.SYMBOLS_UNLOADED:
				ControllerMap.debugPrint("------ Received event: SYMBOLS_UNLOADED");
				break;
				
			case IDECPU.CPU_HALTED:
				ControllerMap.debugPrint("------ Received event: CPU_HALTED");
				break;
				
			case IDECPU.CPU_RUNNING:
				ControllerMap.debugPrint("------ Received event: CPU_RUNNING");
				break;
				
			case IDECPU.CPU_BREAKPOINT_HIT:
				ControllerMap.debugPrint("------ Received event: CPU_BREAKPOINT_HIT");
				break;
				
			case IDECPU.CPU_CONNECTED:
				ControllerMap.debugPrint("------ Received event: CPU_CONNECTED");
				break;
				
			case IDECPU.CPU_DISCONNECTED:
				ControllerMap.debugPrint("------ Received event: CPU_DISCONNECTED");
				break;
				
			case IDECPU.CPU_RESET:
				ControllerMap.debugPrint("------ Received event: CPU_RESET");
				break;
				
			case IDECPU.CPU_PROGRAM_LOADED:
				ControllerMap.debugPrint("------ Received event: CPU_PROGRAM_LOADED");
				break;
				
			case IDECPU.CPU_RESTART:
				ControllerMap.debugPrint("------ Received event: CPU_RESTART");
				break;
				
			case IDECPU.CPU_START_PROGRAM_LOADING:
				ControllerMap.debugPrint("------ Received event: CPU_START_PROGRAM_LOADING");
				break;
				
			case IDECPU.CPU_DISCONNECTING:
				ControllerMap.debugPrint("------ Received event: CPU_DISCONNECTING");
				break;
				
			case IDECPU.CPU_ON_MEMORY_UPDATE:
				ControllerMap.debugPrint("------ Received event: CPU_ON_MEMORY_UPDATE");
				break;
				
			case IDECPU.CPU_EXT_MEMORY_CHANGE:
				ControllerMap.debugPrint("------ Received event: CPU_EXT_MEMORY_CHANGE");
				break;
				
			case IDECPU.CPU_ON_FATAL:
				ControllerMap.debugPrint("------ Received event: CPU_ON_FATAL");
				break;
				
			default:
				ControllerMap.debugPrint("------ Received unkown event: " + event);
				
		}
	}

	/**
	 * The values are shown by the next getParentNodes poll; the tree refresh makes the grid poll
	 * again.
	 */
	public void updateStartupProgress(int progress, String message)
	{
		startupPercent = progress;
		startupMessage = message;
		fireLHSRefresh();
	}

	/**
	 * Stops listening, queues a shutdown request to the reader, drops the reader, and removes this
	 * controller from ControllerMap. controllerIndex is still -1 if initialize never got that far.
	 */
	public void shutdown()
	{
		ControllerMap.debugPrint("====== Shutdown has been called =========");

		device.removeEventListener(this);
    	
    	setAbortFlag();
    	
    	if (reader != null)
		{
		    ServerRequest.ShutDownRequest quit = new ServerRequest.ShutDownRequest();
		    reader.putRequest(quit);
		    reader = null;
		}
		
	    ControllerMap.removeController(controllerIndex);
	}
	
	/**
	 * Returns to the state before initialize: a shutdown request is queued to the old reader, and
	 * the tree, result, exception and readers are dropped. Path checks are recomputed, which also
	 * discards a null-session message.
	 */
	public void reset()
	{
		ControllerMap.debugPrint("====== Reset has been called =========");
		
		rovFrozen = false;
		targetRunning = false;
		programLoading = false;
		serverInitialized = false;
		setAbortFlag();
		
        parentsRequested = false;
		
		if (reader != null)
		{
		    ServerRequest.ShutDownRequest quit = new ServerRequest.ShutDownRequest();
		    reader.putRequest(quit);
		}

	    viewManager = null;
	    
	    this.moduleTree = null;
	    this.result = null;
	    symTab = null;
	    memReader = null;
	    reader = null;
	    this.exception = null;
	    execName = "";
		badXdcRoot = "";
		verifyPaths();
		
		startupPercent=0;
		startupMessage = "";
		startupFail = null;
		
	}

    /**
     * Debug dump of the tree, indenting two spaces per level. Errors while counting or fetching
     * children are printed, and that child or subtree is skipped.
     */
    public void printNodes(Node n, String indent)
    {
    	ControllerMap.debugPrint(indent + "'" + n.getDisplayName() + "'");
        int i = 0;
    	try
    	{
    		i = this.getNumOfChildNodes(n);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

        for(int j=0;j<i;j++)
        {
        	try
        	{
        		printNodes(this.getChildNode(n,j),indent + "  ");
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }

	/**
	 * Empty after reset; initialize sets it to the base name of the symbol file.
	 */
	public String getExecName() {
		return execName;
	}

	public void setExecName(String execName) {
		this.execName = execName;
	}

}
