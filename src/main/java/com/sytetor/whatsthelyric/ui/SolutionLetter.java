/*
 * A parcelable record holding one solution letter, its index and a used flag, written and read in
 * the order letter, index, used.
 */
package com.sytetor.whatsthelyric.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class SolutionLetter implements Parcelable
{
    private String letter;
    private int index;
    /**
     * Boxed, but set to false at the start, so unboxing in isUsed and writeToParcel never meets
     * null.
     */
    private Boolean used = false;

    public String getLetter() {
        return letter;
    }

    public int getIndex() {
        return index;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean b)
    {
        used = b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(letter);
        out.writeInt(index);
        // Stored as 1 or 0, and the Parcel constructor turns it back into a boolean by comparing
        // with 1.
        out.writeInt(used ? 1 : 0);
    }

    public static final Parcelable.Creator<SolutionLetter> CREATOR = new Parcelable.Creator<SolutionLetter>() {

        @Override
        public SolutionLetter createFromParcel(Parcel source) {
            return new SolutionLetter(source);
        }

        @Override
        public SolutionLetter[] newArray(int size) {
            return new SolutionLetter[size];
        }
    };

    /**
     * Every new letter starts unused.
     */
    public SolutionLetter(String letter, int index)
    {
        this.letter = letter;
        this.index = index;
    }

    private SolutionLetter(Parcel in)
    {
        this.letter = in.readString();
        this.index = in.readInt();
        this.used = (in.readInt() == 1);
    }
}
