package ssw.annotation.annoedit;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

import ssw.annotation.AnnoContentProvider;
import ssw.annotation.AnnotationFileHandler.AnnoObject;
import ssw.annotation.AnnotationFileHandler.AnnotationFile;
import ssw.annotation.AnnotationPlugin;
import ssw.annotation.Preferences.AnnoPreferencePage;
import ssw.annotation.annoview.AnnotationViewUtils;
import ssw.annotation.annoview.dialogs.AnnoInputDialog;

/**
 * The MultiPageEditor for annotation files
 *
 */
public class AnnotationEditor
	extends MultiPageEditorPart
	implements IResourceChangeListener {

	// global level editor stuff
	private int globEditorPageIndex;
	private int editorPageIndex;
	private Text nameTextField, eMailTextField, maxPointsTextField;
	/**
	 * Created with the default device and owned by this editor; dispose() releases it.
	 */
	private Color colWhite=new Color(null, 255, 255, 255);
	private Label annoCountLabel, totalScore, totalModification;

	// table editor stuff
	private AnnoContentProvider contentProvider=new AnnoContentProvider(); // Annotation content provider for the management table
	AnnotationFile annoFile=new AnnotationFile();
		
	private boolean fileOK=false; // false as long as there was a problem with the file

	private Table table;

	TableViewer viewer;
	private Action doubleClickAction; // short form to open the annotation dialog
	private Action actionRemove; // the entry should be removed from the list

	/**
	 * Order must match the column indexes used by AnnoEditLabelProvider.
	 */
	private String[] columnLabels=new String[3]; // header of the table

	private IFile file;
	private IEditorInput editorInput;

	// constants
	private final String CMenuID="#AnnoEditPopup";
	private final String CMenuType="#PopupMenu";

	/**
	 * Creates a multi-page editor example.
	 */
	public AnnotationEditor() {
		super();
		columnLabels[0]=AnnotationPlugin.getResourceString("AE_C_DESCRIP");
		columnLabels[1]=AnnotationPlugin.getResourceString("AE_C_POINTS");
		columnLabels[2]=AnnotationPlugin.getResourceString("AE_C_FILE");
		// Every instance receives events for the whole workspace until dispose() removes it.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}
	/**
	 * Creates the pages of the multi-page editor.
	 */
	protected void createPages() {
		// The creation order fixes the page indexes: the global page comes first. Both pages read
		// annoFile, which init fills before createPages runs.
		createGlobalEditorPage(); // creating the first page (general and information data)
		createTableEditorPage(); // creating the second page (delete annotations)
	}

	/**
	 * Method which creates the table-page
	 * where one can remove annotations
	 */
	void createTableEditorPage(){
		Composite parent = new Composite(getContainer(), SWT.NONE);
		GridLayout layout = new GridLayout();
		parent.setLayout(layout);
		layout.numColumns = 2;

		table = new Table(parent,
			SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		GridData grid = new GridData(GridData.FILL_BOTH);
		grid.grabExcessVerticalSpace = true;
		grid.horizontalSpan = 3;
		table.setLayoutData(grid);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		createColumns(table);
		viewer = new TableViewer(table);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new AnnoEditLabelProvider());
		// The input is only passed on to the content provider; the rows come from
		// setAnnotationList in init.
		viewer.setInput(getEditorSite()); // sets as input for the content provider
		editorPageIndex = addPage(parent);
		setPageText(editorPageIndex, AnnotationPlugin.getResourceString("AE_ET_EDITTAB"));
		
		// Both hooks use actions built by makeActions in init, which runs before the pages are
		// created.
		hookDoubleClickAction();
		hookContextMenu();
	}

	/**
	 * This method creates the coloumns of the table-editor
	 */
	private void createColumns(Table table){
		TableColumn column=new TableColumn(table, SWT.LEFT, 0);
		column.setText(columnLabels[0]);
		column.setWidth(500);
		column.setResizable(true);
		column=new TableColumn(table, SWT.CENTER, 1);
		column.setText(columnLabels[1]);
		column.setWidth(100);
		column.setResizable(true);
		column=new TableColumn(table, SWT.LEFT, 2);
		column.setText(columnLabels[2]);
		column.setWidth(150);
		column.setResizable(true);

	}

	/**
	 * This is the global editor page, where general information about the assignment
	 * like name, e-mail, points and also number of annotations is shown.
	 */
	void createGlobalEditorPage(){
		Composite composite=new Composite(getContainer(), SWT.NONE);
		composite.setBackground(colWhite);
		RowLayout editLayout=new RowLayout(SWT.VERTICAL);
		editLayout.marginLeft=20;
		editLayout.marginTop=20;
		composite.setLayout(editLayout);

		FillLayout authorLayout=new FillLayout(SWT.VERTICAL);
		authorLayout.marginHeight=10;
		authorLayout.marginWidth=10;
		authorLayout.spacing=3;
		Group authorInfo=new Group(composite, SWT.SINGLE);
		authorInfo.setText(AnnotationPlugin.getResourceString("AE_GL_GRGENERAL"));
		authorInfo.setLayout(authorLayout);
		authorInfo.setLayoutData(new RowData(350, 165));
		authorInfo.setBackground(colWhite);

		Label nameLabel=new Label(authorInfo, SWT.SINGLE);
		nameLabel.setText(AnnotationPlugin.getResourceString("AE_GL_NAME"));
		nameLabel.setBackground(colWhite);
		nameTextField=new Text(authorInfo, SWT.SINGLE | SWT.BORDER);
		
		Label emailLabel=new Label(authorInfo, SWT.SINGLE);
		emailLabel.setText(AnnotationPlugin.getResourceString("AE_GL_EMAIL"));
		emailLabel.setBackground(colWhite);
		eMailTextField=new Text(authorInfo, SWT.SINGLE | SWT.BORDER);

		Label pointsLabel=new Label(authorInfo, SWT.SINGLE);
		pointsLabel.setText(AnnotationPlugin.getResourceString("AE_GL_POINTS"));
		pointsLabel.setBackground(colWhite);
		maxPointsTextField=new Text(authorInfo, SWT.SINGLE | SWT.BORDER);

		FillLayout annoInfLayout=new FillLayout(SWT.VERTICAL);
		annoInfLayout.marginHeight=10;
		annoInfLayout.marginWidth=10;
		annoInfLayout.spacing=3;
		Group annoInfo=new Group(composite, SWT.SINGLE);
		annoInfo.setText(AnnotationPlugin.getResourceString("AE_GL_GRINFO")); 
		annoInfo.setLayout(annoInfLayout);
		annoInfo.setLayoutData(new RowData(350, 85));
		annoInfo.setBackground(colWhite);

		annoCountLabel=new Label(annoInfo, SWT.SINGLE);
		annoCountLabel.setBackground(colWhite);

		totalModification=new Label(annoInfo, SWT.SINGLE);
		totalModification.setBackground(colWhite);

		totalScore=new Label(annoInfo, SWT.SINGLE);
		totalScore.setBackground(colWhite);

		Button saveModifications=new Button(composite, SWT.PUSH);
		saveModifications.setText(AnnotationPlugin.getResourceString("AE_GL_BUTMOD"));
		saveModifications.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// A click and a default selection both end in saveModification.
				widgetDefaultSelected(e);
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				saveModification();
			}			
		});
		globEditorPageIndex=addPage(composite);
		setPageText(globEditorPageIndex, AnnotationPlugin.getResourceString("AR_ET_GLOBTAB"));
		refreshGlobalEditor();
	}

	/**
	 * When pushing the button to save the values in 
	 * the texfields of the GlobalEditor, this method gets the values
	 * and trys to save the modified list (annoFile).
	 */
	protected void saveModification() {
		String name=null, email=null, points=null; // header values, stored as key=value entries
		
		name=nameTextField.getText();
		email=eMailTextField.getText();
		points=maxPointsTextField.getText();
		try{
			// Points are checked before anything is written, so invalid input leaves annoFile
			// unchanged. The raw text is stored, so " 12" is rejected because parseInt does not
			// trim.
			Integer.parseInt(maxPointsTextField.getText());
		} catch (Exception e){
			resourceMessage("AE_E_INVPOINTS");
			return;
		}

		// save the modified header items into the annotationFile
		if (annoFile!=null){
			// Header keys are read from the preferences at save time. If the key preferences
			// changed since the file was read, the values go under the new keys.
			annoFile.addHeaderItem(AnnotationPlugin.getDefault().
				getPreferenceStore().getString(AnnoPreferencePage.D_NAME_KEY), name);
			annoFile.addHeaderItem(AnnotationPlugin.getDefault().
				getPreferenceStore().getString(AnnoPreferencePage.D_EMAIL_KEY), email);
			annoFile.addHeaderItem(AnnotationPlugin.getDefault().
				getPreferenceStore().getString(AnnoPreferencePage.D_POINTS_KEY), points);
			// now the AnnoFile has the headerDatas,
			// safe them

			if (!annoFile.saveFile()) resourceMessage("AE_E_SAVEF");
		} else
			resourceMessage("AE_E_NOTINIT");
	}

	/**
	 * Sets the content of the GlobalEditor.
	 * It gets the values from the annoFile and sets the text-field values.
	 * It also counts the number of modifications by summing up the points
	 * of each modification and prints out the result.
	 *
	 */
	private void refreshGlobalEditor(){
		// get header items
		Hashtable header=annoFile.getHeaderItems();
		List items=annoFile.getAnnotationItems();

		// set text fields
		String name=(String)header.get(AnnotationPlugin.getDefault().
			getPreferenceStore().getString(AnnoPreferencePage.D_NAME_KEY));
		String email=(String)header.get(AnnotationPlugin.getDefault().
			getPreferenceStore().getString(AnnoPreferencePage.D_EMAIL_KEY));
		String points=(String)header.get(AnnotationPlugin.getDefault().
			getPreferenceStore().getString(AnnoPreferencePage.D_POINTS_KEY));

		// Fields show the values found under the current preference keys, or stay empty where the
		// header has no such entry.
		nameTextField.setText(name==null ? "" : name);
		eMailTextField.setText(email==null ? "" : email);
		maxPointsTextField.setText(points==null ? "" : points);
		// Example: a label text followed by " " and the count, such as "<label> 3" for three
		// annotations.
		annoCountLabel.setText(new StringBuffer(AnnotationPlugin.getResourceString("AE_GL_ANNOS"))
										.append(" ")
										.append(items.size())
										.toString());
										
		try{
			// count modifications
			Iterator i=items.iterator();
			AnnoObject o;
			int mod=0;
			while (i.hasNext()){
				o=(AnnoObject)i.next();
				// Sum of all annotation points. For example, annotations of 2 and 3 give 5, and
				// header points of 24 then give a total score of 29.
				mod+=o.getPoints();
			}
			totalModification.setText(new StringBuffer(AnnotationPlugin.getResourceString("AE_GL_MODIF"))
											.append(" ")
											.append(mod)
											.toString());

			// If the points header is missing or not a number, the exception skips the total-score
			// label but leaves the modification label already updated.
			mod+=Integer.parseInt(points);
			totalScore.setText(new StringBuffer(AnnotationPlugin.getResourceString("AE_GL_SCORE"))
											.append(" ")
											.append(mod)
											.toString());
		} catch (Exception e){
			resourceMessage("AE_E_CALCPM");
		}
	}

	/* NOT USED*/
	public void doSave(IProgressMonitor monitor) {	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.MultiPageEditorPart#doSaveAs()
	 */
	public void doSaveAs() {	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.MultiPageEditorPart#gotoMarker(org.eclipse.core.resources.IMarker)
	 */
	public void gotoMarker(IMarker marker) { }

	/*
	 * @see org.eclipse.ui.part.MultiPageEditorPart#init(IEditorSite, IEditorInput)
	 * This method initialize the editor
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// if no IFile input, do not open
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException(AnnotationPlugin.getResourceString("AE_PI_PARTINIT"));
		// The type check comes before super.init, so a non-file input never initializes the part.
		super.init(site, editorInput);

		file=((IFileEditorInput) editorInput).getFile();
		this.editorInput = editorInput;
		// read in the file
		if (!annoFile.readFile(file.getFullPath().toString())) resourceMessage("AE_E_READF", file.getFullPath().toString());
			else {
				fileOK=true;
				// The view gets its own AnnotationFile for the same path, not the annoFile
				// instance edited here.
				AnnotationViewUtils.openAnnotationView(new AnnotationFile(file.getFullPath().toString())); // shows the AnnotationView
				contentProvider.setAnnotationList(annoFile.getAnnotationItems()); // inits the content-provider
			}
		makeActions();
	}
	
	/**
	 * doSave and doSaveAs are empty; changes reach disk only through annoFile.saveFile.
	 */
	public boolean isSaveAsAllowed() { return false; }

	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
	 */
	public void resourceChanged(final IResourceChangeEvent event){
		if(event.getType() == IResourceChangeEvent.PRE_CLOSE){
			// Resource events can arrive off the UI thread, and closing editors must run on it,
			// hence asyncExec.
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
					for (int i = 0; i<pages.length; i++){
						// Only the closing of the project that contains this file closes the
						// editor.
						if(file.getProject().equals(event.getResource())){
							IEditorPart editorPart = pages[i].findEditor(editorInput); // finds AnnotationEditor which displays the "editorInput"-file
							pages[i].closeEditor(editorPart, true);
						}
					}
				}
			});
		}
		// Modification of the resource
		if (event.getType()==IResourceChangeEvent.POST_CHANGE){
			IResourceDelta delta=event.getDelta();
			IResource res = null;
			// findMember returns null when the delta does not include this file, so changes to
			// other resources are ignored.
			IResourceDelta change= delta.findMember(file.getFullPath());
			if (change != null) res=change.getResource();
			if (res!=null){
				// Resource events can arrive off the UI thread, so the pages are reloaded on it.
				Display.getDefault().syncExec(new Runnable(){
					public void run(){
				// The viewer and header are redrawn even when refresh returns false; the list is
				// only replaced when it returns true.
				if (annoFile.refresh())	contentProvider.setAnnotationList(annoFile.getAnnotationItems());
				// refresh viewer and global editor
				viewer.refresh();
				refreshGlobalEditor();
					}
				});
			}
		}
	}

	public void dispose(){
		// The listener is removed first so no event reaches a disposed editor. The color is
		// disposed here because this editor created it.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		colWhite.dispose();
		super.dispose();
	}

	/**
	 * Method to define a DoubleClickListener on the viewer
	 * It means, that the Annotation "dialog" opens when the user
	 * doubleclicks a list-item
	 */
	private void hookDoubleClickAction(){
		viewer.addDoubleClickListener(new IDoubleClickListener(){
			public void doubleClick(DoubleClickEvent event){
				// The action is looked up at click time; it is created in init before the viewer
				// exists.
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Creates the actions.
	 */
	private void makeActions() {
		actionRemove=new Action(){
			public void run(){
				ISelection selection=viewer.getSelection();
				// The table is SWT.SINGLE, so the first element is the whole selection; it is null
				// when nothing is selected.
				AnnoObject obj=(AnnoObject)((IStructuredSelection)selection).getFirstElement();

				if (annoFile==null){
					resourceMessage("AE_W_LISTUNINIT");
					return;
				} else
					if (obj==null) return;
					else
						if (!annoFile.removeAnnotationItem(obj))
							resourceMessage("AE_W_NOTREMOVE");
						viewer.refresh();
				// The file is saved even when the removal failed.
				if (!annoFile.saveFile()) resourceMessage("AE_E_SAVEF");
			}
		};
		actionRemove.setText(AnnotationPlugin.getResourceString("AE_EL_REMOVE"));
		actionRemove.setToolTipText(AnnotationPlugin.getResourceString("AE_EL_REMOVETT"));
		actionRemove.setImageDescriptor(AnnotationPlugin.getDefault().getImageDescriptor(AnnotationPlugin.IMG_DEL));
			
		doubleClickAction=new Action(){
			public void run(){
				// The editor's shell is the parent of each dialog.
				final Shell s=viewer.getControl().getShell();
				ISelection selection=viewer.getSelection();
				AnnoObject obj=(AnnoObject)((IStructuredSelection)selection).getFirstElement();
				if (obj==null) return;
				new AnnoInputDialog(s, obj, annoFile).open();
				}
			};
		doubleClickAction.setText(AnnotationPlugin.getResourceString("AE_EL_EDIT"));
		doubleClickAction.setImageDescriptor(AnnotationPlugin.getDefault().getImageDescriptor(AnnotationPlugin.IMG_EDIT));
	}

	/**
	 * This method creates the popupmenu
	 */
	private void hookContextMenu(){
		MenuManager menuMgr=new MenuManager(CMenuType, CMenuID);
		// The menu is emptied and refilled by fillContextMenu every time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener(){
			public void menuAboutToShow(IMenuManager manager){
				fillContextMenu(manager);
			}
		});
		Menu menu=menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
		getSite().registerContextMenu(menuMgr, null);
	}

	/**
	 * Adds the actions to the contextmenu
	 * @param manager
	 */
	private void fillContextMenu(IMenuManager manager){
		manager.add(doubleClickAction);
		manager.add(actionRemove);
		// Contributions registered for this menu are inserted at the "additions" separator.
		manager.add(new Separator("additions"));

	}

	/**
	 *	Gives some Messages out to the user
	 * @param key key of an AnnotationPlugin resource string
	 */
	final void resourceMessage(String key){
		// the viewer does not exist yet while the editor is initialized
		MessageDialog.openInformation(viewer != null ? viewer.getControl().getShell() : getSite().getShell(),
			AnnotationPlugin.getResourceString("AE_MESSAGE_TOP"),
				AnnotationPlugin.getResourceString(key)
		);
	}

	/**
	 * Gives some Message out to the user except, there is added a string
	 * @param key key of an AnnotationPlugin resource string
	 * @param add String for the message
	 */
	private void resourceMessage(String key, String add){
		// The shell is chosen as in resourceMessage(String). The extra text is appended with no
		// separator, for example the message text followed directly by the file path.
		MessageDialog.openInformation(viewer != null ? viewer.getControl().getShell() : getSite().getShell(),
			AnnotationPlugin.getResourceString("AE_MESSAGE_TOP"),
			new StringBuffer(AnnotationPlugin.getResourceString(key))
				.append(add)
				.toString()
		);
	}
}
