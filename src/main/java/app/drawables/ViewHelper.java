/*
 * Static helpers that set view visibility and alpha, and run 200 ms alpha animations whose end
 * action runs the caller's follow-up.
 */
package app.drawables;

import android.content.res.Resources;
import android.view.View;

/**
 * Shows, hides and fades the views of the consent dialog. A fade runs its follow-up when it ends.
 */
class ViewHelper {

    private static final long FADE_MILLIS = 200;

    static void show(View view) {
        // Alpha is reset here because fadeOut leaves a view at alpha 0, so without this a view
        // shown after a fade-out would be visible but fully transparent.
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    static void fadeIn(final View view, final Runnable then) {
        // Starts from transparent, so the fade covers the whole range even if the view was already
        // showing.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_MILLIS).withEndAction(then);
    }

    /**
     * The view is hidden once it has faded out, then the follow-up runs.
     */
    static void fadeOut(final View view, final Runnable then) {
        view.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(() -> {
            hide(view);
            if (then != null) {
                then.run();
            }
        });
    }

    static int dpToPx(int dp) {
        // Uses the system display density, rounded to the nearest pixel. For example, 8 dp at
        // density 2.0 gives 16 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
