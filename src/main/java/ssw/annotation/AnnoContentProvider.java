package ssw.annotation;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import ssw.annotation.AnnotationFileHandler.AnnoObject;

/**
 * Supplies the viewer with the list passed to setAnnotationList. The list is kept by reference, so
 * items added to it elsewhere appear on the next refresh.
 */
public class AnnoContentProvider implements IStructuredContentProvider {
	private List annoList = null;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {

	}
	
	/**
	 * Cleans up the the provider. Is called to allow the content provider
	 * to reset members and free up resouces.
	 * The provider is is no longer used after this method is called.
	 */
	public void dispose() {}

	/**
	 * Sets the list of AnnoObjects which should be shown in the AnnotationNavigator
	 * @param list the list of AnnoObjects
	 */
	public void setAnnotationList(List list) {
		this.annoList = list;
	}
	
	/**
	 * Adds an AnnoObject to the current list of Annotations
	 * @param anno object to add
	 * @return true is added
	 */
	public boolean addToAnnotationList(AnnoObject anno) {
		// Until a list has been set, items cannot be added and false is returned.
		if (this.annoList == null)
			return false;
		return this.annoList.add(anno);
	}
	
	/**
	 * Returns the elements to display
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object inputElement) {
		// A null list and an empty list both give an empty array, never null.
		if (this.annoList != null && !this.annoList.isEmpty())
			return this.annoList.toArray();
		else
			return new Object[0];
	}
}
