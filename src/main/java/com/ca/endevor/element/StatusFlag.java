package com.ca.endevor.element;

/**
 * Status flags of a local element file, kept in its ListingMapperEntry.
 */
public enum StatusFlag {
	/** The state of the local file against the remote element is not known yet. */
	UNKNOWN,
	/** The remote element has a newer version level than the one the local file was taken from. */
	NOT_SYNCHRONIZED,
	/** The local file content differs from the content it was last synchronized with. */
	FILE_CHANGED
}
