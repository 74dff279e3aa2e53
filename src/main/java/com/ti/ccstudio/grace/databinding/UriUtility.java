package com.ti.ccstudio.grace.databinding;

/**
 * URI helpers.
 */
public class UriUtility {
    /** @return the path part of "scheme:path", or the text itself if it has no scheme */
    public static String getPath(String uri) {
        int colon = uri.indexOf(':');
        return colon < 0 ? uri : uri.substring(colon + 1);
    }
}
