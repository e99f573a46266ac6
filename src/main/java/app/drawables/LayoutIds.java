/*
 * Copies two generated layout resource ids into constants with the same names, for use within this
 * package.
 */
package app.drawables;

import com.sytetor.whatsthelyric.R;

/**
 * Holds the id of each layout the consent dialog reads, taken from the app's resources.
 */
public final class LayoutIds {
    public static final int gdpr_dialog = R.layout.gdpr_dialog;
    public static final int gdpr_consent_card = R.layout.gdpr_consent_card;
}
