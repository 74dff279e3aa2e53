/*
 * Creates a DebugSession over a MemoryImage of the dump file and opens an ROVController on it. It
 * walks the tree, then one module's first tab, its context menu and the favorites, printing the
 * rows before running, while running and after halting. The controller's property-change events go
 * into a shared queue, and waitFor repeats a query after each event until the data is ready. The
 * order matters: parent nodes are asked for before connect, which gives a reading error, and the
 * program is loaded only after connect.
 */
package examples;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

import com.ti.dvt.gridview.api.IPropertySupport;
import com.ti.dvt.gridview.api.Node;
import com.ti.dvt.gridview.api.Property;
import com.ti.dvt.gridview.api.Tab;
import com.ti.dvt.ideadapter.DebugSession;
import com.ti.dvt.server4.ContentProperty;
import com.ti.dvt.server4.ROVController;

import xdc.rov.monserver.MemoryImage;

/**
 * Plays the debugger's object view: opens the controller on a debug session
 * over an ELF file and a dump file, and walks what it gives the grid.
 * Arguments: ELF file, dump file, [tools root folder, default "."].
 */
public class ObjectViewerExample {
    /**
     * Filled by the controller's listener and drained by waitFor; only its arrival matters, not
     * the property names.
     */
    static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /** Ask until the answer is there, waiting for the controller's refresh events */
    static <T> T waitFor(Callable<T> ask) throws Exception {
        while (true) {
            try {
                return ask.call();
            } catch (IPropertySupport.DataNotAvailableException e) {
                System.out.println("  [" + e.getPercentage() + "%] " + e.getMessage());
            } catch (IPropertySupport.ReadingErrorException e) {
                System.out.println("  " + e.getMessage());
            }
            // Any other exception from ask propagates at once; a missing or unreadable result
            // waits up to 30 seconds for the next event, otherwise it gives up.
            if (events.poll(30, TimeUnit.SECONDS) == null) {
                throw new Exception("no refresh event");
            }
            // Clearing the queue makes a burst of events count as one retry.
            events.clear();
        }
    }

    static void printRows(IPropertySupport view, Node[] rows) throws Exception {
        for (Node row : rows) {
            StringBuilder line = new StringBuilder("  " + row.getDisplayName());
            for (Property p : view.getNodeProperties(row)) {
                // The cast requires every property to be a ContentProperty; a foreground color is
                // shown as "(changed)" and a background color as "(greyed)".
                ContentProperty cp = (ContentProperty) p;
                line.append("  " + cp.getDisplayName() + "=" + cp.getValue()
                        + (cp.getForegroundColor() != null ? " (changed)" : "")
                        + (cp.getBackgroundColor() != null ? " (greyed)" : ""));
            }
            System.out.println(line);
        }
    }

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        MemoryImage memory = new MemoryImage(args[1]);
        DebugSession session = new DebugSession("x86_64", memory);
        ROVController controller = new ROVController(session, args.length > 2 ? args[2] : ".", "");
        controller.addPropertyChangeListener(e -> events.add(e.getPropertyName()));

        try {
            controller.getParentNodes();
        } catch (IPropertySupport.ReadingErrorException e) {
            System.out.println("Before connecting: " + e.getMessage());
        }
        session.connect();
        session.loadProgram(args[0]);

        System.out.println("Tree:");
        Node[] roots = waitFor(controller::getParentNodes);
        for (Node root : roots) {
            System.out.println("  " + root.getDisplayName());
            for (Node child : controller.getChildNodes(root)) {
                System.out.println("    " + child.getDisplayName());
            }
        }

        // Requires at least two roots and a child under the second; its first child and that
        // child's first tab are used.
        Node module = controller.getChildNodes(roots[1])[0];
        Tab tab = controller.getNodeTabs(module)[0];
        System.out.println("Module " + module.getDisplayName() + ", tab " + tab.getDisplayName() + ":");
        IPropertySupport view = controller.getTabInterface(module, tab);
        printRows(view, waitFor(view::getParentNodes));

        ArrayList<Node[]> selection = new ArrayList<Node[]>();
        selection.add(new Node[] {roots[1], module});
        Action[] actions = controller.getDisplaySettings().getContextMenuActions(selection);
        System.out.println("Context menu: " + actions[0].getText());
        if (actions[0].getText().startsWith("Remove")) {
            // a favorite since an earlier run: remove it, then add it again
            actions[0].run();
            actions = controller.getDisplaySettings().getContextMenuActions(selection);
            System.out.println("Context menu: " + actions[0].getText());
        }
        // After the branch above, actions[0] is the action that adds the module as a favorite.
        actions[0].run();
        System.out.print("Favorites:");
        // Favorites are read as the children of the first root.
        for (Node favorite : controller.getChildNodes(waitFor(controller::getParentNodes)[0])) {
            System.out.print(" " + favorite.getDisplayName());
        }
        System.out.println();

        session.run();
        System.out.println("Running:");
        printRows(view, waitFor(view::getParentNodes));
        // the target changes the module's first byte while it runs
        try (RandomAccessFile dump = new RandomAccessFile(args[1], "rw")) {
            // readInt is big-endian; the mask keeps the base address unsigned, for example
            // 0xFFFF0000 instead of a negative long.
            long base = dump.readInt() & 0xFFFFFFFFL;
            // For example, base 0x20000000 and symbol 0x20000010 give file offset 8 + 0x10 = 0x18.
            long pos = 8 + session.lookupSymbol(module.getDisplayName()) - base;
            dump.seek(pos);
            int b = dump.read();
            // Seeking back is needed because read moved the position; write keeps only the low 8
            // bits, so 0xFF becomes 0x00.
            dump.seek(pos);
            dump.write(b + 1);
        }
        session.halt();
        System.out.println("Halted:");
        // A new tab interface is asked for after the halt to read the halted state.
        IPropertySupport halted = controller.getTabInterface(module, tab);
        printRows(halted, waitFor(halted::getParentNodes));

        controller.shutdown();
        memory.close();
        display.dispose();
    }
}
