package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.ListElementsJob;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.CADecorator;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Keeps the maps between workspace files and Endevor elements, one map per file type. File type 1
 * holds the local element files of the projects and is saved per project in the file
 * ".endevorfilemap" of its workspace project; the other file types (listings, views, browse
 * output) hold temporary linked files that are removed at shutdown.
 */
public class TempFileManager {

	/** Local element files of a project. */
	public static final int PROJECT_FILES = 1;

	private static final String TAG_ROOT = "endevorfilemap"; //$NON-NLS-1$
	private static final String TAG_FILE = "file"; //$NON-NLS-1$
	private static final String ATT_CODE = "code"; //$NON-NLS-1$
	private static final String ATT_PROJECT = "project"; //$NON-NLS-1$
	private static final String ATT_PATH = "path"; //$NON-NLS-1$
	private static final String ATT_ELEMENT = "element"; //$NON-NLS-1$
	private static final String ATT_TYPE = "type"; //$NON-NLS-1$
	private static final String ATT_VVLL = "vvll"; //$NON-NLS-1$
	private static final String ATT_LAST_LEVEL_TIME = "lastLevelTime"; //$NON-NLS-1$
	private static final String ATT_HASH = "hash"; //$NON-NLS-1$
	private static final String ATT_LOCAL_HASH = "localHash"; //$NON-NLS-1$
	private static final String ATT_UNSOURCED = "unsourced"; //$NON-NLS-1$
	private static final String ATT_STATUS = "status"; //$NON-NLS-1$
	private static final String ATT_CCID = "ccid"; //$NON-NLS-1$
	private static final String ATT_COMMENT = "comment"; //$NON-NLS-1$

	private static TempFileManager instance;
	private static boolean initialized = false;

	/** file type -> (file -> entry) */
	private final Map<Integer, Map<IFile, ListingMapperEntry>> maps = new HashMap<Integer, Map<IFile, ListingMapperEntry>>();

	private TempFileManager() {
	}

	/**
	 * Creates the manager and loads the saved file maps of all open workspace projects. Needs the
	 * Endevor projects to be loaded already.
	 */
	public static synchronized void init() {
		getInstance().load();
		initialized = true;
	}

	public static synchronized TempFileManager getInstance() {
		if (instance == null) {
			instance = new TempFileManager();
		}
		return instance;
	}

	/**
	 * @return true once init() has loaded the saved maps
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Name of a file type, used inside the names of the files of that type, e.g. "listing" for 2.
	 */
	public static String getTypeName(int fileType) {
		switch (fileType) {
		case 0:
			return "print"; //$NON-NLS-1$
		case 1:
			return "element"; //$NON-NLS-1$
		case 2:
			return "listing"; //$NON-NLS-1$
		case 10:
			return "view"; //$NON-NLS-1$
		case 11:
			return "history"; //$NON-NLS-1$
		case 12:
			return "changes"; //$NON-NLS-1$
		case 13:
			return "summary"; //$NON-NLS-1$
		case 14:
			return "master"; //$NON-NLS-1$
		case 20:
			return "components"; //$NON-NLS-1$
		case 21:
			return "comphistory"; //$NON-NLS-1$
		case 22:
			return "compchanges"; //$NON-NLS-1$
		case 23:
			return "compsummary"; //$NON-NLS-1$
		case 30:
			return "member"; //$NON-NLS-1$
		default:
			return "tmp"; //$NON-NLS-1$
		}
	}

	/**
	 * Links the local file of an entry stage element: when the workspace project holds a file of
	 * that name, its entry takes the element (a file not mapped before gets an entry with status
	 * UNKNOWN, as does a file that was unsourced). Returns the file, or null when there is none.
	 */
	public static IFile linkWithResource(String fileName, Element ele, Project project) {
		org.eclipse.core.resources.IProject wsProject = getWorkspaceProject(project);
		if (wsProject == null) {
			return null;
		}
		IFile file = wsProject.getFile(fileName);
		if (!existsOnDisk(file)) {
			return null;
		}
		TempFileManager tfm = getInstance();
		synchronized (tfm) {
			Map<IFile, ListingMapperEntry> map = tfm.getMap(PROJECT_FILES);
			ListingMapperEntry entry = map.get(file);
			if (entry == null) {
				entry = new ListingMapperEntry(project.getName());
				entry.getFileStatus().add(StatusFlag.UNKNOWN);
				map.put(file, entry);
			} else if (entry.isUnsourced()) {
				entry.getFileStatus().add(StatusFlag.UNKNOWN);
			}
			entry.setElement(ele);
			entry.setUnsourced(false);
		}
		return file;
	}

	/**
	 * Brings the project map in line with the files in the root of the project's workspace
	 * project: files not mapped yet get an unsourced entry made from the file, and entries whose
	 * file is gone are dropped.
	 * 
	 * @return the local element files of the project, sorted by name
	 */
	public static List<IFile> updateLocalFiles(Project project) {
		List<IFile> files = new ArrayList<IFile>();
		org.eclipse.core.resources.IProject wsProject = getWorkspaceProject(project);
		if (wsProject == null) {
			return files;
		}
		try {
			for (IResource res : wsProject.members()) {
				if (res.getType() == IResource.FILE && !res.getName().startsWith(".")) { //$NON-NLS-1$
					files.add((IFile) res);
				}
			}
		} catch (CoreException e) {
			UIPlugin.logError(e);
		}
		TempFileManager tfm = getInstance();
		// New entries are made outside the lock, since finding the type may ask the server.
		Map<IFile, ListingMapperEntry> newEntries = new HashMap<IFile, ListingMapperEntry>();
		for (IFile file : files) {
			if (tfm.getListingMapperEntry(file) == null) {
				ListingMapperEntry entry = new ListingMapperEntry(project.getName());
				entry.setDetails(file, project);
				entry.setUnsourced(true);
				newEntries.put(file, entry);
			}
		}
		synchronized (tfm) {
			Map<IFile, ListingMapperEntry> map = tfm.getMap(PROJECT_FILES);
			for (Map.Entry<IFile, ListingMapperEntry> me : newEntries.entrySet()) {
				map.putIfAbsent(me.getKey(), me.getValue());
			}
			for (Iterator<Map.Entry<IFile, ListingMapperEntry>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<IFile, ListingMapperEntry> me = it.next();
				if (project.getName().equals(me.getValue().getProjectName())) {
					if (!existsOnDisk(me.getKey())) {
						it.remove();
					} else if (!files.contains(me.getKey())) {
						// written to disk but not seen by the workspace yet
						files.add(me.getKey());
					}
				}
			}
		}
		files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return files;
	}

	/**
	 * Saves the map of the projects' local files and removes the temporary linked files of all
	 * other file types.
	 */
	public void dispose() {
		Set<String> projectNames = new HashSet<String>();
		List<IFile> tempFiles = new ArrayList<IFile>();
		synchronized (this) {
			for (ListingMapperEntry entry : getMap(PROJECT_FILES).values()) {
				projectNames.add(entry.getProjectName());
			}
			for (Map.Entry<Integer, Map<IFile, ListingMapperEntry>> me : maps.entrySet()) {
				if (me.getKey() != PROJECT_FILES) {
					tempFiles.addAll(me.getValue().keySet());
				}
			}
		}
		for (String name : projectNames) {
			write(PROJECT_FILES, name);
		}
		for (IFile file : tempFiles) {
			try {
				if (file.exists() && file.isLinked()) {
					IContainer parent = file.getParent();
					file.delete(true, null);
					if (parent.getType() == IResource.FOLDER && parent.exists() && parent.members().length == 0) {
						parent.delete(true, null);
					}
				}
			} catch (CoreException e) {
				UIPlugin.logError(e);
			}
		}
		synchronized (this) {
			maps.clear();
		}
		initialized = false;
	}

	/**
	 * @return the entry of a local file (project files first, then the other file types), or null
	 */
	public synchronized ListingMapperEntry getListingMapperEntry(IFile file) {
		if (file == null) {
			return null;
		}
		ListingMapperEntry entry = getMap(PROJECT_FILES).get(file);
		if (entry == null) {
			for (Map<IFile, ListingMapperEntry> map : maps.values()) {
				entry = map.get(file);
				if (entry != null) {
					break;
				}
			}
		}
		return entry;
	}

	/**
	 * @return the entry of the given file type whose element has the name and type of ele, in the
	 *         project, or null
	 */
	public synchronized ListingMapperEntry getListingMapperEntry(int fileType, Element ele, Project project) {
		Map.Entry<IFile, ListingMapperEntry> me = findEntry(fileType, ele, project != null ? project.getName() : null);
		return me != null ? me.getValue() : null;
	}

	/**
	 * @return the file and entry of the given file type whose element has the name and type of
	 *         ele, in the project, or null
	 */
	public synchronized Map.Entry<IFile, ListingMapperEntry> getHashMapEntry(int fileType, Element ele, IProject prj) {
		Map.Entry<IFile, ListingMapperEntry> me = findEntry(fileType, ele, prj != null ? prj.getName() : null);
		return me != null ? new AbstractMap.SimpleImmutableEntry<IFile, ListingMapperEntry>(me) : null;
	}

	/**
	 * @return the element of a mapped file, or null when the file has no entry or no element
	 */
	public synchronized BaseElement getElement(int fileType, IFile file) {
		ListingMapperEntry entry = getMap(fileType).get(file);
		return entry != null ? entry.getElement() : null;
	}

	/**
	 * @return the mapped file of the given file type with that name in the project, or null
	 */
	public synchronized IFile getFile(int fileType, String name, Project project) {
		for (Map.Entry<IFile, ListingMapperEntry> me : getMap(fileType).entrySet()) {
			if (me.getKey().getName().equals(name) && project.getName().equals(me.getValue().getProjectName())) {
				return me.getKey();
			}
		}
		return null;
	}

	/**
	 * @return the mapped files of the given file type that belong to the project
	 */
	public synchronized List<IFile> getFilesForProject(int fileType, String projectName) {
		List<IFile> files = new ArrayList<IFile>();
		for (Map.Entry<IFile, ListingMapperEntry> me : getMap(fileType).entrySet()) {
			if (projectName.equals(me.getValue().getProjectName())) {
				files.add(me.getKey());
			}
		}
		return files;
	}

	/**
	 * @return a copy of the status flags of a mapped file; empty for null or an unmapped file
	 */
	public synchronized EnumSet<StatusFlag> getFileStatus(int fileType, IFile file) {
		ListingMapperEntry entry = file != null ? getMap(fileType).get(file) : null;
		return entry != null ? EnumSet.copyOf(entry.getFileStatus()) : EnumSet.noneOf(StatusFlag.class);
	}

	/**
	 * Maps a file to an element. A project file takes the element's version level and last-level
	 * time and starts out sourced with no status. The file is refreshed, since it may just have
	 * been written outside the workspace.
	 */
	public void addFile(int fileType, IFile file, BaseElement ele, Project project) {
		ListingMapperEntry entry = new ListingMapperEntry(project.getName());
		entry.setElement(ele);
		if (ele != null) {
			entry.setElementVer(ele.getVvll());
			entry.setLastLevelTime(ele.getElmLastLLDate());
		}
		synchronized (this) {
			getMap(fileType).put(file, entry);
		}
		try {
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e) {
			UIPlugin.logError(e);
		}
	}

	/**
	 * Maps a file to an element and keeps the CCID and comment chosen for it; they are used when
	 * the file is added with options that carry none.
	 */
	public void addFile(int fileType, IFile file, Element ele, Project project, String ccid, String comment) {
		addFile(fileType, file, ele, project);
		ListingMapperEntry entry = getListingMapperEntry(file);
		if (entry != null) {
			entry.setCcidAndComment(ccid, comment);
		}
	}

	/**
	 * Removes a file from every map; with serialize set, the project map is saved afterwards.
	 */
	public void removeFile(IFile file, boolean serialize) {
		ListingMapperEntry projectEntry;
		synchronized (this) {
			projectEntry = getMap(PROJECT_FILES).get(file);
			for (Map<IFile, ListingMapperEntry> map : maps.values()) {
				map.remove(file);
			}
		}
		if (serialize && projectEntry != null) {
			write(PROJECT_FILES, projectEntry.getProjectName());
		}
	}

	/**
	 * Records the new content of a changed project file: its hash updates FILE_CHANGED, the map is
	 * saved and the labels are redrawn.
	 */
	public void saveLocalFile(IFile file) {
		ListingMapperEntry entry;
		synchronized (this) {
			entry = getMap(PROJECT_FILES).get(file);
		}
		if (entry == null || file.getLocation() == null) {
			return;
		}
		try {
			entry.updateFileStatus(FileUtils.getFileHashCode(file.getLocation().toFile()));
		} catch (IOException e) {
			UIPlugin.logError(e);
			return;
		}
		write(PROJECT_FILES, entry.getProjectName());
		refreshLabels();
	}

	/**
	 * Redraws the Endevor project of a workspace project whose files were added or removed.
	 */
	public void refreshProject(org.eclipse.core.resources.IProject wsProject) {
		// Other workspace projects (and one being created, before its Endevor project is added) are
		// not looked up: getProject logs every unknown name as an error.
		if (!ProjectController.getInstance().contains(wsProject.getName())) {
			return;
		}
		IProject p = ProjectController.getInstance().getProject(wsProject.getName());
		if (p instanceof Project && ((Project) p).fetchMapElementsList() != null) {
			((Project) p).refreshElementsInProjectView();
		}
	}

	/**
	 * Reads the file's element again from the project's entry stage on the server. The entry takes
	 * the element found there.
	 * 
	 * @return the list status; a WARNING status when the element is not in the entry stage, null
	 *         when the file has no entry or the list could not run
	 */
	public EndevorStatus updateElement(IFile file, Project project) {
		ListingMapperEntry entry;
		synchronized (this) {
			entry = getMap(PROJECT_FILES).get(file);
		}
		if (entry == null || entry.getElement() == null) {
			return null;
		}
		BaseElement ele = entry.getElement();
		try {
			// the entry stage comes from the inventory, which a project restored at start-up does not have yet
			RepositoryController.getInstance().loadRepository(project.getConnectionObject(), null, false);
			ListElementsJob<Element> job = new ListElementsJob<Element>(project, project.getLocationWithEntryStage(),
					ele.getTypeName(), ele.getName(), null, null, Element.class, false);
			EndevorPluginJobManager.getInstance().scheduleBlocking(job);
			EndevorStatus status = (EndevorStatus) job.getResult();
			if (status == null || status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
				return status;
			}
			Element found = findSame(job.getElemList(), ele);
			if (found == null) {
				return new EndevorStatus(IStatus.WARNING, Messages.TempFileManager_UpdateElement,
						Messages.bind(Messages.TempFileManager_ElementNotFound, ele.getName()));
			}
			found.setProject(project);
			entry.setElement(found);
			return status;
		} catch (RuntimeException e) {
			UIPlugin.logError(e);
			return null;
		}
	}

	/**
	 * Reads an element again from its location on the server, e.g. after a retrieve that
	 * overrode the signout, and puts the new state into the project and the entries of the
	 * element.
	 * 
	 * @return the list status, or null when the list could not run
	 */
	public EndevorStatus updateElement(Element e, Project project) {
		try {
			ListElementsJob<Element> job = new ListElementsJob<Element>(project, e.getLocation(), e.getTypeName(),
					e.getName(), null, null, Element.class, true);
			EndevorPluginJobManager.getInstance().scheduleBlocking(job);
			EndevorStatus status = (EndevorStatus) job.getResult();
			Element found = findSame(job.getElemList(), e);
			if (found == null) {
				return status;
			}
			found.setProject(project);
			synchronized (this) {
				for (ListingMapperEntry entry : getMap(PROJECT_FILES).values()) {
					if (e.equals(entry.getElement())) {
						entry.setElement(found);
					}
				}
			}
			if (project.fetchMapElementsList() != null) {
				project.addElementToProjectList(found);
				project.refreshElementsInProjectView();
			}
			return status;
		} catch (RuntimeException ex) {
			UIPlugin.logError(ex);
			return null;
		}
	}

	/**
	 * Stores the full element details for a project file: element, version level, last-level time
	 * and the hash of the content now in Endevor. The file counts as sourced.
	 */
	public void setFileDetails(IFile file, Integer hashCode, Element ele, Project project) {
		ListingMapperEntry entry;
		synchronized (this) {
			Map<IFile, ListingMapperEntry> map = getMap(PROJECT_FILES);
			entry = map.get(file);
			if (entry == null) {
				entry = new ListingMapperEntry(project.getName());
				map.put(file, entry);
			}
		}
		entry.setUnsourced(false);
		entry.setDetails(ele, hashCode, true);
	}

	/**
	 * Updates the details of a project file; null arguments leave the value unchanged. hashCode is
	 * the hash of the content the file is synchronized with, unsourced the new unsourced flag.
	 */
	public void setFileDetails(IFile file, Integer hashCode, String vvll, String lastLevelTime, Boolean unsourced) {
		ListingMapperEntry entry;
		synchronized (this) {
			entry = getMap(PROJECT_FILES).get(file);
		}
		if (entry == null) {
			return;
		}
		if (hashCode != null) {
			entry.setHashCode(hashCode);
			entry.getFileStatus().remove(StatusFlag.UNKNOWN);
		}
		if (vvll != null) {
			entry.setElementVer(vvll);
			entry.getFileStatus().remove(StatusFlag.UNKNOWN);
		}
		if (lastLevelTime != null) {
			entry.setLastLevelTime(lastLevelTime);
		}
		if (unsourced != null) {
			entry.setUnsourced(unsourced.booleanValue());
		}
		entry.updateIfSynchronized();
	}

	/**
	 * Records the current hash of a project file and updates its FILE_CHANGED flag.
	 */
	public void updateFileStatus(IFile file, int currentHashCode) {
		ListingMapperEntry entry;
		synchronized (this) {
			entry = getMap(PROJECT_FILES).get(file);
		}
		if (entry != null) {
			entry.updateFileStatus(currentHashCode);
		}
	}

	/**
	 * Adds a project file to Endevor (or, for a data set or USS source, the source named in the
	 * options) and saves the project map.
	 * 
	 * @return the add status, null when the add failed before a status was known
	 */
	public EndevorStatus addToEndevor(Project project, IFile file, Integer hashCode, AddActionOptions options,
			IProgressMonitor monitor) {
		if (options.isFromDSN() || options.isFromUSS()) {
			return project.addElementFromMF(options, project);
		}
		ListingMapperEntry entry;
		synchronized (this) {
			entry = getMap(PROJECT_FILES).get(file);
		}
		if (entry != null) {
			if (isEmpty(options.getCcid()) && !isEmpty(entry.getCcid())) {
				options.setCcid(entry.getCcid());
			}
			if (isEmpty(options.getComment()) && !isEmpty(entry.getComment())) {
				options.setComment(entry.getComment());
			}
		}
		EndevorStatus status = project.addElementFromLocal(file, hashCode, options, monitor);
		serializeProjectFileMap(PROJECT_FILES, project);
		return status;
	}

	/**
	 * Saves the entries of the given file type that belong to the project into the file
	 * ".endevorfilemap" of its workspace project. A null project is ignored.
	 */
	public void serializeProjectFileMap(int fileType, Project project) {
		if (project != null) {
			write(fileType, project.getName());
		}
	}

	private Map<IFile, ListingMapperEntry> getMap(int fileType) {
		Map<IFile, ListingMapperEntry> map = maps.get(fileType);
		if (map == null) {
			map = new LinkedHashMap<IFile, ListingMapperEntry>();
			maps.put(fileType, map);
		}
		return map;
	}

	private Map.Entry<IFile, ListingMapperEntry> findEntry(int fileType, BaseElement ele, String projectName) {
		if (ele == null || projectName == null) {
			return null;
		}
		for (Map.Entry<IFile, ListingMapperEntry> me : getMap(fileType).entrySet()) {
			ListingMapperEntry entry = me.getValue();
			if (projectName.equals(entry.getProjectName()) && isSame(entry.getElement(), ele)) {
				return me;
			}
		}
		return null;
	}

	/**
	 * Elements are the same when name and type name match, ignoring case.
	 */
	private static boolean isSame(BaseElement a, BaseElement b) {
		return a != null && b != null && a.getName() != null && a.getName().equalsIgnoreCase(b.getName())
				&& a.getTypeName() != null && a.getTypeName().equalsIgnoreCase(b.getTypeName());
	}

	private static Element findSame(List<Element> list, BaseElement ele) {
		if (list != null) {
			for (Element found : list) {
				if (isSame(found, ele)) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static boolean existsOnDisk(IFile file) {
		return file.getLocation() != null && file.getLocation().toFile().isFile();
	}

	private static org.eclipse.core.resources.IProject getWorkspaceProject(Project project) {
		if (project == null || project.getName() == null) {
			return null;
		}
		org.eclipse.core.resources.IProject wsProject = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(project.getName());
		return wsProject.isAccessible() ? wsProject : null;
	}

	private static void refreshLabels() {
		Display display = Display.getDefault();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					CADecorator.refresh();
				}
			});
		}
	}

	/**
	 * Writes the entries of a file type for one project; the file is deleted when there are none.
	 */
	private void write(int fileType, String projectName) {
		org.eclipse.core.resources.IProject wsProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!wsProject.isAccessible() || wsProject.getLocation() == null) {
			return;
		}
		File mapFile = wsProject.getLocation().append(UIPlugin.ENDEVOR_FILE_MAP).toFile();
		XMLMemento root = XMLMemento.createWriteRoot(TAG_ROOT);
		root.putInteger(ATT_CODE, fileType);
		root.putString(ATT_PROJECT, projectName);
		int count = 0;
		synchronized (this) {
			for (Map.Entry<IFile, ListingMapperEntry> me : getMap(fileType).entrySet()) {
				ListingMapperEntry entry = me.getValue();
				if (!projectName.equals(entry.getProjectName())) {
					continue;
				}
				IMemento child = root.createChild(TAG_FILE);
				child.putString(ATT_PATH, me.getKey().getProjectRelativePath().toPortableString());
				BaseElement ele = entry.getElement();
				if (ele != null) {
					child.putString(ATT_ELEMENT, ele.getName());
					child.putString(ATT_TYPE, ele.getTypeName());
				}
				child.putString(ATT_VVLL, entry.getElementVer());
				child.putString(ATT_LAST_LEVEL_TIME, entry.getLastLevelTime());
				if (entry.getSyncHashCode() != null) {
					child.putInteger(ATT_HASH, entry.getSyncHashCode());
				}
				if (entry.getLocalHashCode() != null) {
					child.putInteger(ATT_LOCAL_HASH, entry.getLocalHashCode());
				}
				child.putBoolean(ATT_UNSOURCED, entry.isUnsourced());
				StringBuilder status = new StringBuilder();
				for (StatusFlag flag : entry.getFileStatus()) {
					status.append(status.length() > 0 ? "," : "").append(flag.name()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				child.putString(ATT_STATUS, status.toString());
				child.putString(ATT_CCID, entry.getCcid());
				child.putString(ATT_COMMENT, entry.getComment());
				count++;
			}
		}
		if (count == 0) {
			mapFile.delete();
			return;
		}
		try (Writer writer = new FileWriter(mapFile)) {
			root.save(writer);
		} catch (IOException e) {
			UIPlugin.logError(e);
		}
	}

	/**
	 * Reads the saved maps of all open workspace projects whose Endevor project exists. Entries of
	 * files that are gone are dropped; a file changed since the last save gets FILE_CHANGED.
	 */
	private void load() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (org.eclipse.core.resources.IProject wsProject : root.getProjects()) {
			if (!wsProject.isAccessible() || wsProject.getLocation() == null) {
				continue;
			}
			File mapFile = wsProject.getLocation().append(UIPlugin.ENDEVOR_FILE_MAP).toFile();
			if (!mapFile.isFile()) {
				continue;
			}
			try (Reader reader = new FileReader(mapFile)) {
				XMLMemento memento = XMLMemento.createReadRoot(reader);
				Integer code = memento.getInteger(ATT_CODE);
				IProject p = ProjectController.getInstance().getProject(wsProject.getName());
				if (code == null || !(p instanceof Project)) {
					continue;
				}
				loadEntries(code, memento, wsProject, (Project) p);
			} catch (IOException | WorkbenchException | RuntimeException e) {
				UIPlugin.logError(e);
			}
		}
	}

	private void loadEntries(int fileType, IMemento memento, org.eclipse.core.resources.IProject wsProject, Project project) {
		for (IMemento child : memento.getChildren(TAG_FILE)) {
			String path = child.getString(ATT_PATH);
			if (path == null) {
				continue;
			}
			IFile file = wsProject.getFile(Path.fromPortableString(path));
			File localFile = file.getLocation() != null ? file.getLocation().toFile() : null;
			if (localFile == null || !localFile.isFile()) {
				continue;
			}
			ListingMapperEntry entry = new ListingMapperEntry(project.getName());
			String name = child.getString(ATT_ELEMENT);
			if (name != null) {
				entry.setElement(new Element(name, child.getString(ATT_TYPE), project));
			}
			entry.setElementVer(child.getString(ATT_VVLL));
			entry.setLastLevelTime(child.getString(ATT_LAST_LEVEL_TIME));
			entry.setHashCode(child.getInteger(ATT_HASH));
			entry.setLocalHashCode(child.getInteger(ATT_LOCAL_HASH));
			Boolean unsourced = child.getBoolean(ATT_UNSOURCED);
			entry.setUnsourced(unsourced != null && unsourced.booleanValue());
			String status = child.getString(ATT_STATUS);
			if (status != null) {
				for (String flag : status.split(",")) { //$NON-NLS-1$
					if (!flag.isEmpty()) {
						entry.getFileStatus().add(StatusFlag.valueOf(flag));
					}
				}
			}
			entry.setCcidAndComment(child.getString(ATT_CCID), child.getString(ATT_COMMENT));
			try {
				entry.updateFileStatus(FileUtils.getFileHashCode(localFile));
			} catch (IOException e) {
				UIPlugin.logError(e);
			}
			getMap(fileType).put(file, entry);
		}
	}
}
