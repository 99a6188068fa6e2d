/*
 * Drives the Annotations plug-in inside a running workbench and throws an AssertionError when it
 * misbehaves; each public method other than awaitWorkbench is one check. Work on widgets and on
 * the workspace goes through ui, which runs it on the UI thread with syncExec and rethrows what it
 * throws. waitFor polls a condition there, so that refreshes and dialogs that arrive later can
 * catch up. The checks share the project Demo, with src/A.java and Demo/annotation.ann: javaFile
 * creates the project once and deletes the annotation file, annotations writes that file, and
 * saved and location read it from disk. awaitWorkbench must return before any other check, because
 * page and display need a running workbench with an active window.
 */
package ssw.annotation.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;

import ssw.annotation.AnnotationPlugin;
import ssw.annotation.AnnotationFileHandler.AnnoObject;
import ssw.annotation.AnnotationFileHandler.AnnotationFile;
import ssw.annotation.Preferences.AnnoPreferencePage;
import ssw.annotation.annoedit.AnnotationEditor;
import ssw.annotation.annoview.AnnotationView;
import ssw.annotation.annoview.AnnotationViewUtils;

/**
 * The checks of the plug-in's jobs. AnnotationJobsTest loads this class through the plug-in's
 * bundle, of which the test classes are a fragment, and calls each check on its own thread.
 * Widgets are driven on the UI thread; what opens a modal dialog is sent asynchronously while the
 * check waits for the dialog's window.
 */
public class Jobs {
	/**
	 * Workspace-relative path of the annotation file inside the project Demo that javaFile
	 * creates; it is passed to AnnotationFile and saveFile, and location resolves it on disk.
	 */
	private static final String ANNO_FILE = "Demo/annotation.ann";
	/**
	 * Project-relative path of the Java file. It is used both to create the file and as the file
	 * name stored in each annotation, so the checks compare getFile() with it.
	 */
	private static final String JAVA_FILE = "/src/A.java";
	private static final String SOURCE = "public class A {\n\tint x = 1;\n}\n";
	private static final int OFFSET = SOURCE.indexOf("int x");
	/**
	 * The field separator of annotation lines, as the layout checks in annotationFile and csvLine
	 * expect.
	 */
	private static final char SEP = '\u00a7';

	/** A call on the UI thread. */
	interface UiCall<T> {
		/**
		 * May throw any Exception; ui catches every Throwable from it, so a failing check inside
		 * the call is also caught and passed back.
		 */
		T call() throws Exception;
	}

	/**
	 * Fails the running test with what was expected when ok is false.
	 */
	static void check(boolean ok, String expected) {
		// Throws an Error rather than an Exception, so ui rethrows it unchanged and reflection
		// hands it to the test as the cause.
		if (!ok)
			throw new AssertionError(expected);
	}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	static IWorkbenchPage page() {
		// Needs an active workbench window, or getActivePage fails on null; awaitWorkbench waits
		// until there is one.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Runs call on the UI thread and returns its result; what it throws is thrown here.
	 */
	@SuppressWarnings("unchecked")
	static <T> T ui(UiCall<T> call) throws Exception {
		// Slot 0 holds the result and slot 1 what was thrown. An array is used because the lambda
		// can only capture a variable that never changes.
		Object[] result = new Object[2];
		// syncExec blocks until the runnable has run on the UI thread, so both slots are filled
		// before the next line reads them.
		display().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		// A checked Exception is rethrown as it is. Any other Throwable is cast to Error, which
		// covers the AssertionError that check throws.
		if (result[1] instanceof Exception)
			throw (Exception) result[1];
		if (result[1] != null)
			throw (Error) result[1];
		// An unchecked cast: the caller's type parameter decides the type, and a wrong one fails
		// only where the result is used.
		return (T) result[0];
	}

	/**
	 * Waits up to 30 s for the condition, checked on the UI thread.
	 */
	static void waitFor(UiCall<Boolean> condition, String expected) throws Exception {
		// Polls 300 times with 100 ms pauses, which gives 30 s. The pause runs on the calling
		// thread, so the UI thread keeps dispatching events in between.
		for (int i = 0; i < 300; i++) {
			if (ui(condition))
				return;
			Thread.sleep(100);
		}
		check(false, expected);
	}

	/**
	 * Waits for a visible window with this title and returns it.
	 */
	static Shell awaitShell(String title) throws Exception {
		Shell[] found = new Shell[1];
		waitFor(() -> {
			// Only visible shells count. When several have the title, the last one that getShells
			// lists is returned.
			for (Shell shell : display().getShells())
				if (shell.isVisible() && title.equals(shell.getText()))
					found[0] = shell;
			return found[0] != null;
		}, "a window " + title);
		return found[0];
	}

	/**
	 * Waits for a message that the plug-in shows and closes it.
	 */
	static void closeMessage(String title) throws Exception {
		// The message box is modal and was opened by a handler sent with select. Closing its shell
		// lets that handler go on.
		Shell shell = awaitShell(title);
		ui(() -> {
			shell.close();
			return null;
		});
	}

	/**
	 * Sends a selection without waiting, for a handler that may open a modal dialog.
	 */
	static void select(Widget widget) {
		// asyncExec returns at once. A syncExec would not return until the modal dialog opened by
		// the handler closed, so the check could never reach that dialog.
		display().asyncExec(() -> widget.notifyListeners(SWT.Selection, new Event()));
	}

	static void key(Control control, int keyCode) {
		Event event = new Event();
		event.keyCode = keyCode;
		// Sent synchronously with only keyCode set, so the caller must already be on the UI
		// thread; every caller here is inside ui.
		control.notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * All controls of this type under root, in the order they were created.
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		// Depth first: a child is added before its own descendants. So in a composite holding a
		// Text and then a group with two Texts, the outer Text comes first.
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	static Button button(Composite root, String text) {
		for (Button button : find(root, Button.class))
			if (button.getText().replace("&", "").equals(text))
				return button;
		throw new AssertionError("a button " + text);
	}

	/**
	 * Unlike button, returns null when nothing matches, so checks and waitFor can test whether a
	 * label has appeared yet.
	 */
	static Label label(String text) {
		for (Label label : find(page().getWorkbenchWindow().getShell(), Label.class))
			if (label.getText().equals(text))
				return label;
		return null;
	}

	/**
	 * The table whose first columns have these labels.
	 */
	static Table table(String... columns) {
		for (Table table : find(page().getWorkbenchWindow().getShell(), Table.class)) {
			// The column count must match exactly. This keeps ("Description", "Points", "File")
			// from matching the view's four-column table, whose columns at 1 to 3 have those
			// titles too.
			boolean match = table.getColumnCount() == columns.length;
			for (int i = 0; match && i < columns.length; i++)
				match = table.getColumn(i).getText().equals(columns[i]);
			if (match)
				return table;
		}
		throw new AssertionError("a table " + String.join(", ", columns));
	}

	/**
	 * The Java project Demo with src/A.java, and no annotation file.
	 */
	static IFile javaFile() throws Exception {
		return ui(() -> {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Demo");
			// The project is built once, with the Java nature and src/A.java, and later calls
			// reuse it. The annotation file is deleted on every call, so each check starts without
			// one.
			if (!project.exists()) {
				project.create(null);
				project.open(null);
				IProjectDescription description = project.getDescription();
				description.setNatureIds(new String[] { JavaCore.NATURE_ID });
				project.setDescription(description, null);
				project.getFolder("src").create(true, true, null);
				project.getFile(JAVA_FILE).create(new ByteArrayInputStream(SOURCE.getBytes()), true, null);
			}
			if (project.getFile("annotation.ann").exists())
				project.getFile("annotation.ann").delete(true, null);
			return project.getFile(JAVA_FILE);
		});
	}

	/**
	 * Saves Demo/annotation.ann with a header and these annotations.
	 */
	static IFile annotations(AnnoObject... items) throws Exception {
		return ui(() -> {
			AnnotationFile file = new AnnotationFile();
			// This header (Name Bob, Points 24) is what annotationEditor reads back. Its score
			// label adds these 24 points to the sum of the annotations' points.
			file.addHeaderItem("Name", "Bob");
			file.addHeaderItem("eMail", "bob@example.org");
			file.addHeaderItem("Points", "24");
			for (AnnoObject item : items)
				file.addAnnotationItem(item);
			// saveFile returns false when it fails. check then throws inside the UI call, and ui
			// rethrows that on the check's thread.
			check(file.saveFile(ANNO_FILE), "the annotation file is saved");
			return ResourcesPlugin.getWorkspace().getRoot().getProject("Demo").getFile("annotation.ann");
		});
	}

	static List<?> saved() {
		// Builds a new AnnotationFile each time, so the result reflects what is on disk now and
		// not what a view or editor holds.
		return new AnnotationFile(ANNO_FILE).getAnnotationItems();
	}

	static File location(String file) {
		// Resolves a workspace path to a file-system file, so checks can read or rewrite the bytes
		// directly. The workspace then notices the change only after refreshLocal.
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().append(file).toFile();
	}

	public static void awaitWorkbench() throws Exception {
		// Waits up to 120 s for the workbench to start. It does not fail on timeout; the following
		// waitFor reports a missing window instead.
		for (int i = 0; i < 1200 && !PlatformUI.isWorkbenchRunning(); i++)
			Thread.sleep(100);
		waitFor(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null, "the workbench window");
	}

	public static void pluginStart() throws Exception {
		AnnotationPlugin plugin = AnnotationPlugin.getDefault();
		check(plugin != null && plugin.getBundle().getState() == Bundle.ACTIVE, "the plug-in is active");
		check(AnnotationPlugin.getResourceString("AV_A_REMOVE").equals("Remove"), "the texts are loaded");
		ui(() -> {
			// Loops over every image index from IMG_REVIEWED to IMG_SHOW inclusive, so the
			// constants in between must all be image indices. Each image must be 16 pixels wide.
			for (int i = AnnotationPlugin.IMG_REVIEWED; i <= AnnotationPlugin.IMG_SHOW; i++) {
				Image image = plugin.getImage(i);
				check(image != null && image.getBounds().width == 16, "icon " + i);
				image.dispose();
			}
			return null;
		});
		IPreferenceStore store = plugin.getPreferenceStore();
		check(store.getDefaultInt(AnnoPreferencePage.D_POINTS) == 24
			&& store.getDefaultString(AnnoPreferencePage.D_NAME_KEY).equals("Name"), "the preference defaults");
	}

	public static void preferences() throws Exception {
		IPreferenceStore store = AnnotationPlugin.getDefault().getPreferenceStore();
		PreferenceDialog dialog = ui(() -> {
			PreferenceDialog open = PreferencesUtil.createPreferenceDialogOn(null,
				"ssw.annotation.Preferences.AnnoPreferencePage", null, null);
			// Without this, open would run the dialog's own event loop and not return, and this ui
			// call would block until the dialog closed.
			open.setBlockOnOpen(false);
			open.open();
			return open;
		});
		ui(() -> {
			Composite page = (Composite) ((AnnoPreferencePage) dialog.getSelectedPage()).getControl();
			check(find(page, Label.class).stream().anyMatch(label -> label.getText().equals("&Name:")), "the labels are words");
			// By creation order the fields are name, e-mail and points; the settings below depend
			// on that order.
			List<Text> fields = find(page, Text.class);
			fields.get(0).setText("Alice");
			fields.get(1).setText("alice@example.org");
			fields.get(2).setText("many");
			fields.get(2).notifyListeners(SWT.KeyUp, new Event()); // the field checks when a key is released
			Button ok = button(dialog.getShell(), "Apply and Close");
			// With "many" in the points field, the page must disable the button that closes and
			// stores.
			check(!ok.isEnabled(), "points that are no number are refused");
			fields.get(2).setText("12");
			fields.get(2).notifyListeners(SWT.KeyUp, new Event());
			check(ok.isEnabled(), "a number is taken");
			// The selection runs inside the same UI call. It closes the dialog and writes the
			// store, which the next line then reads.
			ok.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		check(store.getString(AnnoPreferencePage.D_NAME).equals("Alice")
			&& store.getString(AnnoPreferencePage.D_EMAIL).equals("alice@example.org")
			&& store.getInt(AnnoPreferencePage.D_POINTS) == 12, "the page stores the defaults");
		// Puts the three values back to their defaults, so later checks that read them, such as
		// addAnnotation expecting "John Doe", do not see Alice.
		store.setToDefault(AnnoPreferencePage.D_NAME);
		store.setToDefault(AnnoPreferencePage.D_EMAIL);
		store.setToDefault(AnnoPreferencePage.D_POINTS);
	}

	public static void addAnnotation() throws Exception {
		IFile java = javaFile();
		IFile ann = java.getProject().getFile("annotation.ann");
		IEditorActionDelegate action = null;
		// Scans the popup-menu extensions for the contribution to the Java editor's context menu.
		// It instantiates the class of the first action there; if several match, the last one
		// wins.
		for (IConfigurationElement element : Platform.getExtensionRegistry()
			.getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			if ("#CompilationUnitEditorContext".equals(element.getAttribute("targetID")))
				action = (IEditorActionDelegate) element.getChildren("action")[0].createExecutableExtension("class");
		check(action != null, "the action is in the Java editor's context menu");
		// Copied into a variable that never changes, so the lambdas below can capture it.
		IEditorActionDelegate annotate = action;
		ui(() -> {
			ITextEditor editor = (ITextEditor) IDE.openEditor(page(), java);
			// Selects "int x = 1" (offset 18, length 9). setActiveEditor then gives the delegate
			// the editor whose selection run reads.
			editor.selectAndReveal(OFFSET, 9);
			annotate.setActiveEditor(null, editor);
			return null;
		});
		display().asyncExec(() -> annotate.run(null));
		Shell dialog = awaitShell("Annotation");
		// The dialog's fields in creation order. The checks below use 0 as the name, 2 as the
		// header points, 3 as the annotation's points and 4 as the description.
		List<Text> fields = ui(() -> find(dialog, Text.class));
		ui(() -> {
			check(fields.get(0).getText().equals("John Doe") && fields.get(2).getText().equals("24"),
				"a new file takes the preference defaults");
			fields.get(3).setText("two");
			fields.get(4).setText("Name it");
			check(fields.get(4).getLocation().x < fields.get(4).getParent().getSize().x, "the description field in view");
			return null;
		});
		select(ui(() -> button(dialog, "OK")));
		closeMessage("Annotation input");
		// After the error message for "two", the dialog must stay open and no annotation file may
		// have been written.
		check(ui(() -> !dialog.isDisposed()) && !ann.exists(), "points that are no number keep the dialog open");
		ui(() -> {
			fields.get(3).setText("2");
			return null;
		});
		select(ui(() -> button(dialog, "OK")));
		waitFor(() -> dialog.isDisposed(), "OK closes the dialog");
		AnnotationFile file = new AnnotationFile(ANNO_FILE);
		AnnoObject item = (AnnoObject) file.getAnnotationItems().get(0);
		// The header takes the name from the preferences. The line is 1 counted from 0, and offset
		// and length are the selection made above.
		check(file.getHeaderItems().get("Name").equals("John Doe") && item.getPoints() == 2
			&& item.getDescription().equals("Name it") && item.getFile().equals(JAVA_FILE) && item.getLine() == 1
			&& item.getOffset() == OFFSET && item.getLength() == 9, "OK writes the annotation: " + item.getCSVLine());
		// The action also opens the Annotation View, which must already show the one saved
		// annotation.
		check(ui(() -> ((AnnotationView) page().findView("ssw.annotation.annoview.AnnotationView"))
			.getAnnotationFile().getAnnotationItems().size() == 1), "the Annotation View shows the file");

		// The next annotation of the project shows the file's header, locked.
		AnnotationPlugin.getDefault().getPreferenceStore().setValue(AnnoPreferencePage.D_NAME, "Alice");
		// The preference name is now Alice, but the project's file already has a header. So the
		// dialog must show the file's "John Doe" in a field that cannot be edited.
		display().asyncExec(() -> annotate.run(null));
		Shell next = awaitShell("Annotation");
		ui(() -> {
			Text name = find(next, Text.class).get(0);
			check(name.getText().equals("John Doe") && !name.getEditable(), "the header of the file, locked");
			next.close();
			return null;
		});
		AnnotationPlugin.getDefault().getPreferenceStore().setToDefault(AnnoPreferencePage.D_NAME);

		// A Java file outside the workspace has no project: the action opens no dialog.
		java.nio.file.Path outside = Files.createTempFile("Outside", ".java");
		Files.writeString(outside, SOURCE);
		ui(() -> {
			IDE.openEditor(page(), outside.toUri(), "org.eclipse.jdt.ui.CompilationUnitEditor", true);
			// run is called inside ui, so this call only returns because no modal dialog opens for
			// a file outside every project.
			annotate.run(null);
			return null;
		});
	}

	public static void annotationView() throws Exception {
		javaFile();
		// Two annotations with 1 and 0 points on the same line of A.java, covering 9 and 5
		// characters.
		annotations(new AnnoObject(false, "first", 1, JAVA_FILE, 1, OFFSET, 9),
			new AnnoObject(false, "second", 0, JAVA_FILE, 1, OFFSET, 5));
		AnnotationView view = ui(() -> AnnotationViewUtils.openAnnotationView(new AnnotationFile(ANNO_FILE)));
		check(view != null, "the view opens under its id");
		Table table = ui(() -> table("State", "Description", "Points", "File"));
		check(ui(() -> table.getItemCount() == 2 && table.getItem(0).getImage(0) != null), "the annotations, with icons");

		ui(() -> {
			table.setSelection(0);
			// 'r' on the selected row must mark it reviewed and save. saved() rereads the disk to
			// confirm this.
			key(table, 'r');
			return null;
		});
		check(((AnnoObject) saved().get(0)).isChecked(), "reviewed marks the annotation and saves");

		ITextSelection shown = ui(() -> {
			table.setSelection(0);
			// Every toolbar item is cast to ActionContributionItem, so the toolbar may hold only
			// actions. "Show" opens the Java editor with the annotation's range selected.
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
				if (((ActionContributionItem) item).getAction().getText().equals("Show"))
					((ActionContributionItem) item).getAction().run();
			IEditorPart editor = page().getActiveEditor();
			check(editor.getSite().getId().equals("org.eclipse.jdt.ui.CompilationUnitEditor"), "the Java editor");
			return (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
		});
		check(shown.getOffset() == OFFSET && shown.getLength() == 9, "show selects the annotated range");

		ui(() -> {
			table.setSelection(1);
			// Del removes the selected second row ("second"), so one annotation is left in the
			// file.
			key(table, SWT.DEL);
			return null;
		});
		check(saved().size() == 1, "remove takes the annotation out of the file");

		// The file changes on disk; the workspace refreshes it from a thread of its own.
		Files.writeString(location(ANNO_FILE).toPath(), "0\n\n" + new AnnoObject(false, "a", 1, JAVA_FILE, 0, 0, 1).getCSVLine()
			+ "\n" + new AnnoObject(false, "b", 1, JAVA_FILE, 0, 0, 1).getCSVLine() + "\n");
		// Only after refreshLocal does the workspace report the change. The view reloads later, so
		// waitFor polls until it shows both new lines.
		ResourcesPlugin.getWorkspace().getRoot().getProject("Demo").refreshLocal(IResource.DEPTH_INFINITE, null);
		waitFor(() -> table.getItemCount() == 2, "the view reloads the file changed on disk");

		// A closed view no longer follows the file.
		List<IStatus> errors = new ArrayList<>();
		// Collects only ERROR statuses that reach the platform log while the file changes under
		// the closed view.
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		};
		ui(() -> {
			page().hideView(view);
			return null;
		});
		Platform.addLogListener(log);
		// "0\n\n" is a header with no items followed by its blank line, so the file now holds no
		// annotations.
		Files.writeString(location(ANNO_FILE).toPath(), "0\n\n");
		ResourcesPlugin.getWorkspace().getRoot().getProject("Demo").refreshLocal(IResource.DEPTH_INFINITE, null);
		// An empty syncExec. It runs after the UI runnables queued before it, so work posted by
		// the refresh has run before the listener is removed.
		ui(() -> null);
		Platform.removeLogListener(log);
		check(errors.isEmpty(), "no error after the view is closed: " + errors);
	}

	public static void annotationEditor() throws Exception {
		IProject project = javaFile().getProject();
		// The points are 2 and 3, so the sum is 5. With the header's 24 the editor's score is 29.
		IFile ann = annotations(new AnnoObject(false, "first", 2, JAVA_FILE, 1, OFFSET, 9),
			new AnnoObject(false, "second", 3, JAVA_FILE, 1, OFFSET, 5));
		IEditorPart editor = ui(() -> IDE.openEditor(page(), ann));
		check(editor instanceof AnnotationEditor, "*.ann files open in the Annotation Editor");
		// The general section is taken as the grandparent of the count label; its Text fields are
		// name, e-mail and header points in creation order.
		Composite general = ui(() -> label("Annotations: 2").getParent().getParent());
		List<Text> fields = ui(() -> {
			check(label("Sum of points: 5") != null && label("Total score: 29") != null, "the sum and the score");
			return find(general, Text.class);
		});
		check(ui(() -> fields.get(0).getText().equals("Bob") && fields.get(2).getText().equals("24")), "the header");

		// The bytes before the save are kept, so the check can prove that the refused save left
		// the file untouched.
		byte[] before = Files.readAllBytes(location(ANNO_FILE).toPath());
		ui(() -> {
			fields.get(2).setText("lots");
			return null;
		});
		// "lots" makes the save show a modal message, so the button is selected asynchronously and
		// the message is closed from here.
		select(ui(() -> button(general, "Save changes")));
		closeMessage("Annotation Editor");
		check(java.util.Arrays.equals(before, Files.readAllBytes(location(ANNO_FILE).toPath())),
			"points that are no number save nothing");
		ui(() -> {
			fields.get(0).setText("Carol");
			fields.get(2).setText("30");
			// Sent synchronously this time: with valid values no message opens, so the UI call
			// returns and the file can be read at once.
			button(general, "Save changes").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		AnnotationFile file = new AnnotationFile(ANNO_FILE);
		check(file.getHeaderItems().get("Name").equals("Carol") && file.getHeaderItems().get("Points").equals("30"),
			"the button saves the header");
		// 30 header points plus the annotations' 5 gives 35, shown once the editor has reloaded
		// the saved file.
		waitFor(() -> label("Total score: 35") != null, "the editor reloads the saved file");
		String text = Files.readString(location(ANNO_FILE).toPath());
		// The header is stored as key=value lines, so replacing "Points=30" by "Points=40" changes
		// it; after the refresh the score must become 45.
		Files.writeString(location(ANNO_FILE).toPath(), text.replace("Points=30", "Points=40"));
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		waitFor(() -> label("Total score: 45") != null, "the editor reloads the file changed on disk");

		Table table = ui(() -> table("Description", "Points", "File"));
		ui(() -> {
			table.setSelection(0);
			// DefaultSelection, as a double click sends, opens a modal dialog. It is queued with
			// asyncExec, so this UI call returns before the dialog blocks.
			display().asyncExec(() -> table.notifyListeners(SWT.DefaultSelection, new Event()));
			return null;
		});
		Shell dialog = awaitShell("Annotation");
		ui(() -> {
			List<Text> edit = find(dialog, Text.class);
			// In the edit dialog the name is locked, and the description of row 0 is "first".
			check(!edit.get(0).getEditable() && edit.get(4).getText().equals("first"), "the dialog edits the annotation");
			edit.get(3).setText("7");
			return null;
		});
		select(ui(() -> button(dialog, "OK")));
		waitFor(() -> dialog.isDisposed(), "OK closes the dialog");
		check(((AnnoObject) saved().get(0)).getPoints() == 7, "the edited annotation is saved");

		ui(() -> {
			Menu menu = table.getMenu();
			// The Show event is sent before the items are read, so any handler that prepares the
			// menu when it opens has run.
			menu.notifyListeners(SWT.Show, new Event());
			table.setSelection(0);
			for (MenuItem item : menu.getItems())
				if (item.getText().equals("Remove"))
					item.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		check(saved().size() == 1, "remove in the context menu saves the file");

		ui(() -> {
			project.close(null);
			return null;
		});
		// Closing the project must close the editor of its file; the check polls until the page no
		// longer finds an editor for that input.
		waitFor(() -> page().findEditor(editor.getEditorInput()) == null, "the editor closes with its project");
		ui(() -> {
			project.open(null);
			return null;
		});

		// A header without name and e-mail: the editor and its dialog show empty fields.
		Files.writeString(location(ANNO_FILE).toPath(), "1\nPoints=24\n\n"
			+ new AnnoObject(false, "third", 1, JAVA_FILE, 1, OFFSET, 9).getCSVLine() + "\n");
		// The header now has one item, Points, and no name or e-mail, followed by one annotation;
		// refreshLocal makes the workspace see it.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		ui(() -> IDE.openEditor(page(), ann));
		check(ui(() -> label("Annotations: 1") != null), "the editor opens a header without a name");
		check(ui(() -> find(label("Annotations: 1").getParent().getParent(), Text.class).get(0).getText().isEmpty()),
			"an empty name field");
		ui(() -> {
			Table rows = table("Description", "Points", "File");
			rows.setSelection(0);
			display().asyncExec(() -> rows.notifyListeners(SWT.DefaultSelection, new Event()));
			return null;
		});
		Shell third;
		try {
			// If awaitShell fails, the finally block still closes every editor without saving
			// before the failure goes on.
			third = awaitShell("Annotation");
		} finally {
			ui(() -> page().closeAllEditors(false)); // the next checks delete the file
		}
		ui(() -> {
			check(find(third, Text.class).get(0).getText().isEmpty(), "the dialog opens with an empty name");
			third.close();
			return null;
		});
	}

	public static void annotationFile() throws Exception {
		javaFile();
		AnnotationFile file = new AnnotationFile();
		file.addHeaderItem("Name", "Bob");
		file.addHeaderItem("Points", "24");
		// A description with a line break and a reviewed flag of true exercise both the escaping
		// and the boolean field.
		file.addAnnotationItem(new AnnoObject(true, "two\nlines", 3, JAVA_FILE, 1, OFFSET, 9));
		check(ui(() -> file.saveFile(ANNO_FILE)), "the file is saved");
		String text = Files.readString(location(ANNO_FILE).toPath());
		// The file starts with the number of header items ("2"). A blank line ends the header, and
		// each annotation follows as one line with its newline written as "&".
		check(text.startsWith("2\n") && text.endsWith("\n\ntrue" + SEP + "two&lines" + SEP + "3" + SEP + JAVA_FILE + SEP
			+ "1" + SEP + OFFSET + SEP + "9\n"), "the file's layout: " + text);

		AnnotationFile read = new AnnotationFile(ANNO_FILE);
		AnnoObject item = (AnnoObject) read.getAnnotationItems().get(0);
		check(read.getHeaderItems().equals(file.getHeaderItems()) && read.getAnnotationItems().size() == 1
			&& item.isChecked() && item.getDescription().equals("two\nlines"), "the header and annotations read back");

		Files.writeString(location(ANNO_FILE).toPath(), text + "false" + SEP + "more" + SEP + "1" + SEP + JAVA_FILE
			+ SEP + "0" + SEP + "0" + SEP + "0\n");
		// refresh rereads the same file from disk and returns true when every line parses, giving
		// the two annotations now present.
		check(read.refresh() && read.getAnnotationItems().size() == 2, "refresh reads the file again");
		Files.writeString(location(ANNO_FILE).toPath(), text + "\n");
		// An empty line after the annotations makes refresh return false. The check then expects
		// only the one annotation from before that line.
		check(!read.refresh() && read.getAnnotationItems().size() == 1, "a line that is no annotation fails the read");
	}

	public static void csvLine() {
		// The description holds the separator, "@", "&" and a newline, so every escape rule is
		// used in one value.
		String description = "a" + SEP + "b@c&d\ne";
		AnnoObject item = new AnnoObject(false, description, 4, JAVA_FILE, 2, 30, 5);
		String line = item.getCSVLine();
		// Traced: the separator becomes "@" plus the separator, "@" becomes "@@", "&" becomes "@&"
		// and the newline becomes "&". So the description is written as "a@", a separator, then
		// "b@@c@&d&e".
		check(line.equals("false" + SEP + "a@" + SEP + "b@@c@&d&e" + SEP + "4" + SEP + JAVA_FILE + SEP + "2" + SEP + "30"
			+ SEP + "5"), "separator, escape and line break escaped: " + line);
		// Parsing the line must undo each escape and give back every field unchanged.
		AnnoObject back = new AnnoObject(line);
		check(back.getDescription().equals(description) && !back.isChecked() && back.getPoints() == 4
			&& back.getFile().equals(JAVA_FILE) && back.getLine() == 2 && back.getOffset() == 30
			&& back.getLength() == 5, "the line reads back");
		// "@" followed by "e" is none of the escapes above, so setFromCSV must return false.
		check(!back.setFromCSV("false" + SEP + "bad@escape" + SEP + "1" + SEP + JAVA_FILE + SEP + "0" + SEP + "0" + SEP + "0"),
			"a bad escape is refused");
	}
}
