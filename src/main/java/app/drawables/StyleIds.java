/*
 * Copies one generated style resource id into a constant with the same name.
 */
package app.drawables;

import com.sytetor.whatsthelyric.R;

/**
 * Holds the id of each style the consent dialog reads, taken from the app's resources.
 */
public final class StyleIds {
    public static final int Dialog = R.style.Dialog;
}
