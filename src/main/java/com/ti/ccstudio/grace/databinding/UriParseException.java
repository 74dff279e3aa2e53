package com.ti.ccstudio.grace.databinding;

/**
 * Text that is no URI.
 */
public class UriParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public UriParseException(String message) {
        super(message);
    }
}
