/*
 * Marks a listing mapper entry as merged with its remote element when the action runs. It copies
 * the remote version level and last-level time into the entry and stores the comparison file's
 * hash code. Then it updates the entry's sync state and refreshes the current project's element
 * view. It does nothing when no entry was given.
 */
package com.ca.endevor.ui.actions;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class MarkAsMergedAction extends Action {

	private ListingMapperEntry entry;
	private File compFile;
	
	public MarkAsMergedAction(String text, ImageDescriptor imageDescriptor, ListingMapperEntry entry, File compFile) {
		super(text, imageDescriptor);
		this.entry = entry;
		this.compFile = compFile;
	}

	@Override
	public final void run()
	{	
		Project endevorProject = (Project)CurrentProject.getInstance().getCurrent();
		
		if (entry != null)
		{
				
			String remoteVVLL = entry.getElement().getVvll();
			String remoteUpdTime = entry.getElement().getElmLastLLDate();

			entry.setElementVer(remoteVVLL); // set verlevel. 
			entry.setLastLevelTime(remoteUpdTime);
			
			try {
				// If hashing fails, the stack trace is printed and the old hash stays, though
				// version and time are already updated.
				Integer remoteHashCode = FileUtils.getFileHashCode(this.compFile);
				entry.setHashCode(remoteHashCode); // set hashcode to remote file hashcode
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// This runs last, so it sees the new version, time and hash.
			entry.updateIfSynchronized();
			
			endevorProject.refreshElementsInProjectView();
			
		}
	}

}
