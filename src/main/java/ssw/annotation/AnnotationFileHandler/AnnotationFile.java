package ssw.annotation.AnnotationFileHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * File layout: a count line, that many key=value header lines, one blank line, then one CSV line
 * per annotation.
 */
public class AnnotationFile implements AnnotationFileHandler {
	/**The Char used to seperate otherwise normaly not used in inputs*/
	public static final char CSVSeperator= '§';
	/**The Char which seperates the value the key in the header*/
	public static final char HeaderSeperator = '=';
	/**The Char used as escape char. Should be a normaly not used char 
	 * in inputs (like <code>CSVSeperator</code> and <code>CSVlineSep</code> 
	 * all most all special char's)*/
	public static final char ESCAPEChar ='@';
	/**The Char used as a line seperator in the description.*/
	public static final char CSVlineSep = '&';
	/**The one and only line seperator on this platform*/
	private String LINESEP = System.getProperty("line.separator");
	/**The char which is used by eclipe to seperate the files (in every platform)*/
	private char ECL_FILESEP= '/';
	
	/**
	 * readFile replaces both collections instead of clearing them. Lists handed out earlier by
	 * getAnnotationItems then no longer reflect the file.
	 */
	private LinkedList annotationItems; // the list of annotations in this file
	private Hashtable headerElements; //contains the elements of the header in this file
	
	/**
	 * The filename including the project name to which the file should refer
	 */
	private String filename=null;
	
	/**
	 * Creates an new AnnotationFile.
	 * It can be used to save this file the {@link #saveFile(String) saveFile} method, 
	 * or the {@link #saveFile() saveFile} method, if the filename is already set.
	 */
	public AnnotationFile(){
		super();
		annotationItems = new LinkedList();
		headerElements = new Hashtable();
	}
	/**
	 * Creates a new AnnotationFile which is from the datas from the given file.
	 * If the file does not exist, a new AnnotationFile is created.
	 * After the fill is read, the filename is set and the file thus can be saved
	 * via the saveFile method.
	 * @param file the filename inclusive the project name
	 */
	public AnnotationFile(String file) {
		super();
		this.filename = file;
		IPath path = new Path(file);
		IFile targetFile=ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		// Only an existing file is read. Otherwise both collections start empty, and filename is
		// kept so that saveFile() can create the file.
		if(targetFile.exists())
			this.readFile(file);
		else{
			annotationItems = new LinkedList();
			headerElements = new Hashtable();
		}
	}
	
	/* (non-Javadoc)
	 * @see ssw.annotation.AnnotationFileHandler#readFile(java.lang.String)
	 */
	public boolean readFile(String file){
		// filename is set even when reading fails, so refresh and saveFile() use this path
		// afterwards.
		this.filename = file;
		//The absolute location of the workspace root
		String fullFile = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString();
		//Note that for File Based operations the filename must include the full path (from the root direcoty (\))
		fullFile = new StringBuffer(fullFile).append(ECL_FILESEP).append(file).toString();
		BufferedReader input = null;
		annotationItems = new LinkedList();
		headerElements = new Hashtable();
		
		try {
			input = new BufferedReader( new FileReader(fullFile));
			String inputLine = input.readLine();
			// A missing or non-numeric first line throws NumberFormatException, and readFile
			// returns false.
			int i = Integer.parseInt(inputLine);
			for(int j=0;j<i;j++){
				inputLine = input.readLine();
				// Header lines without HeaderSeperator are skipped but still count toward the
				// number read.
				this.addHeaderItem(inputLine);
			}
			// The line after the header is dropped whatever it contains.
			inputLine = input.readLine(); // must be an blank line
			inputLine = input.readLine();
			while(inputLine != null){
				// A number error or another format error in an annotation line ends the read with
				// false. Items read before it stay in the list.
				AnnotationItem item = new AnnoObject(inputLine);
				addAnnotationItem(item);
				inputLine = input.readLine();
			}
			input.close();
			return true;	
		} catch (FileNotFoundException e) {
			//File not found should not occour
			return false;
		} catch (IOException e) {
			//Error while reading the file
			try{input.close();}catch(Exception x){}
			return false;
		} catch (NumberFormatException e) {
			//Error in file format
			try{input.close();}catch(Exception x){}
			return false;
		}
	}
	/**
	 * Adds the value in the CSV file format:
	 * key=value
	 * to the header list
	 * @param inputLine the inputline to add as a header entry
	 */
	private void addHeaderItem(String inputLine){
		// Splits at the first HeaderSeperator, so a value may contain it but a key cannot.
		int sep = inputLine.indexOf(HeaderSeperator);
		if ( sep== -1) return;
		this.addHeaderItem( inputLine.substring(0,sep),inputLine.substring(sep+1));
	}
	/**
	 * Adds one header item to the current list
	 * @param key the key which is used to identify the item
	 * @param value value of the item
	 */
	public void addHeaderItem(String key, String value) {
		// Hashtable rejects null keys and values, so they are ignored. A repeated key replaces the
		// earlier value.
		if(key == null || value == null) return;
		this.headerElements.put(key,value);
	}
	/**
	 * saves the Annotation file with the currently set filename.
	 * @return false if saving fails
	 */
	public boolean saveFile() {
		return this.saveFile(filename);
	}
	/**
	 * saves the Annotation file with the specified filename.
	 * The <code>filename</code> should included the projectname.
	 * <br>The following format for the file is used:
	 * <p>
	 * #Number of header Items\n
	 * headerItems ("key=value")\n
	 * \n
	 * annotations</p>
	 * 
	 * @param file the file to which the annotations should be saved.
	 * @return false if saving fails
	 */
	public boolean saveFile(String file) {
		StringBuffer buffer = new StringBuffer();
		// Without a filename nothing is written. This applies to saveFile() after the no-argument
		// constructor.
		if(file==null) return false;
		try{
			IPath path = new Path(file);
			IFile targetFile=ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			// An empty file is created first because IFile.setContents needs an existing file.
			if(!targetFile.exists())
				targetFile.create(null,true,null);
			//1. create and fill all the Header Items
			Set keys = this.headerElements.keySet();
			// Header lines follow Hashtable iteration order, which need not match the order they
			// were read.
			Iterator i = keys.iterator();
			//add the length as the first line
			buffer.append(keys.size()).append(LINESEP);
			while (i.hasNext()) {
				String key = (String) i.next();
				String value = (String)headerElements.get(key);
				buffer.append(key).append(HeaderSeperator).append(value);
				buffer.append(LINESEP);
			}
			//2. add an blank line
			buffer.append(LINESEP);
			//3. add the annotations
			i = annotationItems.iterator();
			while (i.hasNext()) {
				buffer.append(((AnnotationItem)i.next()).getCSVLine());
				buffer.append(LINESEP);
			}
			// getBytes uses the platform default charset, as FileReader in readFile does.
			ByteArrayInputStream input = new ByteArrayInputStream(buffer.toString().getBytes());
			// force=true writes even when the workspace is out of sync with the disk.
			// keepHistory=false keeps no local history.
			targetFile.setContents(input, true,false,null);
			
		} catch (CoreException e) {
			return false;
		}
		return true;
	}
	/**
	 * Adds the object to the list of annotation items.
	 * If the object is already in the list it will be inserted twice.
	 * @param anno the object to add
	 */
	public void addAnnotationItem(AnnotationItem anno) {
		if(anno == null) return;
		annotationItems.add(anno);
	}
	/**
	 * Removes the object from the list of annotation items.
	 * If the object appears more than once in the list, only
	 * the first occurance will be deleted.
	 * @param anno the object to delete
	 * @return true if the object was in this list
	 */
	public boolean removeAnnotationItem(AnnotationItem anno) {
		if(anno == null) return false;
		return annotationItems.remove(anno);
	}
	/**
	 * Returns the list of all annotation items in this
	 * file. All members are of the type <code>AnnotationItem</code>
	 * @return the annotations stored in this file
	 */
	public List getAnnotationItems() {
		return annotationItems;
	}
	/**
	 * Returns a hastable with all elements which
	 * appear in the header of an annotaiton file.
	 * The following schema is used:<br>
	 * [number of entries]<br>
	 * [key1]=[value1]<br>
	 * [keyn]=[valuen]<br>
	 * 
	 * 
	 * @return Hashtable with all elements of the header
	 */
	public Hashtable getHeaderItems() {
		return headerElements;
	}
	/* (non-Javadoc)
	 * @see ssw.annotation.AnnotationFileHandler#getFileName()
	 */
	public String getFileName() {
		return this.filename;
	}
	/**
	 * Returns the project name of the file name
	 * @return the projectname of the file. If no project can be identified, the full filename
	 * is returned.
	 */
	public String getProjectName(){
		// The search starts at index 1, so a leading '/' is not taken as the end of the project
		// name. "proj/a.anno" gives "proj". filename must be set.
		int i = filename.indexOf(ECL_FILESEP,1);
		if(i>0) return filename.substring(0,i);
		else return filename;
	}

	/**
	 * @see ssw.annotation.AnnotationFileHandler.AnnotationFileHandler#refresh()
	 */
	public boolean refresh() {
		// Rereads the file from disk, dropping unsaved changes.
		if(this.filename != null)
			return this.readFile(this.filename);
		return false;
	}
}
