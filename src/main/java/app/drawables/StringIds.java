/*
 * Copies two generated string resource ids into constants with the same names, for use within this
 * package.
 */
package app.drawables;

import com.sytetor.whatsthelyric.R;

/**
 * Holds the id of each string the consent dialog reads, taken from the app's resources.
 */
public final class StringIds {
    public static final int gdpr_consent_title = R.string.gdpr_consent_title;
    public static final int gdpr_consent_overview = R.string.gdpr_consent_overview;
}
