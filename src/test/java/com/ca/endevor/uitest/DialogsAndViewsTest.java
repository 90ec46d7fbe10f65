/*
 * Drives the plug-in's option dialogs, the element wizard dialog and the continue question through
 * their real buttons, and checks the integer code each one returns; it then checks that the
 * summary, component and package views fill their tables for a connected project. Each dialog is
 * opened with asyncExec, so the test thread can wait for the shell by title, fill its text fields
 * and press a button, then read the code that the open call recorded. The view checks build a
 * connection and project through Fixture, select PAYROLL1 at DEV in the Element view, run a
 * command and wait for an expected cell text.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.ca.endevor.element.actionopts.DeleteActionOptions;
import com.ca.endevor.element.actionopts.GenerateActionOptions;
import com.ca.endevor.element.actionopts.SignIOActionOptions;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.DeleteActionOptionsDialog;
import com.ca.endevor.ui.dialogs.GenerateActionOptionsDialog;
import com.ca.endevor.ui.dialogs.SigninActionOptionsDialog;
import com.ca.endevor.ui.wizards.ElementWizardDialog;

/** The dialogs answer with the codes their callers test; the views show their content. */
public class DialogsAndViewsTest {

	/** Opens the dialog as its caller does (on the UI thread), fills it and presses the button: the code. */
	private static int press(Callable<Integer> open, String title, Consumer<Shell> fill, String button) throws Exception {
		// Integer.MIN_VALUE marks "open has not returned yet"; none of the codes checked here (10,
		// 6, 21, OK, CANCEL) equals it, so the final wait ends only after the dialog closes.
		AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
		// A blocking open() must be posted rather than run synchronously; otherwise the test
		// thread would stay stuck in the dialog's event loop and could never press a button.
		UI.display().asyncExec(() -> {
			try {
				code.set(open.call());
			} catch (Exception e) {
				// If open throws, code stays at MIN_VALUE, so the failure shows up as a timeout in
				// the wait below rather than as a wrong code.
				throw new RuntimeException(e);
			}
		});
		Shell shell = UI.waitForActiveShell(title, 10_000);
		// Filling and pressing happen in one UI-thread run, so the texts are set before the button
		// handler reads them.
		UI.run(() -> {
			fill.accept(shell);
			UI.pressButton(shell, button);
		});
		return UI.waitFor(title + " closed", 10_000, () -> code.get() == Integer.MIN_VALUE ? null : code.get());
	}

	/**
	 * Fixture.texts skips read-only Text widgets, so index 0 and 1 are the first two editable
	 * fields; the getCcid and getComment assertions confirm they are the CCID and the comment.
	 */
	private static final Consumer<Shell> CCID_AND_COMMENT = shell -> {
		Fixture.texts(shell).get(0).setText("CCID6");
		Fixture.texts(shell).get(1).setText("DIALOG OPTIONS");
	};

	private static Shell parent() {
		return UI.window().getShell();
	}

	@Test
	public void actionOptionsDialogsAnswerOverwriteCancelAllOkAndCancel() throws Exception {
		DeleteActionOptions delete = new DeleteActionOptions();
		// Overwrite Package answers 10, writes the typed CCID into the options object passed in,
		// and leaves the append flag false.
		assertEquals(10, press(() -> new DeleteActionOptionsDialog(parent(), delete, false, "PKG6").open(),
				"Delete Options", CCID_AND_COMMENT, "Overwrite Package"));
		assertFalse("Overwrite Package replaces the package", delete.isAppend());
		assertEquals("CCID6", delete.getCcid());
		// A fresh options object is used here, so nothing typed in the first dialog carries over.
		assertEquals(Window.CANCEL, press(() -> new DeleteActionOptionsDialog(parent(), new DeleteActionOptions(),
				false, "PKG6").open(), "Delete Options", s -> { }, "Cancel"));

		GenerateActionOptions generate = new GenerateActionOptions();
		// The same GenerateActionOptions instance serves both presses; only the OK press is
		// checked for the copied comment.
		assertEquals(6, press(() -> new GenerateActionOptionsDialog(parent(), generate, true, "").open(),
				"Generate Options", s -> { }, "Cancel All"));
		assertEquals(Window.OK, press(() -> new GenerateActionOptionsDialog(parent(), generate, true, "").open(),
				"Generate Options", CCID_AND_COMMENT, "OK"));
		assertEquals("DIALOG OPTIONS", generate.getComment());

		assertEquals(6, press(() -> new SigninActionOptionsDialog(parent(), new SignIOActionOptions(), true).open(),
				"Sign-in Options", s -> { }, "Cancel All"));
	}

	@Test
	public void elementWizardDialogCancelAllAnswers21() throws Exception {
		// Cancel All must answer 21, while plain Cancel keeps the standard Window.CANCEL.
		for (String button : new String[] { "Cancel All", "Cancel" }) {
			Wizard wizard = new Wizard() {
				@Override
				public boolean performFinish() {
					return true;
				}
			};
			// A WizardPage must set a control in createControl before the wizard dialog can show
			// it, so an empty composite is enough here.
			wizard.addPage(new WizardPage("6") {
				@Override
				public void createControl(Composite parent) {
					setControl(new Composite(parent, SWT.NONE));
				}
			});
			// This title is what press waits for as the shell text.
			wizard.setWindowTitle("Add 6");
			assertEquals(button.equals("Cancel") ? Window.CANCEL : 21,
					press(() -> new ElementWizardDialog(parent(), wizard, true).open(), "Add 6", s -> { }, button));
		}
	}

	/** The continue question after a failed element answers 0 (Yes, go on) or 1 (No). */
	@Test
	public void continueQuestionAnswersYesOrNo() throws Exception {
		for (String answer : new String[] { "Yes", "No" }) {
			AtomicInteger code = new AtomicInteger(-1);
			// The result is stored only when the call returns, so -1 means "no answer yet" and
			// stays distinct from 0 and 1; a plain thread is used so the test thread stays free to
			// find the shell.
			new Thread(() -> code.set(UIPlugin.displayErrorMessageWithContinue("Move", "PAYROLL1", null))).start();
			Shell shell = UI.waitForActiveShell("Move failed", 10_000);
			UI.run(() -> UI.pressButton(shell, answer));
			assertEquals(answer.equals("Yes") ? 0 : 1, (int) UI.waitFor(answer, 10_000, () -> code.get() < 0 ? null : code.get()));
		}
	}

	/** The summary, component and package views show their content (the other views: ProjectViewsTest, RepositoryViewTest). */
	@Test
	public void summaryComponentAndPackageViewsShowTheirContent() throws Exception {
		// Both helpers reuse an existing connection or project with the same name, so rerunning
		// the test does not create duplicates.
		Fixture.project(Fixture.connect("6-VIEWS"), "6-VIEWSPRJ", "FINANCE", "ACCTPAY");
		showFor("com.ca.endevor.ui.summaryElementLevelsElementCommand", "com.ca.endevor.ui.views.ElementSummaryView",
				"0100");
		showFor("com.ca.endevor.ui.listComponentsElementCommand", "com.ca.endevor.ComponetView", "PAYREC");

		TableViewer table = (TableViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.PackageView"));
		UI.run(() -> {
			Combo connection = Fixture.combos(table.getControl().getParent()).get(0);
			// A call to select() alone fires no Selection event, so the listeners are notified by
			// hand: focus first, then the selection, as a user's click would do.
			connection.notifyListeners(SWT.FocusIn, new Event());
			connection.select(connection.indexOf("6-VIEWS"));
			connection.notifyListeners(SWT.Selection, new Event());
		});
		// Only a non-empty table is required; no specific package is checked.
		UI.waitFor("the packages of 6-VIEWS", 30_000, () -> table.getTable().getItemCount() > 0);
	}

	/** Runs the command on PAYROLL1 (DEV 1) selected in the Element view; the view shows a row with the text. */
	private static void showFor(String command, String viewId, String text) throws Exception {
		TableViewer elements = (TableViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ElementView"));
		// The wait returns the matching Element once the table holds it; PAYROLL1 rows at other
		// environments are skipped.
		Element payroll1 = UI.waitFor("PAYROLL1 in the Element view", 30_000, () -> {
			for (int i = 0; i < elements.getTable().getItemCount(); i++) {
				Element e = (Element) elements.getElementAt(i);
				if (e.getName().equals("PAYROLL1") && e.getEnvironment().getName().equals("DEV")) {
					return e;
				}
			}
			return null;
		});
		// The selection must be in place before execute, because the command handler acts on the
		// Element view's selection.
		UI.run(() -> Fixture.select(elements, payroll1));
		Fixture.execute(command);
		TableViewer table = (TableViewer) Fixture.viewer(Fixture.showView(viewId));
		// Any cell in any row matching the text exactly is enough, whichever column the view puts
		// it in.
		UI.waitFor(text + " in " + viewId, 30_000, () -> {
			for (int i = 0; i < table.getTable().getItemCount(); i++) {
				for (int c = 0; c < table.getTable().getColumnCount(); c++) {
					if (table.getTable().getItem(i).getText(c).equals(text)) {
						return true;
					}
				}
			}
			return false;
		});
	}
}
