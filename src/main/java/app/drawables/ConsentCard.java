/*
 * Holds the text and views of one consent card and moves it between a collapsed look (title only,
 * plus the optional note when decline is selected) and an expanded look (explanation, accept and
 * decline buttons, divider). bindViews must run before any method that touches views, because it
 * looks up every view field. collapse and expand animate through chained fade callbacks, while
 * showDefaultState and showDetails set visibility at once. The owning dialog reads the collapsed
 * and answered fields and the buttons' selected states to save, restore and record answers.
 */
package app.drawables;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * Manages the interactivity and visual state of each GDPR Consent Dialog card
 */
class ConsentCard {
    private final String titleText;
    private final String explanationText;
    final String optionalText;
    final String permissionKey;
    /**
     * Set true by the dialog once either answer is recorded, accept or decline.
     */
    boolean answered;
    /**
     * True while the explanation is hidden. collapse() sets it true and expand() sets it false,
     * and toggle() branches on it.
     */
    boolean collapsed = true;
    ImageView collapseButton;
    TextView cardTitleView;
    Button acceptButton;
    Button declineButton;
    TextView optionalView;
    private TextView explanationView;
    private View dividerView;
    CardView cardView;
    /**
     * Set only for the first card added; bindViews reads it once and clears it, so a later bind
     * falls back to the collapsed default.
     */
    private boolean focusAcceptOnBind;


    private static final int arrowDownRes = DrawableIds.baseline_arrow_drop_down_black_24;
    private static final int arrowUpRes = DrawableIds.baseline_arrow_drop_up_black_24;

    ConsentCard(String title, String explanation, String optional, String key, boolean focusAccept) {

        titleText = title;
        explanationText = explanation;
        optionalText = optional;
        permissionKey = key;
        focusAcceptOnBind = focusAccept;
        answered = false;

    }

    private void setCollapseIcon(int id) {
        collapseButton.setImageResource(id);
    }

    private void bindText() {

        cardTitleView.setText(titleText);
        explanationView.setText(explanationText);
        optionalView.setText(optionalText);

        // optionalText must not be null, or isEmpty throws; empty text keeps the view hidden.
        if (optionalText.isEmpty()) {
            ViewHelper.hide(optionalView);
        } else {
            ViewHelper.show(optionalView);
        }
    }

    void markAccepted() {
        acceptButton.setSelected(true);
        declineButton.setSelected(false);
        // Selection is exclusive, and the selected button is what the dialog records as this
        // card's answer.
        acceptButton.clearFocus();
    }

    /**
     * Explanation fades out first; its end callback then fades the buttons, and the decline fade's
     * end decides the optional note. The icon and flag change at once, before any fade ends.
     */
    void collapse() {

        collapsed = true;

        final Runnable hideDivider = new Runnable() {
            @Override
            public void run() {
                ViewHelper.hide(dividerView);
            }
        };

        final Runnable fadeOptional = new Runnable() {
            @Override
            public void run() {
                // The note fades in only for a declined card with text; otherwise it fades out.
                if (declineButton.isSelected() && !optionalText.isEmpty()) {
                    ViewHelper.fadeIn(optionalView, null);
                } else {
                    ViewHelper.fadeOut(optionalView, null);
                }
            }
        };

        Runnable fadeMainViews = new Runnable() {
            @Override
            public void run() {

                // Answered cards keep their buttons and divider visible and skip straight to the
                // optional note step.
                if (!answered) {

                    acceptButton.clearFocus();
                    declineButton.clearFocus();

                    ViewHelper.fadeOut(acceptButton, null);
                    ViewHelper.fadeOut(declineButton, fadeOptional);

                    // A Handler built with no looper binds to the calling thread's looper, so
                    // collapse must run on a looper thread.
                    new Handler().postDelayed(hideDivider, 200);
                } else {
                    fadeOptional.run();
                }
            }
        };

        ViewHelper.fadeOut(explanationView, fadeMainViews);

        setCollapseIcon(arrowUpRes);
    }

    /**
     * The divider appears at once, then explanation, buttons and the optional note fade in as a
     * chain, each step starting when the one before ends.
     */
    void expand(final boolean focusAccept) {

        collapsed = false;

        ViewHelper.show(dividerView);

        Runnable fadeButtons = new Runnable() {
            @Override
            public void run() {

                ViewHelper.fadeIn(acceptButton, null);
                ViewHelper.fadeIn(declineButton, new Runnable() {
                    @Override
                    public void run() {
                        // Focus moves to accept only after the decline fade ends, so it lands on a
                        // visible button.
                        if (focusAccept) {
                            acceptButton.getParent().requestChildFocus(acceptButton, acceptButton);
                            acceptButton.requestFocus();
                        }

                        // Unlike collapse, the note is shown whenever it has text, whatever the
                        // selection.
                        if (!optionalText.isEmpty()) {
                            ViewHelper.fadeIn(optionalView, null);
                        }
                    }
                });
            }
        };

        ViewHelper.fadeIn(explanationView, fadeButtons);

        setCollapseIcon(arrowDownRes);
    }

    /**
     * Puts the Consent Card into its collapsed default state
     */
    void showDefaultState() {

        // Unlike collapse(), this applies visibility at once with no animation. Answered cards keep
        // their buttons and divider.
        collapsed = true;

        ViewHelper.hide(explanationView);

        if (!answered) {
            ViewHelper.hide(acceptButton);
            ViewHelper.hide(declineButton);
            ViewHelper.hide(dividerView);
        }

        if (declineButton.isSelected() && !optionalText.isEmpty()) {
            ViewHelper.show(optionalView);
        } else {
            ViewHelper.hide(optionalView);
        }

        setCollapseIcon(arrowUpRes);
    }

    void markDeclined() {
        declineButton.setSelected(true);
        acceptButton.setSelected(false);
        declineButton.clearFocus();
    }

    /**
     * Shows every view with no animation; an empty optional note stays as it was, hidden by
     * bindText.
     */
    void showDetails() {
        collapsed = false;
        ViewHelper.show(explanationView);
        if (!optionalText.isEmpty()) {
            ViewHelper.show(optionalView);
        }
        ViewHelper.show(acceptButton);
        ViewHelper.show(declineButton);
        ViewHelper.show(dividerView);

        setCollapseIcon(arrowDownRes);
    }

    void bindViews(CardView v) {

        cardView = v;

        cardTitleView = v.findViewById(ViewIds.textViewCardTitle);
        explanationView = v.findViewById(ViewIds.textViewCardExplanation);
        optionalView = v.findViewById(ViewIds.textViewCardOptional);
        acceptButton = v.findViewById(ViewIds.buttonAcceptCard);
        declineButton = v.findViewById(ViewIds.buttonDeclineCard);
        collapseButton = v.findViewById(ViewIds.imageButtonCollapseCardView);
        dividerView = v.findViewById(ViewIds.divider);

        // Focus switches the title between bold italic and bold, keeping its current family.
        cardTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    cardTitleView.setTypeface(cardTitleView.getTypeface(), Typeface.BOLD_ITALIC);
                } else {
                    cardTitleView.setTypeface(cardTitleView.getTypeface(), Typeface.BOLD);
                }
            }
        });

        bindText();

        // Only the first card opens expanded with accept focused; each other card is shown in full
        // and then collapsed, so every view ends in a set visibility.
        if (focusAcceptOnBind) {
            acceptButton.getParent().requestChildFocus(acceptButton, acceptButton);
            acceptButton.requestFocus();
            focusAcceptOnBind = false;
            showDetails();
        } else {
            showDetails();
            showDefaultState();
        }
    }

    void toggle() {
        if (collapsed) {
            // Passing false means tapping a title never moves focus to accept.
            expand(false);
        } else {
            collapse();
        }
    }


}
