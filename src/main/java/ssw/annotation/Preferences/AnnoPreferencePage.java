package ssw.annotation.Preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ssw.annotation.AnnotationPlugin;

/**
 * This class supports the preferences page of the annotation plugin
 *
 */
public class AnnoPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {
		
	/**
	 * Keys under which the plugin preference store keeps the default header values. They are not
	 * the keys written into an annotation file header.
	 */
	public final static String D_NAME="namePreference";
	public final static String D_EMAIL="emailPreference";
	public final static String D_POINTS="pointsPreference";

	// just a helping string: The user can define, which name/email/points value
	// should identify the name/email/point entry in the header.
	// for example: Name=Alice;eMail=alice@mail.example;Points=12;
	// Here the user defined the keys: "Name", "eMail" and so on.
	public final static String D_NAME_KEY="nameKey";
	public final static String D_EMAIL_KEY="emailKey";
	public final static String D_POINTS_KEY="pointsKey";

	/**
	 * The editor looks up header entries by whatever the store holds under D_*_KEY. Changing these
	 * defaults changes which entries of existing files are found.
	 */
	private final static String D_NAME_KEY_VALUE="Name";
	private final static String D_EMAIL_KEY_VALUE="eMail";
	private final static String D_POINTS_KEY_VALUE="Points";

	private final static String DEFAULT_NAME="John Doe";
	private final static String DEFAULT_EMAIL="john@doe.example";
	/**
	 * Kept as an int in the store. The file header holds points as text, which the editor parses
	 * with Integer.parseInt.
	 */
	private final static int DEFAULT_POINTS=24;

	public AnnoPreferencePage() {
		super(GRID);
		setPreferenceStore(AnnotationPlugin.getDefault().getPreferenceStore());
		setDescription(AnnotationPlugin.getResourceString("AP_DEF_AN_SETTINGS"));
		// Defaults must be in the store before the field editors load their values, so unset
		// preferences show these values.
		initializeDefaults();
	}

	/**
	 * Initializes dialog's field defaults.
	 */
	private void initializeDefaults() {
		IPreferenceStore store = getPreferenceStore();
		setDefaults(store);
	}

	/**
	 * Set the default values in the Preference store.
	 */
	public static void setDefaults(IPreferenceStore store){
		store.setDefault(D_NAME, DEFAULT_NAME);
		store.setDefault(D_EMAIL, DEFAULT_EMAIL);
		store.setDefault(D_POINTS, DEFAULT_POINTS);

		store.setDefault(D_NAME_KEY, D_NAME_KEY_VALUE);
		store.setDefault(D_EMAIL_KEY, D_EMAIL_KEY_VALUE);
		store.setDefault(D_POINTS_KEY, D_POINTS_KEY_VALUE);
	}

	/*
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() {
		// This page edits only name, email and points. The three key preferences get only their
		// defaults here.
		addField(new StringFieldEditor(D_NAME, AnnotationPlugin.getResourceString("AP_NAME"), getFieldEditorParent()));
		addField(new StringFieldEditor(D_EMAIL, AnnotationPlugin.getResourceString("AP_EMAIL"), getFieldEditorParent()));
		// IntegerFieldEditor refuses to store non-integer text.
		addField(new IntegerFieldEditor(D_POINTS, AnnotationPlugin.getResourceString("AP_POINTS"), getFieldEditorParent()));
	}



	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		
	}

}
