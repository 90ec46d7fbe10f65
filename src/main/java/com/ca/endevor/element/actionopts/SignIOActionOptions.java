package com.ca.endevor.element.actionopts;

/**
 * Options of a sign-in: the user the element is signed out to afterwards ("" for nobody).
 */
public class SignIOActionOptions extends ActionOption {

	private String signoutTo = ""; //$NON-NLS-1$

	public String getSignoutTo() {
		return signoutTo;
	}

	public void setSignoutTo(String signoutTo) {
		this.signoutTo = signoutTo;
	}
}
