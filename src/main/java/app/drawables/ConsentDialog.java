package app.drawables;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Displays a Dialog asking if the user consents to certain app permissions
 * annotated by Consent Cards
 */
public class ConsentDialog extends DialogFragment {
    /**
     * Built from cardList in onCreateDialog. Indices follow the order of addCard calls, and saved
     * state relies on that order.
     */
    private ConsentCard[] cards;
    private int cardCount = 0;
    private Button doneButton;
    private Activity activity;
    private boolean finished = false;
    private Runnable dismissCallback;
    /**
     * Done appears when this set reaches cardCount. Permission keys must be distinct: two cards
     * sharing a key count once, so Done never appears.
     */
    private HashSet<String> answeredKeys;
    private ArrayList<ConsentCard> cardList = new ArrayList();

    public ConsentDialog() {
    }

    /**
     * Updates the state of a Consent Card based on a user's response
     *
     * @param card The consent card to re-render
     */
    private void recordAnswer(ConsentCard card) {
        // Answering the same card again does not raise the count, because the set ignores the
        // duplicate key.
        answeredKeys.add(card.permissionKey);

        // Consent is persisted on every answer, not when Done is pressed. The stored value comes
        // from Accept's selection, so markAccepted or markDeclined must run first.
        GdprManager.setConsent(card.permissionKey, card.acceptButton.isSelected());

        if (answeredKeys.size() == cardCount) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setSelected(true);
            doneButton.requestFocus();
        }

        // Any answer, accept or decline, turns the card green and marks it answered.
        card.cardView.setCardBackgroundColor(activity.getResources().getColor(ColorIds.very_light_green));
        card.answered = true;
    }

    /**
     * Opens the first unanswered card with Accept focused. When every card is answered, nothing
     * changes.
     */
    private void expandNextCard() {
        for (int i = 0; i < cardCount; i++) {
            if (!cards[i].answered) {
                cards[i].expand(true);
                break;
            }
        }
    }

    /**
     * @param simpleArray Array restored from the saved state, may be null
     * @return `new boolean[cardCount]` when simpleArray is null, otherwise, `simpleArray`
     */
    private boolean[] nonNullArray(boolean[] simpleArray) {
        // A missing array restores as all false, meaning unanswered and not collapsed.
        return simpleArray == null ? new boolean[cardCount] : simpleArray;
    }

    /**
     * Runs after every card is bound, since recordAnswer uses card views and doneButton. Saved
     * arrays are indexed by card position and must hold at least cardCount entries.
     */
    private void restoreState(Bundle savedInstanceState) {

        boolean[] isCollapsed = nonNullArray(savedInstanceState.getBooleanArray("collapsed"));
        boolean[] isAccepted = nonNullArray(savedInstanceState.getBooleanArray("accepted"));
        boolean[] isDeclined = nonNullArray(savedInstanceState.getBooleanArray("declined"));

        for (int i = 0; i < cardCount; i++) {
            if (isAccepted[i]) {
                cards[i].markAccepted();
                recordAnswer(cards[i]);
                cards[i].answered = true;
            } else if (isDeclined[i]) {
                cards[i].markDeclined();
                recordAnswer(cards[i]);
                cards[i].answered = true;
            }

            // Uses the same showDetails then showDefaultState pair as bindViews, so every view
            // ends in a known visibility.
            if (isCollapsed[i]) {
                cards[i].showDetails();
                cards[i].showDefaultState();
            } else {
                cards[i].showDetails();
            }

        }
    }

    /**
     * Provides special sizing and placement rules so that the Consent Dialog can work well
     * in portrait and landscape modes on phones and tablets
     *
     * @param dialog The dialog whose window is sized
     */
    private void sizeWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        // The decor view measures 0 before its first layout, which makes both sizes MATCH_PARENT.
        // The global layout listener resizes the window later.
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();

        // Caps swap with orientation. Example: a 1000 x 500 dp landscape window gets caps of 800
        // and 600 dp, so width is 800 dp and height is MATCH_PARENT.
        int maxWidth = width > height ? ViewHelper.dpToPx(800) : ViewHelper.dpToPx(600);
        int maxHeight = width > height ? ViewHelper.dpToPx(600) : ViewHelper.dpToPx(800);

        window.setLayout(width > maxWidth ? maxWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                height > maxHeight ? maxHeight - getNavigationBarHeight() : ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Adds a new card definition to the dialog
     *
     * @param card 4 String array where [title, explanation, optional text, permission key]
     * @return this {@link ConsentDialog}
     */
    @SuppressWarnings("UnusedReturnValue")
    public ConsentDialog addCard(String[] card) {

        // Any array that is not exactly four entries is rejected before a card is created.
        if (card.length != 4) {
            throw new ArrayIndexOutOfBoundsException("Card length must be 4");
        }
        String title = card[0];
        String explanation = card[1];
        String optionalText = card[2];
        String permissionKey = card[3];

        // Only the first card added is flagged to take Accept focus when it is bound.
        cardList.add(new ConsentCard(title, explanation, optionalText, permissionKey, cardList.size() == 0));
        cardCount++;

        return this;
    }

    /**
     * Determines the height of the navigation bar, if present
     *
     * @return Height of the navigation bar when present, otherwise 0.
     */
    public int getNavigationBarHeight() {
        int height = 0;
        int id;

        try {
            if (getActivity() != null) {
                Resources resources = getResources();
                // Looks up the platform dimension by name. A missing resource or any exception
                // yields 0.
                id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    height = resources.getDimensionPixelSize(id);
                }
            }
        } catch (Exception exception) {
            height = 0;
        }

        return height;
    }

    public ConsentDialog setOnDoneListener(Runnable doneCallback) {
        dismissCallback = doneCallback;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @SuppressLint({"ClickableViewAccessibility", "StringFormatInvalid"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Retaining the instance keeps cardList, cardCount and the done callback across activity
        // recreation. Card views are rebuilt below.
        setRetainInstance(true);
        // Not cancelable, so Done is the only way out.
        setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Dialog dialog;

        cards = cardList.toArray(new ConsentCard[cardList.size()]);
        answeredKeys = new HashSet<>();

        dialog = new Dialog(activity, StyleIds.Dialog);
        final String appName = getString(activity.getApplicationInfo().labelRes);
        dialog.setTitle(getString(StringIds.gdpr_consent_title, appName));
        dialog.setContentView(LayoutIds.gdpr_dialog);
        dialog.setCancelable(false);

        //Multiline dialog title for small screens
        TextView title = dialog.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        sizeWindow(dialog);
        // Re-sizes the window on every layout pass of the activity, for example after rotation,
        // until Done takes the listener off.
        final ViewTreeObserver.OnGlobalLayoutListener resizer = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sizeWindow(dialog);
            }
        };
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(resizer);

        final TextView explanationTextView = dialog.findViewById(ViewIds.textViewGDPR_explanation);
        explanationTextView.setClickable(true);
        explanationTextView.setMovementMethod(LinkMovementMethod.getInstance());
        explanationTextView.setText(Html.fromHtml(activity.getString(StringIds.gdpr_consent_overview)));

        doneButton = dialog.findViewById(ViewIds.buttonDone);

        // Done stays hidden until all cards are answered. With no cards it is visible right away.
        if (cardCount != 0) {
            doneButton.setVisibility(View.GONE);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GdprManager.setShowDialog(false);
                // Must be set before dismiss(), or onDismiss swallows the dismissal. Pending
                // consent callbacks run before the client's done callback.
                finished = true;
                getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(resizer);
                dialog.dismiss();
                GdprManager.releasePendingCallbacks();
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
            }
        });

        LinearLayout cardLayout = dialog.findViewById(ViewIds.gdprScrollViewLinearLayout);

        for (final ConsentCard card : cards) {

            CardView cardView = new CardView(activity);
            cardView.setCardBackgroundColor(getResources().getColor(ColorIds.off_white));
            cardView.setCardElevation(9);
            cardView.setUseCompatPadding(true);

            inflater.inflate(LayoutIds.gdpr_consent_card, cardView);
            // Binding fills the view fields that the listeners below attach to.
            card.bindViews(cardView);

            View.OnClickListener toggleCollapse = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    card.toggle();
                }
            };

            card.collapseButton.setOnClickListener(toggleCollapse);
            card.cardTitleView.setOnClickListener(toggleCollapse);

            card.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    card.markAccepted();
                    card.collapse();
                    recordAnswer(card);
                    expandNextCard();
                }
            });

            card.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    card.markDeclined();
                    card.collapse();
                    recordAnswer(card);
                    expandNextCard();
                }
            });

            cardLayout.addView(cardView);

        }

        //Little bit of spacing at bottom
        Space space = new Space(activity);
        space.setMinimumWidth(10);
        space.setMinimumHeight(10);
        cardLayout.addView(space);

        //If recreating the activity, sync the UI with current responses etc.
        if (savedInstanceState != null) {
            // Runs only after every card is bound and added, because restoring reads and changes
            // card views.
            restoreState(savedInstanceState);
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissals other than through Done skip super.onDismiss, so the fragment is not removed.
        if (finished) {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stored in card index order, matching what restoreState reads back.
        boolean[] isCollapsed = new boolean[cardCount];
        boolean[] isAccepted = new boolean[cardCount];
        boolean[] isDeclined = new boolean[cardCount];

        for (int i = 0; i < cardCount; i++) {
            isCollapsed[i] = cards[i].collapsed;
            isAccepted[i] = cards[i].acceptButton.isSelected();
            isDeclined[i] = cards[i].declineButton.isSelected();
        }

        state.putBooleanArray("collapsed", isCollapsed);
        state.putBooleanArray("accepted", isAccepted);
        state.putBooleanArray("declined", isDeclined);

        super.onSaveInstanceState(state);
    }


}
