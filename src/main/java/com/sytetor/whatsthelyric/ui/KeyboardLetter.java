/*
 * Holds one key's letter, filler flag, selected flag and used flag. All four are parcelled in a
 * fixed order so a keyboard survives saved instance state. isUsed treats a filler key as always
 * used, while isActive reads only the used flag. Because of this the two checks can disagree for a
 * filler key.
 */
package com.sytetor.whatsthelyric.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key of the keyboard. A filler letter pads the keyboard and is not part of the answer, so it
 * counts as used: the remove hint hides it, and a revealed letter never takes it. A letter of the
 * answer is used once a revealed letter takes it, and is no longer active from then on.
 */
public class KeyboardLetter implements Parcelable
{
    private String letter;
    /**
     * Fixed at construction; there is no setter.
     */
    private boolean filler;
    private boolean selected = false;
    private boolean used = false;

    public KeyboardLetter(String letter, boolean filler)
    {
        this.letter = letter;
        this.filler = filler;
    }

    public String getLetter() {
        return letter;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b)
    {
        selected = b;
    }

    public boolean isUsed() {
        // A filler key reports used whatever setUsed was given.
        return used || filler;
    }

    public void setUsed(boolean b)
    {
        used = b;
    }

    /**
     * True while no revealed letter has taken this key, so typing it and taking it back still work.
     */
    public boolean isActive() {
        // The filler flag is not checked, so a filler key stays active until setUsed(true), even
        // though isUsed already returns true.
        return !used;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order (letter, filler, selected, used) must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(letter);
        // Booleans are written as 0 or 1 ints.
        out.writeInt(filler ? 1 : 0);
        out.writeInt(selected ? 1 : 0);
        out.writeInt(used ? 1 : 0);
    }

    /**
     * Parcelable requires this field under this exact name; it rebuilds keys when a parcel is read
     * back.
     */
    public static final Parcelable.Creator<KeyboardLetter> CREATOR = new Parcelable.Creator<KeyboardLetter>() {

        @Override
        public KeyboardLetter createFromParcel(Parcel source) {
            return new KeyboardLetter(source);
        }

        @Override
        public KeyboardLetter[] newArray(int size) {
            return new KeyboardLetter[size];
        }
    };

    private KeyboardLetter(Parcel in)
    {
        this.letter = in.readString();
        // Any value other than 1 reads as false.
        this.filler = (in.readInt() == 1);
        this.selected = (in.readInt() == 1);
        this.used = (in.readInt() == 1);
    }
}
