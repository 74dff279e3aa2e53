package com.ti.ccstudio.grace.databinding;

/**
 * A parsed URI ("scheme:path") whose value is a flag.
 */
public interface IUriBoolean {
}
