package com.ti.ccstudio.grace.adapters;

/**
 * The problems found in one model object.
 */
public interface IProblemReport {
    public boolean hasErrors();

    public boolean hasWarnings();

    /** What the problems are, or that there are none */
    public String getMessage();
}
