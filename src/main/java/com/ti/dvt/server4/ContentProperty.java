package com.ti.dvt.server4;

import org.eclipse.swt.graphics.RGB;

import com.ti.dvt.gridview.api.Node;
import com.ti.dvt.gridview.api.Property;

/**
 * A property of a node: one cell of a row, with its value and colours.
 */
public class ContentProperty extends Node implements Property {
	private String moduleName;
	private Object value;
	private int width;
	private RGB backgroundColor;
	private RGB foregroundColor;

	/** @param moduleName the module whose view holds the property */
	public ContentProperty(String moduleName) {
		this.moduleName = moduleName;
	}

	public void value(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public RGB getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(RGB color) {
		this.backgroundColor = color;
	}

	public RGB getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(RGB color) {
		this.foregroundColor = color;
	}
}
