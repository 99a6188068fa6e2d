/*
 * Declares how an item is written to one CSV line and read back.
 */
package ssw.annotation.AnnotationFileHandler;

public interface AnnotationItem {
	public String getCSVLine();
	public boolean setFromCSV(String CSVLine);
}
