package com.ca.endevor.uitest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.IHandlerService;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.ui.LocationDescriptor;

/**
 * Shared steps of the tests: the stand-in server started by runtime/run-tests.sh (port in -Dendevor.stub.port),
 * connections made through the New Connection command and its dialog, projects, views, selections and commands
 * run as the workbench runs them. Call from the test thread.
 */
public final class Fixture {
	public static final String DATASOURCE = "NDVRDS";
	public static final String USER = "USER1";
	public static final String PASSWORD = "PASS1";

	private Fixture() {
	}

	public static String port() {
		return System.getProperty("endevor.stub.port", "9080");
	}

	/** A connection to the stand-in made through the New Connection command and dialog, with its inventory. */
	public static Connection connect(String name, String user, String password) throws Exception {
		Connection existing = UI.get(() -> RepositoryController.getInstance().getConnection(name));
		if (existing != null) {
			return existing;
		}
		executeAsync("com.ca.endevor.ui.newConnectionCommand");
		Shell shell = UI.waitForActiveShell("New Connection", 10_000);
		UI.run(() -> {
			List<Text> texts = texts(shell);
			texts.get(0).setText(name);
			texts.get(1).setText("localhost");
			texts.get(2).setText(port());
			texts.get(3).setText(DATASOURCE);
			texts.get(4).setText(user);
			texts.get(5).setText(password);
			UI.pressButton(shell, "OK");
		});
		UI.waitForJobs(30_000);
		return UI.get(() -> RepositoryController.getInstance().getConnection(name));
	}

	public static Connection connect(String name) throws Exception {
		Connection conn = connect(name, USER, PASSWORD);
		UI.waitFor("inventory of " + name, 30_000, () -> !conn.isEmpty());
		return conn;
	}

	/** A project on DEV / system / subsystem made as the New Project action of the Repository view makes it. */
	public static Project project(Connection conn, String name, String system, String subsystem) throws Exception {
		// getProject answers an unnamed new Project (never null) for an unknown name
		Project existing = UI.get(() -> (Project) ProjectController.getInstance().getProject(name));
		if (existing.getName() == null) {
			UI.run(() -> {
				LocationDescriptor location = new LocationDescriptor(conn.findEnvironment("DEV"),
						conn.findSystem("DEV", system), conn.findSubSystem("DEV", system, subsystem), null);
				ProjectController.getInstance().createProject(name, conn, "CCID1", "test project", location, "", "",
						false);
			});
		}
		UI.waitForJobs(60_000);
		return UI.get(() -> (Project) ProjectController.getInstance().getProject(name));
	}

	/** Shows (and activates) a view. */
	@SuppressWarnings("unchecked")
	public static <T extends IViewPart> T showView(String id) throws Exception {
		return (T) UI.get(() -> {
			IWorkbenchPage page = UI.window().getActivePage();
			IViewPart view = page.showView(id);
			page.activate(view);
			return view;
		});
	}

	/**
	 * Selects, in a tree viewer, the first element (depth first) that matches, with its path from the input.
	 * Returns the element or fails.
	 */
	public static Object selectInTree(TreeViewer viewer, Predicate<Object> match) throws Exception {
		return UI.waitFor("tree element", 30_000, () -> {
			ITreeContentProvider cp = (ITreeContentProvider) viewer.getContentProvider();
			List<Object> path = new ArrayList<>();
			if (find(cp, cp.getElements(viewer.getInput()), match, path, 0)) {
				viewer.setSelection(new TreeSelection(new TreePath(path.toArray())), true);
				return path.get(path.size() - 1);
			}
			return null;
		});
	}

	private static boolean find(ITreeContentProvider cp, Object[] elements, Predicate<Object> match,
			List<Object> path, int depth) {
		if (elements == null || depth > 8) {
			return false;
		}
		for (Object e : elements) {
			path.add(e);
			if (match.test(e) || (cp.hasChildren(e) && find(cp, cp.getChildren(e), match, path, depth + 1))) {
				return true;
			}
			path.remove(path.size() - 1);
		}
		return false;
	}

	/** Selects the given objects in a (table or tree) viewer. UI thread. */
	public static void select(StructuredViewer viewer, Object... objects) {
		viewer.setSelection(new StructuredSelection(objects), true);
	}

	/** Runs a command as the menu runs it, without waiting: it may open a modal dialog. */
	public static void executeAsync(String commandId) {
		UI.display().asyncExec(() -> {
			try {
				IHandlerService hs = UI.window().getService(IHandlerService.class);
				hs.executeCommand(commandId, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Runs a command as the menu runs it and waits for it and the jobs it starts. */
	public static void execute(String commandId) throws Exception {
		UI.run(() -> UI.window().getService(IHandlerService.class).executeCommand(commandId, null));
		UI.waitForJobs(60_000);
	}

	/** The Text widgets of a shell in layout order. UI thread. */
	public static List<Text> texts(Composite parent) {
		List<Text> out = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Text t && (t.getStyle() & SWT.READ_ONLY) == 0) {
				out.add(t);
			} else if (c instanceof Composite cc) {
				out.addAll(texts(cc));
			}
		}
		return out;
	}

	/** GET on the stand-in, bypassing the plug-in, to check its state: the reply's body. */
	public static String stubGet(String path) throws Exception {
		URL url = new URL("http://localhost:" + port() + "/EndevorService/api/v2/" + DATASOURCE + "/" + path);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		http.setRequestProperty("Accept", "application/json");
		try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// --- views, popup menus, dialogs (start) ---

	/** The viewer a view publishes as its selection provider. */
	public static StructuredViewer viewer(IViewPart view) {
		return (StructuredViewer) view.getSite().getSelectionProvider();
	}

	/**
	 * Runs the item of a control's context menu as a right click shows it; several labels (without '&'
	 * prefixes) walk into submenus. UI thread: use asyncExec for an item that opens a dialog.
	 */
	public static void runMenuItem(Control control, String... labels) {
		Menu menu = control.getMenu();
		MenuItem item = null;
		for (String label : labels) {
			menu.notifyListeners(SWT.Show, new Event());
			item = null;
			for (MenuItem i : menu.getItems()) {
				if (item == null && i.getText().replace("&", "").startsWith(label)) {
					item = i;
				}
			}
			if (item == null) {
				throw new AssertionError("no menu item " + label);
			}
			menu = item.getMenu();
		}
		item.notifyListeners(SWT.Selection, new Event());
	}

	/** The labels of a tree's items, expanded ones with their children, one a line indented by depth. UI thread. */
	public static String treeText(Tree tree) {
		StringBuilder out = new StringBuilder();
		for (TreeItem item : tree.getItems()) {
			treeText(item, "", out);
		}
		return out.toString();
	}

	private static void treeText(TreeItem item, String indent, StringBuilder out) {
		out.append(indent).append(item.getText()).append('\n');
		if (item.getExpanded()) {
			for (TreeItem child : item.getItems()) {
				treeText(child, indent + " ", out);
			}
		}
	}

	/** The texts of the labels and texts in a composite, one a line (e.g. a dialog's message). UI thread. */
	public static String allText(Composite parent) {
		StringBuilder out = new StringBuilder();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label l) {
				out.append(l.getText()).append('\n');
			} else if (c instanceof Text t) {
				out.append(t.getText()).append('\n');
			} else if (c instanceof Composite cc) {
				out.append(allText(cc));
			}
		}
		return out.toString();
	}

	/** The combos of a composite in layout order. UI thread. */
	public static List<Combo> combos(Composite parent) {
		List<Combo> out = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Combo combo) {
				out.add(combo);
			} else if (c instanceof Composite cc) {
				out.addAll(combos(cc));
			}
		}
		return out;
	}

	/** Sets the check boxes of a composite that have the label. UI thread. */
	public static void check(Composite parent, String label, boolean selected) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button b && label.equals(b.getText())) {
				b.setSelection(selected);
			} else if (c instanceof Composite cc) {
				check(cc, label, selected);
			}
		}
	}

	/** Waits for an active shell whose title starts with the given text. */
	public static Shell shellStartingWith(String title, long timeoutMs) throws Exception {
		return UI.waitFor("active shell '" + title + "...'", timeoutMs, () -> {
			Shell s = UI.display().getActiveShell();
			return s != null && s.getText().startsWith(title) ? s : null;
		});
	}

	// --- views, popup menus, dialogs (end) ---

	// ---- decorations, command enablement, packages, local edits ----

	/** The labels of the items a viewer's popup menu shows for its current selection, as the menu fills them. */
	public static List<String> menuLabels(StructuredViewer viewer) throws Exception {
		return UI.get(() -> {
			Menu menu = viewer.getControl().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			List<String> labels = new ArrayList<>();
			for (MenuItem item : menu.getItems()) {
				labels.add(item.getText().replace("&", ""));
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return labels;
		});
	}

	/** Opens the Search... dialog of the Repository view on the connection's system. */
	public static Shell openSearch(String connection, String system) throws Exception {
		TreeViewer repository = (TreeViewer) viewer(showView("com.ca.endevor.repositoryView"));
		selectInTree(repository, o -> o instanceof com.ca.endevor.model.ui.SystemTreeNode s
				&& s.getNodeName().equals(system) && s.getParent().getNodeName().equals(connection));
		UI.display().asyncExec(() -> runMenuItem(repository.getControl(), "Search..."));
		return UI.waitForActiveShell("Search in repository " + connection, 10_000);
	}

	/**
	 * Searches, from the Repository view's Search... on the connection's system, for the element at every stage,
	 * and shows the results in the Project Elements tree (ElementTreeView).
	 */
	public static com.ca.endevor.ui.views.ElementTreeView search(String connection, String system, String element)
			throws Exception {
		Shell dialog = openSearch(connection, system);
		UI.run(() -> {
			texts(dialog).get(0).setText("*");
			texts(dialog).get(1).setText(element);
			UI.pressButton(dialog, "OK");
		});
		UI.waitForJobs(30_000);
		com.ca.endevor.ui.views.ElementTreeView view = showView("com.ca.endevor.ui.views.ElementTreeView");
		UI.waitFor("search results", 10_000, () -> ((Project) view.getViewer().getInput()).isSearchProject());
		return view;
	}

	private static boolean seeded10 = false;

	/**
	 * A project on FINANCE/ACCTPAY, made current, for the decoration, enablement and local edit tests. Its location
	 * holds their own elements, made once per stand-in: I10MINE signed out to USER1 and generated (so it has
	 * components), I10OTHER signed out to USER2, I10UP not signed out, moved up to stage 2; the last two never generated.
	 */
	public static Project project10(String name) throws Exception {
		Connection c = connect("10CONN");
		if (!seeded10) {
			org.eclipse.jface.preference.IPreferenceStore store = com.ca.endevor.ui.UIPlugin.getDefault().getPreferenceStore();
			for (String element : List.of("I10MINE", "I10OTHER", "I10UP")) {
				store.setValue("pref_ao_add_generate_afterwards", element.equals("I10MINE"));
				ServiceClientTest.add(c, "ACCTPAY", element, "       " + element + ".\n");
			}
			store.setToDefault("pref_ao_add_generate_afterwards");
			ServiceClientTest.ele(c, "1", "ACCTPAY", "COBOL", "I10OTHER").signinAsJson("CCID10", "10", null, "USER2",
					String.class, null);
			ServiceClientTest.ele(c, "1", "ACCTPAY", "COBOL", "I10UP").signinAsJson("CCID10", "10", null, null, String.class,
					null);
			ServiceClientTest.ele(c, "1", "ACCTPAY", "COBOL", "I10UP").moveAsJson("CCID10", "10", null, null, String.class, null);
			seeded10 = true;
		}
		Project p = project(c, name, "FINANCE", "ACCTPAY");
		UI.run(() -> CurrentProject.getInstance().setCurrent(p));
		return p;
	}

	/**
	 * Runs the step (from the test thread) with no project at all, as before the first one is made; the project
	 * nodes come back afterwards, with none current.
	 */
	public static void withoutProjects(UI.UIRunnable step) throws Exception {
		com.ca.endevor.model.ui.RootTreeNode root = ProjectController.getInstance().fetchRootNode();
		List<com.ca.endevor.model.ui.IEndevorTreeNode> projects = new ArrayList<>(root.getChildren());
		try {
			UI.run(() -> {
				root.getChildren().clear();
				CurrentProject.getInstance().setCurrent(null);
			});
			step.run();
		} finally {
			UI.run(() -> root.getChildren().addAll(projects));
		}
	}

	// ---- element jobs that change the repository; names written in full to keep the block apart ----

	/** Adds an element at DEV stage 1 through the plug-in's REST client as conn's user, who then holds its signout. */
	public static void seedElement(Connection conn, String system, String subsystem, String type, String name,
			String text) throws Exception {
		org.glassfish.jersey.media.multipart.FormDataMultiPart form = new org.glassfish.jersey.media.multipart.FormDataMultiPart();
		form.field("ccid", "CCID9").field("comment", "SEED");
		form.bodyPart(new org.glassfish.jersey.media.multipart.file.StreamDataBodyPart("fromFile",
				new java.io.ByteArrayInputStream(text.getBytes()), name));
		com.ca.endevor.model.EndevorRestManager.getInstance().eleAPIResource(conn, "DEV", "1", system, subsystem, type)
				.element(name).putMultipartAsJson(form, String.class, null);
	}

	/** Reloads the project's map, shows the Project Elements tree (ElementTreeView) and selects the named element's node. */
	public static com.ca.endevor.model.ui.ElementTreeNode selectElement(Project prj, String name) throws Exception {
		UI.run(() -> com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider.refresh(prj, false));
		UI.waitForJobs(30_000);
		com.ca.endevor.ui.views.ElementTreeView view = showView("com.ca.endevor.ui.views.ElementTreeView");
		return (com.ca.endevor.model.ui.ElementTreeNode) selectInTree(view.getViewer(),
				o -> o instanceof com.ca.endevor.model.ui.ElementTreeNode n && n.getElement().getName().equals(name));
	}

	/**
	 * Waits for the dialog with the title to be the active shell and presses the button, without waiting: the
	 * press may open the next dialog.
	 */
	public static void answer(String title, String button) throws Exception {
		Shell shell = UI.waitForActiveShell(title, 20_000);
		UI.display().asyncExec(() -> UI.pressButton(shell, button));
	}

	/** Waits until no dialog is open over the workbench window (a command's progress dialog closed) and jobs are done. */
	public static void settle() throws Exception {
		try {
			UI.waitFor("dialogs closed", 60_000, () -> dialogs().isEmpty());
		} catch (AssertionError e) {
			String open = UI.get(() -> {
				List<Shell> dialogs = dialogs();
				String titles = dialogs.stream().map(s -> "'" + s.getText() + "' " + allText(s)).toList().toString();
				dialogs.forEach(Shell::close);
				return titles;
			});
			throw new AssertionError("dialogs left open (closed now): " + open);
		}
		UI.waitForJobs(60_000);
	}

	private static List<Shell> dialogs() {
		return java.util.Arrays.stream(UI.display().getShells()).filter(s -> s.isVisible() && s != UI.window().getShell())
				.toList();
	}

	/** Shows the project tree of the project nodes (ProjectView) and selects the first node that matches. */
	public static Object selectInProjectTree(Predicate<Object> match) throws Exception {
		return selectInTree((TreeViewer) viewer(showView("com.ca.endevor.ui.views.ProjectView")), match);
	}
}
