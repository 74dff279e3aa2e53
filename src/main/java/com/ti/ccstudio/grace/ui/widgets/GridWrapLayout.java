/*
 * Arranges a composite's children in a grid of numColumns columns, filling rows left to right; a
 * child may span several columns. Controls that wrap or have an ILayoutExtension layout get their
 * height measured at their actual column width. One private method both computes the size (for
 * computeSize and the minimum and maximum width queries) and, for layout, sets child bounds.
 * Column and row extents are kept in SizeData arrays as running totals, excluding margins and
 * spacing.
 */
package com.ti.ccstudio.grace.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.ILayoutExtension;

public class GridWrapLayout extends Layout implements ILayoutExtension {

    public int numColumns = 1;

    /**
     * Margins surround the whole grid; spacing goes only between neighbouring columns and rows.
     */
    public int marginLeft = 5;

    public int marginTop = 5;

    public int marginRight = 5;

    public int marginBottom = 5;

    public int horizontalSpacing = 5;

    public int verticalSpacing = 5;

    public GridWrapLayout() {
    }

    public GridWrapLayout(final int numColumns) {
        super();
        this.numColumns = numColumns;
    }

    public GridWrapLayout(final int numColumns, final int margins) {
        super();
        this.numColumns = numColumns;
        this.marginBottom = this.marginTop = this.marginLeft = this.marginRight = margins;
    }

    public GridWrapLayout(final int numColumns, final int margins, final int spacing) {
        super();
        this.numColumns = numColumns;
        this.marginBottom = this.marginTop = this.marginLeft = this.marginRight = margins;
        this.horizontalSpacing = this.verticalSpacing = spacing;
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache) {
        final Rectangle bounds = composite.getClientArea();
        this.layout(composite, true, bounds.x, bounds.y, bounds.width, bounds.height, flushCache);
    }

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint,
            final boolean flushCache) {
        return this.layout(composite, false, 0, 0, wHint, hHint, flushCache);
    }

    /**
     * The passes must run in this order. Assign data and count spans and rows, then derive column
     * widths from child widths and give extra width to grabbing columns. Next measure heights at
     * those widths to get row heights and give extra height. Only when setSize is true is every
     * child placed. Returns the total size including margins and spacing.
     */
    private Point layout(final Composite composite, final boolean setSize, final int x,
            final int y, final int wHint, final int hHint, final boolean flushCache) {
        int col = 0;
        int row = 0;
        SizeData[] sizeCol = SizeData.createArray(this.numColumns);
        final Control[] children = composite.getChildren();
        // With no children or zero columns, the grid is just its margins.
        if ((children.length == 0) || (this.numColumns < 1)) {
            return new Point(this.marginLeft + this.marginRight, this.marginTop + this.marginBottom);
        }
        Object data = null;
        GridWrapData gridData = null;
        for (final Control element : children) {
            data = element.getLayoutData();
            // A child without GridWrapData gets a default one: one column, LEFT and TOP.
            if ((data == null) || !(data instanceof GridWrapData)) {
                data = new GridWrapData();
                element.setLayoutData(data);
            }
            gridData = (GridWrapData) data;
            if (flushCache) {
                gridData.clearCache();
            }
            // A span that would run past the row is cut to the columns left; for example colspan 3
            // starting at column 2 of 4 becomes 2.
            if ((gridData.colspan + col) > this.numColumns) {
                gridData.colspan = this.numColumns - col;
            }
            // Spans are recorded at their last column, so maxSpan there sets the size of that
            // column's minSpanWidths array.
            col += gridData.colspan - 1;
            sizeCol[col].maxSpan = Math.max(sizeCol[col].maxSpan, gridData.colspan);
            col++;
            if (col >= this.numColumns) {
                row++;
                col = 0;
            }
        }
        // A partly filled last row still counts as a row.
        if (col > 0) {
            row++;
        }
        SizeData[] sizeRow = SizeData.createArray(row);
        SizeData.initialize(sizeCol);
        col = 0;
        for (final Control child : children) {
            gridData = (GridWrapData) child.getLayoutData();
            col += gridData.colspan - 1;
            // When a width hint is given, wrap controls are measured at their minimum width so
            // they can narrow to fit; otherwise every control reports its preferred width.
            final int width = gridData
                    .computeSize(child,
                            GridWrapLayout.isWrapControl(child) && (wHint != SWT.DEFAULT) ? 0 : SWT.DEFAULT,
                            flushCache).x;
            // The grid already supplies the spacing between spanned columns, so it is subtracted
            // from the span's width demand.
            sizeCol[col].setMinWidth(
                    width - (this.horizontalSpacing * (gridData.colspan - 1)), gridData.colspan,
                    gridData.canGrabExcessHorizontalSpace());
            col++;
            if (col >= this.numColumns) {
                col = 0;
            }
        }
        SizeData.calculateWidths(sizeCol);
        final int minWidth = this.marginLeft + this.marginRight
                + (this.horizontalSpacing * (this.numColumns - 1));
        // Extra width goes only to grabbing columns, and only when wHint exceeds the needed width;
        // with SWT.DEFAULT (-1) or 0 the natural width is returned.
        final int pWidth = minWidth
                + SizeData.allocateExcessSpace(sizeCol, wHint - minWidth);
        col = 0;
        row = 0;
        SizeData.initialize(sizeRow);
        int usedWidth = 0;
        for (final Control child : children) {
            gridData = (GridWrapData) child.getLayoutData();
            col += gridData.colspan - 1;
            // The cell width is this span's running total minus the widths already used earlier in
            // the row, plus the spacing inside the span.
            int width = sizeCol[col].width - usedWidth;
            usedWidth += width;
            width += this.horizontalSpacing * (gridData.colspan - 1);
            final Point size = gridData.computeSize(child,
                    GridWrapLayout.getWidthHint(width, child), flushCache);
            // Row heights never span, so each row uses slot 0 only.
            sizeRow[row].setMinWidth(size.y, 1, gridData.canGrabExcessVerticalSpace());
            col++;
            if (col >= this.numColumns) {
                row++;
                col = 0;
                usedWidth = 0;
            }
        }
        SizeData.calculateWidths(sizeRow);
        final int minHeight = this.marginTop + this.marginBottom
                + (this.verticalSpacing * (sizeRow.length - 1));
        final int pHeight = minHeight
                + SizeData.allocateExcessSpace(sizeRow, hHint - minHeight);
        if (setSize) {
            col = 0;
            row = 0;
            int offsetX = 0;
            int offsetY = 0;
            int posX = x + this.marginLeft;
            int posY = y + this.marginTop;
            int w = 0;
            int h = 0;
            int hSpacing = 0;
            for (final Control child : children) {
                gridData = (GridWrapData) child.getLayoutData();
                col += gridData.colspan - 1;
                // w and h turn the running totals back into this cell's width and this row's
                // height; posX advances by margin and spacing, while offsetX advances by cell
                // widths.
                w = sizeCol[col].width - offsetX;
                h = sizeRow[row].width - offsetY;
                hSpacing = this.horizontalSpacing * (gridData.colspan - 1);
                gridData.setSize(child, posX + offsetX, posY + offsetY, w + hSpacing, h);
                offsetX += w;
                posX += this.horizontalSpacing * gridData.colspan;
                col++;
                if (col >= this.numColumns) {
                    row++;
                    col = 0;
                    offsetX = 0;
                    posX = x + this.marginLeft;
                    offsetY += h;
                    posY += this.verticalSpacing;
                }
            }
        }
        return new Point(pWidth, pHeight);
    }

    /**
     * A control counts as wrapping when its style has SWT.WRAP or it is a composite with an
     * ILayoutExtension layout; only such controls receive their real column width as a hint.
     */
    private static boolean isWrapControl(final Control control) {
        if ((control.getStyle() & SWT.WRAP) != 0) {
            return true;
        } else if (control instanceof Composite) {
            return ((Composite) control).getLayout() instanceof ILayoutExtension;
        } else {
            return false;
        }
    }

    private static int getWidthHint(final int width, final Control control) {
        if (GridWrapLayout.isWrapControl(control)) {
            return width;
        }
        return SWT.DEFAULT;
    }

    /**
     * Wrap controls are measured at their minimum widths, and no extra width is distributed.
     */
    public int computeMinimumWidth(final Composite composite, final boolean changed) {
        return this.computeSize(composite, 0, SWT.DEFAULT, changed).x;
    }

    /**
     * Every control is measured at its preferred width; the 0 height hint adds no extra height.
     */
    public int computeMaximumWidth(final Composite composite, final boolean changed) {
        return this.computeSize(composite, SWT.DEFAULT, 0, changed).x;
    }

    /**
     * Per-column or per-row record. width is a running total up to the end of this entry, and
     * minSpanWidths[k] is the largest width needed by a span of k+1 entries ending here.
     * canGrabExcess marks entries that may take extra space.
     */
    private static class SizeData {

        private boolean canGrabExcess = false;

        private int width = 0;

        private int maxSpan = 1;

        private int[] minSpanWidths;

        static SizeData[] createArray(final int length) {
            final SizeData[] data = new SizeData[length];
            for (int i = length; i-- > 0;) {
                data[i] = new SizeData();
            }
            return data;
        }

        /**
         * Must run after the span-counting pass, because each array is sized by maxSpan.
         */
        static void initialize(final SizeData[] array) {
            for (final SizeData data : array) {
                data.minSpanWidths = new int[data.maxSpan];
            }
        }

        void setMinWidth(final int minWidth, final int span, final boolean canGrabExcess) {
            this.minSpanWidths[span - 1] = Math.max(this.minSpanWidths[span - 1], minWidth);
            this.canGrabExcess = this.canGrabExcess || canGrabExcess;
        }

        static int countHowManyCanGrab(final SizeData[] array) {
            int count = 0;
            for (final SizeData data : array) {
                if (data.canGrabExcess) {
                    ++count;
                }
            }
            return count;
        }

        /**
         * The running total at pos is the largest of the totals before each span's start plus that
         * span's demand. Example: needs of 30 in column 0 and 50 in column 1 give totals 30 and
         * 80. A two-column span needing 100 that ends at column 1 raises the second total to 100.
         */
        int getMaxWidth(final SizeData[] array, final int pos, final int[] spanWidths) {
            int mWidth = this.width;
            for (int i = this.maxSpan; i-- > 0;) {
                final int sum = (pos == i ? 0 : array[pos - i - 1].width) + spanWidths[i];
                mWidth = Math.max(mWidth, sum);
            }
            return mWidth;
        }

        /**
         * Spreads gridWidth minus the current total over the grabbing entries from first to last.
         * Each takes the remaining excess divided by the grabbers still left, and the extra so far
         * is added to every later total because totals are cumulative. Example: an excess of 10
         * over three grabbers gives 3, 3 and 4. Returns gridWidth if space was spread, otherwise
         * the current total.
         */
        static int allocateExcessSpace(final SizeData[] array, final int gridWidth) {
            int width = array[array.length - 1].width;
            if (gridWidth > width) {
                int grabCount = SizeData.countHowManyCanGrab(array);
                if (grabCount > 0) {
                    int excess = gridWidth - width;
                    int excessToUse = 0;
                    for (final SizeData data : array) {
                        if (data.canGrabExcess) {
                            final int extra = excess / grabCount;
                            excess -= extra;
                            excessToUse += extra;
                            grabCount--;
                        }
                        data.width += excessToUse;
                    }
                    width = gridWidth;
                }
            }
            return width;
        }

        /**
         * Left-to-right order matters, because each total reads the totals already computed for
         * earlier entries.
         */
        static void calculateWidths(final SizeData[] sizeData) {
            for (int i = 0; i < sizeData.length; ++i) {
                sizeData[i].width = sizeData[i].getMaxWidth(sizeData, i, sizeData[i].minSpanWidths);
            }
        }

    }

}
