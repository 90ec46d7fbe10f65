/*
 * Tests the model rules the jobs depend on, using a fixture connection and elements seeded through
 * ServiceClientTest. The tests cover loading the inventory, a round trip of a connection and a
 * project through endevor.xml, location comparison with per-part flags, filtering of map elements,
 * and writing package SCL. The helpers node and names walk IEndevorTreeNode children by node name.
 * Tree checks run inside UI.run, and each test first calls Fixture.connect with the same
 * connection name.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.Test;

import com.ca.endevor.element.actionopts.DeleteActionOptions;
import com.ca.endevor.element.actionopts.GenerateActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.PackageFilter;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.SubSystem;
import com.ca.endevor.model.entities.System;
import com.ca.endevor.model.scl.DeleteSCL;
import com.ca.endevor.model.scl.GenerateSCL;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.service.beans.ElementJsonBean;
import com.ca.endevor.ui.UIPlugin;

/** The model rules the jobs rest on. */
public class ModelRulesTest {
	/**
	 * Connection name passed to Fixture.connect by every test in this class and used to pick the
	 * saved Repository entry back out of endevor.xml.
	 */
	private static final String CONN = "4-conn";

	/** The child path below a tree node by node names, or null. */
	static IEndevorTreeNode node(IEndevorTreeNode from, String... names) {
		// Goes down one level per name, keeping the first child whose node name equals it. With no
		// names it returns the start node itself. For example, node(repo, "FINANCE", "ACCTPAY")
		// returns the ACCTPAY child of repo's FINANCE child.
		IEndevorTreeNode n = from;
		for (String name : names) {
			n = n.getChildren().stream().filter(c -> name.equals(c.getNodeName())).findFirst().orElse(null);
			// Stops at the first level without a match, so a missing middle level gives null
			// rather than an exception.
			if (n == null) {
				return null;
			}
		}
		return n;
	}

	/**
	 * Node names in getChildren order, so the list equality checks that use this also check order.
	 */
	static List<String> names(IEndevorTreeNode n) {
		List<String> out = new ArrayList<>();
		for (IEndevorTreeNode c : n.getChildren()) {
			out.add(c.getNodeName());
		}
		return out;
	}

	@Test
	public void loadRepositoryLinksEnvironmentsStagesSystemsAndSubsystems() throws Exception {
		Connection c = Fixture.connect(CONN);
		assertEquals(2, c.getEnvList().size());
		assertEquals("environments in the order the map lists them", List.of(0, 1),
				List.of(c.getEnvSeqNumber("DEV"), c.getEnvSeqNumber("QA")));
		Environment dev = c.findEnvironment("DEV");
		assertSame(dev, dev.findStage(1).getEnvironment());
		assertSame(dev.findStage(1), dev.findEntryStage());
		System fin = c.findSystem("DEV", "FINANCE");
		assertSame(dev, fin.getEnvironment());
		assertNotSame(fin, c.findSystem("QA", "FINANCE"));
		SubSystem pay = c.findSubSystem("DEV", "FINANCE", "ACCTPAY");
		assertSame(fin, pay.getSystem());
		assertNotNull(pay.getStage());
		// Twelve mapped locations are counted before the reload and again after it, so any
		// location added twice would change the count.
		assertEquals(12, c.getMappedLocations().size());
		// a reload (Refresh of the connection) replaces the inventory, it does not add to it
		RepositoryController.getInstance().loadInventory(c);
		// The test waits for the platform's jobs so the count is read only after the reload's work
		// has finished.
		UI.waitForJobs(30_000);
		assertEquals(12, c.getMappedLocations().size());
		IEndevorTreeNode repo = RepositoryController.getInstance().fetchRepositoryNode(CONN);
		// Polls for the deepest path, system then subsystem then environment then stage, because
		// the repository tree fills in later than loadInventory returns.
		UI.waitFor("repository tree", 10_000, () -> node(repo, "FINANCE", "ACCTPAY", "QA", "2") != null);
		UI.run(() -> {
			assertEquals(List.of("FINANCE", "HR"), names(repo));
			assertEquals(List.of("DEV", "QA"), names(node(repo, "FINANCE", "ACCTREC")));
			assertEquals(List.of("1", "2"), names(node(repo, "HR", "PAYROLL", "DEV")));
		});
	}

	@Test
	public void connectionAndProjectComeBackFromEndevorXml() throws Exception {
		Connection c = Fixture.connect(CONN);
		c.setConfDetails("details 4");
		IMemento filter = XMLMemento.createWriteRoot("f").createChild("PackageFilter");
		filter.putString("status", "INEDIT,APPROVED");
		filter.putString("olderThan", "30");
		PackageFilter pf = new PackageFilter();
		pf.loadFromMemento(filter);
		c.setPackageFilter(pf);
		ServiceClientTest.add(c, "ACCTREC", "I4SAVE", "       S.\n");
		Project p = Fixture.project(c, "4-save", "FINANCE", "ACCTREC");
		p.setElement("I4SAV*");
		p.setProjctLocnFilter("true");
		p.setContextPackage("PKG4");
		// Writes the plugin state that the following lines read back as endevor.xml from the
		// plugin's state location, as UTF-8.
		UIPlugin.getDefault().saveEndevor();
		XMLMemento root;
		try (Reader r = new FileReader(UIPlugin.getDefault().getStateLocation().append("endevor.xml").toFile(), StandardCharsets.UTF_8)) {
			root = XMLMemento.createReadRoot(r);
		}
		// A fresh Connection filled only from the saved Repository entry whose connectionName is
		// CONN, so every checked value comes from the XML.
		Connection c2 = new Connection();
		c2.loadFromMemento(Arrays.stream(root.getChild("Repositories").getChildren("Repository"))
				.filter(m -> CONN.equals(m.getString("connectionName"))).findFirst().get());
		assertEquals("localhost:" + Fixture.port() + " http details 4 " + Fixture.DATASOURCE, c2.getServerName() + ":" + c2.getPort() + " "
				+ c2.getProtocol() + " " + c2.getConfDetails() + " " + c2.getConfigName());
		assertTrue(c2.isFilteringOptionsSet());
		// The type was never put into the filter memento, so it comes back as null and prints as
		// "null".
		assertEquals("INEDIT,APPROVED/30/null", c2.getPackageFilter().getStatus() + "/" + c2.getPackageFilter().getOlderThan() + "/"
				+ c2.getPackageFilter().getType());
		assertNull("the password is not stored", c2.getUserPassword());
		Project p2 = new Project();
		p2.loadFromMemento(Arrays.stream(root.getChild("Projects").getChildren("Project")).filter(m -> "4-save".equals(m.getString("name")))
				.findFirst().get());
		// The restored project resolves its connection to the live object c by identity, not to an
		// equal copy.
		assertSame(c, p2.getConnectionObject());
		// CCID1, "test project", "*" and entry stage 1 are the values Fixture.project gave.
		// Element, filter flag and context package are the ones set above.
		assertEquals("CCID1|test project|I4SAV*|*|true|PKG4|1", String.join("|", p2.getCCID(), p2.getDescription(), p2.getElement(),
				p2.getType(), p2.getProjctLocnFilter(), p2.getContextPackage(), p2.getEntryStage()));
		assertEquals("DEV/FINANCE/ACCTREC/1", p2.getEnvironmentName() + "/" + p2.getSystemName() + "/" + p2.getSubsystemName() + "/"
				+ p2.getStageNum());
		// the restored project (location known by names only) lists its map and builds its tree
		assertTrue(p2.fetchMapElements(true).stream().anyMatch(e -> "I4SAVE".equals(e.getName())));
		// Builds the project tree on the UI thread before the next UI.run reads it.
		UI.run(p2::fetchEntryStageNodes);
		UI.run(() -> assertTrue(names(node(p2.getProjectNode(), "FINANCE", "ACCTREC", "DEV", "1")).contains("I4SAVE")));
	}

	@Test
	public void isSameLocationComparesOnlyTheFlaggedParts() throws Exception {
		Connection c = Fixture.connect(CONN);
		Environment dev = c.findEnvironment("DEV"), qa = c.findEnvironment("QA");
		System fin = c.findSystem("DEV", "FINANCE");
		LocationDescriptor a = new LocationDescriptor(dev, fin, fin.findSubSystem("ACCTPAY"), dev.findStage(1));
		LocationDescriptor stage2 = new LocationDescriptor(dev, fin, fin.findSubSystem("ACCTPAY"), dev.findStage(2));
		LocationDescriptor qaCopy = new LocationDescriptor(qa, c.findSystem("QA", "FINANCE"), c.findSubSystem("QA", "FINANCE", "ACCTPAY"),
				qa.findStage(1));
		LocationDescriptor rec = new LocationDescriptor(dev, fin, fin.findSubSystem("ACCTREC"), dev.findStage(1));
		// The parts are new objects that match only by name, with the stage shared, so the
		// one-argument comparison goes by names and not by identity.
		assertTrue(a.isSameLocation(new LocationDescriptor(new Environment("DEV"), new System("FINANCE"), new SubSystem("ACCTPAY"),
				dev.findStage(1))));
		assertFalse(a.isSameLocation(stage2));
		// The four flags select environment, system, subsystem and stage. stage2 differs only in
		// stage, so it matches once the last flag is false.
		assertTrue(a.isSameLocation(stage2, true, true, true, false));
		assertFalse(a.isSameLocation(qaCopy, true, true, true, false));
		// qaCopy differs in environment only. It matches once the first flag is false, even though
		// its system and subsystem are different objects.
		assertTrue(a.isSameLocation(qaCopy, false, true, true, true));
		assertFalse(a.isSameLocation(rec, true, true, true, false));
		// rec differs in subsystem only, so only turning off the third flag makes it match.
		assertTrue(a.isSameLocation(rec, true, true, false, true));
		assertTrue(new LocationDescriptor(dev, null, null, null).isSameLocation(new LocationDescriptor(dev, null, null, null)));
		// a null system in the argument does not match FINANCE while the system flag is on.
		assertFalse(a.isSameLocation(new LocationDescriptor(dev, null, null, null), true, true, false, false));
		// A null argument gives false and does not throw.
		assertFalse(a.isSameLocation(null));
	}

	@Test
	public void mapElementsAreFilteredByLocationAndHungUnderTheirStages() throws Exception {
		Connection c = Fixture.connect(CONN);
		// own elements: I4MAP at DEV 1, I4MAPQ moved up to QA 1
		ServiceClientTest.add(c, "ACCTPAY", "I4MAP", "       M.\n");
		ServiceClientTest.add(c, "ACCTPAY", "I4MAPQ", "       Q.\n");
		// Moves from stage 1 and then from stage 2, which leaves I4MAPQ at QA 1 as the comment
		// above states. I4MAP stays at DEV 1.
		ServiceClientTest.ele(c, "1", "ACCTPAY", "COBOL", "I4MAPQ").moveAsJson(null, null, "no", "yes", String.class, null);
		ServiceClientTest.ele(c, "2", "ACCTPAY", "COBOL", "I4MAPQ").moveAsJson(null, null, "no", "yes", String.class, null);
		Project p = Fixture.project(c, "4-map", "FINANCE", "ACCTPAY");
		p.fetchMapElements(true);
		// findElementInMap searches the whole map, so it finds I4MAPQ in QA. findElementInProject,
		// below, is limited to the project's location.
		assertEquals("the map reaches up to QA", "QA", p.findElementInMap("I4MAPQ", "COBOL", "1").getEnvironment().getName());
		assertNotNull(p.findElementInProject("I4MAP", "COBOL"));
		assertNull("QA is outside the project location", p.findElementInProject("I4MAPQ", "COBOL"));
		UI.run(p::fetchEntryStageNodes);
		IEndevorTreeNode dev = node(p.getProjectNode(), "FINANCE", "ACCTPAY", "DEV");
		UI.run(() -> {
			assertTrue(names(node(dev, "1")).contains("I4MAP"));
			assertFalse(names(node(dev, "1")).contains("I4MAPQ"));
			assertEquals("I4MAP", ((ElementTreeNode) node(dev, "1", "I4MAP")).getElement().getName());
		});
		// The flag is a string. While it is "true", the rebuilt tree hangs I4MAPQ under DEV 1 as
		// well.
		p.setProjctLocnFilter("true");
		try {
			p.fetchMapElements(true);
			UI.run(p::fetchEntryStageNodes);
			UI.run(() -> assertTrue(names(node(p.getProjectNode(), "FINANCE", "ACCTPAY", "DEV", "1")).contains("I4MAPQ")));
		} finally {
			// Resets the flag even if an assertion fails, so the project does not keep the
			// filtered state.
			p.setProjctLocnFilter("false");
		}
	}

	@Test
	public void writeToPackageAppendsOrOverwritesThePackageScl() throws Exception {
		Connection c = Fixture.connect(CONN);
		ElementJsonBean b = new ElementJsonBean();
		b.setEnvName("DEV");
		b.setStgSeqNum("1");
		b.setSysName("FINANCE");
		b.setSbsName("ACCTPAY");
		b.setTypeName("COBOL");
		b.setElmName("PAYROLL1");
		Element e = new Element(b, null);
		DeleteActionOptions del = new DeleteActionOptions();
		del.setCcid("C4");
		del.setOverrideSignout(true);
		GenerateActionOptions gen = new GenerateActionOptions();
		gen.setComment("it's");
		// The last argument chooses between appending and overwriting. The DELETE goes in with
		// false, so the file starts with it.
		c.getPackageList().writeToPackage("I4PKG", new DeleteSCL(e, del, true), false);
		// Appended with true, so GENERATE follows DELETE in the same file.
		c.getPackageList().writeToPackage("I4PKG", new GenerateSCL(e, gen, true), true);
		IFile f = c.getPackageList().getSCLFile("I4PKG.scl");
		String both = new String(f.getContents().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(both, both.startsWith("DELETE ELEMENT 'PAYROLL1'") && both.contains("CCID 'C4'") && both.contains("OVERRIDE SIGNOUT"));
		// The single quote in the comment is doubled inside the quoted SCL string, so "it's"
		// becomes 'it''s'.
		assertTrue(both, both.indexOf("GENERATE ELEMENT 'PAYROLL1'") > both.indexOf("DELETE") && both.contains("COMMENTS 'it''s'"));
		assertTrue(both.contains("STAGE NUMBER 1"));
		// Overwrites with false, so DELETE is gone. With false as its third argument, GenerateSCL
		// writes no OPTIONS.
		c.getPackageList().writeToPackage("I4PKG", new GenerateSCL(e, gen, false), false);
		String one = new String(f.getContents().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(one, one.startsWith("GENERATE") && !one.contains("DELETE") && !one.contains("OPTIONS"));
		try {
			// A blank package name is rejected with an IOException, and the catch below expects
			// exactly that.
			c.getPackageList().writeToPackage(" ", new GenerateSCL(e, gen, true), true);
			fail("no package given");
		} catch (IOException expected) {
		}
	}
}
