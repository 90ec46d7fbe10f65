package com.ca.endevor.element;

import com.ca.endevor.model.IProject;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Deletes Endevor projects: each is removed from the project list, its files from the file maps,
 * and its workspace project from the workspace. The files of the workspace project stay on disk.
 */
public class DeleteProjects implements IRunnableWithProgress {

	private List<IProject> projectList;

	public DeleteProjects(List<IProject> projectList) {
		this.projectList = projectList;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask(Messages.DeleteProjects_DeletingProjects, projectList.size());
		for (IProject prj : projectList) {
			if (monitor.isCanceled()) {
				return;
			}
			String name = prj.getName();
			monitor.setTaskName(Messages.bind(Messages.DeleteProjects_DeletingProject, name));

			ProjectController.getInstance().removeProject(name);

			TempFileManager tfm = TempFileManager.getInstance();
			for (IFile file : tfm.getFilesForProject(TempFileManager.PROJECT_FILES, name)) {
				tfm.removeFile(file, false);
			}

			// A search project has no workspace project of its own.
			if (!prj.isSearchProject()) {
				org.eclipse.core.resources.IProject wsProject = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
				try {
					if (wsProject.exists()) {
						wsProject.delete(false, true, monitor);
					}
				} catch (CoreException e) {
					UIPlugin.logError(e);
				}
			}
			monitor.worked(1);
		}
	}
}
