package ssw.annotation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import ssw.annotation.Preferences.AnnoPreferencePage;

/**
 * The main plugin class to be used in the desktop.
 */
public class AnnotationPlugin extends AbstractUIPlugin {
	/**
	 * Constant defining the images: IMG_REVIEWED Images.
	 */
	public static final int IMG_REVIEWED = 0;
	/**
	 * Constant defining the images: IMG_NOTREVIEWED Images.
	 */
	public static final int IMG_NOTREVIEWED = 1;
	/**
	 * Constant defining the images: IMG_NOTREVIEWEDPLUS Images.
	 */
	public static final int IMG_NOTREVIEWEDPLUS = 2;
	/**
	 * Constant defining the images: IMG_EDIT Image.
	 */
	public static final int IMG_EDIT = 3;
	/**
	 * Constant defining the images: IMG_DEL Image.
	 */
	public static final int IMG_DEL = 4;
	/**
	 * Constant defining the images: IMG_ANNO Image.
	 */
	public static final int IMG_ANNO = 5;
	/**
	 * Constant defining the images: IMG_SHOW Image.
	 */
	public static final int IMG_SHOW = 6;

	//Contains the names of all graphic files, indexed by the IMG_ constants.
	private String[] imageNames = {
			"icons/reviewed.gif",
			"icons/notreviewed.gif",
			"icons/notreviewedplus.gif",
			"icons/edit.gif",
			"icons/delete.gif",
			"icons/annotation.gif",
			"icons/showSource.gif",
		};
	/**
	 * The ID of the plugin, used to load its images
	 */
	public static final String PluginID ="ssw.annotation.Annotations";
	/**
	 * The name of the ResourceBundle where the resources needet are saved
	 */
	public static final String ResourceID = "ssw.annotation.AnnotationResources.Annotation";
	
	//The shared instance.
	private static AnnotationPlugin plugin;

	/**
	 * Stays null when the bundle named by ResourceID cannot be loaded. getResourceString then
	 * returns keys unchanged.
	 */
	private ResourceBundle resourceBundle = null;

	/**
	 * The constructor.
	 */
	public AnnotationPlugin() {
		// The shared instance is set here, so getDefault returns null until the platform has
		// constructed the plugin.
		plugin = this;
		try {
			this.resourceBundle = ResourceBundle.getBundle(ResourceID);
		} catch (MissingResourceException x) {
			this.resourceBundle = null;
		}
	}

	/**
	 * Starts the annotation Plugin
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Registers the preference defaults every time the plugin starts.
		AnnoPreferencePage.setDefaults(getPreferenceStore());
	}

	/**
	 * Stops the annotation Plugin
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * @return the shared instance (plugin)
	 */
	public static AnnotationPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns a message from the AnnotationResources.Annotation ResourceBundle
	 * @param key the key to which the ressourcebundle should search
	 * @return string for key or key if not found
	 */
	public static String getResourceString(String key) {
		// Depends on getDefault, so this must not be called before the plugin instance exists.
		ResourceBundle bundle = AnnotationPlugin.getDefault().getResourceBundle();
		try {
			// A missing bundle and a missing key both fall back to the key itself.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}
	
	/**
	 * Returns the Image specified by the index
	 * @param index index of the image to return. (IMG_..)
	 * @return the Image
	 */
	public Image getImage(int index){
		ImageDescriptor descriptor = getImageDescriptor(index);
		// Returns null for an index past the table. Each call creates a new SWT Image, which the
		// caller has to dispose.
		if(descriptor == null) return null;
		return descriptor.createImage();
	}
	
	/**
	 * Returns the ImageDescriptor specified by the index
	 * @param index index of the image Descriptor to return. (IMG_..)
	 * @return the Image
	 */
	public ImageDescriptor getImageDescriptor(int index){
		// The IMG_ constants are positions in imageNames, so a new image needs an entry there in
		// the same order as its constant.
		if(index < imageNames.length)
			return imageDescriptorFromPlugin(PluginID,imageNames[index]);
		return null;
	}
	
	/**
	 * Returns the plugin's resource bundle,
	 * @return the resource bundle, may be <code>null</code> if non found
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
}
