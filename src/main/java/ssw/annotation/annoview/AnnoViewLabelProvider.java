package ssw.annotation.annoview;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import ssw.annotation.AnnotationFileHandler.AnnoObject;
import ssw.annotation.AnnotationPlugin;

/**
 * Class for the content of the AnnotationView.
 */
public class AnnoViewLabelProvider extends LabelProvider implements
    ITableLabelProvider {
    /** String for blank columns. */
    private static final String BLANK = " ";

    /** Default string. */
    private String DEFAULT;

    /** System dependend line separator. */
    private String LINESEP = System.getProperty("line.separator");

    /** Not reviewed icon. */
    private Image notReviewed;

    /** icon for not reviewed with points. */
    private Image notReviewedPlus;

    /** Reviewed icon. */
    private Image reviewed = AnnotationPlugin.getDefault().getImage(AnnotationPlugin.IMG_REVIEWED);

    /**
     * Constructor initializes the images.
     */
    public AnnoViewLabelProvider() {
        notReviewed = AnnotationPlugin.getDefault().getImage(AnnotationPlugin.IMG_NOTREVIEWED);
        notReviewedPlus = AnnotationPlugin.getDefault().getImage(AnnotationPlugin.IMG_NOTREVIEWEDPLUS);
        // Returned for any column index other than 0 to 3.
        DEFAULT = AnnotationPlugin.getResourceString("AV_LP_DEFAULT");
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnText(Object obj, int index) {
        switch (index) {
        case 0: // state
            return BLANK;
        case 1: // description
            // Line breaks become spaces so a multi-line description stays on one table row. The
            // separator is used as a regular expression, and only the platform separator is
            // replaced.
            String desc = ((AnnoObject) obj).getDescription();
            desc = desc.replaceAll(LINESEP, " ");
            return desc;
        case 2: // points
            return String.valueOf(((AnnoObject) obj).getPoints());
        case 3: // filename
            return ((AnnoObject) obj).getFile();
        default:
            return DEFAULT;
        }
    }

    /**
     * {@inheritDoc} Only for the first row an image is provided (state).
     */
    public Image getColumnImage(Object obj, int index) {
        switch (index) {
        case 0:
            // state image
            AnnoObject annobj = (AnnoObject) obj;
            // Only column 0 casts obj. Other columns return null without touching it.
            return getImage(annobj.isChecked(), annobj.getPoints());
        default:
            // no image
            return null;
        }
    }

    /**
     * Returns the right image for the given parameters.
     * 
     * @param checked reviewed flag
     * @param points Points
     * @return image
     */
    public Image getImage(boolean checked, int points) {
        // Reviewed takes precedence over points. A checked item with 5 points shows the reviewed
        // icon. An unchecked item with 5 points gets notReviewedPlus, and one with 0 or fewer gets
        // notReviewed.
        if (checked) {
            return reviewed;
        } else {
            if (points > 0) {
                return notReviewedPlus;
            } else {
                return notReviewed;
            }
        }
    }

}
