/*
 * Shows a composite whose background is one picture built from bound bitmaps, and turns clicks on
 * regions of it into link activations. Each addBitMap or addHotSpot call creates a HotLink. Its
 * LinkBindingsAdapter ties visibility, enablement, image, tooltip and link target to model URIs.
 * On doUpdateWidgetFromObjectModel every HotLink refreshes from its bindings. If any reports a
 * visual change, refreshBackgroundImage draws all bitmaps and then all overlay icons into one
 * offscreen image, which the paint listener draws at the origin. Mouse moves pick the hot spot
 * under the pointer to set the cursor and tooltip, and a left-button release activates its link.
 */
package com.ti.ccstudio.grace.ui.internal.adapters;

import com.ti.ccstudio.grace.adapters.IModelContext;
import com.ti.ccstudio.grace.adapters.IProblemReport;
import com.ti.ccstudio.grace.data.IFileLocator;
import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.databinding.IModelString;
import com.ti.ccstudio.grace.databinding.IUriBoolean;
import com.ti.ccstudio.grace.databinding.IUriString;
import com.ti.ccstudio.grace.databinding.UriParseException;
import com.ti.ccstudio.grace.databinding.UriUtility;
import com.ti.ccstudio.grace.internal.adapters.LinkBindingsAdapter;
import com.ti.ccstudio.grace.internal.adapters.WidgetBindingsAdapter;
import com.ti.ccstudio.grace.internal.databinding.UriString;
import com.ti.ccstudio.grace.ui.GraceUIPlugin;
import com.ti.ccstudio.grace.ui.widgets.ImageRegistry;
import com.ti.ccstudio.grace.ui.widgets.SVGSupport;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ModelComposite extends ModelControl<Composite, WidgetBindingsAdapter>
        implements MouseListener, MouseMoveListener {

    /**
     * Hot spots in the order they were added, created on the first addBitMap call, so null means
     * none exist. The order sets hit priority, because the first match wins, and drawing order,
     * because later bitmaps are drawn over earlier ones.
     */
    private ArrayList<ModelComposite.HotLink> hotspots;
    /**
     * Hand cursor created on the first hover over a hot spot and reused afterwards. It is released
     * in dispose.
     */
    private Cursor selectionCursor;
    /**
     * Offscreen image owned by this control and rebuilt by refreshBackgroundImage, which disposes
     * the previous one.
     */
    private Image bkgroundImage;
    private IFileLocator fileLocator;
    private ImageRegistry imageRegistry;
    /**
     * Binding context from the most recent addBitMap call. mouseUp passes it for every hot spot's
     * activation.
     */
    private IBindingContext bindingContext;
    private IModelString changeListenerAdapter;
    /**
     * Hot spot under the pointer at the last mouse move, which getTargetGuid reads.
     */
    private ModelComposite.HotLink currentHotSpot = null;

    public ModelComposite(Composite composite, IModelContext modelContext,
            IFileLocator fileLocator, ImageRegistry imageRegistry) {
        super(composite, new WidgetBindingsAdapter(modelContext, null));

        // INHERIT_FORCE makes child controls take this composite's background, so the generated
        // image shows behind them.
        composite.setBackgroundMode(SWT.INHERIT_FORCE);
        composite.addMouseListener(this);
        composite.addMouseMoveListener(this);
        bkgroundImage = null;
        selectionCursor = null;

        this.fileLocator = fileLocator;
        this.imageRegistry = imageRegistry;

        // Draws the stored image unscaled at the top-left on every paint. Until the first refresh
        // nothing is drawn.
        composite.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (ModelComposite.this.bkgroundImage != null) {
                    e.gc.drawImage(ModelComposite.this.bkgroundImage, 0, 0);
                }
            }
        });
    }

    public void addHotSpot(int x, int y, int width, int height, IUriString linkUri,
            IUriString linkTextUri, IBindingContext bindingContext) {
        // Passes null for the image, tooltip and flag URIs, so only the region and the link are
        // supplied.
        addBitMap(x, y, width, height, null, null, null, linkUri, linkTextUri, null, bindingContext);
    }

    public void addBitMap(int x, int y, int width, int height, IUriBoolean visibleFlag,
            IUriBoolean enableFlag, IUriString bitmapUri, IUriString linkUri, IUriString linkTextUri,
            IUriString tooltipUri, IBindingContext bindingContext) {
        // Only on the first call: creates the list and binds a value URI built from the model
        // context's current name, so changes to that value call back into this control. If parsing
        // fails or yields null, the error is ignored and no such listener is kept.
        if (hotspots == null) {
            hotspots = new ArrayList<ModelComposite.HotLink>();
            try {
                IUriString name = UriString.factory.parseUri(
                        "value:" + getBindings().getModelContext().getCurrentName(), true);
                if (name != null)
                    changeListenerAdapter = UriString.bind(name, bindingContext, this);
            } catch (UriParseException e) {
            }

        }
        // The HotLink constructor binds and updates at once, so its region may already be resized
        // to the image's aspect ratio.
        ModelComposite.HotLink hotspot = new ModelComposite.HotLink(x, y, width, height, bitmapUri,
                linkUri, visibleFlag, enableFlag, linkTextUri, tooltipUri, bindingContext);

        hotspots.add(hotspot);
        this.bindingContext = bindingContext;
    }

    public void mouseDoubleClick(MouseEvent e) {
        // A double click goes through the same button check and activation as a release.
        mouseUp(e);
    }

    public void mouseDown(MouseEvent e) {
        // The cast holds because this listener is registered only on the composite given to the
        // constructor.
        Composite tgt = (Composite) e.widget;
        tgt.forceFocus();
    }

    public void mouseUp(MouseEvent e) {
        // Find if we clicked on a hot spot
        if (e.stateMask == SWT.BUTTON1) {
            // stateMask at release must equal BUTTON1 exactly, so the left button with a modifier
            // key held does not activate a link.
            HotLink hotLink = getHotLink(e.x, e.y);
            if (hotLink != null) {
                AbstractModelLink.onLinkActivated(hotLink.bindings, bindingContext, fileLocator);
            }
        }
    }

    /**
     * Linear search in insertion order. Hidden or disabled spots and spots without a link are
     * skipped, so a spot beneath them can still match.
     */
    private ModelComposite.HotLink getHotLink(int x, int y) {
        if (hotspots != null) {
            for (ModelComposite.HotLink spot : hotspots) {
                if (spot.visible && spot.enabled && spot.hitRegion.contains(x, y)
                        && spot.bindings.hasLink())
                    return spot;
            }
        }
        return null;
    }

    public void mouseMove(MouseEvent e) {
        currentHotSpot = getHotLink(e.x, e.y);
        if (currentHotSpot == null) {
            getControl().setCursor(null);
            setToolTipText(null);
        } else {
            // Select a sharper cursor that suggest we are pointing at a hot
            // spot.
            if (selectionCursor == null) {
                // Created on the control's display the first time it is needed, then reused for
                // later hovers.
                selectionCursor = new Cursor(getControl().getDisplay(), SWT.CURSOR_HAND);
            }

            getControl().setCursor(selectionCursor);
            setToolTipText(currentHotSpot.getToolTip(e.x, e.y));
        }

        String toolTip = getToolTipText();
        String newToolTip = (currentHotSpot == null) ? null
                : currentHotSpot.getToolTip(e.x, e.y);
        if (toolTip != newToolTip)
            setToolTipText(newToolTip);
    }

    /**
     * Returns the path part of the hovered hot spot's link URI. It returns null when nothing is
     * hovered or the link is null, and an empty link is returned unchanged.
     */
    @Override
    public String getTargetGuid() {
        String guid = null;
        if (currentHotSpot != null) {
            guid = currentHotSpot.bindings.getLink();
            if (guid != null && guid.length() > 0) {
                guid = UriUtility.getPath(guid);
            }
        }
        return guid;
    }

    @Override
    public void doUpdateWidgetFromObjectModel() {
        // Each link's update is computed before the OR, so every HotLink is refreshed even after
        // one reports a change. The background is rebuilt at most once.
        if (hotspots != null) {
            boolean imageChanged = false;
            for (ModelComposite.HotLink link : hotspots) {
                boolean changed = link.updateWidgetFromObjectModel();
                imageChanged = imageChanged || changed;
            }
            if (imageChanged)
                refreshBackgroundImage();
        }
        // The base update runs after the hot spots have been refreshed.
        super.doUpdateWidgetFromObjectModel();
    }

    @Override
    public void dispose() {
        // Releases the cursor, unbinds each hot spot, disposes the background image and removes
        // the model-name listener.
        super.dispose();

        if (selectionCursor != null) {
            selectionCursor.dispose();
            selectionCursor = null;
        }

        if (hotspots != null) {
            for (ModelComposite.HotLink link : hotspots) {
                link.dispose();
            }
        }

        if (bkgroundImage != null) {
            bkgroundImage.dispose();
        }
        UriString.unbind(changeListenerAdapter, this);
    }

    /**
     * The clip area is filled with the control's background colour first, so transparent parts of
     * bitmaps show it. Overlay icons get a second pass, so no later bitmap covers them.
     */
    public void drawBackground(GC gc) {
        gc.setBackground(getControl().getBackground());
        gc.fillRectangle(gc.getClipping());

        if (hotspots != null) {
            // Draw images first
            for (ModelComposite.HotLink link : hotspots) {
                link.drawBackgroundImage(gc);
            }

            // Draw overlay icons last
            for (ModelComposite.HotLink link : hotspots) {
                link.drawOverlayIcons(gc);
            }
        }
    }

    /**
     * The union starts from an empty rectangle at the origin, so the result always starts at
     * (0,0). For example, regions (10,10,50,20) and (100,5,30,30) give (0,0,130,35).
     */
    public Rectangle getDimensions() {
        Rectangle rc = new Rectangle(0, 0, 0, 0);
        if (hotspots != null) {
            for (ModelComposite.HotLink link : hotspots) {
                rc = rc.union(link.hitRegion);
            }
        }
        return rc;
    }

    public void refreshBackgroundImage() {
        // Compute the dimensions of the bitmaps
        Rectangle rc = getDimensions();

        // Add up the control's current dimensions
        Point pt = getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The image covers both the hot spot bounds and the control's preferred size. For example,
        // bounds 130x35 and a preferred size of 100x50 give a 130x50 image and control.
        Rectangle rc2 = new Rectangle(0, 0, pt.x, pt.y);
        rc = rc.union(rc2);

        // Now create the image
        Image temp = null;
        // For a zero width or height no image is made: the control's background image is cleared
        // and the stored image becomes null.
        if (rc.width > 0 && rc.height > 0) {
            temp = new Image(getControl().getDisplay(), rc.width, rc.height);

            GC gc = new GC(temp);
            drawBackground(gc);
            gc.dispose();
        }

        // Update the control with the new image.
        getControl().setBackgroundImage(temp);

        // The new image is set on the control before the old one is disposed, so the control never
        // holds a disposed image.
        if (bkgroundImage != null) {
            bkgroundImage.dispose();
            bkgroundImage = null;
        }
        bkgroundImage = temp;

        // Manually set the correct size now.
        getControl().setSize(rc.width, rc.height);
    }

    /**
     * Intentionally empty; value changes are handled through doUpdateWidgetFromObjectModel.
     */
    @Override
    protected void doValueChanged() {
    }

    /**
     * One bound rectangular region with an optional bitmap, link, tooltip and a problem-state
     * overlay icon.
     */
    private class HotLink {
        /**
         * Starts at the given size, and loadImage replaces it with the scaled image size. It is
         * used for hit tests, drawing, overlay placement and getDimensions.
         */
        private Rectangle hitRegion;
        private boolean visible;
        private boolean enabled;
        /**
         * Name of the last image requested, compared to skip reloading. It starts empty.
         */
        private String bitmapFilename;
        private Image bitmap;
        private int left;
        private int top;
        /**
         * Size hints as given, where zero means use the image's own size in that dimension.
         */
        private int hintHeight;
        private int hintWidth;
        private LinkBindingsAdapter bindings;
        private String tooltip = null;
        private String overlayIconName = null;
        private String overlayTooltip = null;

        HotLink(int left, int top, int width, int height, IUriString bitmapUri,
                IUriString linkUri, IUriBoolean visibleFlag, IUriBoolean enableFlag,
                IUriString linkTextUri, IUriString tooltipUri, IBindingContext bindingContext) {
            hitRegion = new Rectangle(left, top, width, height);
            visible = true;
            enabled = true;
            bitmapFilename = "";
            bitmap = null;
            this.left = left;
            this.top = top;
            hintWidth = width;
            hintHeight = height;
            // Adapter over the same model context. Each bind registers the outer composite for
            // change notification, and dispose undoes every bind.
            bindings = new LinkBindingsAdapter(getBindings().getModelContext(), null);

            bindings.bindVisible(visibleFlag, bindingContext, ModelComposite.this);
            bindings.bindEnabled(enableFlag, bindingContext, ModelComposite.this);
            bindings.bindImage(bitmapUri, bindingContext, ModelComposite.this);
            bindings.bindTooltip(tooltipUri, bindingContext, ModelComposite.this);
            bindings.bindLink(linkUri, linkTextUri, bindingContext);
            // The change result is ignored here; the state is stored and drawn on the composite's
            // next background refresh.
            updateWidgetFromObjectModel();
        }

        public void dispose() {
            bindings.unbindVisible(ModelComposite.this);
            bindings.unbindEnabled(ModelComposite.this);
            bindings.unbindImage(ModelComposite.this);
            bindings.unbindTooltip(ModelComposite.this);
            bindings.unbindLink();
        }

        public void drawBackgroundImage(GC gc) {
            if (visible && bitmap != null) {
                Rectangle size = bitmap.getBounds();
                // Stretches the whole bitmap into hitRegion. Nothing is drawn when the spot is
                // hidden or has no bitmap.
                gc.drawImage(bitmap, 0, 0, size.width, size.height,
                        hitRegion.x, hitRegion.y, hitRegion.width, hitRegion.height);
            }
        }

        public void drawOverlayIcons(GC gc) {
            String iconId = overlayIconName;
            if (iconId != null) {
                Image image = null;

                // Use shared Eclipse images for error and warning,
                // our own icons of others
                if (iconId == ISharedImages.IMG_OBJS_ERROR_TSK
                        || iconId == ISharedImages.IMG_OBJS_WARN_TSK) {
                    image = PlatformUI.getWorkbench().getSharedImages().getImage(iconId);
                }
                /*
                 * The rest use the plugin's icon set
                 */
                else {
                    image = GraceUIPlugin.getImage(iconId);
                }

                if (image != null) {
                    Rectangle bounds = image.getBounds();
                    // The icon's bottom-left corner sits at the region's bottom-left. For example,
                    // region (10,20,40,40) with a 16-pixel icon draws at (10,44).
                    gc.drawImage(image, hitRegion.x,
                            hitRegion.y + hitRegion.height - bounds.height);
                }
            }
        }

        /**
         * Converts through SVGSupport at the hint size and loads the result via the registry. The
         * name is recorded even if loading fails, so it is not retried until the name changes.
         * Returns true whenever the name differed.
         */
        private boolean loadImage(String filename) {
            boolean changed = false;

            if (filename.compareTo(bitmapFilename) != 0) {
                int w = 0;
                int h = 0;
                File file = SVGSupport.convertSVGtoPNG(
                        fileLocator.getAbsolutePath(filename), hintWidth, hintHeight);

                bitmap = imageRegistry.createImage(file.getAbsolutePath());
                bitmapFilename = filename;
                if (bitmap != null) {
                    ImageData data = bitmap.getImageData();
                    if (data != null) {
                        // Fits the image inside the target box, keeping its aspect ratio. For
                        // example, hint 100x50 with a 200x200 image gives wr=0.5 and hr=0.25.
                        // Since wr>hr, the width becomes round(200*0.25)=50, so the region is
                        // 50x50.
                        int targetWidth = (hintWidth == 0) ? data.width : hintWidth;
                        int targetHeight = (hintHeight == 0) ? data.height : hintHeight;
                        if (data.width != targetWidth || data.height != targetHeight) {
                            // Calculate scaling factors to compare ...
                            int actual_w = data.width;
                            int actual_h = data.height;
                            float wr = ((float) targetWidth) / actual_w;
                            float hr = ((float) targetHeight) / actual_h;
                            if (wr > hr) {
                                targetWidth = Math.round(actual_w * hr);
                            } else {
                                targetHeight = Math.round(actual_h * wr);
                            }
                        }

                        hitRegion = new Rectangle(left, top, targetWidth, targetHeight);
                    }
                }
                changed = true;
            }
            return changed;
        }

        /**
         * Reports a change only if visibility flipped and a bitmap exists, since a region without
         * an image draws nothing. Overlay changes are reported by updateIconState.
         */
        private boolean updateVisible() {
            boolean vis = bindings.getIsVisible();
            if (vis != visible) {
                visible = vis;
                if (bitmap != null)
                    return true;
            }
            return false;
        }

        private void updateEnabled() {
            enabled = bindings.getIsEnabled();
        }

        private boolean updateLocation() {
            String location = bindings.getImage();
            // A null or empty image location keeps the current bitmap.
            if (location != null && location.length() > 0)
                return loadImage(location);
            return false;
        }

        public String getToolTip(int x, int y) {
            String tip = tooltip;

            // If hovering over the overlay icon, then the tip is
            // that of the overlay icon
            if (overlayTooltip != null) {
                // The overlay area is a 16x16 square at the region's bottom-left, and its bounds
                // are inclusive. For region (10,20,40,40) it spans x 10..26 and y 44..60.
                int l = hitRegion.x;
                int r = l + 16;
                int t = hitRegion.y + hitRegion.height - 16;
                int b = t + 16;
                if (x >= l && x <= r && y >= t && y <= b)
                    tip = overlayTooltip;
            }
            return tip;
        }

        private void updateTooltip() {
            tooltip = bindings.getToolTipText();
            // Empty text is treated like no tooltip.
            if (tooltip != null && tooltip.length() == 0) {
                tooltip = null;
            }
        }

        /**
         * Picks an icon from the problem report for the link's path: errors outrank warnings, and
         * otherwise a checkmark is shown. No report, a hidden or disabled spot, or no link gives
         * no icon and no overlay tooltip. Returns true when the icon id differs from the cached
         * one.
         */
        private boolean updateIconState() {
            String itemIcon = null;
            overlayTooltip = null;
            boolean changed = false;

            String guid = bindings.getLink();
            if (visible && enabled && guid != null && guid.length() > 0) {
                // fetch problems
                IProblemReport problems = bindings.getModelContext()
                        .getProblemReport(UriUtility.getPath(guid));
                if (problems != null) {
                    if (problems.hasErrors())
                        itemIcon = ISharedImages.IMG_OBJS_ERROR_TSK;
                    else if (problems.hasWarnings())
                        itemIcon = ISharedImages.IMG_OBJS_WARN_TSK;
                    else
                        itemIcon = "icons/elcl16/checkmark.gif";

                    // Update the tool tip text to reflect exactly what
                    // the message is
                    overlayTooltip = problems.getMessage();
                }
            }

            // Determine if change has occurred
            if (itemIcon == null) {
                if (overlayIconName != null)
                    changed = true;
            } else if (overlayIconName == null) {
                changed = true;
            } else if (itemIcon.compareTo(overlayIconName) != 0) {
                changed = true;
            }
            // Update cached state
            overlayIconName = itemIcon;

            return changed;
        }

        /**
         * The order matters: location comes first because updateVisible checks the bitmap it
         * loads, and visibility and enablement come before updateIconState, which reads them.
         * Exceptions are printed and swallowed, and changes found before the throw are still
         * reported.
         */
        public boolean updateWidgetFromObjectModel() {

            boolean imageChanged = false;

            try {
                if (updateLocation()) {
                    imageChanged = true;
                }
                if (updateVisible()) {
                    imageChanged = true;
                }
                updateEnabled();

                updateTooltip();

                if (updateIconState()) {
                    imageChanged = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return imageChanged;
        }
    }
}
