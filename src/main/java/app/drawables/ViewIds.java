/*
 * Copies ten generated view ids into constants with the same names. The dialog's code can then
 * look up its text views, scroll container, buttons and divider without the app's own R class.
 */
package app.drawables;

import com.sytetor.whatsthelyric.R;

/**
 * Holds the id of each view the consent dialog reads, taken from the app's resources.
 */
public final class ViewIds {
    public static final int textViewGDPR_explanation = R.id.textViewGDPR_explanation;
    public static final int gdprScrollViewLinearLayout = R.id.gdprScrollViewLinearLayout;
    public static final int buttonDone = R.id.buttonDone;
    public static final int textViewCardTitle = R.id.textViewCardTitle;
    public static final int textViewCardExplanation = R.id.textViewCardExplanation;
    public static final int textViewCardOptional = R.id.textViewCardOptional;
    public static final int buttonAcceptCard = R.id.buttonAcceptCard;
    public static final int buttonDeclineCard = R.id.buttonDeclineCard;
    public static final int imageButtonCollapseCardView = R.id.imageButtonCollapseCardView;
    public static final int divider = R.id.divider;
}
