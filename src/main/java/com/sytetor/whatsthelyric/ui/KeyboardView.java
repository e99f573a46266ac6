/*
 * Runs a 24-key letter keyboard, three rows of eight, for guessing a solution. setSolution fills
 * the letter list, and refreshKeys then shows letter i on key i and applies its selected, used and
 * hidden state. A click on a key disables it, marks its letter selected, reports the letter
 * through the ResultListener and moves focus to the nearest enabled key. markLetterUsed,
 * setReplacedLetter, hideUsedLetters and reorderLetters change the letter state afterwards.
 * SavedState carries the order mode, the hiding flag and the letter list across instance-state
 * saves.
 */
package com.sytetor.whatsthelyric.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.startup.SoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class KeyboardView extends TableLayout {

    /**
     * Keys in grid order, row by row, filled by setupViews; the position in this list is the index
     * that ties a key to an entry in letters.
     */
    private List<SquareTextView> keyViews = new ArrayList<>(24);
    /**
     * Letter state in display order, with one entry per key; refreshKeys indexes keyViews with
     * each position here, so this list must not grow past 24 entries.
     */
    private List<KeyboardLetter> letters = new ArrayList<>(24);
    private ResultListener listener = null;
    /**
     * Records which ordering was applied last, so reorderLetters can switch to the other one and
     * setSolution can keep the current one.
     */
    private boolean sortedAlphabetically = true;
    private boolean hidingUsed = false;

    private OnClickListener keyClickListener = v -> {

        // The key must be one of this keyboard's own keys, because its position in keyViews
        // selects the letter; that lookup also needs setSolution to have filled letters first.
        if(v instanceof SquareTextView && keyViews.contains(v))
        {
            SquareTextView k = (SquareTextView)v;
            int index = keyViews.indexOf(k);
            SoundManager.play(getContext(), R.raw.click);
            k.setEnabled(false);
            k.setFocusable(true);
            letters.get(index).setSelected(true);

            notifyLetterClicked(k.getText().toString());

            // Focus moves forward to the next enabled key first, and goes backward only if none is
            // found. For example, a click on key 7 with key 8 enabled moves focus to key 8, the
            // first key of the next row.
            boolean set = false;
            for(int i=index + 1; i<letters.size(); i++)
            {
                SquareTextView view = keyViews.get(i);
                if(view.isEnabled())
                {
                    view.requestFocus();
                    set = true;
                    break;
                }
            }

            if(!set)
            {
                for(int i=index - 1; i>=0; i--)
                {
                    SquareTextView view = keyViews.get(i);
                    if(view.isEnabled())
                    {
                        view.requestFocus();
                        break;
                    }
                }
            }
        }
    };

    public KeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupViews();
    }

    private void setupViews()
    {
        // Inflating with this view as the root attaches the keyboard layout as a child, so the
        // findViewById calls below can find the keys.
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)getContext().getSystemService(inflater);
        LinearLayout l = (LinearLayout)li.inflate(R.layout.keyboard_view, this);

        HalfHeightImageButton button = l.findViewById(R.id.refreshButton);
        // Fixed, distinct ids let the focus-next rules below refer to each view.
        button.setId(8192);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(v -> {

            SoundManager.play(getContext(), R.raw.click);
            notifyActionClicked();
        });
        // Left and right focus moves stop on the button, so focus does not leave it sideways.
        button.setNextFocusLeftId(button.getId());
        button.setNextFocusRightId(button.getId());

        SquareTextView[][] tv = new SquareTextView[][]{
                {
                        findViewById(R.id.kv00), findViewById(R.id.kv01),
                        findViewById(R.id.kv02), findViewById(R.id.kv03),
                        findViewById(R.id.kv04), findViewById(R.id.kv05),
                        findViewById(R.id.kv06), findViewById(R.id.kv07)
                },
                {
                        findViewById(R.id.kv10), findViewById(R.id.kv11),
                        findViewById(R.id.kv12), findViewById(R.id.kv13),
                        findViewById(R.id.kv14), findViewById(R.id.kv15),
                        findViewById(R.id.kv16), findViewById(R.id.kv17)
                },
                {
                        findViewById(R.id.kv20), findViewById(R.id.kv21),
                        findViewById(R.id.kv22), findViewById(R.id.kv23),
                        findViewById(R.id.kv24), findViewById(R.id.kv25),
                        findViewById(R.id.kv26), findViewById(R.id.kv27)
                }
        };

        for(int j=0; j<3; j++)
        {
            for(int i=0; i<8; i++)
            {
                SquareTextView v = tv[j][i];
                // Gives each key an id from 12288 plus its grid position; for example, row 1,
                // column 3 gets 12288 + 11 = 12299.
                v.setId(j * 8 + i + 12288);
                v.setOnClickListener(keyClickListener);
                // The last key of each row points right-focus at itself, so focus stops at the
                // right edge instead of jumping elsewhere.
                if(i == 7)
                    v.setNextFocusRightId(v.getId());
                keyViews.add(v);

            }
        }

        tv[0][0].requestFocus();
    }

    private void notifyActionClicked()
    {
        if(listener != null)
            listener.onAccept();
    }

    private void notifyLetterClicked(String c)
    {
        if(listener != null)
            listener.onResult(c);
    }

    private void sortLetters(List<KeyboardLetter> list)
    {
        sortedAlphabetically = true;
        Collections.sort(list, (o1, o2) -> o1.getLetter().compareTo(o2.getLetter()));
    }

    private void shuffleLetters(List<KeyboardLetter> list)
    {
        sortedAlphabetically = false;
        Collections.shuffle(list);
    }

    private void refreshKeys()
    {
        // Runs once for each letter, so with an empty list it changes nothing.
        for(int i=0; i<letters.size(); i++)
        {
            TextView tv = keyViews.get(i);
            KeyboardLetter l = letters.get(i);
            tv.setText(l.getLetter());
            if(l.isSelected())
            {
                tv.setEnabled(false);
                tv.setFocusable(false);
            }
            else
            {
                tv.setEnabled(true);
                tv.setFocusable(true);
            }

            // This check comes after the selection check, so a used letter stays disabled and also
            // becomes invisible, whatever its selected state.
            if(hidingUsed && l.isUsed())
            {
                tv.setEnabled(false);
                tv.setVisibility(View.INVISIBLE);
            }
            else
                tv.setVisibility(View.VISIBLE);

        }
    }

    public boolean isHidingUsed() {
        return hidingUsed;
    }

    /**
     * Returns the letters in their current display order, so the result changes after
     * reorderLetters.
     */
    public String[] getLetters()
    {
        String ret[] = new String[letters.size()];
        for(int i=0; i<letters.size(); i++)
        {
            ret[i] = letters.get(i).getLetter();
        }

        return ret;
    }

    public void hideUsedLetters()
    {
        hidingUsed = true;
        // Clears the selection of active letters before the refresh, so their keys become
        // clickable again while used ones are hidden.
        for(KeyboardLetter l : letters)
        {
            if(l.isActive())
                l.setSelected(false);
        }

        refreshKeys();
    }

    /**
     * Consumes at most one key, the first active, unused one matching letter, even when the
     * keyboard holds duplicates.
     */
    public void markLetterUsed(String letter)
    {
        for(KeyboardLetter l : letters)
        {
            if(l.isActive() && l.getLetter().equals(letter) && !l.isUsed())
            {
                l.setSelected(true);
                l.setUsed(true);
                break;
            }
        }

        // Clears the selection on every active letter. The consumed one is no longer active, so it
        // stays selected and its key stays disabled.
        for(KeyboardLetter l : letters)
        {
            if(l.isActive())
                l.setSelected(false);
        }

        refreshKeys();
    }

    public void reorderLetters()
    {
        // Switches between shuffled and alphabetical order on each call. The state flags belong to
        // the letter objects, so refreshKeys reapplies them at the keys' new positions.
        if(sortedAlphabetically)
        {
            shuffleLetters(letters);
        }
        else
        {
            sortLetters(letters);
        }

        refreshKeys();

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.reorder);
        for(SquareTextView view : keyViews)
        {
            // Only visible keys are animated; keys hidden as used stay still.
            if(view.getVisibility() == VISIBLE)
                view.startAnimation(animation);
        }
    }

    // Saving and restoring state

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Any other state type is passed to the superclass unchanged, and the letter state stays
        // as it is.
        if(!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        sortedAlphabetically = ss.sorted;
        hidingUsed = ss.hideUsed;
        // The restored list replaces the current one, and refreshKeys then reapplies its state to
        // the keys.
        letters = ss.letters;

        refreshKeys();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState ss = new SavedState(parcelable);

        ss.sorted = sortedAlphabetically;
        ss.hideUsed = hidingUsed;
        ss.letters = letters;

        return ss;
    }

    public void setOnKeyboardKeyEventListener(ResultListener listener)
    {
        this.listener = listener;
    }

    public void setReplacedLetter(String replacedLetter)
    {
        // Only the first letter that is selected, active and equal to replacedLetter is released.
        // Its key is enabled directly, without a full refresh.
        for(int i=0; i<letters.size(); i++)
        {
            KeyboardLetter k = letters.get(i);

            if(!k.isSelected() || !k.isActive())
                continue;

            if(k.getLetter().equals(replacedLetter))
            {
                k.setSelected(false);
                keyViews.get(i).setEnabled(true);
                break;
            }
        }
    }

    public void setSolution(String sol)
    {
        // A null solution is logged and ignored, so the previous letters stay in place.
        if(sol == null)
        {
            Log.w("WhatLyric", "setSolution, solution is null.");
            return;
        }

        letters.clear();
        hidingUsed = false;

        // Put in the real letters
        char chars[] = sol.toCharArray();
        for(char c : chars)
        {
            // Only cased letters are kept, and digits, spaces and punctuation are dropped. For
            // example, "Hey you!" gives H, e, y, y, o, u, which is 6 letters plus 18 random ones.
            if(Character.isLowerCase(c) || Character.isUpperCase(c))
            {
                String s = String.valueOf(c);
                letters.add(new KeyboardLetter(s, false));
            }
        }

        // Fill in filler
        long time = System.nanoTime();
        Random r = new Random(time);
        while(letters.size() < 24)
        {
            // Draws a code from 65 to 90, which is 'A' to 'Z', so the random letters are always
            // uppercase.
            int rand = r.nextInt(26) + 65;
            String s = String.valueOf((char)rand);
            letters.add(new KeyboardLetter(s, true));
        }

        // A new solution keeps the ordering mode that is in force. String comparison places every
        // uppercase letter before any lowercase one.
        if(sortedAlphabetically)
            sortLetters(letters);
        else
            shuffleLetters(letters);

        refreshKeys();
    }

    private static class SavedState extends BaseSavedState
    {
        boolean sorted;
        boolean hideUsed;
        List<KeyboardLetter> letters = new ArrayList<>(24);

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);

            // The booleans are written as ints, and the constructor that takes a Parcel must read
            // the fields in this same order.
            out.writeInt(sorted ? 1 : 0);
            out.writeInt(hideUsed ? 1 : 0);
            out.writeTypedList(letters);
        }

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            sorted = (in.readInt() == 1);
            hideUsed = (in.readInt() == 1);
            in.readTypedList(letters, KeyboardLetter.CREATOR);
        }
    }
}
