package com.ca.endevor.ui;

import org.eclipse.swt.graphics.Color;

/**
 * UI constants of the plug-in: the row colours of the package view. UIPlugin disposes them at
 * stop.
 */
public interface ICAUIConstants {

	/** Blue (0x13, 0x68, 0xA9). */
	Color PACKAGE_VIEW_ROW_COLOR_1368A9 = new Color(0x13, 0x68, 0xA9);

	/** Grey (0x88, 0x88, 0x8D). */
	Color PACKAGE_VIEW_ROW_COLOR_88888D = new Color(0x88, 0x88, 0x8D);
}
