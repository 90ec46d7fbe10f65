/*
 * Checks that the tests run inside a running workbench and that the class is loaded from the
 * com.ca.endevor.ui bundle.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The harness runs inside the started workbench, with the plug-in bundle installed and resolved. */
public class BundleStartTest {
	@Test
	public void workbenchIsUpWithThePlugin() throws Exception {
		assertTrue(PlatformUI.isWorkbenchRunning());
		Bundle bundle = FrameworkUtil.getBundle(BundleStartTest.class);
		assertNotNull(bundle);
		assertEquals("com.ca.endevor.ui", bundle.getSymbolicName());
		// The state is a bit value, and any one of the three bits passes, so a lazily started
		// bundle that is still only resolved also counts.
		assertTrue((bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0);
	}
}
