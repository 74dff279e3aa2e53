/*
 * Tests ModelComposite, with the test class itself acting as its binding and model context. Model
 * values live in values, set notifies the listeners the composite registered, link activations are
 * recorded in activated, and a problem report is returned only for "/Clock". Before each test it
 * writes a 200x100 PNG and a 40x20 SVG into a temporary directory, adds a board bitmap bound to a
 * visibility flag and a chip bitmap, then renders the background. Tests send synthetic mouse
 * events to map and check the tooltip, cursor, background pixels and recorded activations.
 */
package com.ti.ccstudio.grace.ui.internal.adapters;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.grace.adapters.IModelContext;
import com.ti.ccstudio.grace.adapters.IProblemReport;
import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.databinding.IUriBoolean;
import com.ti.ccstudio.grace.databinding.IUriString;
import com.ti.ccstudio.grace.databinding.UriParseException;
import com.ti.ccstudio.grace.internal.databinding.UriString;
import com.ti.ccstudio.grace.ui.widgets.ImageRegistry;
import com.ti.ccstudio.grace.ui.widgets.SVGSupport;

public class ModelCompositeTest implements IBindingContext, IModelContext {
    static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
            + "<rect width='40' height='20' fill='#123'/></svg>";

    @TempDir
    Path dir;
    /**
     * JUnit creates a new instance per test, so each test gets a fresh shell, composite and
     * registry.
     */
    Shell shell = new Shell(Display.getDefault());
    Composite map = new Composite(shell, SWT.NONE);
    ImageRegistry registry = new ImageRegistry(Display.getDefault());
    ModelComposite image;
    HashMap<String, Object> values = new HashMap<String, Object>();
    ArrayList<IModelListener> listeners = new ArrayList<IModelListener>();
    ArrayList<String> activated = new ArrayList<String>();
    /**
     * Null until a test assigns it.
     */
    IProblemReport clockProblems;

    public Object getValue(String uri) {
        return values.get(uri);
    }

    public void addModelListener(IModelListener l) {
        listeners.add(l);
    }

    public void removeModelListener(IModelListener l) {
        listeners.remove(l);
    }

    public void linkActivated(String target, String text) {
        activated.add(target + " " + text);
    }

    public String getCurrentName() {
        return "Board";
    }

    public IProblemReport getProblemReport(String path) {
        return path.equals("/Clock") ? clockProblems : null;
    }

    /**
     * Notifies over a copy, so a listener that adds or removes itself in modelChanged does not
     * break the iteration.
     */
    void set(String uri, Object value) {
        values.put(uri, value);
        for (IModelListener l : new ArrayList<IModelListener>(listeners))
            l.modelChanged();
    }

    /**
     * The second argument chooses the kind of URI parsed. True is cast to IUriString here, and
     * flag passes false and casts to IUriBoolean.
     */
    static IUriString uri(String text) throws Exception {
        return (IUriString) UriString.factory.parseUri(text, true);
    }

    static IUriBoolean flag(String text) throws Exception {
        return (IUriBoolean) UriString.factory.parseUri(text, false);
    }

    /**
     * Sends the move straight to map's listeners without a real pointer, then reads the tooltip
     * those listeners set.
     */
    String tooltipAt(int x, int y) {
        Event e = new Event();
        e.x = x;
        e.y = y;
        map.notifyListeners(SWT.MouseMove, e);
        return map.getToolTipText();
    }

    void clickAt(int x, int y) {
        Event e = new Event();
        e.x = x;
        e.y = y;
        e.stateMask = SWT.BUTTON1;
        // The button 1 state mask marks this as a left click.
        map.notifyListeners(SWT.MouseUp, e);
    }

    @BeforeEach
    void bitmaps() throws Exception {
        ImageLoader png = new ImageLoader();
        // Fresh image data is all zero, so the board is black.
        png.data = new ImageData[] {new ImageData(200, 100, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF))};
        png.save(dir.resolve("board.png").toString(), SWT.IMAGE_PNG);
        Files.writeString(dir.resolve("chip.svg"), SVG);
        values.put("model:/Board/visible", true);
        // The lambda resolves image names against the temporary directory.
        image = new ModelComposite(map, this, name -> dir.resolve(name).toString(), registry);
        // the board is 200x100, given 100x100: it keeps its aspect at 100x50
        image.addBitMap(0, 0, 100, 100, flag("model:/Board/visible"), null, uri("value:board.png"),
                uri("value:guid:/Board"), uri("value:Board"), uri("value:The board"), this);
        // The chip is 60x30 at x 120 and has no visibility flag. Its tooltip comes from
        // model:/Clock/tip, which stays unset until a test puts it.
        image.addBitMap(120, 0, 60, 30, null, null, uri("value:chip.svg"), uri("value:guid:/Clock"),
                uri("value:Clock"), uri("model:/Clock/tip"), this);
        // Renders once after both bitmaps are added.
        image.refreshBackgroundImage();
    }

    @AfterEach
    void close() {
        image.dispose();
        registry.dispose();
        shell.dispose();
    }

    @Test
    void hotspotsOfScaledBitmapsBoundToTheModel() throws Exception {
        // 180 is the chip's x of 120 plus its width of 60, and 50 is the board's scaled height,
        // the larger of 50 and the chip's 30.
        assertEquals(new Rectangle(0, 0, 180, 50), image.getDimensions());
        ImageData background = map.getBackgroundImage().getImageData();
        assertEquals(0, background.getPixel(90, 45) & 0xFFFFFF, "the black board, drawn at 100x50");
        // y 55 lies below the board's 50 rows.
        assertNotEquals(0, background.getPixel(90, 55) & 0xFFFFFF);
        // (99, 49) is the last pixel of the board's 100x50 hotspot. (99, 51) is outside it, so
        // there is no tooltip and the cursor is cleared.
        assertEquals("The board", tooltipAt(99, 49));
        assertNotNull(map.getCursor());
        assertNull(tooltipAt(99, 51));
        assertNull(map.getCursor());

        // A direct put does not notify; the set call below triggers one refresh that sees both
        // values.
        values.put("model:/Clock/tip", "The clock");
        set("model:/Board/visible", false);
        assertNull(tooltipAt(50, 25));
        assertEquals("The clock", tooltipAt(150, 10));

        clickAt(150, 10);
        assertEquals("guid:/Clock Clock", activated.get(0));
        // The target guid is reported without its guid: prefix.
        assertEquals("/Clock", image.getTargetGuid());

        image.dispose();
        // Dispose removed the listener the composite added through addModelListener.
        assertTrue(listeners.isEmpty(), "dispose unbinds");
    }

    @Test
    void hotSpotWithoutBitmapActivatesItsLink() throws Exception {
        // A hotspot with no tooltip gives a null tooltip but still becomes the target and still
        // activates its link.
        image.addHotSpot(0, 60, 50, 20, uri("value:guid:/Timer"), uri("value:Timer"), this);
        assertNull(tooltipAt(10, 70));
        assertEquals("/Timer", image.getTargetGuid());
        clickAt(10, 70);
        assertEquals("guid:/Timer Timer", activated.get(0));
    }

    @Test
    void overlayIconAndTooltipOfATargetWithProblems() throws Exception {
        clockProblems = new IProblemReport() {
            public boolean hasErrors() {
                return true;
            }

            public boolean hasWarnings() {
                return false;
            }

            public String getMessage() {
                return "The clock is not enabled";
            }
        };
        set("model:/Clock/tip", "The clock");
        // (122, 28) lies in the chip's bottom left corner, over the overlay, so the problem
        // message replaces the tip; (170, 5) is elsewhere on the chip.
        assertEquals("The clock is not enabled", tooltipAt(122, 28));
        assertEquals("The clock", tooltipAt(170, 5));
        // the overlay icon, a white placeholder, is drawn over the chip's bottom left corner
        ImageData background = map.getBackgroundImage().getImageData();
        assertEquals(0xFFFFFF, background.getPixel(125, 25) & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, background.getPixel(175, 5) & 0xFFFFFF);
    }

    @Test
    void svgConvertedAtHintSize() throws Exception {
        String svg = dir.resolve("chip.svg").toString();
        // The SVG is rendered at the hint size. With a 0x0 hint it keeps its own width of 40, and
        // a path that is not SVG comes back as the same file.
        ImageData data = new ImageLoader().load(SVGSupport.convertSVGtoPNG(svg, 60, 30).getPath())[0];
        assertEquals(60, data.width);
        assertEquals(30, data.height);
        assertEquals(40, new ImageLoader().load(SVGSupport.convertSVGtoPNG(svg, 0, 0).getPath())[0].width);
        File png = dir.resolve("board.png").toFile();
        assertEquals(png, SVGSupport.convertSVGtoPNG(png.getPath(), 10, 10));
    }

    @Test
    void uriThatDoesNotParse() {
        assertThrows(UriParseException.class, () -> UriString.factory.parseUri("no scheme", true));
        // "value:maybe" is rejected when parsed as a boolean.
        assertThrows(UriParseException.class, () -> UriString.factory.parseUri("value:maybe", false));
    }
}
