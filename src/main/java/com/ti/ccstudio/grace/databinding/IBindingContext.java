package com.ti.ccstudio.grace.databinding;

/**
 * The model as bindings see it: the current value of a bound URI, word to
 * the bound listeners when the model changes, and the links that are
 * activated.
 */
public interface IBindingContext {
    /** Told by the context that the model changed */
    public interface IModelListener {
        public void modelChanged();
    }

    /** @return the current value of a URI such as "model:/Clock/enable", or null */
    public Object getValue(String uri);

    public void addModelListener(IModelListener listener);

    public void removeModelListener(IModelListener listener);

    /** A link was activated: show its target */
    public void linkActivated(String target, String text);
}
