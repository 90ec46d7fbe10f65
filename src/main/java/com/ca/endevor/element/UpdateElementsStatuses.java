package com.ca.endevor.element;

import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Update the Status and Local Status of the Endevor elements linked to the Listing Files
 * (for the Current Eclipse Project).
 */
public class UpdateElementsStatuses implements IRunnableWithProgress {

    /**
     * Captured when the object is constructed, so switching the current project later does not
     * affect this run.
     */
    private Project endevorProject = (Project) CurrentProject.getInstance().getCurrent();
    private IWorkbenchPage activePage;
    

    /**
     * Constructor
     */
    public UpdateElementsStatuses() {
        super();
        
    }

    /**
     * Constructor
     * 
     * @param wbp
     *            Workbench Part
     */
    public UpdateElementsStatuses(IWorkbenchPart wbp) {
        // this() runs the field initializer. The no-argument constructor leaves activePage null,
        // and that null is passed on to RetrieveAndOpenElements.
        this();
        activePage = wbp.getSite().getWorkbenchWindow().getActivePage();
    }

    public void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {

        //get the listing files belonging to the Current Project (Endevor Project)
        List<IFile> filesInProject = TempFileManager.getInstance().
                          getFilesForProject(TempFileManager.PROJECT_FILES, endevorProject.getName());
        Iterator<IFile> iterator = filesInProject.iterator();
        monitor.beginTask(Messages.UpdateElementsStatuses_RetrievingElements, filesInProject.size());
        while (iterator.hasNext() && !monitor.isCanceled()) {
            IFile file = iterator.next();
            // Get the Entry from the Listing Mapper to get the Element for the listing file                
            ListingMapperEntry listingMapperEntry = 
                    TempFileManager.getInstance().getListingMapperEntry(file);
            // Files with no listing-map entry are skipped and do not advance the progress.
            if (listingMapperEntry == null) {
                continue;
            }
            BaseElement ele = listingMapperEntry.getElement();
            // If it is unsourced, then it may exist in the Current Endevor Project (now)
            // if it does, then the Name and Extension need to be associated together (linked);
            // unsourced files are not retrieved here
            if (listingMapperEntry.isUnsourced()) {
                Element foundEle = endevorProject.findElementInProject(
                        FilenameUtils.getBaseName(file.getName()), 
                        file.getFileExtension());
                if (foundEle != null) {
                    TempFileManager.linkWithResource(file.getName(), foundEle, endevorProject);
                    ele = foundEle;
                }
                continue;
            }
            // The entry first takes the element as it is now at the entry stage, so the status
            // follows the server and not the level the map was loaded with.
            TempFileManager.getInstance().updateElement(file, endevorProject);
            ele = listingMapperEntry.getElement();
            if (ele == null) {
                // If the entry holds no element, fall back to the lookup by file in the project map.
                ele = TempFileManager.getInstance().getElement(TempFileManager.PROJECT_FILES, file);
            }
            monitor.setTaskName(
                    Messages.bind(Messages.UpdateElementsStatuses_UpdatingStatus, ele.getName()));
            final RetrieveAndOpenElements retrieveEndevorAction = 
                    new RetrieveAndOpenElements(activePage, null, RetrieveAndOpenElements.RETRIEVE_FLAG);
            retrieveEndevorAction.retrieveElement(ele, file, monitor, false);
            monitor.worked(1);
        }
        // The map is saved after any links and retrievals, including after a cancel.
        TempFileManager.getInstance().serializeProjectFileMap(TempFileManager.PROJECT_FILES, endevorProject);
    }

}
