package com.ti.ccstudio.grace.internal.databinding;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ti.ccstudio.grace.databinding.IBindingContext;
import com.ti.ccstudio.grace.databinding.IModelString;
import com.ti.ccstudio.grace.databinding.IUriBoolean;
import com.ti.ccstudio.grace.databinding.IUriString;
import com.ti.ccstudio.grace.databinding.UriParseException;

/**
 * A parsed URI, "scheme:path". The scheme "value" makes a literal: its path is
 * its value. Any other scheme names a value of the model, which the binding
 * context gives.
 */
public class UriString implements IUriString, IUriBoolean {
    public static final Factory factory = new Factory();

    private static final Pattern URI = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*):(.*)", Pattern.DOTALL);

    /** Parses URIs */
    public static class Factory {
        /**
         * @param isString true for a URI whose value is a string, false for a flag
         * @return the parsed URI, or null for no text
         * @throws UriParseException if the text is no URI, or a literal flag is neither true nor false
         */
        public UriString parseUri(String text, boolean isString) throws UriParseException {
            if (text == null || text.length() == 0) {
                return null;
            }
            Matcher m = URI.matcher(text);
            if (!m.matches()) {
                throw new UriParseException("'" + text + "' is not a URI (scheme:path)");
            }
            if (!isString && m.group(1).equals("value") && !m.group(2).matches("true|false")) {
                throw new UriParseException("'" + text + "' is not a flag (value:true or value:false)");
            }
            return new UriString(text, m.group(1), m.group(2));
        }
    }

    /** A URI bound to a binding context */
    private static class Binding implements IModelString {
        private final UriString uri;
        private final IBindingContext context;

        Binding(UriString uri, IBindingContext context) {
            this.uri = uri;
            this.context = context;
        }

        public String getValue() {
            if (uri.scheme.equals("value")) {
                return uri.path;
            }
            Object value = context.getValue(uri.text);
            return value == null ? null : value.toString();
        }
    }

    private final String text;
    private final String scheme;
    private final String path;

    private UriString(String text, String scheme, String path) {
        this.text = text;
        this.scheme = scheme;
        this.path = path;
    }

    /**
     * Bind a URI to a model: the listener, if any, is told of the model's changes until unbind.
     *
     * @return the bound value, or null for no URI
     */
    public static IModelString bind(IUriString uri, IBindingContext context,
            IBindingContext.IModelListener listener) {
        return bind((UriString) uri, context, listener);
    }

    public static IModelString bind(IUriBoolean flag, IBindingContext context,
            IBindingContext.IModelListener listener) {
        return bind((UriString) flag, context, listener);
    }

    private static IModelString bind(UriString uri, IBindingContext context,
            IBindingContext.IModelListener listener) {
        if (uri == null) {
            return null;
        }
        if (listener != null) {
            context.addModelListener(listener);
        }
        return new Binding(uri, context);
    }

    /** Stop telling the listener of the model's changes for this bound value */
    public static void unbind(IModelString value, IBindingContext.IModelListener listener) {
        if (value != null && listener != null) {
            ((Binding) value).context.removeModelListener(listener);
        }
    }
}
