/*
 * A JFace dialog that collects author details (name, email, maximum points) and one annotation
 * (point modifier and description), then either appends a new annotation to the project's
 * annotation.ann or replaces an existing annotation in a given AnnotationFile. The constructor
 * used picks the mode: the (parent, ob, file) form sets edit mode, and the (parent, file, project)
 * form captures the active editor's text selection for a new annotation. createDialogArea builds
 * the widgets and then fills them through initEditorMode or initNewMode. okPressed reads them back
 * through parseAnnoObject. initNewMode sets fileExists and okPressed reads it, so the dialog area
 * must be created before OK is handled.
 */
package ssw.annotation.annoview.dialogs;

import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

import ssw.annotation.AnnotationFileHandler.AnnoObject;
import ssw.annotation.AnnotationFileHandler.AnnotationFile;
import ssw.annotation.AnnotationPlugin;
import ssw.annotation.annoview.AnnotationViewUtils;

public class AnnoInputDialog extends Dialog{

	/**
	 * Joins the project name and defaltFileName into a workspace path; project "demo" gives
	 * "demo/annotation.ann".
	 */
	private char ECL_FILESEP = '/';
	private Text nameTextField;
	private Text emailTextField;
	private Text pointsTextField;
	private Text pointsModiTextField;
	private Text descriptionText;
	private String javaFile;
	private String project;
	private final String defaltFileName = "annotation.ann";
	/**
	 * Selection position of the new annotation, fixed at construction and 0 when nothing is
	 * selected or no text editor is active.
	 */
	private int selLine;
	private int selCol;
	private int selLength;
	private boolean editorMode = false;
	/**
	 * Decides whether okPressed writes header items; a file that already exists keeps its header.
	 */
	private boolean fileExists = false;
	private AnnoObject editObj;
	private AnnotationFile editFile;

	/**
	 * Edit mode leaves javaFile, project and the selection fields unset, because okPressed copies
	 * the position from the old object.
	 */
	public AnnoInputDialog(Shell parent,AnnoObject ob,AnnotationFile file) {
		super(parent);
		editorMode = true;
		editObj = ob;
		editFile = file;
	}

	/**
	 * editorMode stays false, so createDialogArea calls initNewMode with project still null.
	 */
	public AnnoInputDialog(Shell parent){
		super(parent);
	}

	public AnnoInputDialog(Shell parent,String file,String project) {
		super(parent);
		javaFile = file;
		this.project = project;

		// Any failure on the way to the selection (no window, page or editor, or a selection that
		// is not an ITextSelection) shows AI_E_NOJAVAEDIT and leaves the selection at 0.
		try {
			IEditorPart ed = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
			getActivePage().getActiveEditor();
			if(ed instanceof ITextEditor){
				ITextEditor te = (ITextEditor)ed;
				ITextSelection sel = (ITextSelection)te.getSelectionProvider().getSelection();
				if(sel.isEmpty()){
					//keine Auswahl: Standardwerte setzen
					selLine = 0;
					selCol = 0;
					selLength = 0;
				}
				else{
					selLine= sel.getStartLine();
					// Holds the document offset of the selection start, not a column within the
					// line.
					selCol = sel.getOffset();
					selLength = sel.getLength();
				}
			}
			else{
				resourceMessage("AI_E_NOTEXTEDIT");
			}
		} catch (Exception e) {
			resourceMessage("AI_E_NOJAVAEDIT");
		}
	}

 	/**
 	 * The widgets must exist before the init methods run, since both of them set text and
 	 * editability on these fields.
 	 */
 	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		dialogArea.setLayout(new RowLayout(SWT.VERTICAL));
		//erzeuge Author Information teil des Dialogs
		FillLayout gridLayout = new FillLayout(SWT.VERTICAL);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		gridLayout.spacing = 3;
		Group authorInfo = new Group(dialogArea,SWT.SHADOW_IN);
		authorInfo.setText(AnnotationPlugin.getResourceString("AI_GENERAL"));
		authorInfo.setLayout(gridLayout);
		RowData grData = new RowData(350,165);
		authorInfo.setLayoutData(grData);
		Label name = new Label(authorInfo,SWT.SHADOW_IN);
		name.setText(AnnotationPlugin.getResourceString("AI_NAME"));
		nameTextField = new Text(authorInfo,SWT.SINGLE | SWT.BORDER);
		Label email = new Label(authorInfo,SWT.SHADOW_IN);
		email.setText(AnnotationPlugin.getResourceString("AI_EMAIL"));
		emailTextField = new Text(authorInfo,SWT.SINGLE | SWT.BORDER);
		Label points = new Label(authorInfo,SWT.SHADOW_IN);
		points.setText(AnnotationPlugin.getResourceString("AI_MAXPOINTS"));
		pointsTextField = new Text(authorInfo,SWT.SINGLE | SWT.BORDER);;
		//erzeuge den Annotationsteil des Dialogs
		Composite annotationInfo = new Composite(dialogArea,SWT.SHADOW_IN);
		annotationInfo.setLayout(new RowLayout(SWT.VERTICAL));
		grData = new RowData(350,170);
		annotationInfo.setLayoutData(grData);
		Label pointModi = new Label(annotationInfo,SWT.SHADOW_IN);
		pointModi.setText(AnnotationPlugin.getResourceString("AI_POINTMOD"));
		pointsModiTextField = new Text(annotationInfo,SWT.SINGLE | SWT.BORDER);
		grData = new RowData(345,15);
		pointsModiTextField.setLayoutData(grData);
		Label desc = new Label(annotationInfo,SWT.SHADOW_IN);
		desc.setText(AnnotationPlugin.getResourceString("AI_DESCRIPT"));
		descriptionText =  new Text(annotationInfo, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		grData = new RowData(315,65);
		descriptionText.setLayoutData(grData);
		//ladde Defaltwerte.
		if(editorMode){
			initEditorMode();
		}
		else{
			initNewMode();
		}
		return dialogArea;
	}

	/**
	 * When the annotation file exists, name, email and points come from its header and are locked,
	 * so every annotation in one file shares a single author header.
	 */
	private void initNewMode(){
		//prüfe ob die Annotationdatei schon vorhanden ist.
		String workSpacePfad = project + ECL_FILESEP + defaltFileName;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IFile iNewFile = root.getFile(new Path(workSpacePfad));
		fileExists = iNewFile.exists();
		//lade Werte Default Werte
		IPreferenceStore pref = AnnotationPlugin.getDefault().getPreferenceStore();
					// Without a preference store the author fields stay empty and editable.
					if(pref==null){
						return;
					}
					String namePref;
					String emailPref;
					String pointsPref;
		if(fileExists){
				AnnotationFile file = new AnnotationFile(workSpacePfad);
				Hashtable header = file.getHeaderItems();
					// The header key names are themselves preferences, so a header written under
					// different key names yields null here.
					namePref =(String) header.get(pref.getString("nameKey"));
					emailPref = (String) header.get(pref.getString("emailKey"));
					pointsPref = (String) header.get(pref.getString("pointsKey"));
					nameTextField.setEditable(false);
					emailTextField.setEditable(false);
					pointsTextField.setEditable(false);
		}else{
					namePref = pref.getString("namePreference");
					emailPref = pref.getString("emailPreference");
					// An unset int preference reads as 0, so the points field shows "0" rather
					// than staying empty.
					pointsPref = String.valueOf(pref.getInt("pointsPreference"));
		}  
					
					//probleme wenn die Werte nicht gesetzt sind.
					if(namePref==null) namePref ="";
					if(emailPref==null) emailPref ="";
					if(pointsPref==null) pointsPref ="";
					nameTextField.setText(namePref);
					emailTextField.setText(emailPref);
					pointsTextField.setText(pointsPref);
}

	/**
	 * Edit mode always locks the author fields and prefills the modifier and description from the
	 * object being edited.
	 */
	private void initEditorMode(){
		Hashtable header = editFile.getHeaderItems();
		IPreferenceStore pref = AnnotationPlugin.getDefault().getPreferenceStore();
		String namePref =(String) header.get(pref.getString("nameKey"));
		String emailPref = (String) header.get(pref.getString("emailKey"));
		String pointsPref = (String) header.get(pref.getString("pointsKey"));
		if(namePref==null) namePref ="";
		if(emailPref==null) emailPref ="";
		if(pointsPref==null) pointsPref ="";
		nameTextField.setText(namePref);
		nameTextField.setEditable(false);
		emailTextField.setText(emailPref);
		emailTextField.setEditable(false);
		pointsTextField.setText(pointsPref);
		pointsTextField.setEditable(false);
		pointsModiTextField.setText(String.valueOf(editObj.getPoints()));
        descriptionText.setText(editObj.getDescription());
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Annotation");
	}

	/**
	 * In edit mode only points and description come from the input. Checked state, file, line,
	 * offset and length are copied from the old object, which is then replaced at its index.
	 */
	protected void  okPressed(){
		if(editorMode){
			List items = editFile.getAnnotationItems();
			AnnoObject newObj = parseAnnoObject();
			// A failed parse returns before close, so the dialog stays open for correction.
			if(newObj== null){
				resourceMessage("AI_E_INPUT");
				return;
			}
			//aktualisiere die übrigen Informationen
			newObj.setChecked(editObj.isChecked());
			newObj.setFile(editObj.getFile());
			newObj.setLength(editObj.getLength());
			newObj.setLine(editObj.getLine());
			newObj.setOffset(editObj.getOffset());
			
			//existiert das alte Objekt in der AnnoView
			if(items.contains(editObj)){
				items.set(items.indexOf(editObj),newObj);
				editFile.saveFile();
			}
			else{
				resourceMessage("AI_E_EDIT");
			}
		}
		else{
			//wird ein int point-Wert erzeugt?
			try{
				// Input such as "5a" or " 5" fails here; "-3" passes, so negative modifiers are
				// allowed.
				Integer.parseInt(pointsModiTextField.getText());
			}catch(Exception e){
				resourceMessage("AI_E_NOINT");
				return;
			}
			AnnoObject obj = parseAnnoObject();
			if(obj ==null)
				return;
			String workSpacePfad = project + ECL_FILESEP + defaltFileName;
			AnnotationFile file = new AnnotationFile(workSpacePfad);
			IPreferenceStore pref = AnnotationPlugin.getDefault().getPreferenceStore();
			//noch existiert für die Annotationdatei keene File
			if(!fileExists){
				file.addHeaderItem(pref.getString("nameKey") ,nameTextField.getText());
				file.addHeaderItem(pref.getString("emailKey") ,emailTextField.getText());
				file.addHeaderItem(pref.getString("pointsKey") ,pointsTextField.getText());
			}
			file.addAnnotationItem(obj);
			file.saveFile();
			
			AnnotationViewUtils.openAnnotationView(file);
		}
		// Reached after a successful save and after the edit-not-found message.
		this.close();		
	}

	//erzeugt aus den Eingaben ein AnnoObject
	private AnnoObject parseAnnoObject(){
		// New annotations start unchecked, and their position comes from the selection captured by
		// the constructor.
		String desc = descriptionText.getText();
		try{
			int p = Integer.parseInt(pointsModiTextField.getText());
			return new AnnoObject(false,desc,p,javaFile,selLine,selCol,selLength);
		}catch(Exception e){
			resourceMessage("AI_E_NOINT");
			return null;
		}
	}

	/**
	 * Shows an information box titled with the AI_MESSAGE_TOP resource string.
	 */
	private void showMessage(String message) {
		MessageDialog.openInformation(
			getShell(),
			AnnotationPlugin.getResourceString("AI_MESSAGE_TOP"),
			message);
	}

	/**
	 * Resolves the key through the plugin's resource strings, so every message shown is
	 * localizable.
	 */
	private void resourceMessage(String key){
		showMessage(AnnotationPlugin.getResourceString(key));
	}


}
