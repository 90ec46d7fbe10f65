package com.ca.endevor.element.actionopts;

/**
 * Options of a generate. In-place, no-source and override signout default from the preferences;
 * the processor group is empty (the element's own) and a generate into a package appends to it
 * by default.
 */
public class GenerateActionOptions extends ActionOption {

	private boolean generateInPlace;
	private boolean generateNoSource;
	private String procGroup = ""; //$NON-NLS-1$
	private boolean append = true;

	public GenerateActionOptions() {
		generateInPlace = getPrefBoolean("pref_ao_gen_gen_in_place"); //$NON-NLS-1$
		generateNoSource = getPrefBoolean("pref_ao_gen_nosource"); //$NON-NLS-1$
		setOverrideSignout(getPrefBoolean("pref_ao_gen_override_signout")); //$NON-NLS-1$
	}

	public boolean isGenerateInPlace() {
		return generateInPlace;
	}

	public void setGenerateInPlace(boolean generateInPlace) {
		this.generateInPlace = generateInPlace;
	}

	public boolean isGenerateNoSource() {
		return generateNoSource;
	}

	public void setGenerateNoSource(boolean generateNoSource) {
		this.generateNoSource = generateNoSource;
	}

	public String getProcGroup() {
		return procGroup;
	}

	public void setProcGroup(String procGroup) {
		this.procGroup = procGroup;
	}

	/**
	 * @return true when the SCL is appended to the context package, false to overwrite it
	 */
	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}
}
