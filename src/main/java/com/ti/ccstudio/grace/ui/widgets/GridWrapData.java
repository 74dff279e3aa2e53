/*
 * Per-control layout data for GridWrapLayout: it holds a column span, packed horizontal and
 * vertical alignment, minimum sizes and an exclude flag, and it caches the control's measured
 * sizes. The layout asks computeSize for a minimum size (width 0), a preferred size (SWT.DEFAULT)
 * or a size fitted to a positive width. Each answer is kept in its own cache until clearCache
 * runs. The layout then calls setSize to place the control inside its cell, using the most
 * specific cached size. Alignment stores the horizontal value in bits 0-3 and the vertical value
 * in bits 4-7 of one int.
 */
package com.ti.ccstudio.grace.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ILayoutExtension;

public class GridWrapData {

    public static final int LEFT = 0;

    public static final int CENTER = GridWrapData.LEFT + 1;

    public static final int RIGHT = GridWrapData.LEFT + 2;

    public static final int FILL = GridWrapData.LEFT + 3;

    public static final int GRAB = GridWrapData.LEFT + 4;

    public static final int TOP = GridWrapData.LEFT;

    public static final int MIDDLE = GridWrapData.TOP + 1;

    public static final int BOTTOM = GridWrapData.TOP + 2;

    /**
     * Number of grid columns this control covers; the layout lowers it when it would run past the
     * end of the current row.
     */
    public int colspan = 1;

    /**
     * Horizontal alignment sits in the low nibble and vertical alignment in the next one; for
     * example RIGHT with BOTTOM gives 2 + (2 << 4) = 34.
     */
    private int align = GridWrapData.LEFT;

    /**
     * Lower bounds applied to every measured size; -1 leaves measured sizes unchanged, and
     * minWidth also serves as the width hint when the preferred size is measured.
     */
    public int minWidth = -1;

    public int minHeight = -1;

    /**
     * When set, the control still occupies its grid cell but reports a size of 0 x 0.
     */
    public boolean exclude;

    /**
     * One size cache per kind of computeSize request; each stays valid until clearCache.
     */
    private Point minSize;

    private Point preferredSize;

    private Point actualSize;

    /**
     * Width that actualSize was last computed for, compared on each call to decide whether
     * actualSize must be measured again.
     */
    private int allottedWidth;

    public GridWrapData() {
    }

    public GridWrapData(final int align, final int valign) {
        this.align = align + (valign << 4);
    }

    public GridWrapData(final int align, final int valign, final int colspan) {
        this.align = align + (valign << 4);
        this.colspan = colspan;
    }

    public GridWrapData(final int align, final int valign, final int colspan, final int minWidth) {
        this.align = align + (valign << 4);
        this.colspan = colspan;
        this.minWidth = minWidth;
    }

    public GridWrapData(final int align, final int valign, final int colspan, final int minWidth,
            final int minHeight) {
        this.align = align + (valign << 4);
        this.colspan = colspan;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public int getAlign() {
        return this.align & 0xf;
    }

    /**
     * Clears only the horizontal nibble before OR-ing in the new value, so the vertical alignment
     * survives; the value must fit in four bits or it spills into the vertical bits.
     */
    public void setAlign(final int align) {
        this.align &= 0xf0;
        this.align |= align;
    }

    public int getVerticalAlign() {
        return this.align >> 4;
    }

    public void setVerticalAlign(final int align) {
        // Keeps the horizontal nibble and replaces the vertical one.
        this.align &= 0xf;
        this.align |= align << 4;
    }

    /**
     * An allotted width of 0 asks for the minimum size, SWT.DEFAULT for the preferred size, and
     * any other value for the size at that width; the fitted size is reused only while the
     * allotted width stays the same.
     */
    Point computeSize(final Control control, final int allottedWidth, final boolean flushCache) {
        if (this.exclude) {
            // Excluded controls share one zero point, recreated only if it is missing or has been
            // altered.
            if ((this.actualSize == null) || (this.actualSize.x != 0) || (this.actualSize.y != 0)) {
                this.actualSize = new Point(0, 0);
            }
            // A non-positive width leaves the recorded width unchanged.
            this.allottedWidth = allottedWidth > 0 ? allottedWidth : this.allottedWidth;
            return this.actualSize;
        } else if (allottedWidth == 0) {
            if (this.minSize == null) {
                this.minSize = this.computeWidgetSize(control, allottedWidth, flushCache);
            }
            return this.minSize;
        } else if (allottedWidth == SWT.DEFAULT) {
            if (this.preferredSize == null) {
                this.preferredSize = this.computeWidgetSize(control, this.minWidth, flushCache);
            }
            return this.preferredSize;
        }
        if ((this.allottedWidth != allottedWidth) || (this.actualSize == null)) {
            this.allottedWidth = allottedWidth;
            this.actualSize = this.computeWidgetSize(control, allottedWidth, flushCache);
        }
        return this.actualSize;
    }

    /**
     * A minimum-width request on a composite whose layout is an ILayoutExtension uses
     * computeMinimumWidth with height 0; every other request goes to Control.computeSize. The
     * result is then raised to minWidth and minHeight.
     */
    private Point computeWidgetSize(final Control control, final int width, final boolean flushCache) {
        Point p = null;
        if ((control instanceof Composite) && (((Composite) control).getLayout() instanceof ILayoutExtension) && (width == 0)) {
            p = new Point(((ILayoutExtension) ((Composite) control).getLayout()).computeMinimumWidth((Composite) control, flushCache), 0);
        } else {
            p = control.computeSize(width, SWT.DEFAULT, flushCache);
        }
        p.x = Math.max(p.x, this.minWidth);
        p.y = Math.max(p.y, this.minHeight);
        return p;
    }

    /**
     * True when the 4 bit is set in the horizontal nibble, which among the defined constants only
     * GRAB has.
     */
    boolean canGrabExcessHorizontalSpace() {
        if ((this.align & GridWrapData.GRAB) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same bit test applied to the vertical nibble.
     */
    boolean canGrabExcessVerticalSpace() {
        if ((this.align & GridWrapData.GRAB << 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The layout calls this when flushCache is true, so the next computeSize calls measure the
     * control again.
     */
    void clearCache() {
        this.actualSize = null;
        this.preferredSize = null;
        this.minSize = null;
    }

    /**
     * Places the control inside the cell given by x, y, width and height. LEFT/TOP keep the cell
     * origin, RIGHT/BOTTOM move it to the far edge, and CENTER/MIDDLE centre it; these shrink the
     * extent to the cached size. Other values such as FILL and GRAB keep the whole cell. Example:
     * a cell with x=10, width=100 and size.x=40 gives x=70 for RIGHT and x=40 for CENTER, both
     * with width 40.
     */
    void setSize(final Control control, int x, int y, int width, int height) {
        // Prefers the width-fitted size, then the preferred size, then the minimum size, so
        // computeSize must have run before this.
        final Point size = this.actualSize != null ? this.actualSize
                : (this.preferredSize != null ? this.preferredSize : this.minSize);
        switch (this.getAlign()) {
        case GridWrapData.RIGHT:
            // No break here: execution continues into the LEFT case, which sets the width.
            x = (x + width) - size.x;
        case GridWrapData.LEFT:
            width = size.x;
            break;
        case GridWrapData.CENTER:
            x = x + ((width - size.x) / 2);
            width = size.x;
            break;
        }
        switch (this.getVerticalAlign()) {
        case GridWrapData.BOTTOM:
            // No break here: execution continues into the TOP case, which sets the height.
            y = (y + height) - size.y;
        case GridWrapData.TOP:
            height = size.y;
            break;
        case GridWrapData.MIDDLE:
            y = y + ((height - size.y) / 2);
            height = size.y;
            break;
        }
        control.setBounds(x, y, width, height);
    }

    @Override
    public String toString() {
        // Prints the vertical alignment before the horizontal one. It then adds colspan only when
        // above one, and the fitted size only when one is cached.
        final StringBuffer sb = new StringBuffer(this.getClass().getSimpleName());
        sb.append("("); //$NON-NLS-1$
        switch (this.getVerticalAlign()) {
        case GridWrapData.TOP:
            sb.append("TOP"); //$NON-NLS-1$
            break;
        case GridWrapData.MIDDLE:
            sb.append("MIDDLE"); //$NON-NLS-1$
            break;
        case GridWrapData.BOTTOM:
            sb.append("BOTTOM"); //$NON-NLS-1$
            break;
        case GridWrapData.FILL:
            sb.append("FILL"); //$NON-NLS-1$
            break;
        case GridWrapData.GRAB:
            sb.append("GRAB"); //$NON-NLS-1$
            break;
        }
        sb.append(","); //$NON-NLS-1$
        switch (this.getAlign()) {
        case GridWrapData.LEFT:
            sb.append("LEFT"); //$NON-NLS-1$
            break;
        case GridWrapData.CENTER:
            sb.append("CENTER"); //$NON-NLS-1$
            break;
        case GridWrapData.RIGHT:
            sb.append("RIGHT"); //$NON-NLS-1$
            break;
        case GridWrapData.FILL:
            sb.append("FILL"); //$NON-NLS-1$
            break;
        case GridWrapData.GRAB:
            sb.append("GRAB"); //$NON-NLS-1$
            break;
        }
        sb.append(")"); //$NON-NLS-1$
        if (this.colspan > 1) {
            sb.append(" colspan="); //$NON-NLS-1$
            sb.append(this.colspan);
        }
        if (this.actualSize != null) {
            sb.append(" size="); //$NON-NLS-1$
            sb.append(this.actualSize.toString());
        }
        return sb.toString();
    }

}
