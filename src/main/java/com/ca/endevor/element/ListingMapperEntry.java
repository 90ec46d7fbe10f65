package com.ca.endevor.element;

import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;

import java.util.EnumSet;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IFile;

/**
 * One entry of the TempFileManager map for a local file: the Endevor element it belongs to, the
 * version level and last-level time the local copy was taken from, the hash of that content
 * (hashCode) and of the local file as last seen (localHashCode), the unsourced flag and the
 * status flags.
 */
public class ListingMapperEntry {

	private final String projectName;
	private BaseElement element;
	private String elementVer;
	private String lastLevelTime;
	private Integer hashCode;
	private Integer localHashCode;
	private boolean unsourced = false;
	private final EnumSet<StatusFlag> fileStatus = EnumSet.noneOf(StatusFlag.class);
	private String ccid;
	private String comment;

	/**
	 * @param projectName
	 *            name of the Endevor project (and of its workspace project) the file belongs to
	 */
	public ListingMapperEntry(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * @return the element of the file; may be null
	 */
	public BaseElement getElement() {
		return element;
	}

	void setElement(BaseElement element) {
		this.element = element;
	}

	/**
	 * Takes the element for this file. The version level and last-level time are copied from it
	 * only when updateVersion is set; a non-null hash code becomes the synchronized content hash.
	 * The synchronization flags are then brought up to date.
	 */
	public void setDetails(Element ele, Integer hash, boolean updateVersion) {
		this.element = ele;
		if (hash != null) {
			this.hashCode = hash;
		}
		if (updateVersion && ele != null) {
			this.elementVer = ele.getVvll();
			this.lastLevelTime = ele.getElmLastLLDate();
			fileStatus.remove(StatusFlag.UNKNOWN);
		}
		updateIfSynchronized();
	}

	/**
	 * Details of a file with no element in the project: when the entry holds no element yet, one is
	 * made from the file name and the type whose extension matches, e.g. "PROG1.cbl" gives PROG1 of
	 * the type with extension cbl (or type "cbl" when none matches).
	 */
	public void setDetails(IFile file, Project project) {
		if (element != null || file == null || project == null) {
			return;
		}
		String extension = file.getFileExtension();
		String typeName = extension;
		try {
			if (extension != null && project.getConnectionObject() != null) {
				typeName = project.getConnectionObject().getTypeBasedOnExtension(project, extension);
			}
		} catch (RuntimeException e) {
			// type information not available: the extension stands for the type
		}
		element = new Element(FilenameUtils.getBaseName(file.getName()), typeName, project);
	}

	/**
	 * Replaces the details after the local file was overwritten with the element's content.
	 */
	public void resetDetails(Element ele, Integer hash) {
		this.element = ele;
		this.elementVer = ele.getVvll();
		this.lastLevelTime = ele.getElmLastLLDate();
		this.hashCode = hash;
		this.localHashCode = hash;
		this.unsourced = false;
		fileStatus.clear();
	}

	public void resetFileStatusFlag() {
		fileStatus.clear();
	}

	public boolean isUnsourced() {
		return unsourced;
	}

	public void setUnsourced(boolean unsourced) {
		this.unsourced = unsourced;
	}

	/**
	 * @return the live set of status flags, never null
	 */
	public EnumSet<StatusFlag> getFileStatus() {
		return fileStatus;
	}

	/**
	 * @return the version level (vvll) the local file was taken from
	 */
	public String getElementVer() {
		return elementVer;
	}

	public void setElementVer(String elementVer) {
		this.elementVer = elementVer;
	}

	public String getLastLevelTime() {
		return lastLevelTime;
	}

	public void setLastLevelTime(String lastLevelTime) {
		this.lastLevelTime = lastLevelTime;
	}

	/**
	 * @return the hash of the local file as last seen, or the synchronized content hash when the
	 *         local file has not been hashed yet
	 */
	public Integer getHashCode() {
		return localHashCode != null ? localHashCode : hashCode;
	}

	/**
	 * Sets the hash of the content the local file is synchronized with.
	 */
	public void setHashCode(Integer hashCode) {
		this.hashCode = hashCode;
	}

	Integer getSyncHashCode() {
		return hashCode;
	}

	Integer getLocalHashCode() {
		return localHashCode;
	}

	void setLocalHashCode(Integer localHashCode) {
		this.localHashCode = localHashCode;
	}

	/**
	 * Records the current hash of the local file and sets FILE_CHANGED when it differs from the
	 * synchronized content hash.
	 */
	void updateFileStatus(Integer currentHash) {
		this.localHashCode = currentHash;
		updateFileChanged();
	}

	/**
	 * Compares the version level and last-level time of the element with the ones the local file
	 * was taken from: NOT_SYNCHRONIZED is set when they differ and cleared when they match. Nothing
	 * is decided while either version level is unknown. FILE_CHANGED is brought up to date from
	 * the hashes.
	 */
	public void updateIfSynchronized() {
		String remoteVer = element != null ? element.getVvll() : null;
		if (!isEmpty(remoteVer) && !isEmpty(elementVer)) {
			String remoteTime = element.getElmLastLLDate();
			boolean sameTime = isEmpty(remoteTime) || isEmpty(lastLevelTime) || remoteTime.equals(lastLevelTime);
			if (remoteVer.equals(elementVer) && sameTime) {
				fileStatus.remove(StatusFlag.NOT_SYNCHRONIZED);
			} else {
				fileStatus.add(StatusFlag.NOT_SYNCHRONIZED);
			}
			fileStatus.remove(StatusFlag.UNKNOWN);
		}
		updateFileChanged();
	}

	private void updateFileChanged() {
		if (hashCode != null && localHashCode != null && !hashCode.equals(localHashCode)) {
			fileStatus.add(StatusFlag.FILE_CHANGED);
		} else {
			fileStatus.remove(StatusFlag.FILE_CHANGED);
		}
	}

	String getCcid() {
		return ccid;
	}

	String getComment() {
		return comment;
	}

	void setCcidAndComment(String ccid, String comment) {
		this.ccid = ccid;
		this.comment = comment;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
