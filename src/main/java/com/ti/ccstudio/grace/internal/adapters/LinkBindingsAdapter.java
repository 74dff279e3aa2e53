package com.ti.ccstudio.grace.internal.adapters;

import com.ti.ccstudio.grace.adapters.IModelContext;
import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.databinding.IModelString;
import com.ti.ccstudio.grace.databinding.IUriString;
import com.ti.ccstudio.grace.internal.databinding.UriString;

/**
 * The model bindings of a hotspot: those of a widget, and its image and its
 * link with the link's text.
 */
public class LinkBindingsAdapter extends WidgetBindingsAdapter {
    private IModelString image;
    private IModelString link;
    private IModelString linkText;

    public LinkBindingsAdapter(IModelContext modelContext, Object parent) {
        super(modelContext, parent);
    }

    public void bindImage(IUriString uri, IBindingContext context, IBindingContext.IModelListener listener) {
        image = UriString.bind(uri, context, listener);
    }

    public void unbindImage(IBindingContext.IModelListener listener) {
        UriString.unbind(image, listener);
        image = null;
    }

    public void bindLink(IUriString linkUri, IUriString linkTextUri, IBindingContext context) {
        link = UriString.bind(linkUri, context, null);
        linkText = UriString.bind(linkTextUri, context, null);
    }

    public void unbindLink() {
        link = null;
        linkText = null;
    }

    /** The file name of the image, or null */
    public String getImage() {
        return image == null ? null : image.getValue();
    }

    /** The link's target, a URI such as "guid:/Clock", or null */
    public String getLink() {
        return link == null ? null : link.getValue();
    }

    public String getLinkText() {
        return linkText == null ? null : linkText.getValue();
    }

    public boolean hasLink() {
        String target = getLink();
        return target != null && target.length() > 0;
    }
}
