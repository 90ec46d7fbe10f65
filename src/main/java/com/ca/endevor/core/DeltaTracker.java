/*
 * Reacts to workspace resource changes; every branch returns true, so the visitor always goes on
 * into child deltas. Outside the ".endevorpackages" project, it handles three cases. A deleted
 * file that TempFileManager tracks is dropped. An edited non-special file is saved locally and
 * then checked in a background job. A project whose direct children were added or removed is
 * refreshed. Inside ".endevorpackages", adding or removing any file refreshes the package view.
 */
package com.ca.endevor.core;

import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.jobs.ResourcesCheckJob;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;

public class DeltaTracker implements IResourceDeltaVisitor {

    @Override
    public final boolean visit(IResourceDelta delta) throws CoreException {
        IResource res = delta.getResource();
        // The workspace root has no project; returning true lets the traversal still reach the
        // projects below it.
        if (res.getProject() == null) {
            return true;
        }

        if (!res.getProject().getName()
                .equals(".endevorpackages")) {
            // A removed file is passed to TempFileManager only when getElement(PROJECT_FILES, file) finds an
            // entry for it. Other deletions are ignored.
            if (delta.getKind() == IResourceDelta.REMOVED && res instanceof IFile
                    && TempFileManager.getInstance().getElement(TempFileManager.PROJECT_FILES, (IFile)res) != null) {
                IFile file = (IFile) res;

                TempFileManager.getInstance().removeFile(file, true);
            } else if (delta.getKind() == IResourceDelta.CHANGED) {
                // Only real content edits count, so deltas that carry other change flags and no
                // CONTENT flag save nothing and start no check.
                if ((delta.getFlags() & IResourceDelta.CONTENT) != 0
                        && res instanceof IFile) {
                    IFile file = (IFile)res;
                    
                    if (!UIPlugin.isSpecialFile(file)) {
                        
                        TempFileManager.getInstance().saveLocalFile(file);                  

                        // The check is scheduled after saveLocalFile returns, so it runs against
                        // the file as it was just saved.
                        Job checkJob = new ResourcesCheckJob(file);
                        checkJob.schedule();
                    }
                }

                if (res instanceof IProject) {
                    // Only direct children of the project are asked for, so a file added inside a
                    // subfolder shows up here as a changed folder, not an added child. Phantoms
                    // are included so that removed children are still reported.
                    IResourceDelta[] children = delta.getAffectedChildren(
                            IResourceDelta.ADDED | IResourceDelta.REMOVED,
                            IContainer.INCLUDE_PHANTOMS);

                    // The refresh is skipped while TempFileManager reports that it is not
                    // initialized.
                    if (children.length > 0
                            && TempFileManager.isInitialized()) {
                        TempFileManager.getInstance().refreshProject(
                                (IProject)res);
                    }
                }
            }
        } else {
            // Added and removed files trigger the same refresh; changed files and folders in this
            // project are ignored.
            if (delta.getKind() == IResourceDelta.ADDED && res instanceof IFile) {
                PackageViewController.getInstance().refreshPackageView();
            } else if (delta.getKind() == IResourceDelta.REMOVED
                    && res instanceof IFile) {
                PackageViewController.getInstance().refreshPackageView();
            }
        }
        return true;
    }
}
