package com.ca.endevor.model;

/**
 * An object shown in a viewer (project tree node, package row) that can show a processing
 * indication while work on it is running. AbstractProcessingSupport animates it for as long as
 * isProcessing() answers true.
 */
public interface IProcessIndicationElement
{
	/**
	 * @return true while work on this object is running
	 */
	boolean isProcessing();
}
