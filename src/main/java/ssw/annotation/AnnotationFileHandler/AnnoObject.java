package ssw.annotation.AnnotationFileHandler;

/**
 * An annotation on a range of a file, stored as one line of seven separated fields. getCSVLine and
 * setFromCSV must agree on field order and escaping.
 */
public class AnnoObject implements AnnotationItem {
	/**
	 * description of the annotation
	 */
	private String description;
	/**
	 * a file to which could refer to.If not used, it is an empty string
	 */
	private String file;
	/**
	 * the point in which <code>file</code> needs to be reviewed
	 */
	private int points;
	/**
	 * true if is is set if the point is reviewed
	 */
	private boolean checked = false;
	/**
	 * The line on which the annotation refers to 
	 */
	private int line;
	/**
	 * The offset to which the annotation should refer to 
	 */
	private int offset;
	/**
	 * The length of the range to which the annotation should refer to 
	 */
	private int length;
	
	/**
	 * Creates a default annotation objekt with the given attributes
	 * @param checked true if point needs not to be reviewed
	 * @param desc Description of the annotation
	 * @param points the point needed to process the annotation (should be > 0)
	 * @param file the filename (const) to which the annotation object 
	 * refers or if it is 0, an empty string
	 * @param line the line in the file 
	 * @param offset the offset at which the annotation start
	 * @param length the length of the annotation
	 */
	public AnnoObject(boolean checked, String desc, int points, String file, int line, int offset, int length) {
		this.description = desc;
		this.file = file;
		this.line = line;
		this.offset = offset;
		this.points = points;
		this.checked = checked;
		this.length = length;
	}
	/**
	 * Create anew object and sets its attributes from the
	 * given String.
	 * @see AnnotationItem#setFromCSV(String) 
	 * @param csvLine
	 * @throws NumberFormatException if the line is not in the format of getCSVLine
	 */
	public AnnoObject(String csvLine){
		// A line that setFromCSV refuses fails like a field that is no number, so no half-set
		// object is made.
		if(!this.setFromCSV(csvLine)) throw new NumberFormatException(csvLine);
	}
	/**
	 * @return the description of the annotation
	 */
	public String getDescription() {
		return this.description;
	}
	/**
	 * @return the filename to which it refers
	 */
	public String getFile() {
		return this.file;
	}
	/**
	 * @return the points which are needed to review the annotation
	 */
	public int getPoints() {
		return this.points;
	}
	/**
	 * @return true if set
	 */
	public boolean isChecked() {
		return this.checked;
	}
	/**
	 * @return the offset
	 */
	public int getOffset() {
		return this.offset;
	}
	/**
	 * @return the length
	 */
	public int getLength() {
		return this.length;
	}
	/**
	 * @return the line
	 */
	public int getLine() {
		return this.line;
	}
	/**
	 * @param desc the description of the annotation
	 */
	public void setDescription(String desc) {
		this.description = desc;
	}
	/**
	 * @param file the filename to which it should refer
	 */
	public void setFile(String file) {
		this.file = file;
	}
	/**
	 * @param points the points which 
	 * are needed to review the annotation
	 */
	public void setPoints(int points) {
		this.points = points;
	}
	/**
	 * @param checked true if set
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	/**
	 * @param offset the offset of teh annotation to set
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}
	/**
	 * @param length the length of teh annotation to set
	 */
	public void setLength(int length) {
		this.length = length;
	}
	/**
	 * @param line the line of teh annotation to set
	 */
	public void setLine(int line) {
		this.line = line;
	}
	/**
	 * Returns a Comma seperated Values String for this object
	 * with the following contains:
	 * Checked[CSVSeperator]Description[CSVSeperator]points[CSVSeperator]file[CSVSeperator]line[CSVSeperator]offset[CSVSeperator]length
	 * 
	 * Note that all system specific line seperators in the description are replaced with "&". If the
	 * description contains one of the characters used for seperating the annotations, the characters
	 * are preceded with the escape character @.
	 * 
	 * The fields are strings
	 * 
	 */
	public String getCSVLine() {
		final char seperator = AnnotationFile.CSVSeperator;
		final char escChar = AnnotationFile.ESCAPEChar;
		final char lineSep = AnnotationFile.CSVlineSep;
		final String rlineSep = System.getProperty("line.separator");
		
		// The description must not be null here.
		StringBuffer ESCDesc = new StringBuffer(this.description);
		// Puts ESCAPEChar before every escape, separator or CSVlineSep char. i moves past the
		// inserted char, so no char is escaped twice. With escape E and separator S, "aSb" becomes
		// "aESb".
		for(int i=0;i< ESCDesc.length();i++){
			if(ESCDesc.charAt(i)==escChar) { ESCDesc.insert(i,escChar);i++;}
			if(ESCDesc.charAt(i)==seperator) { ESCDesc.insert(i,escChar);i++;}
			if(ESCDesc.charAt(i)==lineSep) {ESCDesc.insert(i,escChar);i++;}
		}
		String desc = ESCDesc.toString();
		// Runs after escaping, so every bare CSVlineSep in the output marks a real line break. The
		// saved line therefore holds no platform line break.
		desc = desc.replaceAll(rlineSep,String.valueOf(lineSep));
		// The file field is written unescaped, so it must not contain CSVSeperator.
		return new StringBuffer()
			.append(this.checked).append(seperator)
			.append(desc).append(seperator)
			.append(this.points).append(seperator)
			.append(this.file).append(seperator)
			.append(this.line).append(seperator)
			.append(this.offset).append(seperator)
			.append(this.length).toString();
	}
	/**
	 * Initializes the Annotationobject from a String created
	 * by the {@link #getCSVLine() getCSVLine} method.
	 * Note that any escaped characters will be converted back.
	 * The line break will converted into the system specific line break:
	 * @see AnnotationItem#setFromCSV(String)
	 */
	public boolean setFromCSV(String csv) {
		final char seperator = AnnotationFile.CSVSeperator;
		final char escChar = AnnotationFile.ESCAPEChar;
		final char lineSep = AnnotationFile.CSVlineSep;
		final String rlineSep = System.getProperty("line.separator");
		int i=0;int j;
		j = csv.indexOf(seperator,i);
		if(j == -1) return false;
		// Boolean.valueOf gives false for any text other than "true", ignoring case.
		this.checked = Boolean.valueOf(csv.substring(i,j)).booleanValue();
		i = j;
		
		//Get the description of the annotation
		j=i+1;
		// Finds the first separator that is not escaped. An escape skips the char after it, so an
		// escaped separator stays inside the description.
		while(j < csv.length()){
			if(csv.charAt(j) == escChar){j = j + 2 ;continue;}
			if(csv.charAt(j)==seperator)break;
			j++;
		}
		// j ends one past the end only when the line ends in a lone ESCAPEChar. Such a line is
		// rejected.
		if(j > csv.length()) return false;
		int actual;
		StringBuffer desc = new StringBuffer(csv.substring(i+1,j));
		// Reverses getCSVLine. Each escape pair collapses to the escaped char, and each bare
		// CSVlineSep becomes the platform line separator. Any other char after ESCAPEChar rejects
		// the line.
		for(actual=0;actual<desc.length();actual++){
			if(desc.charAt(actual) == escChar){
				if(desc.length() < actual+1) return false;
				char temp = desc.charAt(actual+1);
				desc.deleteCharAt(actual+1);
				if(temp != escChar && temp != seperator && temp != lineSep)
					return false;
				desc.setCharAt(actual,temp);
			}else if (desc.charAt(actual) == lineSep){
				desc = desc.replace(actual,actual+1,rlineSep);
			}
		}
		this.description = desc.toString();
		
		//Get the points
		i = j;j = csv.indexOf(seperator,i+1);
		if(j == -1) return false;
		// A non-numeric field throws NumberFormatException rather than returning false.
		this.points = Integer.valueOf(csv.substring(i+1,j)).intValue();
		i = j;

		//And the file
		j = csv.indexOf(seperator,i+1);
		if(j == -1) return false;
		this.file = csv.substring(i+1,j);
		i = j;

		//Get the line
		j = csv.indexOf(seperator,i+1);
		if(j == -1) return false;
		this.line = Integer.valueOf(csv.substring(i+1,j)).intValue();
		i = j;
		j = csv.indexOf(seperator,i+1);
		if(j == -1) return false;
		
		//This is the offset
		this.offset = Integer.valueOf(csv.substring(i+1,j)).intValue();
		//THE LAST one which coes to the end of the string
		this.length = Integer.valueOf(csv.substring(j+1)).intValue();
		return true;
	}
}
