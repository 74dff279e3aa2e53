/*
 * Tests ROVController against a DebugSession whose memory is a MemoryImage over a dump file in a
 * temporary directory; the dump holds MemoryImageTest.DATA at 0x20000000. Each test gets a fresh
 * controller and cleared preferences, and a listener records every property change name. Answers
 * arrive asynchronously, so the tests go through ask, which polls until a node array or the
 * expected message appears. TestServer stands in for the real server wherever a test needs fixed
 * modules, a startup failure or a view that blocks.
 */
package com.ti.dvt.server4;

import static org.junit.jupiter.api.Assertions.*;
import static xdc.rov.monserver.MemoryImageTest.dump;
import static xdc.rov.monserver.MemoryImageTest.resource;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.dvt.gridview.api.IPropertySupport;
import com.ti.dvt.gridview.api.Node;
import com.ti.dvt.ideadapter.DebugSession;
import com.ti.dvt.server4.servers.IServer;

import xdc.rov.ICallStack;
import xdc.rov.IMemoryImage;
import xdc.rov.ISymbolTable;
import xdc.rov.monserver.MemoryImage;
import xdc.rov.monserver.MemoryImageTest;

public class ROVControllerTest {
	/**
	 * Foreground expected on a value cell whose value changed since the previous halt.
	 */
	static final RGB RED = new RGB(255, 0, 0);
	/**
	 * Background expected on stale data (target running or ROV paused) and on favorites whose node
	 * no longer exists.
	 */
	static final RGB GREY = new RGB(211, 211, 211);

	@TempDir
	Path dir;
	String dumpFile;
	MemoryImage memory;
	DebugSession session;
	ROVController controller;
	/**
	 * Drained by ask as a way to wait for the next refresh, so its contents are never checked.
	 */
	final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Keeps every event name, unlike events, so a test can check whether a given event such as
	 * grid_auto_fit was fired at all.
	 */
	final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	/** A server whose module list is "a" and "b", and whose views wait for a latch */
	static class TestServer implements IServer {
		/**
		 * When not null, startup throws an Exception with this text, which the controller must
		 * show after "ROV failed to start.".
		 */
		String failStart;
		/**
		 * What every getModuleView call returns: the empty default must show as "No data to
		 * display.", and null makes getModuleView throw "bad module <mod>".
		 */
		ContentNode[] rows = new ContentNode[0];
		/**
		 * Counted down on the first getModuleView call, so a test can wait until a read is inside
		 * the server.
		 */
		CountDownLatch entered = new CountDownLatch(1);
		/**
		 * A count of 0 lets views return at once; a test that needs a read held open swaps in a
		 * latch of 1 and counts it down later.
		 */
		CountDownLatch release = new CountDownLatch(0);
		/**
		 * Number of getModuleView calls, so a test can prove that each view was read just once.
		 */
		AtomicInteger views = new AtomicInteger();

		public void startup(String exe, String root, String path, String cpu, ISymbolTable s, IMemoryImage m,
				ICallStack c) throws Exception {
			if (failStart != null)
				throw new Exception(failStart);
		}

		public ContentNode[] getModuleList() {
			// Two modules, "a" and "b", each with a single tab "T" and no children.
			ContentNode[] modules = {new ContentNode(), new ContentNode()};
			modules[0].setDisplayName("a");
			modules[1].setDisplayName("b");
			for (ContentNode m : modules) {
				m.setTabs(new ContentTab[] {new ContentTab("T")});
				m.setChildren(new ContentNode[0]);
			}
			return modules;
		}

		public ContentNode[] getModuleView(String mod, String tab) throws Exception {
			views.incrementAndGet();
			entered.countDown();
			// Blocks until release reaches zero, which is immediately with the default latch.
			release.await();
			if (rows == null)
				throw new Exception("bad module " + mod);
			return rows;
		}

		public void clearCache() {
		}

		public void shutdown() {
		}
	}

	@BeforeAll
	static void display() {
		// Gets or creates the SWT default display once, before any controller is built.
		Display.getDefault();
	}

	@BeforeEach
	void open() throws Exception {
		// Favorites and selections are stored under this node through Settings, so clearing it
		// keeps one test's choices out of the next.
		Preferences.userRoot().node("com/ti/dvt/server4").clear();
		// The dump's only section is DATA, whose first word, counter, reads 0x12345678
		// little-endian.
		dumpFile = dump(dir.resolve("target.raw"), 0x20000000L, MemoryImageTest.DATA);
		memory = new MemoryImage(dumpFile);
		session = new DebugSession("x86_64", memory);
		controller = new ROVController(session, dir.toString(), "");
		controller.addPropertyChangeListener(e -> {
			events.add(e.getPropertyName());
			seen.add(e.getPropertyName());
		});
	}

	@AfterEach
	void close() throws Exception {
		// The controller is shut down before the memory it reads through is closed.
		controller.shutdown();
		memory.close();
	}

	void connectAndLoad() throws Exception {
		session.connect();
		session.loadProgram(resource("target.elf"));
	}

	/** Ask as the grid does, again at each refresh, until the answer or its error message passes */
	Object ask(Callable<?> question, Predicate<Object> done) throws Exception {
		Object answer = null;
		for (int i = 0; i < 100; i++) {
			try {
				answer = question.call();
			} catch (Exception e) {
				answer = e.getMessage();
			}
			if (done.test(answer))
				return answer;
			events.poll(100, TimeUnit.MILLISECONDS);
		}
		fail("last answer: " + answer);
		return null;
	}

	Node[] nodes(Callable<?> question) throws Exception {
		// Skips any DataNotAvailableException messages until a real node array comes back.
		return (Node[]) ask(question, a -> a instanceof Node[]);
	}

	String message(Callable<?> question, String start) throws Exception {
		// A start of "" accepts the first message; a prefix such as "No" skips earlier ones like
		// "Acquiring data...".
		return (String) ask(question, a -> a instanceof String && ((String) a).startsWith(start));
	}

	static List<String> names(Node[] nodes) {
		ArrayList<String> names = new ArrayList<String>();
		for (Node n : nodes)
			names.add(n.getDisplayName());
		return names;
	}

	IPropertySupport view(String module) throws Exception {
		// tree[0] is Favorites and tree[1] is the program node; gives the first tab's interface of
		// the named module, or null when there is no such module.
		Node[] tree = nodes(controller::getParentNodes);
		for (Node m : controller.getChildNodes(tree[1]))
			if (m.getDisplayName().equals(module))
				return controller.getTabInterface(m, controller.getNodeTabs(m)[0]);
		return null;
	}

	static ContentProperty value(Node row) {
		// Property 0 is the address cell and property 1 the value cell.
		return ((ContentNode) row).getProperties()[1];
	}

	@Test
	void opensOnDebugSessionWithStartupProgressThenTree() throws Exception {
		// Each precondition gives its own message in turn: first no connection, then no program.
		assertEquals("Target is not connected.", message(controller::getParentNodes, ""));
		session.connect();
		assertEquals("No program or symbols loaded.", message(controller::getParentNodes, ""));
		session.loadProgram(resource("target.elf"));
		// Right after loading, the server is still starting, so the tree is not there yet.
		IPropertySupport.DataNotAvailableException e = assertThrows(
				IPropertySupport.DataNotAvailableException.class, controller::getParentNodes);
		// 20 when asked, or already the reader's own startup progress
		assertTrue(e.getPercentage() >= 20, e.getMessage());
		Node[] tree = nodes(controller::getParentNodes);
		assertEquals(Arrays.asList("Favorites", "target.elf"), names(tree));
		// The modules are the program's data symbols, expected in this order.
		assertEquals(Arrays.asList("levels", "counter", "name"), names(controller.getChildNodes(tree[1])));
	}

	@Test
	void openingMessages() throws Exception {
		// Each setup error is reported through getParentNodes instead of being thrown from the
		// constructor.
		assertEquals("ROV was passed a null debug session.",
				message(new ROVController(null, dir.toString(), "")::getParentNodes, ""));
		assertEquals("The path to the XDC tools has not been set.",
				message(new ROVController(session, "", null)::getParentNodes, ""));
		ROVController missing = new ROVController(session, dir.resolve("none").toString(), "");
		assertTrue(message(missing::getParentNodes, "").endsWith("does not exist."));
		session.connect();
		// The event alone, with no actual load, is enough to put the controller into its waiting
		// state.
		controller.onIDECPUEvent(DebugSession.CPU_START_PROGRAM_LOADING);
		assertEquals("Waiting for program to finish loading...", message(controller::getParentNodes, ""));
		session.loadProgram(resource("target.elf"));
		assertTrue(message(missing::getParentNodes, "").endsWith("does not exist."), "kept through reset");
		TestServer server = new TestServer();
		server.failStart = "no xdc.rov.server here";
		// The replacement server's startup failure must appear in the message together with its
		// own text.
		controller.setServer(server);
		assertTrue(message(controller::getParentNodes, "ROV failed to start.").contains("no xdc.rov.server here"));
	}

	@Test
	void moduleTabShowsRowsDecodedFromTargetMemory() throws Exception {
		connectAndLoad();
		IPropertySupport view = view("counter");
		// The first ask of a module view starts a read and reports this until the rows arrive.
		assertEquals("Acquiring data...", message(view::getParentNodes, ""));
		Node[] rows = nodes(view::getParentNodes);
		assertEquals("0x12345678", value(rows[0]).getValue());
	}

	@Test
	void emptyViewAndServerException() throws Exception {
		connectAndLoad();
		TestServer server = new TestServer();
		controller.setServer(server);
		// Module "a" gets the default empty rows.
		assertEquals("No data to display.", message(view("a")::getParentNodes, "No"));
		server.rows = null;
		// With rows null, the server's exception text follows the fixed prefix and a newline.
		assertEquals("Received exception from ROV server:\nbad module b", message(view("b")::getParentNodes, "Rec"));
	}

	@Test
	void runningKeepsDataGreyedAndHaltMarksChangedValues() throws Exception {
		connectAndLoad();
		// The expand flag is set now to check at halt that it survives the rows being read again.
		Node[] rows = nodes(view("counter")::getParentNodes);
		((ContentNode) rows[0]).setExpandAll(true);
		session.run();
		// While the target runs, rows read earlier stay on screen with a grey value background.
		assertEquals(GREY, value(nodes(view("counter")::getParentNodes)[0]).getBackgroundColor());
		// A view never read before the run shows this message instead of rows.
		assertEquals("Target Running", message(view("name")::getParentNodes, ""));
		try (RandomAccessFile raf = new RandomAccessFile(dumpFile, "rw")) {
			// The dump starts with an 8-byte header (address, length), so offset 8 is the low byte
			// of counter: 0x78 becomes 0x79, and counter now reads 0x12345679.
			raf.seek(8);
			raf.write(0x79);
		}
		session.halt();
		Node[] halted = nodes(view("counter")::getParentNodes);
		assertEquals("0x12345679", value(halted[0]).getValue());
		// Only the changed value cell turns red; the address cell keeps no color.
		assertEquals(RED, value(halted[0]).getForegroundColor());
		assertNull(((ContentNode) halted[0]).getProperties()[0].getForegroundColor());
		assertTrue(((ContentNode) halted[0]).getExpandAll());

		controller.freeze(true);
		// While paused, an unread view gives a message and the view already read stays greyed.
		assertEquals("ROV paused", message(view("levels")::getParentNodes, ""));
		assertEquals(GREY, value(nodes(view("counter")::getParentNodes)[0]).getBackgroundColor());
		controller.freeze(false);
		// Unfreezing lets levels be read normally, with no grey.
		assertNull(value(nodes(view("levels")::getParentNodes)[0]).getBackgroundColor());
		controller.refresh();
		// Nothing changed since the last read, so the red mark is gone.
		assertNull(value(nodes(view("counter")::getParentNodes)[0]).getForegroundColor());
	}

	@Test
	void otherViewRequestedWhileTheReaderWorks() throws Exception {
		connectAndLoad();
		TestServer server = new TestServer();
		// Holds every getModuleView call until the test counts this latch down.
		server.release = new CountDownLatch(1);
		controller.setServer(server);
		IPropertySupport a = view("a");
		IPropertySupport b = view("b");
		message(a::getParentNodes, "Acq");
		assertTrue(server.entered.await(10, TimeUnit.SECONDS));
		assertEquals("Acquiring data...", message(a::getParentNodes, ""));
		// With only view a pending, the controller has not asked for an abort.
		assertFalse(controller.getAbortFlag());
		message(b::getParentNodes, "Acq");
		// Asking for b while a's read is still blocked in the server raises the abort flag.
		assertTrue(controller.getAbortFlag());
		server.release.countDown();
		assertEquals("No data to display.", message(b::getParentNodes, "No"));
		assertEquals("No data to display.", message(a::getParentNodes, "No"));
		// Two calls in total: each view was read once, despite the abort and the repeated asks.
		assertEquals(2, server.views.get());
	}

	Action[] menu(Node... path) {
		// A single selected path from the tree root down to the node.
		ArrayList<Node[]> selection = new ArrayList<Node[]>();
		selection.add(path);
		return controller.getDisplaySettings().getContextMenuActions(selection);
	}

	@Test
	void favoritesAddedAndRemovedThroughContextMenu() throws Exception {
		connectAndLoad();
		Node[] tree = nodes(controller::getParentNodes);
		// Index 1 is counter, given the order levels, counter, name.
		Node counter = controller.getChildNodes(tree[1])[1];
		Action[] actions = menu(tree[1], counter);
		assertEquals(1, actions.length);
		assertTrue(actions[0] instanceof AddToFavoritesAction);
		actions[0].run();
		assertEquals(Arrays.asList("counter"), names(controller.getChildNodes(nodes(controller::getParentNodes)[0])));
		// The favorite is stored under the program's display name joined to the module name by a
		// dot.
		assertNotNull(new Settings().findFavorite(tree[1].getDisplayName() + ".counter"));
		// The same module reached under Favorites offers removal instead of addition.
		actions = menu(tree[0], counter);
		assertTrue(actions[0] instanceof RemoveFromFavoritesAction);
		actions[0].run();
		assertEquals(0, controller.getChildNodes(nodes(controller::getParentNodes)[0]).length);
	}

	@Test
	void favoriteWhoseNodeIsGoneIsGreyedAndRemovable() throws Exception {
		connectAndLoad();
		// A favorite whose program and module are not in the loaded tree.
		new Settings().addToFavorite("old.out.gone", new String[] {"old.out", "gone"});
		Node[] tree = nodes(controller::getParentNodes);
		Node[] favorites = nodes(() -> controller.getChildNodes(controller.getParentNodes()[0]));
		assertTrue(favorites[0] instanceof InvalidContentNode);
		assertEquals(GREY, ((ContentNode) favorites[0]).getBackgroundColor());
		// Such a node is shown greyed, has no children, and its first menu action removes it from
		// the stored settings.
		assertEquals(0, controller.getNumOfChildNodes(favorites[0]));
		menu(tree[0], favorites[0])[0].run();
		assertNull(new Settings().findFavorite("old.out.gone"));
	}

	@Test
	void selectionsPersistAndNewViewAsksForAutoFitOnce() throws Exception {
		controller.getDisplaySettings().setLHSSelection(new String[] {"target.out", "counter"});
		// The selection is persisted at once, before any connection.
		assertArrayEquals(new String[] {"target.out", "counter"}, new Settings().getLHSSelection());
		connectAndLoad();
		nodes(view("counter")::getParentNodes);
		// The first read of a new view fires grid_auto_fit; removing it leaves seen free of it for
		// the check after the halt.
		assertTrue(seen.remove("grid_auto_fit"));
		session.halt();
		nodes(view("counter")::getParentNodes);
		assertFalse(seen.contains("grid_auto_fit"));
	}

	@Test
	void sessionLifecycleAndListeners() throws Exception {
		connectAndLoad();
		nodes(controller::getParentNodes);
		session.disconnect();
		assertEquals("Target is not connected.", message(controller::getParentNodes, ""));
		session.connect();
		// After reconnecting without reloading, the three modules return.
		assertEquals(3, controller.getChildNodes(nodes(controller::getParentNodes)[1]).length);
		seen.clear();
		// listeners.get(0) is the test's own listener, so after removing it a refresh records
		// nothing.
		assertTrue(controller.removePropertyChangeListener(controller.listeners.get(0)));
		controller.refresh();
		assertTrue(seen.isEmpty());
		controller.shutdown();
		session.disconnect();
		// After shutdown, the disconnect no longer reaches the controller, so its flag stays as it
		// was.
		assertTrue(controller.targetConnected);
	}
}
