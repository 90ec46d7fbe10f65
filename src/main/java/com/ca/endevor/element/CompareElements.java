/*
 * Opens side-by-side compare editors for selected elements, pairing each element's file in the
 * current project folder with a copy fetched from the host. A RetrieveAndOpenElements in compare
 * mode, created once on the UI thread, fetches each element and reports the remote file path.
 * Entries that are not Element instances are skipped without advancing the monitor. The local,
 * remote and title fields are rewritten for each element and read by the blocking syncExec that
 * opens the editor, so each editor sees the values of its own element.
 */
package com.ca.endevor.element;

import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.editors.EndevorCompareInput;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public  class CompareElements implements IRunnableWithProgress{

    private String local;
    private String remote;
    private String title;
    private  List<EndevorModelEntity> elementList;


    public CompareElements(List<EndevorModelEntity> list ){
        this.elementList = list;
    }

    @Override
    public final void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // The elements are retrieved on the calling thread, so the progress dialog stays responsive
        // and can be cancelled; only the retriever is made and the compare editors are opened on
        // the UI thread.
        monitor.beginTask(Messages.CompareElements, elementList.size());
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
        // The filesystem folder of the current project is built from the workspace location plus
        // the project's workspace path.
        IProject eclipseProject =  root.getProject(CurrentProject.getInstance().getCurrent().getName());
        final File path =  new File(root.getLocation().toPortableString() + eclipseProject.getFullPath());	
        Project project = (Project)(CurrentProject.getInstance().getCurrent());
        // A one-slot array carries the retriever out of the lambda, since a lambda cannot assign a
        // local variable.
        final RetrieveAndOpenElements[] retriever = new RetrieveAndOpenElements[1];
        Display.getDefault().syncExec(() -> retriever[0] = new RetrieveAndOpenElements(project, RetrieveAndOpenElements.COMPARE_FLAG));
        RetrieveAndOpenElements retrieve = retriever[0];
        Iterator<?> iterator = elementList.iterator();
        // Cancellation is checked only between elements; an element that is being fetched finishes
        // first.
        while(iterator.hasNext() && !monitor.isCanceled()){
            Object o = iterator.next();	
            if (o instanceof Element) {
                Element e = (Element) o;
                Type type = project.getType( e.getTypeName(), e.getStage().getName(), UIPlugin.SEVERITY_NONE);
                String extension = null;
                if(type != null)
                    extension = project.getTypeExtension( type);
                // The local path assumes the element file sits directly in the project folder as
                // NAME.extension.
                String elementName = e.getName()+"." + extension;
                monitor.setTaskName(Messages.bind(Messages.CompareElementsProgress, elementName));
                retrieve.retrieveElement (e,null,monitor, false );				
                // The listing-mapper entry is looked up after the retrieve, so it reflects
                // whatever the retrieve recorded for this element.
                ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(TempFileManager.PROJECT_FILES, e, project);
                local  = path.toString()+ File.separator +elementName;
                remote = retrieve.getRemoteFile();
                title = Messages.bind(Messages.CompareElementsTitle, elementName);
                // A compare editor opens only when the retrieve produced a non-empty remote path;
                // otherwise the element is only counted as worked.
                if(retrieve.getRemoteFile() != null && !retrieve.getRemoteFile().isEmpty()){
                    // syncExec blocks the worker until the editor input is built, so the fields
                    // are not overwritten by the next element first.
                    Display.getDefault().syncExec(
                            () -> CompareUI.openCompareEditor(new EndevorCompareInput(local, remote, title, entry)));
                }
                monitor.worked(1);
            }
        }			
    }
}
