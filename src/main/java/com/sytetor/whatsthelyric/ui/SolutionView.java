/*
 * Shows a lyric answer as up to three centred rows of twelve square cells and tracks how the
 * player fills them. setSolution splits the text into rows, layoutRow builds the parallel letters
 * list with one SolutionLetter per visible cell in cell-index order, and the cursor then walks
 * that list to unrevealed cells. Typing, tapping, deleting and revealing all edit cell text,
 * report displaced text through the overwrite listener and repaint backgrounds. When every visible
 * cell is non-blank, the filled listener fires. Saved state pairs the visible cells' text with the
 * letters list by position.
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
import android.widget.TableLayout;
import android.widget.TextView;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.startup.SoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Control to show the solution of the lyric puzzle.
public class SolutionView extends TableLayout {

  /**
   * Every cell in row-major order, filled once in initViews; a cell's index here is row * 12 +
   * column, the same index a SolutionLetter stores.
   */
  private List<SquareTextView> squareViews = new ArrayList<>(MAX_LETTERS_PER_ROW * MAX_WORD_ROWS);
  /**
   * Entries are added row by row, left to right, so list order matches cell order; "used" marks
   * revealed or non-letter cells, not cells the player typed into.
   */
  private List<SolutionLetter> letters = new ArrayList(MAX_LETTERS_PER_ROW * MAX_WORD_ROWS);
  /**
   * The value indexes squareViews, not letters.
   */
  private int cursor = 0; // Currently selected cursor (0-35).
  private TextListener overwriteListener = null;
  private ProgressListener revealListener = null;
  private SolutionFilledListener filledListener = null;

  private static final int MAX_LETTERS_PER_ROW = 12;
  private static final int MAX_WORD_ROWS = 3;

  /**
   * Custom click listener for cells: moves the cursor to the tapped cell and clears it.
   */
  private OnClickListener clickListener = view -> {
    if(!(view instanceof SquareTextView)) {
      return;
    }
    if(!squareViews.contains(view))
      return;

    // The tapped cell becomes the cursor, and its old text, even a blank " ", is reported as
    // overwritten before it is cleared.
    cursor = squareViews.indexOf(view);

    SoundManager.play(getContext(), R.raw.ui_solution_letter_tap);

    SquareTextView textToChange = squareViews.get(cursor);
    notifyOverwritten(textToChange.getText().toString());
    textToChange.setText(" ");
    refreshBackgrounds();
  };
  // Constructor for use from XML.
  public SolutionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  // Set up all widgets statically.
  private void initViews() {
    String inflater = Context.LAYOUT_INFLATER_SERVICE;
    LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
    li.inflate(R.layout.layout_solution_view, this);

    SquareTextView matrix[][] = new SquareTextView[MAX_WORD_ROWS][MAX_LETTERS_PER_ROW];

    matrix[0][0] = findViewById(R.id.solution_00);
    matrix[0][1] = findViewById(R.id.solution_01);
    matrix[0][2] = findViewById(R.id.solution_02);
    matrix[0][3] = findViewById(R.id.solution_03);
    matrix[0][4] = findViewById(R.id.solution_04);
    matrix[0][5] = findViewById(R.id.solution_05);
    matrix[0][6] = findViewById(R.id.solution_06);
    matrix[0][7] = findViewById(R.id.solution_07);
    matrix[0][8] = findViewById(R.id.solution_08);
    matrix[0][9] = findViewById(R.id.solution_09);
    matrix[0][10] = findViewById(R.id.solution_0A);
    matrix[0][11] = findViewById(R.id.solution_0B);

    matrix[1][0] = findViewById(R.id.solution_10);
    matrix[1][1] = findViewById(R.id.solution_11);
    matrix[1][2] = findViewById(R.id.solution_12);
    matrix[1][3] = findViewById(R.id.solution_13);
    matrix[1][4] = findViewById(R.id.solution_14);
    matrix[1][5] = findViewById(R.id.solution_15);
    matrix[1][6] = findViewById(R.id.solution_16);
    matrix[1][7] = findViewById(R.id.solution_17);
    matrix[1][8] = findViewById(R.id.solution_18);
    matrix[1][9] = findViewById(R.id.solution_19);
    matrix[1][10] = findViewById(R.id.solution_1A);
    matrix[1][11] = findViewById(R.id.solution_1B);

    matrix[2][0] = findViewById(R.id.solution_20);
    matrix[2][1] = findViewById(R.id.solution_21);
    matrix[2][2] = findViewById(R.id.solution_22);
    matrix[2][3] = findViewById(R.id.solution_23);
    matrix[2][4] = findViewById(R.id.solution_24);
    matrix[2][5] = findViewById(R.id.solution_25);
    matrix[2][6] = findViewById(R.id.solution_26);
    matrix[2][7] = findViewById(R.id.solution_27);
    matrix[2][8] = findViewById(R.id.solution_28);
    matrix[2][9] = findViewById(R.id.solution_29);
    matrix[2][10] = findViewById(R.id.solution_2A);
    matrix[2][11] = findViewById(R.id.solution_2B);

    for(int row = 0; row < MAX_WORD_ROWS; row++)
      for(int col = 0; col < MAX_LETTERS_PER_ROW; col++) {
        SquareTextView sib = matrix[row][col]; // Shorthand.
        // Each cell gets the id row * 12 + col + 0x1000, a distinct id per position that the focus
        // setup in layoutRow points at.
        sib.setId(row * MAX_LETTERS_PER_ROW + col + 0x1000);
        // All cells start hidden and blank until setSolution lays out rows.
        sib.setVisibility(INVISIBLE);
        sib.setText(" ");
        sib.setOnClickListener(clickListener);
        sib.setFocusable(true);
        squareViews.add(sib);
      }
  }

  // Check for complete solution.
  private boolean isFull() {
    // Hidden cells are skipped, so padding and word gaps never count as empty, while revealed and
    // pre-filled cells count as filled.
    for(SquareTextView sib : squareViews)
      if((sib.getVisibility() == VISIBLE) && sib.getText().toString().equals(" "))
        return false;
    return true;
  }

  // Move cursor to the next non revealed letter in the solution.
  private void moveToNextUnfilled() {
    //find the current cursor position
    int startIndex = 0;
    // Finds the cursor's position in letters; if the cursor is on no letter, the search below
    // starts from the first letter.
    for(int i = 0; i < letters.size(); i++) {
      //find the matching cursor so we can advance 1.
      if(letters.get(i).getIndex() == cursor) {
        startIndex = i + 1;
        break;
      }
    }
    //find the next unused tile position after the cursor
    for(int l = startIndex; l < letters.size(); l++) {
      SolutionLetter letter = letters.get(l);
      if(!letter.isUsed()) {
        cursor = letter.getIndex();
        break;
      }
    }
    refreshBackgrounds();
  }

  // Move the cursor to the first non revealed letter in the solution.
  private void moveToFirstUnfilled() {
    // When everything is revealed the cursor is left unchanged, but the backgrounds are still
    // repainted.
    if(!hasUnrevealed()) {
      refreshBackgrounds();
      return;
    }

    for(SolutionLetter letter : letters) {
      if(!letter.isUsed()) {
        cursor = letter.getIndex();
        break;
      }
    }
    refreshBackgrounds();
  }

  // Notify any listeners that the specified text was over-written.
  private void notifyOverwritten(String text) {
    if(overwriteListener != null) {
      overwriteListener.onText(text);
    }
  }

  // Notify any listeners we've revealed a letter.
  private void notifyRevealed(String text, int index) {
    if(revealListener != null)
      revealListener.onProgress(text, index);
  }

  // Notify any listeners the puzzle is complete.
  private void notifyFilled() {
    if(filledListener != null) {
      filledListener.onSolutionFilled();
    }
  }

  // Lay out the specified letters centered in the given row.
  private void layoutRow(String string, int row) {
    // Any odd spare cell goes on the left: a 5-letter row gives spaceLeft 7 and pad_left 4, using
    // cells 4 to 8, and an empty string hides all 12 cells without reading a character.
    int spaceLeft = MAX_LETTERS_PER_ROW - string.length();
    int pad_left = (spaceLeft + 1) / 2;
    for(int i = 0; i < MAX_LETTERS_PER_ROW; ++i) {
      SquareTextView sib = squareViews.get(row * MAX_LETTERS_PER_ROW + i);
      sib.setText(" ");
      sib.setEnabled(true);
      // Word gaps stay hidden but still take a column, so "HOW ARE YOU" uses 11 columns, two of
      // them hidden.
      if(i < pad_left || i >= (pad_left + string.length()) || (string.charAt(i - pad_left) == ' ')) {
        sib.setVisibility(INVISIBLE);
      } else {
        char letter = string.charAt(i - pad_left);
        SolutionLetter userLetter = new SolutionLetter(String.valueOf(letter), row * MAX_LETTERS_PER_ROW + i);
        // Characters that are neither lower nor upper case, such as digits or apostrophes, are
        // shown from the start, marked used and disabled, so the player never types them.
        if (!Character.isLowerCase(letter) && !Character.isUpperCase(letter)) {
          userLetter.setUsed(true);
          sib.setText(userLetter.getLetter());
          sib.setEnabled(false);
        }
        letters.add(userLetter);
        // Focus overrides from an earlier layout are cleared before the edge cells are set below.
        sib.setNextFocusLeftId(0);
        sib.setNextFocusRightId(0);
        sib.setVisibility(VISIBLE);
      }
    }
    // The leftmost and rightmost visible cells point their left or right focus at themselves, so
    // directional navigation stops at the row's edges.
    for(int i = 0; i < MAX_LETTERS_PER_ROW; i++) {
      SquareTextView sib = squareViews.get(row * MAX_LETTERS_PER_ROW + i);
      if(sib.getVisibility() == VISIBLE) {
        sib.setNextFocusLeftId(sib.getId());
        break;
      }
    }
    for(int i = MAX_LETTERS_PER_ROW-1; i >= 0; i--) {
      SquareTextView sib = squareViews.get(row * MAX_LETTERS_PER_ROW + i);
      if(sib.getVisibility() == VISIBLE) {
        sib.setNextFocusRightId(sib.getId());
        break;
      }
    }
  }

  // Update the selection indicators.
  private void refreshBackgrounds() {
    for(SquareTextView sib : squareViews) {
      if(sib.getText().toString().equals(" ")) {
        sib.setBackgroundResource(R.drawable.solution_view_unfilled);
      } else {
        sib.setBackgroundResource(R.drawable.solution_view_filled);
      }
    }
    // The cursor cell is repainted after the general pass, so its border variant replaces the
    // plain background.
    SquareTextView cursorCell = squareViews.get(cursor);
    if(cursorCell.getText().toString().equals(" ")) {
      cursorCell.setBackgroundResource(R.drawable.solution_view_border_unfilled);
    } else {
      cursorCell.setBackgroundResource(R.drawable.solution_view_border);
    }
    cursorCell.invalidate();
  }

  // Removes the letter under the cursor, or, if that cell is empty, the nearest editable letter to its left.
  public void deleteLetter() {
    String toRemove = " ";
    int index = cursor;
    SquareTextView view = squareViews.get(index);
    // When the cursor cell is blank, the scan steps left to the nearest visible, enabled cell,
    // skipping revealed and pre-filled ones, and clears that cell.
    if(view.getText().equals(" ")) {
      while(index > 0) {
        view = squareViews.get(--index);
        if((view.getVisibility() == VISIBLE) && view.isEnabled()) {
          toRemove = view.getText().toString();
          view.setText(" ");
          break;
        }
      }
    } else {
      toRemove = view.getText().toString();
      view.setText(" ");
    }
    // If the scan found nothing to clear, the reported text is a blank.
    notifyOverwritten(toRemove);

    // The cursor follows the cleared cell; if the scan ended on a hidden cell 0, the cursor stays
    // where it was.
    if(view.getVisibility() == VISIBLE) {
      cursor = index;
    }
    refreshBackgrounds();
  }

  // Are there any letters not yet revealed?
  public boolean hasUnrevealed() {
    for(SolutionLetter letter : letters) {
      if(!letter.isUsed()) {
        return true;
      }
    }
    return false;
  }

  // Returns all of the letters (complete solution) in a single string.
  public String getLetters() {
    StringBuilder out = new StringBuilder();
    // Hidden cells are skipped, so the string has one character per visible cell in cell order,
    // the same order as letters, and saved state relies on that pairing.
    for(SquareTextView sib : squareViews) {
      if(sib.getVisibility() == VISIBLE) {
        out.append(sib.getText());
      }
    }
    return out.toString();
  }

  // Clears all user entered letter tiles & moves the cursor to the first open tile.
  public void clearUserLetters() {
    // Only unrevealed cells are cleared, and each non-blank one is reported as overwritten first.
    for(SolutionLetter letter : letters) {
      if(!letter.isUsed()) {
        SquareTextView sib = squareViews.get(letter.getIndex());
        if(!sib.getText().equals(" ")) {
          notifyOverwritten(sib.getText().toString());
        }
        sib.setText(" ");
      }
    }
    moveToFirstUnfilled();
  }

  // Reveal a random letter in the solution.
  public void revealRandomLetter() {
    if(!hasUnrevealed()) {
      return;
    }
    List<SolutionLetter> unused = new ArrayList<>();
    for(SolutionLetter letter : letters) {
      if(!letter.isUsed()) {
        unused.add(letter);
      }
    }
    // Shuffling and taking the first entry gives each unrevealed letter an equal chance.
    Collections.shuffle(unused);
    revealLetter(unused.get(0).getIndex());
  }

  // Reveal a specific letter in the solution view.
  public void revealLetter(int where) {
    // where is a cell index, not a position in letters; an index with no letter does nothing.
    SolutionLetter selectedLetter = null;
    for(SolutionLetter letter : letters) {
      if(letter.getIndex() == where) {
        selectedLetter = letter;
        break;
      }
    }
    if(selectedLetter == null) {
      return;
    }
    selectedLetter.setUsed(true);
    SquareTextView sib = squareViews.get(selectedLetter.getIndex());
    sib.setText(selectedLetter.getLetter());
    sib.setEnabled(false);
    sib.setFocusable(false);
    // Revealing clears the player's entries in all remaining unrevealed cells and reports each
    // displaced letter, so the grid afterwards holds only revealed and fixed characters.
    for(SolutionLetter letter : letters) {
      SquareTextView userInput = squareViews.get(letter.getIndex());
      if (!letter.isUsed()) {
        if (!userInput.getText().equals(" ")) {
          notifyOverwritten(userInput.getText().toString());
        }
        userInput.setText(" ");
      }
    }
    notifyRevealed(selectedLetter.getLetter(), selectedLetter.getIndex());
    moveToFirstUnfilled();
    // Because typed entries were just cleared, this fires only when the reveal was the last
    // unrevealed letter.
    if(isFull()) {
      notifyFilled();
    }
  }

  // Start the solution view animation.
  public void playAnimation() {
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.solapsing);
    // The same loaded animation is started on each visible cell.
    for(SquareTextView sib : squareViews) {
      if(sib.getVisibility() == VISIBLE) {
        sib.startAnimation(animation);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Parcelable in) {
    if(!(in instanceof SavedState)) {
      super.onRestoreInstanceState(in);
      return;
    }
    SavedState state = (SavedState)in;
    super.onRestoreInstanceState(state.getSuperState());

    // Character i of the saved text belongs to letters.get(i), since both were built in cell
    // order; extra characters beyond the list are ignored.
    String loadedText = state.text;
    letters = state.letters;
    for(int i=0; i < loadedText.length(); i++) {
      if(letters.size() <= i) {
        break;
      }
      SolutionLetter letter = letters.get(i);
      SquareTextView sib = squareViews.get(letter.getIndex());
      sib.setText(loadedText.substring(i, i+1));
      // Only used letters are disabled again, so typed cells stay editable.
      if(letter.isUsed()) {
        sib.setEnabled(false);
      }
      moveToNextUnfilled();
    }

    // The saved cursor replaces wherever the moves inside the loop left it.
    cursor = state.cursor;
    refreshBackgrounds();
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable parcelable = super.onSaveInstanceState();
    SavedState state = new SavedState(parcelable);
    state.cursor = cursor;
    state.text = getLetters();
    // The list is kept by reference here and flattened by writeToParcel.
    state.letters = letters;
    return state;
  }

  public void setLetter(String letter) {
    // The letter is written at the cursor, the displaced text is reported, and the cursor then
    // advances to the next unrevealed letter before the completion check.
    SquareTextView cursorCell = squareViews.get(cursor);
    if(!cursorCell.getText().equals(" ")) {
      notifyOverwritten(cursorCell.getText().toString());
    }
    cursorCell.setText(letter);
    moveToNextUnfilled();
    if(isFull()) {
      notifyFilled();
    }
  }

  private static class SavedState extends BaseSavedState {
    int cursor;
    String text;
    List<SolutionLetter> letters = new ArrayList(MAX_LETTERS_PER_ROW * MAX_WORD_ROWS);

    SavedState(Parcelable superState) {
      super(superState);
    }

    /**
     * Fields must be read in the order writeToParcel writes them: cursor, text, then the letters
     * list.
     */
    private SavedState(Parcel in) {
      super(in);
      this.cursor = in.readInt();
      this.text = in.readString();
      in.readTypedList(letters, SolutionLetter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(this.cursor);
      out.writeString(this.text);
      out.writeTypedList(this.letters);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
      public SavedState createFromParcel(Parcel source) {
        return new SavedState(source);
      }
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  public void setOnOverwriteSolutionLetterListener(TextListener listener) {
    this.overwriteListener = listener;
  }

  public void setOnRevealLetterListener(ProgressListener listener) {
    this.revealListener = listener;
  }

  public void setOnSolutionFilledListener(SolutionFilledListener listener) {
    this.filledListener = listener;
  }

  // Rebuild the currently shown solution.
  public void setSolution(String line1) {
    // A null solution is logged and ignored, leaving the current grid as it is.
    if(line1 == null) {
      Log.w("WhatLyric", "setSolution, solution is null.");
      return;
    }
    letters.clear();
    String line0 = "", line2 = "";

    // Text of up to 12 characters goes on the middle row alone, leaving rows 0 and 2 empty.
    if(line1.length() <= MAX_LETTERS_PER_ROW) {
      // All fits on one line.
    } else {
      // Longer text breaks row 0 at the last space within its first 12 characters, unless
      // character 12 is itself a space; a space at position 0 does not count.
      int split0 = MAX_LETTERS_PER_ROW;
      if(line1.charAt(split0) != ' ') {
        String prefix = line1.substring(0, split0);
        int temp = prefix.lastIndexOf(' ');
        if(temp > 0) {
          split0 = temp;
        } else {
          // No space to break at: one goes in at the break, so no letter is dropped there.
          line1 = line1.substring(0, split0) + " " + line1.substring(split0);
        }
      }
      // Row 1 starts after the break character; if the rest fits in 12 characters, row 1 takes all
      // of it and row 2 stays empty.
      int split1 = split0 + 1;
      if(line1.length() <= split1 + MAX_LETTERS_PER_ROW) {
        split1 = line1.length();
      } else {
        split1 = Math.min(line1.length(), split1 + MAX_LETTERS_PER_ROW);
        // The window reaches one character past 12, so a space there still allows a full 12-letter
        // row 1.
        String rest = line1.substring(split0 + 1, split1 + 1);
        int temp = rest.lastIndexOf(' ');
        if(temp > 0) {
          split1 = temp + split0 + 1;
        } else {
          line1 = line1.substring(0, split1) + " " + line1.substring(split1);
        }
      }

      // Example: "HELLO WORLD HOW ARE YOU" has 23 characters, character 12 is "H" and the last
      // space in the first 12 is at 11, so row 0 is "HELLO WORLD"; the remaining 11 characters
      // fit, so row 1 is "HOW ARE YOU" and row 2 is empty.
      line0 = line1.substring(0, split0);
      if(split1 < (line1.length() - 1)) {
        line2 = line1.substring(split1 + 1, line1.length());
      }
      line1 = line1.substring(split0 + 1, split1);
    }
    layoutRow(line0, 0);
    layoutRow(line1, 1);
    layoutRow(line2, 2);
    // The cursor then starts on the first unrevealed letter.
    moveToFirstUnfilled();
  }
}
