package com.ca.endevor.ui;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Saves the filter state of the plug-in when it stops. The package filters travel with their
 * connections in endevor.xml (written by UIPlugin.saveEndevor just before); the remaining filter
 * and option choices live in the plug-in's preference store, which saveAll writes to disk.
 */
public final class FilterManager {

	private FilterManager() {
		// static helpers only
	}

	/**
	 * Writes the preference store to disk when it holds unsaved changes. A failure is logged.
	 */
	public static void saveAll() {
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		if (store.needsSaving() && store instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore) store).save();
			} catch (IOException e) {
				UIPlugin.logError(e);
			}
		}
	}
}
