/*
 * Robolectric tests of KeyboardView's key rules, on a fresh keyboard for each test. Each test sets
 * a solution and drives markLetterUsed, clicks, setReplacedLetter or hideUsedLetters. It then
 * reads the 24 key views back by id through helpers that check enabled state, visibility and text.
 */
package com.sytetor.whatsthelyric.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The keyboard's rules for its filler keys, the keys a revealed letter takes and the keys a letter
 * taken back from the solution frees.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRulesTest {
    private final KeyboardView keyboard = new KeyboardView(RuntimeEnvironment.getApplication(), null);

    @Test
    public void answerIsPaddedToTwentyFourKeysWhoseFillersTheRemoveHintHidesExactly() {
        keyboard.setSolution("PAPER WHALE PARADE");
        // The 16 letters of the answer plus 8 fillers make up the 24 keys.
        assertEquals(24, keyboard.getLetters().length);
        keyboard.hideUsedLetters();
        // After hiding, only the 16 answer letters stay visible; sorting both sides ignores where
        // each key sits.
        assertEquals(sorted("PAPERWHALEPARADE"), sorted(shownLetters()));
    }

    @Test
    public void aRevealedLetterTakesOneKeyOfTheAnswerNeverAFiller() {
        // Shuffled from here on, so a filler may come before the answer's key of the same letter.
        keyboard.reorderLetters();
        // Repeated so that several shuffled layouts are tried, not just one.
        for (int trial = 0; trial < 20; trial++) {
            keyboard.setSolution("THE QUICK BROWN FOX");
            keyboard.markLetterUsed("O");
            // The answer has two O keys, and using one of them leaves 24 - 1 = 23 keys enabled.
            assertEquals(23, enabledKeys());
            // These fifteen letters, the second O among them, use up the other 15 answer keys, so
            // hiding leaves no key shown.
            for (char letter : "THEQUICKBRWNFOX".toCharArray()) {
                keyboard.markLetterUsed(String.valueOf(letter));
            }
            keyboard.hideUsedLetters();
            assertEquals("", shownLetters());
        }
    }

    @Test
    public void aLetterTakenBackFreesTheTypedKeyButNotARevealedOne() {
        keyboard.setSolution("NEON");
        // Captured before markLetterUsed, since the last assertion expects the reveal to disable
        // this very key.
        TextView revealed = firstEnabledKey("N");
        keyboard.markLetterUsed("N");
        TextView typed = firstEnabledKey("N");
        // Typing the remaining N disables its key.
        typed.performClick();
        assertFalse(typed.isEnabled());

        keyboard.setReplacedLetter("N");
        assertTrue(typed.isEnabled());
        assertFalse(revealed.isEnabled());
    }

    private TextView key(int index) {
        return keyboard.findViewById(12288 + index);
    }

    private TextView firstEnabledKey(String letter) {
        for (int i = 0; i < 24; i++) {
            if (key(i).isEnabled() && key(i).getText().toString().equals(letter)) {
                return key(i);
            }
        }
        // Fails the test and names the letter when no enabled key shows it.
        throw new AssertionError("no enabled key " + letter);
    }

    private int enabledKeys() {
        int enabled = 0;
        for (int i = 0; i < 24; i++) {
            enabled += key(i).isEnabled() ? 1 : 0;
        }
        return enabled;
    }

    private String shownLetters() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            shown.append(key(i).getVisibility() == View.VISIBLE ? key(i).getText() : "");
        }
        return shown.toString();
    }

    private static String sorted(String letters) {
        char[] chars = letters.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }
}
