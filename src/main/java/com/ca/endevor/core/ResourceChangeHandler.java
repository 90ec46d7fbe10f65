package com.ca.endevor.core;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

/**
 * Workspace listener registered by UIPlugin for POST_CHANGE events. It walks each resource delta
 * with a DeltaTracker.
 */
public class ResourceChangeHandler implements IResourceChangeListener {

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		// Events without a delta (e.g. PRE_CLOSE) have nothing to track.
		if (delta == null) {
			return;
		}
		try {
			delta.accept(new DeltaTracker());
		} catch (CoreException e) {
			UIPlugin.log(e);
		}
	}
}
