/*
 * Copies two generated colour resource ids into constants with the same names, for use within this
 * package.
 */
package app.drawables;

import com.sytetor.whatsthelyric.R;

/**
 * Holds the id of each colour the consent dialog reads, taken from the app's resources.
 */
public final class ColorIds {
    public static final int off_white = R.color.off_white;
    public static final int very_light_green = R.color.very_light_green;
}
