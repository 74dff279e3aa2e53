package com.ti.ccstudio.grace.databinding;

/**
 * A parsed URI ("scheme:path") whose value is a string.
 */
public interface IUriString {
}
