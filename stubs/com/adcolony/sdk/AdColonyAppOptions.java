// Stand-in for the AdColony SDK's AdColonyAppOptions: keeps the privacy options it is given.
package com.adcolony.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public final Map<String, Boolean> frameworkRequired = new HashMap<>();
    public final Map<String, String> consentStrings = new HashMap<>();

    /**
     * Setters here return void, unlike AdColony's, which return the options for chaining.
     */
    public void setPrivacyFrameworkRequired(String framework, boolean required) {
        frameworkRequired.put(framework, required);
        Log.i("AdColonyAppOptions", framework + " required " + required);
    }

    public void setPrivacyConsentString(String framework, String consent) {
        consentStrings.put(framework, consent);
        Log.i("AdColonyAppOptions", framework + " consent " + consent);
    }
}
