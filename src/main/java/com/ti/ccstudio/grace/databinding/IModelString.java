package com.ti.ccstudio.grace.databinding;

/**
 * A URI bound to a model: its current value.
 */
public interface IModelString {
    /** @return the value as text, or null if the model has none */
    public String getValue();
}
