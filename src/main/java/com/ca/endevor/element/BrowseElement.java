/*
 * Browses host listings for selected entities: each entity's printed output is fetched from the
 * host, saved to a temporary file, linked into a workspace project and opened in an editor. The
 * browse type picks both the progress label and the file type code, which sets the temp-file
 * extension and the TempFileManager category. BaseElement entries go through a blocking
 * PrintElementJob, while Component entries go through a PRINT MEMBER SCL request in a blocking
 * SubmitSCLJob. After each entity the tree selection is moved to it on the UI thread.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.SubmitSCLJob;
import com.ca.endevor.jobs.elements.PrintElementJob;
import com.ca.endevor.model.Component;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.editors.EndevorBrowser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The constructor reads the active window, page and part, so it must be built where a workbench
 * window with an active part exists.
 */
public class BrowseElement implements IRunnableWithProgress {

	private ISelectionProvider selectionProvider = null;
	private IWorkbenchPage activePage;
	private List<EndevorModelEntity> entityList;
	private int browseType;
  private int fileType; // file type passed to TempFileManager, derived from the browse type

  final public static String BROWSE_PREFIX = "PR_";

	/**
	 * Any browse type not listed leaves fileType at its default of 0, the same code used for
	 * elements.
	 */
	public BrowseElement(List<EndevorModelEntity> elementList, int browseType) {
		IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
		this.activePage = workbench.getActiveWorkbenchWindow().getActivePage();
		this.selectionProvider = activePage.getActivePart().getSite().getSelectionProvider();
		this.browseType = browseType;
		this.entityList = elementList;    
		if (browseType == 1) // elements
			fileType = 0;
		if (browseType == 4) // element history
			fileType = 11;
		if (browseType == 5) // element changes
			fileType = 12;
		if (browseType == 6) // element summary
			fileType = 13;
		if (browseType == 3) // element master
			fileType = 14;
		if (browseType == 7) // components
			fileType = 20;
		if (browseType == 8) // component history
			fileType = 21;
		if (browseType == 9) // component changes
			fileType = 22;
		if (browseType == 10) // component summary
			fileType = 23;
		if (browseType == 11) // member
			fileType = 30;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {   
		String msg = "";
		if( browseType == 1){
			msg = Messages.BrowseElement_Elements;
		}
		if( browseType == 4){
			msg = Messages.BrowseElement_ElementHistory;
		}
		if( browseType == 5) {
			msg = Messages.BrowseElement_ElementChanges;
		}
		if( browseType == 6){
			msg = Messages.BrowseElement_ElementSummary;
		}
		if( browseType == 3){
			msg = Messages.BrowseElement_ElementMaster;
		}
		if( browseType == 7){
			msg = Messages.BrowseElement_Components;
		}
		if( browseType == 8){
			msg = Messages.BrowseElement_ComponentHistory;
		}
		if( browseType == 9){
			msg = Messages.BrowseElement_ComponentChanges;
		}
		if( browseType == 10){
			msg = Messages.BrowseElement_ComponentSummary;
		}
		if( browseType == 11){
			msg = Messages.BrowseElement_OpeningMember;
		}
		// The task has one unit per entity; each pass adds one unit, even for entities that are
		// neither elements nor components.
		monitor.beginTask(msg, entityList.size());
		for(EndevorModelEntity entity : entityList){
			// Is this a requested cancel of the browse action?
			if(monitor.isCanceled()) {
				return;
			}
			if(entity instanceof BaseElement){
				BaseElement e = (BaseElement) entity;        
	          // Element master prints and change-level entries pass true, so the file name uses
	          // the element's own version and level; every other element has its level read from
	          // the listing instead.
	          if( (fileType == 14 ) || (entity instanceof ElementChangeLvl) )
	          getPrint(e, monitor, true);
	        else getPrint(e, monitor, false);
			}
			else if(entity instanceof Component){
				Component comp = (Component) entity;
				getPrint(comp, monitor);
			}

			monitor.worked(1);
			// Following instruction highlight on treeview that file were currently opened on editor
			final IStructuredSelection ss = new StructuredSelection(entity);
			// asyncExec is used because run executes off the UI thread, and the selection provider
			// may only be touched on the display thread.
			Display.getDefault().asyncExec(new Runnable() {
			      public void run() {
			         selectionProvider.setSelection(ss);
			      }
			});			
		}		
	}

	/**
	 * Integer.parseInt also accepts a leading sign, so "-123" counts as a level while "----" does
	 * not.
	 */
	private boolean isVVLL(String str) {
		try {
			Integer.parseInt(str);
		} catch(NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * The fixed 4-character field at columns 3 to 6 is read. Lines are skipped until that field
	 * reads "VVLL", then rows of "----" are skipped and each numeric field becomes the candidate,
	 * until the first non-numeric field ends the scan. Example: a "VVLL" header, then "----",
	 * "0102", "0103" and "TEXT" returns "0103". Returns null when no header or no numeric row
	 * follows. Lines shorter than 7 characters leave subString as it was, so they are judged by
	 * the last field read.
	 */
	private String parseVVLL(Scanner scan) {
		String vvll = null;
		String testVVLL = "VVLL";
		String testDash = "----";
		boolean stop = false;
		String nextLine;
		String subString = null;
		while(scan.hasNextLine()) {
			nextLine = scan.nextLine();
			if(nextLine.length() >= 7) {
				subString = nextLine.substring(3, 7);
			}
			if(subString != null) {
				if(subString.equals(testVVLL)) {
					stop = true;
					while(scan.hasNextLine()) {
						nextLine = scan.nextLine();
						if(nextLine.length() >= 7) {
							subString = nextLine.substring(3, 7);
						}
						if(subString.equals(testDash)) continue;
						else {
							if(isVVLL(subString)) {
								vvll = subString;
								continue;
							}
							else break;
						}
					}
				}
			}
			if(stop) break;
		}
		return vvll;
	}

	
	/**
	 * Prints the element for the current browse type and opens the result
	 * 
	 * @param e the element to print
	 * 
	 */
	private void getPrint(BaseElement e, IProgressMonitor monitor, boolean needVVLL) {
	  
	  // vvll stays empty when needVVLL is true, because the name is then built from version and
	  // level instead.
	  String vvll = "";
		Project p = (Project)(CurrentProject.getInstance().getCurrent());

		PrintElementJob printJob = 
		    new PrintElementJob(p.getConnectionObject(), e, browseType, needVVLL);		
		EndevorPluginJobManager.getInstance().scheduleBlocking(printJob);		
		BufferedInputStream bufferedInputStream  = printJob.getStream();

		// A non-zero return code ends the browse for this element, and nothing is saved or opened.
		if(printJob.getReturnCode() != 0) {
		  return;
		}
		
		File file = null;    
		try { 
			String name = e.getName();
			// Names over 10 characters are cut to their first 9 for the temp-file prefix; for
			// example, "ABCDEFGHIJK" becomes "ABCDEFGHI", while a 10-character name is kept whole.
			if (name.length() > 10){
				name = name.substring(0,9);
			}
      // File.createTempFile needs a prefix of at least three characters, which "PR_" always
      // provides.
      file = File.createTempFile(BROWSE_PREFIX + name ,"." + TempFileManager.getTypeName(fileType) );
      FileUtils.saveFile(bufferedInputStream, file);
			file.deleteOnExit();
			bufferedInputStream.close();
			if(!needVVLL) {
				BufferedInputStream tempInputStream = new BufferedInputStream(new FileInputStream(file));
				Scanner scan = new Scanner(tempInputStream);
				// The listing is read back from the saved file, because the job's stream has
				// already been consumed by saveFile.
				vvll = parseVVLL(scan);
				if(vvll == null) {
					vvll = e.getVvll();
				}
				tempInputStream.close();
			}
		} catch (IOException ex) {
			UIPlugin.logError(ex);
			IOUtils.closeQuietly(bufferedInputStream);
			return;
		}

		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();

		/** creates directory for element */		  
		IFile fileResource = null;
		if(p.isSearchProject()) {
			// if we are under a search project, we'll use a "Linked" resource
			// so the real deal shows up in the search project
			String dir = e.getSystem().getName() + "_" + e.getSubsystem().getName() + "_" + e.getStage().getName() + "_" + e.getName() ;
			
			String name;
			if(needVVLL) {
				name = e.getName() + ".v" + 
				    e.getVersion() + e.getLevel() + "." + TempFileManager.getTypeName(fileType);
			} else {
				name = e.getName() + ".v" + vvll + "." +
						TempFileManager.getTypeName(fileType);
			}
			// Search results are linked into the fixed "EndevorSearchResults" project and are not
			// registered with TempFileManager, unlike the branch below.
			IProject searchProject = root.getProject("EndevorSearchResults");
			fileResource = FileUtils.getFileResourceLink(file, name, dir, searchProject, true);
		} else {
			String dir = e.getName();
			String name;
			if(needVVLL) {
				// The resource name looks like NAME.vVVLL.ext; for example, element PAYROLL with a
				// parsed level of "0103" becomes "PAYROLL.v0103." plus the type name.
				name = e.getName() + ".v" + 
				    e.getVersion() + e.getLevel() + "." + TempFileManager.getTypeName(fileType);
			} else {
				name = e.getName() + ".v" + vvll + "." +
						TempFileManager.getTypeName(fileType);
			}
			IProject currentProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
			fileResource = FileUtils.getFileResourceLink(file, name, dir, currentProject, true);
			// Registering the linked file lets TempFileManager track it under the browse file type
			// for this element and project.
			TempFileManager.getInstance().addFile(fileType, fileResource, e, p);


		}		
		/** open editor */
		EndevorBrowser.openResource(this.activePage, fileResource);
	}    

	
	
	/**
	 * Retrieve Member by PRINT MEMBER request 
	 * 
	 * @param comp the component whose member is printed
	 * 
	 */
	private void getPrint(Component comp, IProgressMonitor monitor) {
		Project p = (Project)(CurrentProject.getInstance().getCurrent());
		InputStream inputStream = null;
		IFile fileResource = null;

		// Member and dataset names are placed as-is between single quotes in the SCL text.
		String requestSCL = "PRINT MEMBER '"+comp.getMember()+"' FROM DSNAME '" +comp.getDsn() +"' TO LOCALFILE .";
		SubmitSCLJob<InputStream> submitJob = 
		    new SubmitSCLJob<InputStream>(p.getConnectionObject(), requestSCL, 
		        "element", null, InputStream.class);
		EndevorPluginJobManager.getInstance().scheduleBlocking(submitJob);		
		inputStream = submitJob.getOutput();
		
		// A missing stream or an ERROR ends here with nothing opened and the stream closed; any
		// other severity goes on.
		if (inputStream == null || 
		    submitJob.getResult().getSeverity() == IStatus.ERROR) {
		  IOUtils.closeQuietly(inputStream);
		  return;
		}
		
		File file = null;
		try { 
			String name = comp.getMember();
			if (name.length()>10){
				name = name.substring(0,9);
			}
			file = File.createTempFile(BROWSE_PREFIX + name ,"." + TempFileManager.getTypeName(fileType));
      FileUtils.saveFile(inputStream, file);
			file.deleteOnExit();
			inputStream.close();
		} catch (IOException ex) {
			UIPlugin.logError(ex);
			IOUtils.closeQuietly(inputStream);
			return;
		}

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();

		/** creates directory for element */		  
	    String dir =  comp.getDsn();
	    String name = comp.getMember()+"."+TempFileManager.getTypeName(fileType);
	    IProject currentProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
	    fileResource = FileUtils.getFileResourceLink(file, name, dir, currentProject, true);

	    /** open editor */
	    EndevorBrowser.openResource(this.activePage, fileResource);
	}

}
