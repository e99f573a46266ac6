// Stand-in for the AdColony SDK's AdColonyAppOptions: keeps the privacy options it is given (s: framework required, r: consent string).
package com.adcolony.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public final Map<String, Boolean> frameworkRequired = new HashMap<>();
    public final Map<String, String> consentStrings = new HashMap<>();

    public void s(String framework, boolean required) {
        frameworkRequired.put(framework, required);
        Log.i("AdColonyAppOptions", framework + " required " + required);
    }

    public void r(String framework, String consent) {
        consentStrings.put(framework, consent);
        Log.i("AdColonyAppOptions", framework + " consent " + consent);
    }
}
