/*
 * Builds an SWT window in a three-column GridWrapLayout with a label, a text, a check box, a
 * wrapping note, a push button and an image map bound to an in-memory model, then drives the map
 * with synthetic mouse events and prints sizes and tooltips. The nested Model is both the binding
 * context and the model context: ModelComposite reads URI values from it, and any listener added
 * to it is called whenever set changes a value. main adds the bitmaps and refreshes the background
 * image before it reads the map's dimensions for its layout data. If a second argument is given,
 * it saves a screenshot before disposing the map, the registry and the display.
 */
package examples;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.ti.ccstudio.grace.adapters.IModelContext;
import com.ti.ccstudio.grace.adapters.IProblemReport;
import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.databinding.IUriBoolean;
import com.ti.ccstudio.grace.databinding.IUriString;
import com.ti.ccstudio.grace.internal.databinding.UriString;
import com.ti.ccstudio.grace.ui.internal.adapters.ModelComposite;
import com.ti.ccstudio.grace.ui.widgets.GridWrapData;
import com.ti.ccstudio.grace.ui.widgets.GridWrapLayout;
import com.ti.ccstudio.grace.ui.widgets.ImageRegistry;

/**
 * Plays the configuration editor: a page laid out by GridWrapLayout that holds
 * an image map (ModelComposite) bound to a small model.
 * Arguments: the folder of the bitmaps (examples/images), [a PNG file to save the window to].
 */
public class ConfigPageExample {
    /** The model: URI to value; bound controls are told of each change */
    static class Model implements IBindingContext, IModelContext {
        /**
         * Keys are whole URI texts such as "model:/Board/visible", scheme included, because
         * UriString.Binding passes the full URI text to getValue.
         */
        final HashMap<String, Object> values = new HashMap<String, Object>();
        /**
         * Duplicates are kept, since ArrayList.add does no check, and a duplicate listener is
         * called once per registration; remove takes out only the first match.
         */
        final ArrayList<IModelListener> listeners = new ArrayList<IModelListener>();

        public Object getValue(String uri) {
            return values.get(uri);
        }

        /**
         * Listeners are called after every put, even when the value is the same as before.
         */
        void set(String uri, Object value) {
            values.put(uri, value);
            // Iterating over a copy lets a listener add or remove listeners during modelChanged
            // without a ConcurrentModificationException.
            for (IModelListener l : new ArrayList<IModelListener>(listeners))
                l.modelChanged();
        }

        public void addModelListener(IModelListener l) {
            listeners.add(l);
        }

        public void removeModelListener(IModelListener l) {
            listeners.remove(l);
        }

        /**
         * Prints the link instead of navigating to it.
         */
        public void linkActivated(String target, String text) {
            System.out.println("Link activated: " + target + " (" + text + ")");
        }

        public String getCurrentName() {
            return "Board";
        }

        public IProblemReport getProblemReport(final String path) {
            // Only "/Clock" can report an error, and only when the stored value is not
            // Boolean.TRUE: an absent key, false or the String "true" all count as not enabled.
            // Here the key is never set, so "/Clock" gives "The clock is not enabled", while
            // "/Board" gives "/Board is configured". The flag is computed once, so a report does
            // not follow later changes.
            final boolean clockBad = path.equals("/Clock") && !Boolean.TRUE.equals(values.get("model:/Clock/enable"));
            return new IProblemReport() {
                public boolean hasErrors() {
                    return clockBad;
                }

                public boolean hasWarnings() {
                    return false;
                }

                public String getMessage() {
                    return clockBad ? "The clock is not enabled" : path + " is configured";
                }
            };
        }
    }

    static IUriString uri(String text) throws Exception {
        // parseUri returns null for null or empty text and throws UriParseException for text with
        // no "scheme:" prefix.
        return (IUriString) UriString.factory.parseUri(text, true);
    }

    static IUriBoolean flag(String text) throws Exception {
        // Parsed as a flag, so a "value:" literal must be exactly true or false; a "model:" URI is
        // accepted with any path.
        return (IUriBoolean) UriString.factory.parseUri(text, false);
    }

    /**
     * The event goes straight to the control's listeners through notifyListeners; button and the
     * other fields stay 0.
     */
    static void mouse(Control c, int type, int x, int y) {
        Event e = new Event();
        e.x = x;
        e.y = y;
        // For MouseUp, BUTTON1 in stateMask makes it look like a left-button release.
        e.stateMask = (type == SWT.MouseUp) ? SWT.BUTTON1 : 0;
        c.notifyListeners(type, e);
    }

    public static void main(String[] args) throws Exception {
        // Bitmap names are resolved against this folder; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        final String folder = args[0];
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Configuration page");
        GridWrapLayout layout = new GridWrapLayout(3);
        shell.setLayout(layout);

        new Label(shell, SWT.NONE).setText("Clock source:");
        new Text(shell, SWT.BORDER).setLayoutData(new GridWrapData(GridWrapData.FILL | GridWrapData.GRAB,
                GridWrapData.MIDDLE));
        new Button(shell, SWT.CHECK).setText("Enable");
        Label note = new Label(shell, SWT.WRAP);
        note.setText("The clock drives the timers and the serial port; pick the source before the dividers.");
        note.setLayoutData(new GridWrapData(GridWrapData.FILL, GridWrapData.TOP, 3));
        new Button(shell, SWT.PUSH).setLayoutData(new GridWrapData(GridWrapData.RIGHT, GridWrapData.BOTTOM, 3));

        Composite map = new Composite(shell, SWT.NONE);
        Model model = new Model();
        // Stored as Boolean true; a binding's value is its toString, "true", which
        // WidgetBindingsAdapter parses as visible.
        model.values.put("model:/Board/visible", true);
        model.values.put("model:/Clock/tooltip", "The clock");
        ImageRegistry registry = new ImageRegistry(display);
        // The file locator maps a bitmap name to an absolute path, for example "board.png" to the
        // absolute path of folder/board.png.
        ModelComposite image = new ModelComposite(map, model, name -> new File(folder, name).getAbsolutePath(),
                registry);
        // The scheme match stops at the first colon, so "value:guid:/Board" is the literal
        // "guid:/Board". The chip's tooltip comes from the model ("The clock"), while the board's
        // is the literal "The board".
        image.addBitMap(0, 0, 300, 100, flag("model:/Board/visible"), null, uri("value:board.png"),
                uri("value:guid:/Board"), uri("value:Board"), uri("value:The board"), model);
        image.addBitMap(220, 20, 64, 64, null, null, uri("value:chip.svg"), uri("value:guid:/Clock"),
                uri("value:Clock"), uri("model:/Clock/tooltip"), model);
        // Must come before getDimensions so the layout data gets the map's real size.
        image.refreshBackgroundImage();
        map.setLayoutData(new GridWrapData(GridWrapData.CENTER, GridWrapData.TOP, 3, image.getDimensions().width,
                image.getDimensions().height));

        // The width is fixed at 420 and the height is computed for that width.
        shell.setSize(shell.computeSize(420, SWT.DEFAULT));
        shell.open();
        System.out.println("Window " + shell.getSize() + ", minimum width " + layout.computeMinimumWidth(shell, true)
                + ", maximum width " + layout.computeMaximumWidth(shell, true));
        for (Control c : shell.getChildren())
            System.out.println("  " + c.getClass().getSimpleName() + " " + c.getBounds());
        System.out.println("Image map " + image.getDimensions());

        // Point (250,30) lies inside the chip's rectangle (220–284, 20–84) and also inside the
        // board's (0–300, 0–100).
        mouse(map, SWT.MouseMove, 250, 30);
        System.out.println("Over the chip: hand cursor " + (map.getCursor() != null) + ", tooltip '"
                + map.getToolTipText() + "'");
        // Point (222,75) is just inside the chip's lower-left corner.
        mouse(map, SWT.MouseMove, 222, 75);
        System.out.println("Over its overlay icon: tooltip '" + map.getToolTipText() + "'");
        mouse(map, SWT.MouseUp, 250, 30);
        // Point (100,40) lies only inside the board's rectangle.
        mouse(map, SWT.MouseMove, 100, 40);
        System.out.println("Over the board: tooltip '" + map.getToolTipText() + "'");

        // set notifies the listeners; the move at the same point then shows the hidden board's
        // tooltip, and the next set restores it.
        model.set("model:/Board/visible", false);
        mouse(map, SWT.MouseMove, 100, 40);
        System.out.println("Board hidden by the model: tooltip " + map.getToolTipText());
        model.set("model:/Board/visible", true);

        // Handles pending events without sleeping and stops as soon as the queue is empty.
        while (display.readAndDispatch()) {
        }
        if (args.length > 1) {
            // The image is sized to the shell's bounds; the shell's GC copies from its origin into
            // it.
            Image shot = new Image(display, shell.getBounds().width, shell.getBounds().height);
            GC gc = new GC(shell);
            gc.copyArea(shot, 0, 0);
            gc.dispose();
            ImageLoader saver = new ImageLoader();
            saver.data = new ImageData[] {shot.getImageData()};
            saver.save(args[1], SWT.IMAGE_PNG);
            shot.dispose();
        }
        // The display is disposed last because the registry's images were created on it.
        image.dispose();
        registry.dispose();
        display.dispose();
    }
}
