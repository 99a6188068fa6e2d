package ssw.annotation.annoview;

import org.eclipse.ui.PlatformUI;

import ssw.annotation.AnnotationFileHandler.AnnotationFile;

/**
 * Static helpers that show the AnnotationView from outside the view.
 */
public class AnnotationViewUtils {
    /**
     * Opens an AnnotationView and returns it.
     * 
     * @param file AnnotationFile to show, or null
     * @return AnnotationView
     */
    public static AnnotationView openAnnotationView(AnnotationFile file) {
        try {
            // showView opens the view or brings it to front. The cast relies on this id belonging
            // to AnnotationView.
            AnnotationView view = (AnnotationView) PlatformUI
                .getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().showView("ssw.annotation.annoview.AnnotationView");
            // A null file leaves whatever the view already shows.
            if (file != null) {
                view.setAnnotationFile(file);
            }
            return view;
        } catch (Exception e) {
            // silent part
            return null;
        }
    }

    /**
     * Opens an AnnotationView and returns it. (Dummy call)
     * 
     * @return AnnotationView
     */
    public static AnnotationView openAnnotationView() {
        return openAnnotationView(null);
    }
}
