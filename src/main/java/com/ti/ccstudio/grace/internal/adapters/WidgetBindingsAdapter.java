/*
 * Holds optional bound values for a widget's visibility, enabled state and tooltip, each made by
 * UriString.bind. A bind method stores the binding and registers the listener with the context.
 * The matching unbind removes that same listener and clears the field. Getters read the model
 * again on each call.
 */
package com.ti.ccstudio.grace.internal.adapters;

import com.ti.ccstudio.grace.adapters.IModelContext;
import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.databinding.IModelString;
import com.ti.ccstudio.grace.databinding.IUriBoolean;
import com.ti.ccstudio.grace.databinding.IUriString;
import com.ti.ccstudio.grace.internal.databinding.UriString;

/**
 * The model bindings of a widget: its visibility, enabled state and tooltip.
 * A binding with no URI leaves the default: visible, enabled, no tooltip.
 */
public class WidgetBindingsAdapter {
    private IModelContext modelContext;
    private IModelString visible;
    private IModelString enabled;
    private IModelString tooltip;

    /** @param parent the bindings of the enclosing widget, or null */
    public WidgetBindingsAdapter(IModelContext modelContext, Object parent) {
        // The parent is not kept.
        this.modelContext = modelContext;
    }

    public IModelContext getModelContext() {
        return modelContext;
    }

    public void bindVisible(IUriBoolean flag, IBindingContext context, IBindingContext.IModelListener listener) {
        // Binding a null flag returns null, which restores the default: visible.
        visible = UriString.bind(flag, context, listener);
    }

    public void unbindVisible(IBindingContext.IModelListener listener) {
        // Unbinding a field that was never bound only clears it.
        UriString.unbind(visible, listener);
        visible = null;
    }

    public void bindEnabled(IUriBoolean flag, IBindingContext context, IBindingContext.IModelListener listener) {
        enabled = UriString.bind(flag, context, listener);
    }

    public void unbindEnabled(IBindingContext.IModelListener listener) {
        UriString.unbind(enabled, listener);
        enabled = null;
    }

    public void bindTooltip(IUriString uri, IBindingContext context, IBindingContext.IModelListener listener) {
        tooltip = UriString.bind(uri, context, listener);
    }

    public void unbindTooltip(IBindingContext.IModelListener listener) {
        UriString.unbind(tooltip, listener);
        tooltip = null;
    }

    public boolean getIsVisible() {
        // With no binding, the widget is visible. A bound value is true only for "true" in any
        // case, so a model that has no value (null) or a value such as "yes" hides the widget.
        return visible == null || Boolean.parseBoolean(visible.getValue());
    }

    public boolean getIsEnabled() {
        return enabled == null || Boolean.parseBoolean(enabled.getValue());
    }

    public String getToolTipText() {
        // Null when no tooltip is bound or the model has no value for it.
        return tooltip == null ? null : tooltip.getValue();
    }
}
