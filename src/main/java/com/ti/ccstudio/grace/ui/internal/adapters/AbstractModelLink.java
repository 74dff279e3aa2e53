package com.ti.ccstudio.grace.ui.internal.adapters;

import com.ti.ccstudio.grace.data.IFileLocator;
import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.databinding.UriUtility;
import com.ti.ccstudio.grace.internal.adapters.LinkBindingsAdapter;

/**
 * Activates links of model controls.
 */
public abstract class AbstractModelLink {
    /**
     * Hand the link's target, and its text, to the caller through the context. A "file:" target
     * is first made absolute through the file locator.
     */
    public static void onLinkActivated(LinkBindingsAdapter bindings, IBindingContext context,
            IFileLocator fileLocator) {
        String target = bindings.getLink();
        if (target == null || target.length() == 0) {
            return;
        }
        if (target.startsWith("file:") && fileLocator != null) {
            target = "file:" + fileLocator.getAbsolutePath(UriUtility.getPath(target));
        }
        context.linkActivated(target, bindings.getLinkText());
    }
}
