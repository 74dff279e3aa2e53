package com.ti.ccstudio.grace.ui.internal.adapters;

import org.eclipse.swt.widgets.Control;

import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.internal.adapters.WidgetBindingsAdapter;

/**
 * A control bound to a model. The bindings tell it when the model changes,
 * and it then updates the widget from the model.
 *
 * @param <C> the control
 * @param <B> its bindings
 */
public abstract class ModelControl<C extends Control, B extends WidgetBindingsAdapter>
        implements IBindingContext.IModelListener {
    private C control;
    private B bindings;
    private boolean disposed = false;

    public ModelControl(C control, B bindings) {
        this.control = control;
        this.bindings = bindings;
    }

    public C getControl() {
        return control;
    }

    public B getBindings() {
        return bindings;
    }

    public void setToolTipText(String text) {
        control.setToolTipText(text);
    }

    public String getToolTipText() {
        return control.getToolTipText();
    }

    /** The model object that the control points at, or null */
    public String getTargetGuid() {
        return null;
    }

    /** The model changed: update the widget */
    public void modelChanged() {
        if (!disposed && !control.isDisposed()) {
            doUpdateWidgetFromObjectModel();
        }
    }

    public void doUpdateWidgetFromObjectModel() {
        control.redraw();
    }

    public void dispose() {
        disposed = true;
    }

    /** The user changed the widget's value */
    protected abstract void doValueChanged();
}
