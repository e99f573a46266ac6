// Stand-in for the Unity Ads SDK's MetaData: a commit keeps its values in COMMITTED; no Unity service here.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    /** Every value committed so far, by key. */
    public static final Map<String, Object> COMMITTED = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        COMMITTED.putAll(values);
        Log.i("MetaData", "committed " + values);
    }
}
