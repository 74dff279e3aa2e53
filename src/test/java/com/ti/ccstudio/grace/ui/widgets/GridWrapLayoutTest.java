/*
 * Lays out a trimless shell with a three-column GridWrapLayout and checks the resulting geometry.
 * The shell holds a label, a grabbing text field, a centred check box, a wrapping label spanning
 * three columns, a right-aligned button spanning two, and an excluded label. The test compares the
 * layout's minimum and maximum widths with the preferred sizes, then checks every bound after a
 * 400x300 layout. The expected numbers imply 5-pixel margins and 5-pixel spacing.
 */
package com.ti.ccstudio.grace.ui.widgets;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class GridWrapLayoutTest {
    /**
     * NO_TRIM makes the client area equal to the shell size, so the width of 400 is all available
     * to the layout.
     */
    Shell shell = new Shell(Display.getDefault(), SWT.NO_TRIM);

    @AfterEach
    void close() {
        shell.dispose();
    }

    static Point pref(Control c) {
        return c.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    }

    @Test
    void columnsSpansAlignmentsGrabAndWrap() {
        GridWrapLayout layout = new GridWrapLayout(3);
        shell.setLayout(layout);
        Label label = new Label(shell, SWT.NONE);
        label.setText("Clock source:");
        Text text = new Text(shell, SWT.BORDER);
        // GRAB lets the text column take the width left over, and FILL stretches the field to the
        // row height.
        text.setLayoutData(new GridWrapData(GridWrapData.FILL | GridWrapData.GRAB, GridWrapData.FILL));
        Button check = new Button(shell, SWT.CHECK);
        check.setText("Enable");
        check.setLayoutData(new GridWrapData(GridWrapData.CENTER, GridWrapData.MIDDLE));
        Label wrap = new Label(shell, SWT.WRAP);
        wrap.setText("The clock drives the timers and the serial port; pick the source before the dividers, "
                + "and then the dividers before the peripherals that use them.");
        wrap.setLayoutData(new GridWrapData(GridWrapData.FILL, GridWrapData.TOP, 3));
        Button right = new Button(shell, SWT.PUSH);
        right.setText("Apply");
        right.setLayoutData(new GridWrapData(GridWrapData.RIGHT, GridWrapData.BOTTOM, 2));
        Label excluded = new Label(shell, SWT.NONE);
        GridWrapData gone = new GridWrapData();
        // An excluded control gets no cell and keeps a 0x0 size.
        gone.exclude = true;
        excluded.setLayoutData(gone);

        int lineHeight = pref(wrap).y;
        int maximum = layout.computeMaximumWidth(shell, true);
        int minimum = layout.computeMinimumWidth(shell, true);
        // 10 is the two side margins.
        assertTrue(maximum >= pref(wrap).x + 10, "the wrapping label fits unwrapped");
        // 20 is two margins and the two spacings between three columns, with the grabbing column
        // able to shrink.
        assertTrue(minimum < maximum && minimum >= pref(label).x + pref(check).x + 20);

        shell.setSize(400, 300);
        shell.layout(true);
        Rectangle l = label.getBounds(), t = text.getBounds(), c = check.getBounds();
        assertEquals(new Rectangle(5, 5, pref(label).x, pref(label).y), l);
        // the grabbing column takes what the other two leave
        assertEquals(l.x + l.width + 5, t.x);
        int row1 = Math.max(t.height, Math.max(l.height, c.height));
        // With a check box 60 wide, the text field ends at 400 - 5 - 60 - 5 = 330, so the check
        // column keeps exactly its preferred width.
        assertEquals(400 - 5 - pref(check).x - 5, t.x + t.width);
        assertEquals(row1, t.height);
        // MIDDLE centres the check box within the first row's height.
        assertEquals(5 + (row1 - c.height) / 2, c.y);
        assertEquals(pref(check).x, c.width);
        Rectangle w = wrap.getBounds();
        // Spanning all three columns gives the full 400 minus two margins, 390.
        assertEquals(new Rectangle(5, 5 + row1 + 5, 390, w.height), w);
        assertTrue(w.height > lineHeight, "the label wraps at the width it gets");
        Rectangle r = right.getBounds();
        // The button spans the first two columns and is right-aligned, so it ends where the text
        // column ends.
        assertEquals(t.x + t.width, r.x + r.width);
        assertEquals(new Point(0, 0), excluded.getSize());
        // The height is the wrapped row's bottom, plus spacing, the button row and the bottom
        // margin; the excluded label adds no row.
        assertEquals(new Point(400, w.y + w.height + 5 + r.height + 5), shell.computeSize(400, SWT.DEFAULT, true));
    }
}
