package ssw.annotation.annoview.popup.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import ssw.annotation.annoview.dialogs.AnnoInputDialog;

public class ActionAnnotation implements IEditorActionDelegate {

	private char ECL_FILESEP = '/';

	public ActionAnnotation() {
		super();
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		//finde die geöffnente jave Datei und die Projekts heraus
		IWorkbenchPage wbPage =  
	        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(); 
		IEditorInput input = wbPage.getActiveEditor().getEditorInput();
		IFile file = input.getAdapter(IFile.class);
		// An input outside the workspace has no IFile and no project, so no dialog opens.
		if (file == null) return;
	    
		// The full path starts with the project, e.g. "/Demo/src/A.java". Searching from 1 skips
		// the leading slash, giving index 5, project "Demo" and filepath "/src/A.java".
		String filepath = file.getFullPath().toString();
		//finde den string zwischen beiden "/"
		int index = filepath.indexOf(ECL_FILESEP,1);
		// A path with no second slash names no file inside a project, so no dialog opens.
		if(index!=-1){
			String project = filepath.substring(1,index);
			filepath = filepath.substring(index);
			AnnoInputDialog dialog = new AnnoInputDialog(shell,filepath,project);
			dialog.open();
		}
	}

	/**
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
