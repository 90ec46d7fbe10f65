/*
 * Static identifiers for the plug-in: the nature and provider IDs are built on ID, and
 * ENDEVOR_LOCAL names a workspace project.
 */
package com.ca.endevor.core;

public class IConstants {

    private IConstants() {
        // Empty constructor, class shouldn't be instantiated. 
    }
    
    public static final String ID = "com.ca.endevor.ui";
    public static final String NATURE_ID = ID + ".ndvrNature";
    public static final String PROVIDER_ID = ID + ".EndevorProvider"; 
    public static final String ENDEVOR_LOCAL = "endevor_local";
}
