package ssw.annotation.annoedit;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import ssw.annotation.AnnotationFileHandler.AnnoObject;
import ssw.annotation.AnnotationPlugin;

/**
 * This label-provider labels the items (Annotations) of the Annotation-editor
 *
 */
public class AnnoEditLabelProvider
	extends LabelProvider
	implements ITableLabelProvider {

	private static final String BLANK=" ";
	private String DEFAULT; // text for all unknown columns
	private String LINESEP=System.getProperty("line.separator");

	public AnnoEditLabelProvider(){
		DEFAULT=AnnotationPlugin.getResourceString("AE_LP_DEFAULT");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object obj, int index) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object obj, int index) {
		// Column indexes must match createColumns in AnnotationEditor: 0 description, 1 points, 2
		// file; any other index shows DEFAULT.
		switch (index){
			case 0 : 
					String desc=((AnnoObject)obj).getDescription();
					// replaceAll reads LINESEP as a regex. A line break that differs from the
					// platform separator (for example "\n" on a "\r\n" platform) stays in the
					// text.
					desc=desc.replaceAll(LINESEP, BLANK); // line.separator replaced with " "
					return desc; // show the description on a single line
			case 1 : return String.valueOf(((AnnoObject)obj).getPoints());
			case 2 : return ((AnnoObject)obj).getFile();
			default: return DEFAULT;
		}
	}

}
