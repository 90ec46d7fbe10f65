package com.ca.endevor.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;

/**
 * The decoration computed by CADecorator for one node: the text bindings and the image overlays,
 * each overlay held as a DecorationContext with the properties "descriptor" and "location". The
 * format string is not kept; the decorator reads the bindings alone.
 */
public class CADecoration {

	private final Map<String, String> bindings;
	private List<DecorationContext> overlays = null;

	public CADecoration(String format, Map<String, String> bindings) {
		this.bindings = bindings;
	}

	/**
	 * @return the bindings of the text format, e.g. "FILE_STATUS" -> "+"
	 */
	public Map<String, String> getBindings() {
		return bindings;
	}

	/**
	 * @return the overlays added so far, or null when there are none
	 */
	public List<DecorationContext> getOverlays() {
		return overlays;
	}

	/**
	 * Adds an overlay image at an IDecoration quadrant (e.g. IDecoration.TOP_LEFT).
	 */
	public void addOverlay(ImageDescriptor descriptor, int location) {
		if (overlays == null) {
			overlays = new ArrayList<DecorationContext>();
		}
		DecorationContext overlay = new DecorationContext();
		overlay.putProperty("descriptor", descriptor); //$NON-NLS-1$
		overlay.putProperty("location", Integer.valueOf(location)); //$NON-NLS-1$
		overlays.add(overlay);
	}
}
