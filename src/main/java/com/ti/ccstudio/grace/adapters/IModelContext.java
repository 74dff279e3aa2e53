package com.ti.ccstudio.grace.adapters;

/**
 * The configuration model that a page's controls show, as the editor hands
 * it to them.
 */
public interface IModelContext {
    /** The name of the model object the page shows */
    public String getCurrentName();

    /** @return the problems of the model object at the path, or null if it has no report */
    public IProblemReport getProblemReport(String path);
}
