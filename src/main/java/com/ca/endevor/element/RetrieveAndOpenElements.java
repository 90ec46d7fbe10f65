package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.core.utils.IOUtils;
import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.BasicMessageDialog;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Retrieves elements into the local project and opens them in editors.
 */
public class RetrieveAndOpenElements implements IRunnableWithProgress {
	private List<?> elementList;
	private IWorkbenchPage activePage;
	private Project project;
	private int retrieveFlag;
	private boolean messageResult;
	private int status;
	/**
	 * Kept across elements of one run, so an override choice made in the dialog for one element is
	 * offered again for the next.
	 */
	private ActionOption.OveSignType oveSignToAll;

	public static final String COBOL_EDITOR_ID = "com.ibm.systemz.cobol.editor.jface.editor.CobolEditorID"; //$NON-NLS-1$
	public static final String COBOL_CONTENT_TYPE = "COBOL Source File"; //$NON-NLS-1$

	/**
	 * Flags are bits tested with &, so they combine: REPLACE | COMPARE_FLAG is 6. NONE means an
	 * already mapped local copy is opened without a new retrieve.
	 */
	public static final int NONE = 0;
	public static final int REPLACE = 2;
	public static final int COMPARE_FLAG = 4;
	public static final int RETRIEVE_FLAG = 8;

	private File tempCompFile;

	/**
	 * Called off the UI thread, getActiveWorkbenchWindow returns null and this line throws, so
	 * constructors that chain here must run on the UI thread.
	 */
	private RetrieveAndOpenElements() {
		IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
		activePage = workbench.getActiveWorkbenchWindow().getActivePage();
		oveSignToAll = ActionOption.OveSignType.NONE;
	}

	/**
	 * Constructs instance of this class.
	 * 
	 * @param project
	 *            Project where element is retrieved.
	 * @param flag
	 *            retrieve flag
	 */
	public RetrieveAndOpenElements(Project project, int flag) {
		this();
		initProject(project);
		this.retrieveFlag = flag;
	}

	/**
	 * Default constructor.
	 * 
	 * @param page
	 *            IWorkbenchPage where editors are opened
	 * @param project
	 *            Project where element is retrieved.
	 */
	public RetrieveAndOpenElements(IWorkbenchPage page, Project project) {
		// No element list is set here, so use retrieveElement or openResource directly; run()
		// needs the list.
		this.activePage = page;
		initProject(project);
		this.retrieveFlag = NONE;
	}

	/**
	 * This constructor is used for retrieving a single element for editing or
	 * viewing.
	 * 
	 * @param page
	 *            IWorkbenchPage where editors are opened
	 * @param project
	 *            Project where element is retrieved.
	 * @param flag
	 *            retrieve flag
	 */
	public RetrieveAndOpenElements(IWorkbenchPage page, Project project, int flag) {
		this(page, project);
		this.retrieveFlag = flag;
	}

	/**
	 * Constructs instance of this class for delimited elements.
	 * 
	 * @param elementList
	 *            List containing all elements to be retrieved.
	 * @param project
	 *            Project where elements are retrieved.
	 */
	public RetrieveAndOpenElements(List<?> elementList, Project project) {
		this();
		initProject(project);
		this.retrieveFlag = NONE;
		this.elementList = elementList;
	}

	/**
	 * Constructs instance of this class for delimited elements.
	 * 
	 * @param elementList
	 *            List containing all elements to be retrieved.
	 * @param project
	 *            Project where elements are retrieved.
	 * @param flag
	 *            retrieve flag
	 */
	public RetrieveAndOpenElements(List<?> elementList, Project project, int flag) {
		this(elementList, project);
		this.retrieveFlag = flag;
	}

	/**
	 * Executes action to edit or view an element saved.
	 * 
	 * @param monitor
	 *            ProgressMonitor
	 * @exception InvocationTargetException
	 *                Target exception.
	 * @exception InterruptedException
	 *                Interrupted exception.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		boolean refresh = false;
		boolean serialize = false;
		Iterator<?> iterator = elementList.iterator();
		monitor.beginTask(Messages.RetrieveElements_RetrievingElement, this.elementList.size());
        // Cancellation is checked before each item; items already handled stay retrieved. IFile
        // entries are only opened and do not advance the monitor, although beginTask counted them.
        while (iterator.hasNext()) {
            if (monitor.isCanceled())
            	break;
			Object o = iterator.next();
	        if (o instanceof Element) {
	        	Element e = (Element)o;
	        	serialize = true;
	            monitor.setTaskName(Messages.bind(Messages.RetrieveElements_RetrievingElement, e.getName()));
	        	IFile retrieved = retrieveElement(e, null, monitor, false);
	        	if (retrieved != null) {
	        		openResource(retrieved, monitor);
	        	}
				monitor.worked(1);
	        }
			if (o instanceof IFile) {
	            IFile localFile = (IFile) o;
	            monitor.setTaskName(Messages.bind(Messages.RetrieveAndOpenElements_TaskName, localFile.getName()));
	            openResource(localFile, monitor);
			}
		}
		if (refresh) {
			ProjectTreeViewContentProvider.refresh(this.project, false);
		}
		// The file map is written once at the end, and only if at least one Element was handled.
		if (serialize) {
			TempFileManager.getInstance().serializeProjectFileMap(TempFileManager.PROJECT_FILES, this.project);
		}
	}

	/**
	 * Retrieve a single element.
	 * 
	 * @param e
	 *            Element to be retrieved.
	 * @param fileResource
	 *            file handle when updating existing one, or null when plain new one
	 * @param monitor
	 *            progress monitor to use for incremental status update
	 * @param isAddToProject
	 *            true if the element is to be added in project explorer
	 * @return IFile handle that has been actually retrieved (complete path), or null if failed
	 */
	public IFile retrieveElement(BaseElement e, IFile fileResource, IProgressMonitor monitor, boolean isAddToProject) {
		// The element's own project replaces the field and stays in effect for later calls on this
		// instance.
		if (e.getProject() != null) {
			this.project = e.getProject();
		}
		// A search project is swapped for the project it was built from, so type lookups, file map
		// and CCID come from that project.
		if (project.isSearchProject()) {
		   String originalProjectName = project.getOriginalSearchProjectName();
		   project = (Project) ProjectController.getInstance().getProject(originalProjectName);
		}
      	// A non-null fileResource means a status update: no type lookup, no signout and no dialog.
      	boolean isStatusUpdate = fileResource != null;
      	boolean multipleElements = this.elementList != null && this.elementList.size() > 1;
        String name = null;
        EnumSet<StatusFlag> fileStatus = EnumSet.noneOf(StatusFlag.class);
		Connection conn = RepositoryController.getInstance().getConnection(this.project.getConnection());
		final RetrieveActionOptions options = new RetrieveActionOptions();
		final TempFileManager tfm = TempFileManager.getInstance();
		options.setCcid(this.project.getCCID());
		options.setComment(this.project.getDescription());
		options.setOverrideSignoutForAll(oveSignToAll);
      	if (!isStatusUpdate) {
            Type type = this.project.getType(e.getTypeName(), e.getStage().getSequenceNumberAsString(), UIPlugin.SEVERITY_NONE);
            // find extension
            String extension = null;
            if (type != null) {
	    		extension = this.project.getTypeExtension(type);
	    	}
	        // For element PROG1 whose type extension is cbl this gives PROG1.cbl, the key used to
	        // look up the mapped local file.
	        name = e.getName() + "." + extension; //$NON-NLS-1$
			fileResource = tfm.getFile(TempFileManager.PROJECT_FILES, name, this.project);
	        fileStatus = tfm.getFileStatus(TempFileManager.PROJECT_FILES, fileResource);
			// Without COMPARE_FLAG or REPLACE, a mapped file with known status is opened as is and
			// nothing is fetched; an unknown type is then only a warning.
			if (((retrieveFlag & COMPARE_FLAG) == 0) && ((retrieveFlag & REPLACE) == 0) && fileResource != null && !fileStatus.contains(StatusFlag.UNKNOWN)) {
				if (type == null) {
					UIPlugin.logWarning(Messages.bind(Messages.RetrieveElements_UnknownType, conn.getConnectionName(),
							e.getTypeName()));
				}
				openResource(fileResource, monitor);
				return fileResource;
			} else if (type == null) {
				// fail if there is no expected extension defined for file
				UIPlugin.logError(Messages.bind(Messages.RetrieveElements_UnknownType, conn.getConnectionName(),
						e.getTypeName()));
				return null;
			}
	        // Ask about override signout only when the element is not being added to the project
	        // and its status is known; otherwise retrieve without signout:
			if (!isAddToProject && !fileStatus.contains(StatusFlag.UNKNOWN)) {
	            options.setNoSignout(false);
	            options.setOverrideSignoutForAll(oveSignToAll);
				final BaseElement finalElem = e;
				// The dialog must run on the UI thread; syncExec blocks this thread until it
				// closes, so status is set before it is tested below.
				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						status = UIPlugin.getDefault().determineOverride(finalElem, multipleElements, options, true);
                        if (status == Dialog.OK) {
                        	oveSignToAll = options.getOverrideSignoutForAll();
                        }
					}
				});
				// Cancel drops only this element; run() ignores the null and goes on with the next
				// one.
				if (status == Dialog.CANCEL) {
					return null;
				}
			} else {
	            options.setNoSignout(true);
	            options.setOverrideSignout(false);
			}
      	} else {
            options.setNoSignout(true);
            options.setOverrideSignout(false);
            name = fileResource.getName();
	        fileStatus = tfm.getFileStatus(TempFileManager.PROJECT_FILES, fileResource);
      	}
        RetrieveElementJob retrieveJob = new RetrieveElementJob(conn, e, options);
		// The stream and return code are read right after, so the job has to be finished when this
		// call returns.
		EndevorPluginJobManager.getInstance().scheduleBlocking(retrieveJob);
        InputStream resultStream = retrieveJob.getStream();
        // A null stream or non-zero return code returns null and writes nothing locally.
        if (resultStream != null && retrieveJob.getReturnCode() == 0) {
        	// store override signout information for the element
        	if (UIPlugin.needOverrideSignout(e, true) && options.isOverrideSignout() && e instanceof Element) {
        		TempFileManager.getInstance().updateElement((Element)e, this.project);
        	}            	
        	File file = null;
        	File comparedFile = null;
        	// Compare mode leaves the local file and the file map untouched; the remote content is
        	// reachable only through getRemoteFile.
        	if ((retrieveFlag & COMPARE_FLAG) != 0) {
        		// write remote content to a temporary file for comparison with the local file
        		tempCompFile = IOUtils.writeToTempFile(resultStream);
        		return fileResource;
        	} else {
	            try {
	       		   // write retrieved element to local project location:
	                IWorkspace workspace = ResourcesPlugin.getWorkspace();
	                IWorkspaceRoot root = workspace.getRoot();
	                // Files go to the folder of the current project, not this.project; a workspace
	                // root /ws and project path /P give /ws/P. mkdir creates only that last level.
	                IProject currentProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
	                File path = new File(root.getLocation().toPortableString() + currentProject.getFullPath());
	                if (!path.exists() || !path.isDirectory()) {
	                	path.mkdir();
	                }
	                Integer hashCode = null;
	                file = new File(path.getAbsolutePath() + File.separator + name);
	                // With REPLACE the user confirms overwriting; any answer but Cancel deletes
	                // the local file, so the new-file branch below writes it fresh.
	                if (file.exists() && (retrieveFlag & REPLACE) != 0) {
						final String title = Messages.RetrieveAndOpenElements_ElementExistsDialogTitle;
						final String text = Messages.bind(
								Messages.RetrieveAndOpenElements_ElementExistsDialogMessage, file.getName());
						Display.getDefault().syncExec(new Runnable() {
						   public void run() {
							   BasicMessageDialog dialog = new BasicMessageDialog(MessageDialog.QUESTION, title, text, false);
							   status = dialog.open();
						   }
					    });
						if (status == MessageDialog.CANCEL) {
							return null;
						} else {
			        	    file.delete();
						}
	                }
	                // && binds tighter than ||, so a status update always takes this branch. The
	                // remote content is saved only to hash it; the local file is never overwritten
	                // here.
	                if (file.exists() && fileResource != null && fileStatus.contains(StatusFlag.UNKNOWN) || isStatusUpdate) {
	                	// local file exists with unknown status, or a status update is requested
	                    comparedFile = File.createTempFile(name, ".cmp"); //$NON-NLS-1$
       		            // Store the file with the retrieved content to temporary directory, use this file for the comparison
	                    hashCode = FileUtils.saveFile(resultStream, comparedFile);
	                    if (hashCode != null) {
	                    	// update only hash code of compared file
	                    	tfm.setFileDetails(fileResource, hashCode, e.getVvll(), e.getElmLastLLDate(), null);
	                    	// update the file status from the local file's hash code
	                    	tfm.updateFileStatus(fileResource, FileUtils.getFileHashCode(file));
	                    }
	                } else {
	                	// A file still present at this point was neither replaced nor of unknown
	                	// status, so the retrieve stops instead of overwriting it.
	                	fileResource = FileUtils.getFileResource(file, currentProject, false);
		                if (file.exists()) {
		                	String message = Messages.bind(Messages.RetrieveElements_ProblemWithLocalResources, this.project.getName());
		                	UIPlugin.logError(Messages.bind(Messages.RetrieveElements_ResourcesExist, e.getName()));
		                	UIPlugin.displayErrorMessage(Messages.RetrieveElements_Retrieve, e.getName(), message);
		                	return null;
	                    }
	                    hashCode = FileUtils.saveFile(resultStream, file);
	                    // The map then holds a fresh Element with only name, type and project.
	                    if (isAddToProject) {
							// create a new element from the specified one
	                    	e = new Element(e.getName(), e.getTypeName(), e.getProject());
	                    }
	                    // add file to map and to project tree
	                    tfm.addFile(TempFileManager.PROJECT_FILES, fileResource, e, this.project);
	                    // set hash value for the new file handle
	                    if (hashCode != null) {
	                    	// The same hash is stored and used as the current one, so a new file
	                    	// starts out unchanged.
	                    	tfm.setFileDetails(fileResource, hashCode, null, null, null);
	                    	tfm.updateFileStatus(fileResource, hashCode);
	                    }
	                }
	                // refresh project elements in the project view
	                this.project.refreshElementsInProjectView();
	            } catch (IOException ex) {
	            	UIPlugin.logError(ex);
	            	return null;
	            } finally {
	                org.apache.commons.io.IOUtils.closeQuietly(resultStream);
	                // The temporary copy is removed only when the JVM exits, not when this method
	                // returns.
	                if (comparedFile != null && comparedFile.exists()) {
	                	comparedFile.deleteOnExit();
	                }
	            }
        	}
	        return fileResource;
        } else {
   	        return null;
        }
	}
	/**
	 * Get the component list for an element and associate it with that element.
	 * 
	 * @param ele
	 *            Element that associates with a component list.
	 * @param monitor
	 *            IProgressMonitor
	 * @param isGetDependencies
	 *            true if components are to be retrieved, false to clear them
	 */
	private void setComponentListForElement(Element ele, IProgressMonitor monitor, boolean isGetDependencies) {
		// false clears any component list already on the element.
		if (isGetDependencies == false) {
			ele.setComponents(null);
		} else {
			monitor.setTaskName(Messages.bind(Messages.GetDependencies_ProgressMessage, ele.getName()));
			ListComponents listCommponents = new ListComponents();
			listCommponents.getComponents(ele, null);
		}
	}

	/**
	 * Opens a file in an editor.
	 * 
	 * @param resource
	 *            File resource to be opened and edited.
	 * @param monitor
	 *            IProgressMonitor
	 */
	public final void openResource(final IFile resource, IProgressMonitor monitor) {
		// Without a page nothing is opened and nothing is reported.
		if (activePage != null) {

			Display display = Display.getDefault();
			final IFileEditorInput ei = new FileEditorInput(resource);
			try {
				// find the editor to be used  for this particular file:
				final IEditorDescriptor editorDesc = IDE.getEditorDescriptor(resource, true, false);
				BaseElement baseEle = TempFileManager.getInstance().getElement(TempFileManager.PROJECT_FILES, resource);
				IContentType contentType = Platform.getContentTypeManager().findContentTypeFor(resource.getName());
				// The component question is asked only for the COBOL editor, the COBOL content
				// type and a file mapped to an Element.
				if (editorDesc.getId().equals(COBOL_EDITOR_ID) && contentType != null && contentType.getName().equals(COBOL_CONTENT_TYPE)
						 && baseEle instanceof Element) {
				    // find get dependencies option from Element entity:
					Element ele = (Element) baseEle;
					if (ele.isUsingComponents()) {
					   // syncExec blocks until the answer is in, so messageResult is set before
					   // the next call reads it.
					   Display.getDefault().syncExec(new Runnable() {
						   public void run() {
						      // Ask if the user wants to retrieve components along with the element:
						      messageResult = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
								   Messages.GetDependencies_DialogTitle, Messages.GetDependencies_DialogMessage);
					       }
				       });
					   setComponentListForElement(ele, monitor, messageResult);
					} else {
					   String message = Messages.bind(Messages.RetrieveAndOpenElements_NoCompListMessage, ele.getName());
					   // The hint depends on whether a generate user id is present and non-empty.
					   if (ele.getBean().getGenerateUsrid() != null && !ele.getBean().getGenerateUsrid().equals("")) { //$NON-NLS-1$
						   message += Messages.RetrieveAndOpenElements_ContactAdmin;
					   } else {
						   message += Messages.bind(Messages.RetrieveAndOpenElements_ElementNotGenerated, ele.getName());
					   }
					   UIPlugin.logInfo(message);
					}
				}
				// The editor opens later on the UI thread; this method returns before it is open,
				// and failures there are only logged.
				display.asyncExec(new Runnable() {
	
					public void run() {
						try {
							final EndevorFileEditorInput editorInput = new EndevorFileEditorInput(resource);
							// Files bound to the browser are opened in the editor instead.
							if (editorDesc.getId().equals("com.ca.endevor.ui.editors.EndevorBrowser")) { //$NON-NLS-1$
							    activePage.openEditor(editorInput,"com.ca.endevor.ui.editors.EndevorEditor"); //$NON-NLS-1$
							} else {
								activePage.openEditor(editorInput, editorDesc.getId());
							}
	
						} catch (PartInitException e) {
							try {
								// Falls back to the plain file input in the Endevor editor; if
								// that fails too, the first exception is logged.
								activePage.openEditor(ei,"com.ca.endevor.ui.editors.EndevorEditor"); //$NON-NLS-1$
							} catch (PartInitException e2) {
								UIPlugin.logError(e);
							}
						}
					}
				});
			} catch (PartInitException e) {
				UIPlugin.logError(e);
			}
		}
	}

	/**
	 * Null until a retrieve with COMPARE_FLAG has run on this instance.
	 */
	public final String getRemoteFile() {
		String tempFile = null;
		if (tempCompFile != null) {
			tempFile = tempCompFile.toString();
		}
		return tempFile;
	}

	public void setRetrieveFlag(int retrieveFlag) {
		this.retrieveFlag = retrieveFlag;
	}

	/**
	 * Initializes class variable 'project'.
	 * 
	 * @param parProject Project instance of calling task; 
	 *        if null then current project is used
	 */
	private void initProject(Project parProject) {
		// A null project falls back to the current project.
		if (parProject == null) {
			this.project = (Project) CurrentProject.getInstance().getCurrent();
		} else {
			this.project = parProject;
		}
	}
}
