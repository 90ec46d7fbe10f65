package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.IProcessIndicationElement;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 *This class describes the content provider for the package view
 */
public class PackageViewContentProvider implements
		IStructuredContentProvider,
		PropertyChangeListener {

	private TableViewer viewer = null;

	/**
	 * Default Constructor
	 */
	public PackageViewContentProvider() {
		// Add listener
		PackageViewController.getInstance().addPropertyChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public final void dispose() {
		// Remove listener
		PackageViewController.getInstance().removePropertyChangeListener(this);
	}

	/**
	 * Method called when the model has anounced a change
	 * 
	 * @param event
	 *            Info about the change and the new object
	 */
	public void propertyChange(PropertyChangeEvent event) {

		// For "packages" the new value must be a Connection, and it becomes the viewer's input.
		if (event.getPropertyName().equals("packages")) {
			Connection conn = (Connection) event.getNewValue();
			viewer.setInput(conn);
		}
		if (event.getPropertyName().equals("processing")) {
			IProcessIndicationElement pve = (IProcessIndicationElement) event.getNewValue();
			PackageViewController.getInstance().startIndicationOnElement(viewer, pve);
		}
		if(event.getPropertyName().equals("updatePackages")){
			PackageViewElement[] packages = (PackageViewElement[]) event.getNewValue();
			// With null properties, the viewer relabels the given packages in full.
			viewer.update(packages, null);
		}
		// Refreshes after every event, including unrelated property names, so the viewer must
		// already be set.
		viewer.refresh();
	}

	/*
	 * Gets the details of the packages (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		ArrayList<PackageViewElement> list = null;
		if (inputElement instanceof Connection) {
			Connection conn = (Connection) inputElement;
			// Assumes the connection always has a package list; only a null list inside it is
			// turned into an empty array.
			list = conn.getPackageList().getPackages();
		}
		if (list == null) {
			list = new ArrayList<PackageViewElement>();
		}

		return list.toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *  java.lang.Object, java.lang.Object)
	 */
	public void
			inputChanged(Viewer parViewer, Object oldInput,
					Object newInput) {
		// Only the viewer is recorded; listening stays on the controller singleton, whatever the
		// input is.
		this.viewer = (TableViewer) parViewer;
	}

}
