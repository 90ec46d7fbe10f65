/*
 * Exercises TempFileManager's mapping of workspace files to Endevor elements,
 * EndevorPluginJobManager's batch scheduling, blocking runs and family waits, and the severities
 * and server return codes with which the element jobs fail. Tests share the connection "5-conn"
 * and the project "5-proj" made through Fixture, and seed elements with ServiceClientTest. The
 * step factory builds cancellable jobs in the family "I5FAMILY" that record their start and end in
 * a shared log. Order, concurrency and cancellation are then read back from that log, from each
 * job's result severity, and from the job's state.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.element.actionopts.DeleteActionOptions;
import com.ca.endevor.element.actionopts.GenerateActionOptions;
import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.element.actionopts.SignIOActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.SubmitSCLJob;
import com.ca.endevor.jobs.elements.AddElementJob;
import com.ca.endevor.jobs.elements.DeleteElementJob;
import com.ca.endevor.jobs.elements.GenerateElementJob;
import com.ca.endevor.jobs.elements.ListElementsJob;
import com.ca.endevor.jobs.elements.PrintElementJob;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.jobs.elements.SigninElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.LocalProjectTreeNode;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.beans.ElementJsonBean;
import com.ca.endevor.ui.UIPlugin;

/** TempFileManager bookkeeping, the job manager, and the failure severities of the element jobs. */
public class JobRulesTest {
	private static final EndevorPluginJobManager JM = EndevorPluginJobManager.getInstance();

	/** A job that logs its start and end and runs ms milliseconds unless cancelled. */
	static Job step(String name, List<String> log, long ms) {
		// The job loops until ms milliseconds have passed, checking for a cancel every 10 ms; with
		// ms of 0 it logs start and end at once.
		return new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				log.add("start " + name);
				// Because the deadline is wall-clock time, a 100 ms step still ends after its 10
				// ms neighbours if those run in parallel; this is what makes the order check
				// meaningful.
				for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return Status.CANCEL_STATUS;
					}
				}
				log.add("end " + name);
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				// Only the family "I5FAMILY" matches, which is what waitForJob is given below.
				return "I5FAMILY".equals(family);
			}
		};
	}

	/**
	 * This reads the file's status flags under PROJECT_FILES, the same key the tests use for every
	 * lookup.
	 */
	static EnumSet<StatusFlag> flags(IFile f) {
		return TempFileManager.getInstance().getFileStatus(TempFileManager.PROJECT_FILES, f);
	}

	@Test
	public void tempFileManagerLinksLocalFilesAndTracksEditsRetrievesAndTheFileMap() throws Exception {
		Connection c = Fixture.connect("5-conn");
		ServiceClientTest.add(c, "PAYROLL", "I5EDIT", "       E.\n");
		Project p = Fixture.project(c, "5-proj", "HR", "PAYROLL");
		p.fetchMapElements(true);
		// The local file gets exactly the server's current content, so a later status check can
		// find it unchanged.
		byte[] remote = ServiceClientTest.ele(c, "1", "PAYROLL", "COBOL", "I5EDIT").getAsOctetStream(null, null, null, null, null, "yes",
				null, null, null, null, null, null, null, null, null, null, null, InputStream.class, null).readAllBytes();
		org.eclipse.core.resources.IProject ws = ResourcesPlugin.getWorkspace().getRoot().getProject("5-proj");
		IFile f = ws.getFile("I5EDIT.cbl"), unsourced = ws.getFile("I5NEW.cbl");
		f.create(new ByteArrayInputStream(remote), true, null);
		unsourced.create(new ByteArrayInputStream("       NEW.\n".getBytes()), true, null);
		// Loading the entry stage nodes is the step after which the assertions expect
		// TempFileManager to know both workspace files.
		UI.run(p::fetchEntryStageNodes);
		TempFileManager tfm = TempFileManager.getInstance();
		assertEquals("I5EDIT", tfm.getElement(TempFileManager.PROJECT_FILES, f).getName());
		// Before any status check has run, the linked file carries only UNKNOWN.
		assertTrue(flags(f).contains(StatusFlag.UNKNOWN));
		assertTrue(tfm.getListingMapperEntry(unsourced).isUnsourced());
		assertEquals("COBOL", tfm.getListingMapperEntry(unsourced).getElement().getTypeName());
		UI.run(() -> {
			IEndevorTreeNode local = p.getProjectNode().getChildren().stream().filter(n -> n instanceof LocalProjectTreeNode).findFirst()
					.get();
			LocalElementTreeNode node = (LocalElementTreeNode) local.getChildren().stream()
					.filter(n -> f.equals(((LocalElementTreeNode) n).getLocalFile())).findFirst().get();
			assertEquals(f, node.getElementNode().getLocalFile());
		});
		// the statuses after a retrieve of the same content: known, unchanged, in step with Endevor
		CurrentProject.getInstance().setCurrent(p);
		Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");
		Fixture.execute("com.ca.endevor.ui.updateElementStatusCommand");
		assertEquals(EnumSet.noneOf(StatusFlag.class), flags(f));
		// a newer level in Endevor, then a local edit: the save marks the file changed and its check finds the new level
		ServiceClientTest.add(c, "PAYROLL", "I5EDIT", "       NEWER.\n");
		f.setContents(new ByteArrayInputStream((new String(remote, StandardCharsets.UTF_8) + "      * EDIT\n").getBytes()), true, true, null);
		UI.waitFor("FILE_CHANGED, NOT_SYNCHRONIZED", 10_000,
				() -> flags(f).equals(EnumSet.of(StatusFlag.NOT_SYNCHRONIZED, StatusFlag.FILE_CHANGED)));
		// as after a restart, before anything loaded the connection's inventory: the element is still read again
		c.resetInventory();
		assertEquals(IStatus.OK, tfm.updateElement(f, p).getSeverity());
		// adding the unsourced file makes it an element file in step with Endevor
		AddActionOptions add = new AddActionOptions();
		add.setEnvironment("DEV");
		add.setStage("1");
		add.setSystem("HR");
		add.setSubsystem("PAYROLL");
		add.setType("COBOL");
		add.setElementName("I5NEW");
		add.setFilePath(unsourced.getLocation().toOSString());
		// The file's hash is passed so the added file is recorded as unchanged; the first level is
		// expected to be "0100".
		EndevorStatus added = tfm.addToEndevor(p, unsourced, FileUtils.getFileHashCode(unsourced.getLocation().toFile()), add,
				new NullProgressMonitor());
		assertEquals(IStatus.OK, added.getSeverity());
		assertFalse(tfm.getListingMapperEntry(unsourced).isUnsourced());
		assertEquals("0100", tfm.getListingMapperEntry(unsourced).getElementVer());
		assertEquals(EnumSet.noneOf(StatusFlag.class), flags(unsourced));
		assertNotNull(p.findElementInProject("I5NEW", "COBOL"));
		// the file map written, and read back as at the next start
		tfm.serializeProjectFileMap(TempFileManager.PROJECT_FILES, p);
		String map = Files.readString(ws.getLocation().append(UIPlugin.ENDEVOR_FILE_MAP).toFile().toPath());
		assertTrue(map, map.contains("I5EDIT.cbl") && map.contains("I5NEW.cbl"));
		tfm.removeFile(f, false);
		tfm.removeFile(unsourced, false);
		assertNull(tfm.getElement(TempFileManager.PROJECT_FILES, f));
		TempFileManager.init();
		assertEquals("I5EDIT", tfm.getElement(TempFileManager.PROJECT_FILES, f).getName());
		assertEquals(EnumSet.of(StatusFlag.NOT_SYNCHRONIZED, StatusFlag.FILE_CHANGED), flags(f));
		assertEquals("0100", tfm.getListingMapperEntry(unsourced).getElementVer());
		assertFalse(tfm.getListingMapperEntry(unsourced).isUnsourced());
	}

	@Test
	public void jobManagerRunsBatchesInOrderOrTogetherBlocksAndCancels() throws Exception {
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		int[] worked = { 0 };
		NullProgressMonitor counting = new NullProgressMonitor() {
			@Override
			public void worked(int work) {
				worked[0] += work;
			}
		};
		// false runs the batch one job after another: a, though 100 ms long, finishes before b
		// starts; the counting monitor gets one unit of work per job, which makes 3.
		Job control = JM.schedule(new Job[] { step("a", log, 100), step("b", log, 10), step("c", log, 10) }, false, counting);
		control.join();
		assertEquals(IStatus.OK, control.getResult().getSeverity());
		assertEquals(List.of("start a", "end a", "start b", "end b", "start c", "end c"), log);
		assertEquals(3, worked[0]);

		// Each job waits until all three have counted down. Run one at a time, the first would
		// time out after 5 s and return CANCEL, so three OK results prove that true runs them
		// together.
		CountDownLatch together = new CountDownLatch(3);
		Job[] parallel = new Job[3];
		for (int i = 0; i < 3; i++) {
			parallel[i] = new Job("p" + i) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					together.countDown();
					try {
						return together.await(5, TimeUnit.SECONDS) ? Status.OK_STATUS : Status.CANCEL_STATUS;
					} catch (InterruptedException e) {
						return Status.CANCEL_STATUS;
					}
				}
			};
		}
		JM.schedule(parallel, true, null).join();
		for (Job j : parallel) {
			assertEquals("all parallel jobs run at once", IStatus.OK, j.getResult().getSeverity());
		}

		log.clear();
		NullProgressMonitor cancel = new NullProgressMonitor();
		// x1 runs for 10 s, so cancelling the monitor once x1 has started must stop the batch; x2
		// never logs a start.
		Job x1 = step("x1", log, 10_000), x2 = step("x2", log, 10);
		control = JM.schedule(new Job[] { x1, x2 }, false, cancel);
		UI.waitFor("x1 started", 5_000, () -> log.contains("start x1"));
		cancel.setCanceled(true);
		assertTrue(control.join(5_000, null));
		x1.join(5_000, null);
		assertEquals(IStatus.CANCEL, control.getResult().getSeverity());
		assertEquals(IStatus.CANCEL, x1.getResult().getSeverity());
		assertEquals(List.of("start x1"), log);

		Job blocking = step("blocking", log, 200);
		// scheduleBlocking returns only once the job has a result, so getResult is already set.
		JM.scheduleBlocking(blocking);
		assertEquals(IStatus.OK, blocking.getResult().getSeverity());
		Job waited = step("waited", log, 300);
		waited.schedule();
		// This waits for every I5FAMILY job, so waited has finished and is back in state NONE.
		JM.waitForJob("I5FAMILY", null);
		assertEquals(Job.NONE, waited.getState());
		Job running = step("running", log, 5_000);
		running.schedule();
		NullProgressMonitor gone = new NullProgressMonitor();
		gone.setCanceled(true);
		// With a monitor that is already cancelled, the wait returns while running is still
		// active; the job is then cancelled so it does not outlive the test.
		JM.waitForJob("I5FAMILY", gone);
		assertFalse("a cancelled wait returns at once", running.getState() == Job.NONE);
		running.cancel();
	}

	@Test
	public void elementJobsFailWithTheSeverityTheirCallersTest() throws Exception {
		Connection c = Fixture.connect("5-conn");
		// I5SIGN is added as USER2, so USER1 actions that do not override the signout are expected
		// to fail with return code 8.
		Element theirs = new Element(ServiceClientTest.add(ServiceClientTest.conn("USER2", "PASS2"), "ACCTREC", "I5SIGN", "       X.\n"), null);
		ElementJsonBean b = new ElementJsonBean();
		b.setEnvName("DEV");
		b.setStgSeqNum("1");
		b.setSysName("FINANCE");
		b.setSbsName("ACCTREC");
		b.setTypeName("COBOL");
		b.setElmName("I5NONE");
		// I5NONE is only described and never added, so jobs on it expect return code 12.
		Element missing = new Element(b, null);

		SignIOActionOptions sign = new SignIOActionOptions();
		sign.setOverrideSignout(false);
		assertSeverity(IStatus.ERROR, new SigninElementJob(c, theirs, sign), 8);
		GenerateActionOptions gen = new GenerateActionOptions();
		gen.setOverrideSignout(false);
		gen.setGenerateInPlace(true);
		assertSeverity(IStatus.ERROR, new GenerateElementJob(c, theirs, gen), 8);
		RetrieveActionOptions ret = new RetrieveActionOptions();
		ret.setOverrideSignout(false);
		ret.setNoSignout(false);
		RetrieveElementJob retrieve = new RetrieveElementJob(c, theirs, ret);
		assertSeverity(IStatus.ERROR, retrieve, 8);
		assertEquals(8, retrieve.getReturnCode());
		Project p = new Project();
		p.setConnectionObject(c);
		assertSeverity(IStatus.ERROR, new DeleteElementJob("delete", p, missing, new DeleteActionOptions(),
				EndevorRestManager.getInstance().eleAPIResource(c, "DEV", "1", "FINANCE", "ACCTREC", "COBOL")), 12);
		PrintElementJob print = new PrintElementJob(c, missing, 1, false);
		assertSeverity(IStatus.ERROR, print, 12);
		assertEquals(12, print.getReturnCode());
		assertNull(print.getStream());
		SubmitSCLJob<InputStream> scl = new SubmitSCLJob<>(c, "PRINT MEMBER 'NOPE' FROM DSNAME 'I5.DSN' TO LOCALFILE .", "element", null,
				InputStream.class);
		assertSeverity(IStatus.ERROR, scl, 12);
		assertNull(scl.getOutput());
		AddActionOptions add = new AddActionOptions();
		add.setEnvironment("DEV");
		add.setStage("1");
		add.setSystem("FINANCE");
		add.setSubsystem("ACCTREC");
		add.setType("COBOL");
		add.setElementName("I5LONG");
		java.io.File tooLong = java.io.File.createTempFile("I5LONG", ".cbl");
		// An 81-character line is enough to make the add fail with 8 and give no vvll.
		Files.writeString(tooLong.toPath(), "X".repeat(81) + "\n");
		add.setFilePath(tooLong.getPath());
		AddElementJob addJob = new AddElementJob("add", p.setDataMultiPartForPostRequest(add, p, null), add, c);
		assertSeverity(IStatus.ERROR, addJob, 8);
		assertNull(addJob.getVvllForElement());

		// The same signin passes once the signout is overridden: severity OK and return code 0.
		sign.setOverrideSignout(true);
		assertSeverity(IStatus.OK, new SigninElementJob(c, theirs, sign), 0);

		// Port 0 picks a free port; the server accepts the connection and never replies, so the
		// add job hangs until cancelled.
		try (ServerSocket silent = new ServerSocket(0)) {
			Thread accept = new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(30_000);
				} catch (Exception ignored) {
				}
			});
			// As a daemon, the accept thread cannot keep the VM alive during its 30 s sleep.
			accept.setDaemon(true);
			accept.start();
			Job hanging = new AddElementJob("add", p.setDataMultiPartForPostRequest(add, p, null), add,
					ServiceClientTest.conn("USER1", "PASS1", "" + silent.getLocalPort()));
			hanging.schedule();
			UI.waitFor("add running", 5_000, () -> hanging.getState() == Job.RUNNING);
			hanging.cancel();
			// The cancel has to end the hung request within 5 s and give a CANCEL result rather
			// than an error.
			assertTrue(hanging.join(5_000, null));
			assertEquals(IStatus.CANCEL, hanging.getResult().getSeverity());
		}
	}

	/** Two list jobs of a project without an element pattern (the whole location) are the same job. */
	@Test
	public void listJobsOfAProjectWithoutElementPatternAreTheSameJob() throws Exception {
		Project p = Fixture.project(Fixture.connect("5-conn"), "5-proj", "HR", "PAYROLL");
		String pattern = p.getElement();
		// The project's pattern is cleared only for this check and restored in finally, so later
		// tests on 5-proj see it unchanged.
		p.setElement(null);
		try {
			assertTrue(new ListElementsJob<>(p, true, Element.class).isSameJob(new ListElementsJob<>(p, true, Element.class)));
		} finally {
			p.setElement(pattern);
		}
	}

	/** Runs the job blocking, as its caller does, and checks the severity and the server's return code. */
	static void assertSeverity(int severity, Job job, int rc) {
		JM.scheduleBlocking(job);
		// The cast holds only for jobs whose result is an EndevorStatus; the server response it
		// carries gives the return code compared against rc.
		EndevorStatus s = (EndevorStatus) job.getResult();
		assertEquals(job.getName() + ": " + s, severity, s.getSeverity());
		assertNotNull(job.getName() + " keeps the server response", s.getResponse());
		assertEquals(job.getName() + ": " + s.getResponse(), rc, s.getResponse().getIntReturnCode());
	}
}
