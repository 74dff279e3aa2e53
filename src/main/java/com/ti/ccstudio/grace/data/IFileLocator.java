package com.ti.ccstudio.grace.data;

/**
 * Finds the files that a page names, such as its bitmaps.
 */
public interface IFileLocator {
    public String getAbsolutePath(String name);
}
