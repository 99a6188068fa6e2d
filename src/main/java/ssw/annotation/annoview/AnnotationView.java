package ssw.annotation.annoview;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.AbstractTextEditor;

import ssw.annotation.AnnoContentProvider;
import ssw.annotation.AnnotationFileHandler.AnnoObject;
import ssw.annotation.AnnotationFileHandler.AnnotationFile;
import ssw.annotation.AnnotationPlugin;

/**
 * This class offers a table view for the annotation list.
 * It is a workbench part that allows direct view changes.
 * Mainly there is hook for the selection changes from the TableViewer.
 * 
 */
public class AnnotationView extends ViewPart implements
    IResourceChangeListener, KeyListener {
    /** The viewer */
    TableViewer viewer;

    /** Action to remove an annotation. */
    private Action actionRemove;

    /** Action to mark as reviewed. */
    private Action actionReviewed;

    /** Action to open the file. */
    private Action doubleClickAction;

    /** Java editor name. */
    private final String JAVAEDITORID = "org.eclipse.jdt.ui.CompilationUnitEditor";

    /** ID of the popup menu item. */
    private final String POPUPMENUID = "#AnnoViewPopup";

    /** Delete key code. */
    private final int KEY_ENF = SWT.DEL;

    /** R key code. */
    private final int KEY_R = 'r';

    /** S key code. */
    private final int KEY_S = 's';

    /** Column width: state. */
    private int stateWidth = 20;

    /** Column width: points. */
    private int pointWidth = 50;

    /** Column width: descriptions. */
    private int descWidth = 800;

    /** Column width: file name. */
    private int fileWidth = 250;

    /** Column label name */
    private String[] columnLabels = new String[4];

    /** Current opened annotation file. */
    AnnotationFile annoFile = null;

    /** Content provider for the table. */
    private AnnoContentProvider contentProvider;

    /**
     * Constructor inits the column labels and the resource listener.
     */
    public AnnotationView() {
        columnLabels[0] = AnnotationPlugin.getResourceString("AV_C_REVIEWED");
        columnLabels[1] = AnnotationPlugin.getResourceString("AV_C_DESCRIP");
        columnLabels[2] = AnnotationPlugin.getResourceString("AV_C_POINTS");
        columnLabels[3] = AnnotationPlugin.getResourceString("AV_C_FILE");
        // Registered as soon as the view is constructed, so resourceChanged can run before
        // createPartControl. That is why it returns early while annoFile is null. dispose
        // removes it.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }

    /**
     * Removes the resource listener, so no change reaches the disposed table.
     */
    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    public void createPartControl(Composite parent) {
        // table with 4 columns
        Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL
            | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        // setAnnotationFile and addToAnnotationList use contentProvider and viewer, so they are
        // valid only after this method has run.
        contentProvider = new AnnoContentProvider();
        GridData grid = new GridData(GridData.FILL_BOTH);
        grid.grabExcessVerticalSpace = true;
        grid.horizontalSpan = 4;
        table.setLayoutData(grid);

        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // Columns must exist before the TableViewer is attached. Their indexes 0 to 3 (state,
        // description, points, file) are the indexes the label provider switches on.
        createColumns(table);

        viewer = new TableViewer(table);
        viewer.setContentProvider(contentProvider);
        viewer.setLabelProvider(new AnnoViewLabelProvider());
        viewer.setInput(getViewSite());

        // The actions must be created first, because the menu listener and the toolbar add these
        // fields.
        makeActions();
        hookContextMenu();
        hookDoubleClickAction();
        contributeToActionBars();

        // Delete, r and s on the table run the matching actions through keyPressed.
        table.addKeyListener(this);
    }

    /**
     * Creates the four columns.
     * 
     * @param table table to add the columns
     */
    private void createColumns(Table table) {
        TableColumn column = new TableColumn(table, SWT.CENTER, 0);
        column.setText(columnLabels[0]);
        column.setWidth(stateWidth);
        column.setResizable(true);
        
        column = new TableColumn(table, SWT.LEFT, 1);
        column.setText(columnLabels[1]);
        column.setWidth(descWidth);
        column.setResizable(true);

        column = new TableColumn(table, SWT.CENTER, 2);
        column.setText(columnLabels[2]);
        column.setWidth(pointWidth);
        column.setResizable(true);

        column = new TableColumn(table, SWT.LEFT, 3);
        column.setText(columnLabels[3]);
        column.setWidth(fileWidth);
        column.setResizable(true);
    }

    /**
     * Sets an annotation file to the view. Refreshs the view.
     * 
     * @param file File to show at the view.
     */
    public void setAnnotationFile(AnnotationFile file) {
        annoFile = file;
        // file must not be null. Its items replace the whole list shown by the content provider.
        contentProvider.setAnnotationList(annoFile.getAnnotationItems());
        viewer.refresh();
    }

    /**
     * Returns the current AnnotationFile.
     * 
     * @return the current AnnotationFile or null if no opened.
     */
    public AnnotationFile getAnnotationFile() {
        return annoFile;
    }

    /**
     * Adds an AnnoObject to the AnnotationFile and to the view.
     * 
     * @param item The AnnoObject to add.
     * @return True, if successful, otherwise false.
     */
    public boolean addToAnnotationList(AnnoObject item) {
        // annoFile must be set. The item goes into both the file and the provider, but the file is
        // not saved here. The result reflects the provider only.
        annoFile.addAnnotationItem(item);
        boolean ret = contentProvider.addToAnnotationList(item);
        viewer.refresh();
        return ret;
    }

    /**
     * Creates the context menu.
     */
    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu", POPUPMENUID);
        // The menu is emptied and rebuilt by the listener on every popup. Without this, each popup
        // would append the actions again.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(actionReviewed);
                manager.add(doubleClickAction);
                manager.add(actionRemove);
                // Named group where other plug-ins can add entries through the registration below.
                manager.add(new Separator("additions"));
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, viewer);
    }

    /**
     * Adds the actions to the toolbar of the view.
     */
    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        IToolBarManager manager = bars.getToolBarManager();
        manager.add(actionReviewed);
        manager.add(doubleClickAction);
        manager.add(actionRemove);
    }

    /**
     * Defines the functions of the menu/toolbar actions of the view.
     */
    private void makeActions() {
        actionRemove = new Action() {
            public void run() {
                ISelection selection = viewer.getSelection();
                // The table is SWT.SINGLE, so the first element is the whole selection.
                AnnoObject obj = (AnnoObject) ((IStructuredSelection) selection)
                    .getFirstElement();
                // With no file loaded, the warning appears even when nothing is selected.
                if (annoFile == null) {
                    resourceMessage("AV_W_LISTUNINIT");
                    return;
                }
                if (obj == null) {
                    return;
                }
                if (!(annoFile.removeAnnotationItem(obj))) {
                    resourceMessage("AV_W_NOTREMOVE");
                }
                // The view refreshes and a save is attempted even when the removal failed.
                viewer.refresh();
                if (!annoFile.saveFile()) {
                    resourceMessage("AV_W_NOTSTORED");
                }
            }
        };
        actionRemove.setText(AnnotationPlugin.getResourceString("AV_A_REMOVE"));
        actionRemove.setToolTipText(AnnotationPlugin
            .getResourceString("AV_TT_REMOVE"));
        actionRemove.setImageDescriptor(AnnotationPlugin.getDefault()
            .getImageDescriptor(AnnotationPlugin.IMG_DEL));
        actionRemove.setAccelerator(KEY_ENF);

        actionReviewed = new Action() {
            public void run() {
                ISelection selection = viewer.getSelection();
                AnnoObject obj = (AnnoObject) ((IStructuredSelection) selection)
                    .getFirstElement();
                if (obj == null) {
                    return;
                }
                // An item that is already reviewed causes no refresh and no save.
                if (!(obj.isChecked())) {
                    obj.setChecked(true);
                    viewer.refresh();
                    if (!(annoFile.saveFile())) {
                        resourceMessage("AV_W_NOTSTORED");
                    }
                }
            }
        };
        actionReviewed.setText(AnnotationPlugin.getResourceString("AV_A_REVIEW"));
        actionReviewed.setToolTipText(AnnotationPlugin
            .getResourceString("AV_TT_REVIEW"));
        actionReviewed.setImageDescriptor(AnnotationPlugin.getDefault()
            .getImageDescriptor(AnnotationPlugin.IMG_REVIEWED));
        // SWT reports letter keys as lowercase key codes. keyPressed therefore compares against
        // KEY_R ('r') rather than 'R'.
        actionReviewed.setAccelerator('R');

        doubleClickAction = new Action() {
            public void run() {
                ISelection selection = viewer.getSelection();
                AnnoObject obj = (AnnoObject) ((IStructuredSelection) selection)
                    .getFirstElement();
                if (obj == null) {
                    return;
                }
                AbstractTextEditor editor = null;
                try {
                    IFile res = (IFile) ResourcesPlugin.getWorkspace()
                        .getRoot().findMember(
                            annoFile.getProjectName() + obj.getFile());
                    FileEditorInput fileinput = new FileEditorInput(res);
                    editor = (AbstractTextEditor) PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage()
                        .openEditor(fileinput, JAVAEDITORID);

                } catch (Exception e) {
                    resourceMessage("AV_W_FILENOTFOUND", annoFile
                        .getProjectName()
                        + obj.getFile());
                    return;
                }
                if (editor != null) {
                    // Selects the annotated region in the opened editor, from its offset for its
                    // length.
                    TextSelection sel = new TextSelection(obj.getOffset(), obj
                        .getLength());
                    editor.getSelectionProvider().setSelection(sel);
                }
            }
        };
        doubleClickAction.setText(AnnotationPlugin
            .getResourceString("AV_A_SHOW"));
        doubleClickAction.setToolTipText(AnnotationPlugin
            .getResourceString("AV_TT_SHOW"));
        doubleClickAction.setImageDescriptor(AnnotationPlugin.getDefault()
            .getImageDescriptor(AnnotationPlugin.IMG_SHOW));
        doubleClickAction.setAccelerator('S');
    }

    /**
     * Open a File-Editor on a double click into the viewer.
     */
    private void hookDoubleClickAction() {
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // A double click does the same as the Show menu and toolbar action.
                doubleClickAction.run();
            }
        });
    }

    /**
     * Pops up a message dialog.
     * 
     * @param message Message to display on dialog.
     */
    private void showMessage(String message) {
        MessageDialog.openInformation(viewer.getControl().getShell(),
            AnnotationPlugin.getResourceString("AV_MESSAGE_TOP"), message);
    }

    /**
     * Pops up an information message for the given key.
     * 
     * @param key Key name in resource properties
     */
    final void resourceMessage(String key) {
        showMessage(AnnotationPlugin.getResourceString(key));
    }

    /**
     * Pops up an information message for the given key, adds the given string.
     * 
     * @param key Key name in resource properties
     * @param add additional string for message
     */
    final void resourceMessage(String key, String add) {
        // add is appended directly, with no space or separator.
        showMessage(AnnotationPlugin.getResourceString(key) + add);
    }

    /**
     * {@inheritDoc}
     */
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * Listener that should only refresh the AnnotationView on changes of
     * the currently opened AnnotationFile.
     */
    public void resourceChanged(IResourceChangeEvent event) {
        // With no file opened, every workspace change is ignored.
        if (event == null || annoFile == null) {
            return;
        }
        switch (event.getType()) {
        case IResourceChangeEvent.POST_CHANGE:
            // The annotation file name is treated as a full workspace path. Only a delta at
            // exactly that path triggers a refresh.
            IPath p = new Path(annoFile.getFileName());
            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(p);
            IResource res = null;
            IResourceDelta delta = event.getDelta().findMember(
                file.getFullPath());
            if (delta != null) {
                res = delta.getResource();
            }
            if (res != null) {
                // Resource events can arrive off the UI thread, so the table is reloaded on it.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                // If reloading fails, the previous item list is kept, but the table is still
                // redrawn.
                if (annoFile.refresh()) {
                    contentProvider
                        .setAnnotationList(annoFile.getAnnotationItems());
                }
                viewer.refresh();
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void keyPressed(KeyEvent e) {
        // This guard is the only annoFile check reached before actionReviewed and
        // doubleClickAction run from the keyboard.
        if (annoFile == null || (viewer.getSelection()).isEmpty()) {
            return;
        }
        // Each event carries one key code, so at most one action runs per key press.
        if (e.keyCode == KEY_ENF) {
            actionRemove.run();
        }
        if (e.keyCode == KEY_R) {
            actionReviewed.run();
        }
        if (e.keyCode == KEY_S) {
            doubleClickAction.run();
        }
    }

    /**
     * Required for interface but not implemented.
     * 
     * @param e Event of release key.
     */
    public void keyReleased(KeyEvent e) {
    }

}
