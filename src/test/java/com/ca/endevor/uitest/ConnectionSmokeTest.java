package com.ca.endevor.uitest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Project;

/** Temporary smoke test of the fixture. */
public class ConnectionSmokeTest {
	@Test
	public void connectAndCreateProject() throws Exception {
		Connection conn = Fixture.connect("smoke");
		assertFalse(conn.isEmpty());
		Project p = Fixture.project(conn, "SMOKE", "FINANCE", "ACCTPAY");
		assertNotNull(p);
	}
}
