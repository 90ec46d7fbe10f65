package com.ca.endevor.element.actionopts;

import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Stage;

import org.apache.commons.io.FilenameUtils;

/**
 * Options of an add: the target element and location, the source (local file, data set member or
 * USS file) and the add choices. Generate, override-signout and truncate default from the
 * preferences.
 */
public class AddActionOptions extends ActionOption {

	private String elementName = ""; //$NON-NLS-1$
	private String environment = ""; //$NON-NLS-1$
	private String system = ""; //$NON-NLS-1$
	private String subsystem = ""; //$NON-NLS-1$
	private String stage = ""; //$NON-NLS-1$
	private String type = ""; //$NON-NLS-1$
	private String processGroupId = ""; //$NON-NLS-1$
	/** 0 = add from an existing element, 1 = new element, 2 = add before generate. */
	private int addStyle = 0;
	private String filePath = ""; //$NON-NLS-1$
	private String fromDSN = ""; //$NON-NLS-1$
	private String fromMember = ""; //$NON-NLS-1$
	private String fromUSSPath = ""; //$NON-NLS-1$
	private String fromUSSFile = ""; //$NON-NLS-1$
	/** 0 = only spaces, 1 = always, 2 = never (check only). */
	private int truncateLines;
	private boolean generateAfterAdd;
	private boolean update = false;
	private boolean overrideCCID = false;
	private boolean addToEndevor = true;
	private boolean openForEdit = false;

	public AddActionOptions() {
		generateAfterAdd = getPrefBoolean("pref_ao_add_generate_afterwards"); //$NON-NLS-1$
		setOverrideSignout(getPrefBoolean("pref_ao_add_override_signout")); //$NON-NLS-1$
		truncateLines = getPrefInt("pref_ao_add_truncate_lines"); //$NON-NLS-1$
	}

	/**
	 * Builds the element to be added: "PROG1.cbl" of type COBOL gives element PROG1 of type COBOL
	 * in the given project.
	 */
	public Element getNewElement(String fileName, String typeName, Project project, Stage stage) {
		return new Element(FilenameUtils.getBaseName(fileName), typeName, project);
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProcessGroupId() {
		return processGroupId;
	}

	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	public int getAddStyle() {
		return addStyle;
	}

	public void setAddStyle(int addStyle) {
		this.addStyle = addStyle;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFromDSN() {
		return fromDSN;
	}

	public void setFromDSN(String fromDSN) {
		this.fromDSN = fromDSN;
	}

	public String getFromMember() {
		return fromMember;
	}

	public void setFromMember(String fromMember) {
		this.fromMember = fromMember;
	}

	public String getFromUSSPath() {
		return fromUSSPath;
	}

	public void setFromUSSPath(String fromUSSPath) {
		this.fromUSSPath = fromUSSPath;
	}

	public String getFromUSSFile() {
		return fromUSSFile;
	}

	public void setFromUSSFile(String fromUSSFile) {
		this.fromUSSFile = fromUSSFile;
	}

	/**
	 * @return true when the source is a data set
	 */
	public boolean isFromDSN() {
		return fromDSN != null && !fromDSN.isEmpty();
	}

	/**
	 * @return true when the source is a USS path
	 */
	public boolean isFromUSS() {
		return fromUSSPath != null && !fromUSSPath.isEmpty();
	}

	public int getTruncateLines() {
		return truncateLines;
	}

	public void setTruncateLines(int truncateLines) {
		this.truncateLines = truncateLines;
	}

	public boolean isGenerateAfterAdd() {
		return generateAfterAdd;
	}

	public void setGenerateAfterAdd(boolean generateAfterAdd) {
		this.generateAfterAdd = generateAfterAdd;
	}

	/**
	 * @return the generate-after-add flag as the REST form value
	 */
	public String getGenerateAfterAddAsQuery() {
		return asQuery(generateAfterAdd);
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isOverrideCCID() {
		return overrideCCID;
	}

	public void setOverrideCCID(boolean overrideCCID) {
		this.overrideCCID = overrideCCID;
	}

	public boolean isAddToEndevor() {
		return addToEndevor;
	}

	public void setAddToEndevor(boolean addToEndevor) {
		this.addToEndevor = addToEndevor;
	}

	public boolean isOpenForEdit() {
		return openForEdit;
	}

	public void setOpenForEdit(boolean openForEdit) {
		this.openForEdit = openForEdit;
	}
}
