// Stand-in for Play Core's review manager factory (c_2): makes the review manager b_2; no store here.
package com.google.android.play.core.review;

import android.content.Context;

public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
