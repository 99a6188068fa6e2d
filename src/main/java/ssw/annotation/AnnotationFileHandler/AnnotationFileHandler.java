/*
 * Declares how an annotation file is read, saved and reloaded, holding key=value header entries
 * and a list of annotation items.
 */
package ssw.annotation.AnnotationFileHandler;

import java.util.Hashtable;
import java.util.List;

public interface AnnotationFileHandler {
	public boolean readFile(String file);
	public boolean saveFile();
	public boolean saveFile(String file);
	public void addHeaderItem(String key, String value);
	public void addAnnotationItem(AnnotationItem anno);
	public List getAnnotationItems();
	public Hashtable getHeaderItems();
	public String getFileName();
	/**
	 * AnnotationFile rereads its stored file name and returns false when no name is set.
	 */
	public boolean refresh();
}
