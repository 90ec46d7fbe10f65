/*
 * Runs the REST client against a local server on the fixture's port, through the shared manager M
 * and a few helpers. The helpers build a localhost Connection, wrap each reply in
 * ProcessedActionResponse and assert return code 0, and address one element by stage, subsystem,
 * type and name. The @BeforeClass seed adds and moves elements I3LISTA and I3LISTB through the
 * same multipart form the project builds, and the list and print tests rely on the levels and
 * stages it leaves on the server. The other tests each build their own connection and elements,
 * except that they share M and the server's data.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Configuration;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.service.EndevorServiceRest.DatasourceEnvEnvironmentStgnum;
import com.ca.endevor.service.EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle.EleElement;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.beans.ElementChangeLvlJsonBean;
import com.ca.endevor.service.beans.ElementJsonBean;
import com.ca.endevor.service.beans.PackageJsonBean;
import com.ca.endevor.service.beans.ProcessorGroupJsonBean;
import com.ca.endevor.service.beans.StageJsonBean;
import com.ca.endevor.service.beans.SubSystemJsonBean;
import com.ca.endevor.service.beans.TicketJsonBean;
import com.ca.endevor.service.beans.TypeJsonBean;

/** The REST client (EndevorRestManager, EndevorServiceRest, ProcessedActionResponse) against the stand-in. */
public class ServiceClientTest {
	/**
	 * The manager is a singleton, and every resource here comes from it, given the Connection to
	 * use on each call.
	 */
	private static final EndevorRestManager M = EndevorRestManager.getInstance();

	/**
	 * The connection name is "3-" plus the user (e.g. "3-USER1"), and the password may be null,
	 * which the credential-prompt test relies on.
	 */
	static Connection conn(String user, String password, String port) {
		Connection c = new Connection();
		c.setConnectionName("3-" + user);
		c.setServerName("localhost");
		c.setPort(port);
		Configuration cf = new Configuration();
		cf.setName(Fixture.DATASOURCE);
		c.setConfiguration(cf);
		c.setUserName(user);
		c.setUserPassword(password);
		return c;
	}

	static Connection conn(String user, String password) {
		return conn(user, password, Fixture.port());
	}

	/**
	 * Uses the raw JSON as the assertion message, so a non-zero return code shows the whole reply;
	 * the parsed response is returned for getProcessedData.
	 */
	static ProcessedActionResponse ok(String json) {
		ProcessedActionResponse r = new ProcessedActionResponse(json);
		assertEquals(json, 0, r.getIntReturnCode());
		return r;
	}

	/** An element resource at DEV; subsystem PAYROLL is in system HR, the others in FINANCE. */
	static EleElement ele(Connection c, String stage, String subsys, String type, String name) {
		// The environment is always "DEV"; type and name may be patterns such as "*" and
		// "I3LIST*", and element(name) narrows the resource to them.
		return M.eleAPIResource(c, "DEV", stage, "PAYROLL".equals(subsys) ? "HR" : "FINANCE", subsys, type).element(name);
	}

	static String text(InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Checks the HTTP status, then requires that the error body still parses, with return code 8
	 * or more and at least one message; the response is returned so callers can check further,
	 * e.g. code 20 after a 401.
	 */
	static ProcessedActionResponse errorBody(WebApplicationException e, int status) {
		assertEquals(status, e.getResponse().getStatus());
		ProcessedActionResponse r = new ProcessedActionResponse(e.getResponse().readEntity(String.class));
		assertTrue(r.toString(), r.getIntReturnCode() >= 8 && !r.getMessages().isEmpty());
		return r;
	}

	/** Adds or updates an element from a local file through the form the project builds (as user of c). */
	static ElementJsonBean add(Connection c, String subsys, String name, String content) throws Exception {
		// The element name is the temp file's prefix and ".cbl" its suffix; Files.writeString
		// writes the content as UTF-8.
		File f = File.createTempFile(name, ".cbl");
		Files.writeString(f.toPath(), content);
		AddActionOptions o = new AddActionOptions();
		o.setFilePath(f.getPath());
		o.setCcid("CCID3");
		o.setComment("rest client");
		Project p = new Project();
		p.setDescription("rest client add");
		// Always stage "1" and type "COBOL"; a first add gives level 0100 and a repeat gives 0101,
		// and the reply must hold exactly one element (checked next).
		List<ElementJsonBean> data = ok(ele(c, "1", subsys, "COBOL", name).putMultipartAsJson(p.setDataMultiPartForPostRequest(o, p, null),
				String.class, null)).getProcessedData(ElementJsonBean.class);
		assertEquals(1, data.size());
		return data.get(0);
	}

	@Test
	public void inventoryListsStagesSubsystemsTypesAndProcessorGroups() {
		Connection c = conn("USER1", "PASS1");
		// Across all environments ("*") exactly four stages are expected; DEV stage 1 must be the
		// entry stage and lead on to DEV/2.
		List<StageJsonBean> stages = ok(M.stageAPIResource(c, "*").getAsJson(String.class, null)).getProcessedData(StageJsonBean.class);
		assertEquals(4, stages.size());
		// findFirst().get() throws if no DEV stage 1 came back, so the test errors rather than
		// fails.
		StageJsonBean dev1 = stages.stream().filter(s -> "DEV".equals(s.getEnvName()) && "1".equals(s.getStgSeqNum())).findFirst().get();
		assertEquals("Y", dev1.getEntryStg());
		assertEquals("DEV/2", dev1.getNextEnv() + "/" + dev1.getNextStgSeqNum());
		List<SubSystemJsonBean> subs = ok(M.subsysAPIResource(c, "DEV", "1", "FINANCE").getAsJson(String.class, null))
				.getProcessedData(SubSystemJsonBean.class);
		assertTrue(subs.stream().map(SubSystemJsonBean::getSbsName).collect(Collectors.toList()).containsAll(List.of("ACCTPAY", "ACCTREC")));
		assertTrue(subs.stream().allMatch(s -> "FINANCE".equals(s.getSysName())));
		TypeJsonBean cobol = ok(M.typeAPIResource(c, "DEV", "1", "FINANCE").getAsJson(String.class, null)).getProcessedData(TypeJsonBean.class)
				.stream().filter(t -> "COBOL".equals(t.getTypeName())).findFirst().get();
		assertEquals("cbl/80", cobol.getFileExt() + "/" + cobol.getSrcLgt());
		// Processor groups are compared as an ordered list, so the reply order must be COBBL then
		// COBNBL.
		List<String> groups = ok(M.procGrpAPIResource(c, "DEV", "1", "FINANCE", "COBOL").getAsJson(String.class, null))
				.getProcessedData(ProcessorGroupJsonBean.class).stream().map(ProcessorGroupJsonBean::getProcGrpName).collect(Collectors.toList());
		assertEquals(List.of("COBBL", "COBNBL"), groups);
	}

	/** Own elements for the list and print tests: I3LISTA (2 levels, generated) at DEV 1, I3LISTB at DEV 2 and DEV 1. */
	@BeforeClass
	public static void seed() throws Exception {
		Connection c = conn("USER1", "PASS1");
		// Two adds of I3LISTA leave levels 0100 and 0101 at DEV 1, which the list test reads back
		// as "0100 0101".
		add(c, "ACCTREC", "I3LISTA", "       A1.\n");
		add(c, "ACCTREC", "I3LISTA", "       A2.\n");
		ok(ele(c, "1", "ACCTREC", "COBOL", "I3LISTA").generateAsJson(null, null, "no", "yes", "no", null, String.class, null));
		add(c, "ACCTREC", "I3LISTB", "       B.\n");
		// Moving I3LISTB to stage 2 and then adding it again at stage 1 leaves it at both stages,
		// so the pattern search finds I3LISTB@1 and I3LISTB@2.
		ok(ele(c, "1", "ACCTREC", "COBOL", "I3LISTB").moveAsJson(null, null, "no", "yes", String.class, null));
		add(c, "ACCTREC", "I3LISTB", "       B1.\n");
	}

	@Test
	public void listFiltersByPatternSearchesTheMapAndGivesSummaries() {
		Connection c = conn("USER1", "PASS1");
		// "SEA" with "ALL" and a name pattern over all types returns every seeded match across the
		// stages; sorting makes the comparison independent of reply order.
		List<ElementJsonBean> all = ok(ele(c, "1", "ACCTREC", "*", "I3LIST*").getAsJson(null, null, "SEA", "ALL", String.class, null))
				.getProcessedData(ElementJsonBean.class);
		assertEquals(List.of("I3LISTA@1", "I3LISTB@1", "I3LISTB@2"),
				all.stream().map(e -> e.getElmName() + "@" + e.getStgSeqNum()).sorted().collect(Collectors.toList()));
		// With "FIR" only the first match is returned, and for I3LISTB that is the stage 1 copy.
		List<ElementJsonBean> first = ok(ele(c, "1", "ACCTREC", "COBOL", "I3LISTB").getAsJson(null, null, "SEA", "FIR", String.class, null))
				.getProcessedData(ElementJsonBean.class);
		assertEquals(1, first.size());
		assertEquals("1", first.get(0).getStgSeqNum());
		// With "NOS" only elements at the addressed stage come back, so every entry must be DEV 1.
		List<ElementJsonBean> here = ok(M.eleAPIResource(c, "DEV", "1", "FINANCE", "ACCTREC", "COBOL").getAsJson(null, null, "NOS", "ALL",
				String.class, null)).getProcessedData(ElementJsonBean.class);
		assertTrue(here.stream().allMatch(e -> "DEV".equals(e.getEnvName()) && "1".equals(e.getStgSeqNum())));
		assertTrue(here.stream().anyMatch(e -> "I3LISTB".equals(e.getElmName())));
		// "ELE" lists the element's change levels and "COMP" its component levels; I3LISTA's
		// generate at level 0100 gives 0100 as the first component level.
		List<ElementChangeLvlJsonBean> levels = ok(ele(c, "1", "ACCTREC", "COBOL", "I3LISTA").getAsJson("ELE", null, null, "ALL",
				String.class, null)).getProcessedData(ElementChangeLvlJsonBean.class);
		assertEquals("0100 0101", levels.stream().map(ElementChangeLvlJsonBean::getVvll).collect(Collectors.joining(" ")));
		assertEquals("0100", ok(ele(c, "1", "ACCTREC", "COBOL", "I3LISTA").getAsJson("COMP", null, null, "ALL", String.class, null))
				.getProcessedData(ElementChangeLvlJsonBean.class).get(0).getVvll());
		// Not wrapped in ok(): no match gives return code 4 and empty data, not an error.
		ProcessedActionResponse none = new ProcessedActionResponse(
				ele(c, "1", "ACCTREC", "*", "NOSUCH*").getAsJson(null, null, "NOS", "ALL", String.class, null));
		assertEquals(4, none.getIntReturnCode());
		assertTrue(none.getProcessedData(ElementJsonBean.class).isEmpty());
	}

	@Test
	public void elementLifecycleAddUpdateRetrieveGenerateSigninMoveDelete() throws Exception {
		Connection c = conn("USER1", "PASS1");
		// A new element starts at 0100; the second add of the same name updates it to 0101 and
		// leaves it signed out to the adding user.
		assertEquals("0100", add(c, "ACCTREC", "I3LIFE", "       V1.\n").getElmVVLL());
		ElementJsonBean updated = add(c, "ACCTREC", "I3LIFE", "       V2.\n");
		assertEquals("0101", updated.getElmVVLL());
		assertEquals("USER1", updated.getSignoutId());
		EleElement e = ele(c, "1", "ACCTREC", "COBOL", "I3LIFE");
		// Retrieving with "01" and "00" in those positions returns the text of the first level,
		// not the current one.
		assertEquals("       V1.", text(e.getAsOctetStream(null, null, null, null, null, "yes", null, null, "01", "00", null, null, null, null,
				null, null, null, InputStream.class, null)).stripTrailing());
		// Retrieves the current level into member I3MEM of I3.DSN; the "yes" in the twelfth
		// position allows replacing the member, and the PRINT through SCL then reads back V2.
		ok(e.getAsOctetStream("I3.DSN", "I3MEM", null, null, null, "yes", null, null, null, null, null, "yes", null, null, null, null, null,
				String.class, null));
		assertEquals("       V2.", text(M.sclAPIResource(c).postTextPlain("PRINT MEMBER 'I3MEM' FROM DSNAME 'I3.DSN' TO LOCALFILE .", "element",
				InputStream.class, null)).stripTrailing());
		try {
			// The same retrieve with "no" in that position must be refused with status 400,
			// because the member already exists.
			e.getAsOctetStream("I3.DSN", "I3MEM", null, null, null, "yes", null, null, null, null, null, "no", null, null, null, null, null,
					String.class, null);
			fail("member replaced without replaceMember");
		} catch (WebApplicationException ex) {
			errorBody(ex, 400);
		}
		assertEquals("USER1", ok(e.generateAsJson("CCID3", "gen", "no", "yes", "no", null, String.class, null))
				.getProcessedData(ElementJsonBean.class).get(0).getGenerateUsrid());
		// Sign-in clears the signout id to the empty string.
		assertEquals("", ok(e.signinAsJson("CCID3", "in", "no", null, String.class, null)).getProcessedData(ElementJsonBean.class).get(0)
				.getSignoutId());
		assertEquals("2", ok(e.moveAsJson("CCID3", "mv", "no", "yes", String.class, null)).getProcessedData(ElementJsonBean.class).get(0)
				.getStgSeqNum());
		// After the move the element is only at stage 2, so the delete and the final lookup
		// address stage 2; a lookup after the delete gives return code 4.
		EleElement moved = ele(c, "2", "ACCTREC", "COBOL", "I3LIFE");
		ok(moved.deleteAsJson("CCID3", "del", "yes", String.class, null));
		assertEquals(4, new ProcessedActionResponse(moved.getAsJson(null, null, "NOS", "ALL", String.class, null)).getIntReturnCode());
	}

	@Test
	public void printGivesEachBrowseKind() throws Exception {
		EleElement e = ele(conn("USER1", "PASS1"), "1", "ACCTREC", "COBOL", "I3LISTA");
		// Each print kind from 1 to 10 must give non-blank text for the seeded I3LISTA.
		for (int kind = 1; kind <= 10; kind++) {
			assertFalse("print " + kind, text(e.printAsText(kind, null, null, InputStream.class, null)).isBlank());
		}
		assertTrue(text(e.printAsText(4, null, null, InputStream.class, null)).contains("VVLL"));
		assertTrue(text(e.printAsText(7, null, null, InputStream.class, null)).contains("INPUT COMPONENTS"));
	}

	@Test
	public void packagesAreFilteredAndTheTicketStandsForThePassword() {
		Connection c = conn("USER1", "PASS1");
		// The status filter "INEDIT" must return only packages in that status.
		List<PackageJsonBean> pkgs = ok(M.packageAPIResource(c).getAsJson("INEDIT", null, null, null, null, String.class, null))
				.getProcessedData(PackageJsonBean.class);
		assertTrue(pkgs.stream().anyMatch(p -> "PKGPAY0001".equals(p.getPkgId())));
		assertTrue(pkgs.stream().allMatch(p -> "INEDIT".equals(p.getStatus())));
		TicketJsonBean t = ok(M.authAPIResource(c).postAsJson(String.class, null)).getProcessedData(TicketJsonBean.class).get(0);
		c.setPassTicket(t.getTicket());
		c.setTokenValidFor(t.getTokenValidFor());
		// The connection stores one less than the server's validity, e.g. "60" becomes 59.
		assertEquals(Integer.parseInt(t.getTokenValidFor()) - 1, c.getTokenValidFor());
		// With the ticket set, a wrong password does not matter for ordinary calls, so the stage
		// list still succeeds.
		c.setUserPassword("WRONG");
		ok(M.stageAPIResource(c, "DEV").getAsJson(String.class, null));
		try {
			// The auth call sends the password, not the ticket, so the wrong password gives 401
			// with return code 20.
			M.authAPIResource(c).postAsJson(String.class, null);
			fail("sign-in must send the password, not the ticket");
		} catch (WebApplicationException ex) {
			assertEquals(20, errorBody(ex, 401).getIntReturnCode());
		}
	}

	@Test
	public void refusedSignoutAnswersAReadableErrorBodyUnlessOverridden() throws Exception {
		// USER2 adds I3SIGN, which leaves it signed out to USER2.
		add(conn("USER2", "PASS2"), "ACCTREC", "I3SIGN", "       X.\n");
		EleElement e = ele(conn("USER1", "PASS1"), "1", "ACCTREC", "COBOL", "I3SIGN");
		try {
			// With "no" in the fifth position, USER1's retrieve is refused with 400, and the
			// message names the holder USER2.
			e.getAsOctetStream(null, null, null, null, "no", "no", null, null, null, null, null, null, null, null, null, null, null,
					InputStream.class, null);
			fail("retrieve of an element signed out to USER2");
		} catch (WebApplicationException ex) {
			assertTrue(errorBody(ex, 400).getMessagesAsString().contains("USER2"));
		}
		// With "yes" in that position the retrieve succeeds, and the signout moves to USER1, as
		// the listing then shows.
		assertEquals("       X.", text(e.getAsOctetStream(null, null, null, null, "yes", "no", null, null, null, null, null, null, null,
				null, null, null, null, InputStream.class, null)).stripTrailing());
		assertEquals("USER1", ok(e.getAsJson(null, null, "NOS", "ALL", String.class, null)).getProcessedData(ElementJsonBean.class).get(0)
				.getSignoutId());
	}

	@Test
	public void missingCredentialsAreAskedForAndACancelGivesNoResource() throws Exception {
		for (String button : new String[] { "OK", "Cancel" }) {
			// A null password makes stageAPIResource ask for it in a dialog; the name "3-ask"
			// fixes the dialog title awaited below.
			Connection c = conn("USER1", null);
			c.setConnectionName("3-ask");
			// Runs on a pool thread, because the call blocks until the dialog closes while this
			// thread fills the dialog in.
			CompletableFuture<DatasourceEnvEnvironmentStgnum> asked = CompletableFuture.supplyAsync(() -> M.stageAPIResource(c, "*"));
			Shell shell = UI.waitForActiveShell("Sign in to 3-ask", 10_000);
			UI.run(() -> {
				// The second text field of the dialog takes the password.
				Fixture.texts(shell).get(1).setText("PASS1");
				UI.pressButton(shell, button);
			});
			DatasourceEnvEnvironmentStgnum stages = asked.get(10, TimeUnit.SECONDS);
			if (button.equals("OK")) {
				ok(stages.getAsJson(String.class, null));
			} else {
				// Cancel makes stageAPIResource return null instead of a resource.
				assertNull(stages);
			}
		}
	}

	@Test
	public void aCancelledMonitorAbandonsTheCallAndAClosedPortFailsFast() throws Exception {
		// This server accepts the connection but never answers, so only the cancelled monitor can
		// end the call.
		try (ServerSocket silent = new ServerSocket(0)) {
			Thread accept = new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(30_000);
				} catch (Exception ignored) {
				}
			});
			// A daemon thread, so its 30 s sleep cannot hold the JVM open.
			accept.setDaemon(true);
			accept.start();
			NullProgressMonitor monitor = new NullProgressMonitor();
			new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignored) {
				}
				monitor.setCanceled(true);
			}).start();
			long t0 = System.currentTimeMillis();
			// The monitor is cancelled after 500 ms; the call must then return null within 5 s.
			assertNull(M.stageAPIResource(conn("USER1", "PASS1", "" + silent.getLocalPort()), "*").getAsJson(String.class, monitor));
			assertTrue(System.currentTimeMillis() - t0 < 5_000);
		}
		int closed;
		// Binding port 0 and closing the socket at once gives a port with no listener, so the
		// connect should be refused quickly.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		long t0 = System.currentTimeMillis();
		try {
			M.stageAPIResource(conn("USER1", "PASS1", "" + closed), "*").getAsJson(String.class, null);
			fail("no server on port " + closed);
		} catch (ProcessingException expected) {
			assertTrue(System.currentTimeMillis() - t0 < 5_000);
		}
		// A normal call afterwards must still succeed, so neither the cancel nor the refusal left
		// the manager unusable.
		assertNotNull(M.stageAPIResource(conn("USER1", "PASS1"), "*").getAsJson(String.class, null));
	}
}
