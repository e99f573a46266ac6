package app.drawables;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Manages the consent state of the user and determines whether asking for consent
 * is necessary.
 */
public class GdprManager {

    public static Date lastModified;
    private static HashMap<String, Boolean> consentMap = new HashMap<>();

    private static SharedPreferences prefs;

    /**
     * "Unknown" is listed so a user whose country is unresolved is treated as inside the EEA and
     * asked for consent.
     */
    private final static List<String> eeaCountryCodes = Arrays.asList("AT", "BE", "BG", "CH", "CY", "CZ", "DE",
            "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT",
            "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK", "Unknown");
    private InitializationListener listener;
    private static boolean ready;

    /**
     * Callbacks queued until the dialog is done. After releasePendingCallbacks, new callbacks run
     * at once or are dropped.
     */
    private static final Queue<PendingCallback> pendingCallbacks = new LinkedList<>();
    private static boolean callbacksReleased = false;

    /**
     * Sets or reads Consent state from SharedPreferences and detects the user's country
     *
     * @param sp SharedPreferences instance from the client, needed to read and write full state
     * @param context A context compatible with {@link TelephonyManager}'s system service
     * @param listener Called when the country detection system finishes
     */
    public GdprManager(SharedPreferences sp, Context context, InitializationListener listener) {

        // Static state is replaced on every construction. The static methods throw
        // IllegalStateException until the first construction.
        prefs = sp;
        this.listener = listener;

        // If the timestamp was never saved, this reads as epoch 0.
        lastModified = new Date(prefs.getLong("LastModified", 0));
        ready = false;

        Set<String> permissionKeys = prefs.getStringSet("ApplicablePermissions", new HashSet<String>());
        String storedVersion = prefs.getString("currentGDPRVersion", "");
        // Any stored version other than the current one, including none at all, takes this path.
        // isInEea reads the previously stored country, so on first run "Unknown" counts as EEA.
        if (!"dec_2019".equals(storedVersion)) {
            //Stored consent is from an older version
            for (String k : permissionKeys) {
                //Only reset Consent to false if user is in EEA. For other countries
                //the stored value is kept
                if (isInEea()) {
                    setConsent(k, false);
                } else {
                    consentMap.put(k, hasConsent(k));
                }
            }

            //set the new version
            prefs.edit().putString("currentGDPRVersion", "dec_2019").apply();

            //Flag that the privacy policy was updated
            prefs.edit().putBoolean("privacyPolicyUpdated", true).apply();
            //Show the dialog again
            setShowDialog(true);
        } else {
            //Just load Consent set from Shared Preferences
            for (String k : permissionKeys) {
                consentMap.put(k, hasConsent(k));
            }
        }

        String country = getUserCountry();

        // With no stored country, readiness and the listener call wait for detection, which may
        // finish asynchronously.
        if (country.equals("Unknown")) {
            detectCountry(context);
        } else {
            ready = true;

            if (listener != null) {
                listener.onInitializationComplete();
            }
        }
    }

    public static void runWhenConsented(String permissionKey, Runnable callback) {
        synchronized (pendingCallbacks) {
            if (callbacksReleased) {
                // After release, the callback runs synchronously on the caller's thread only if
                // consent is stored. Otherwise it is discarded and never queued.
                if (hasConsent(permissionKey)) {
                    callback.run();
                }
            } else {
                pendingCallbacks.add(new PendingCallback(callback, permissionKey));
            }
        }
    }

    private void detectCountry(Context context) {
        //User country code not available, resolve it

        String countryCode = getSimCountry(context);
        countryCode = countryCode.trim();//may have a trailing new line

        Log.v("GdprManager", "Detected country code from sim as " + countryCode);

        if (countryCode.equals("Unknown")) {
            detectCountryFromWebservice();
        } else {
            setUserCountry(countryCode);
            ready = true;

            if (listener != null) {
                listener.onInitializationComplete();
            }
        }


    }

    /**
     * Returns a map representing the user's consent status for advertisers
     *
     * @return HashMap of String (Advertiser name): Boolean (whether or not the user has consented)
     */
    public static HashMap<String, Boolean> getConsentMap() {
        // Returns the live static map, so changes made by callers affect later reads and writes.
        return consentMap;
    }

    public static String getUserCountry() {
        if (prefs == null) {
            throw new IllegalStateException("GdprManager must be initialized before being used");
        }
        return prefs.getString("UserCountry", "Unknown");
    }

    /**
     * Attempts to figure out what country the user is in based on the SIM network
     *
     * @param context A context compatible with {@link TelephonyManager}'s system service
     * @return Two - letter Country code of network, or "Unknown" if not found
     */
    private String getSimCountry(Context context) {

        String simCountry = "Unknown";

        try {

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            simCountry = tm.getSimCountryIso();

            // Only a two-letter code is accepted, uppercased with a fixed locale. On CDMA phones
            // the network country is not consulted.
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toUpperCase(Locale.US);
            }

            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                simCountry = tm.getNetworkCountryIso();
                if (simCountry != null && simCountry.length() == 2) {
                    return simCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing telephony service, falls through to "Unknown".
            Log.w("GdprManager", e.getMessage());
        }

        return "Unknown";
    }

    /**
     * Tries to resolve the user's country using a backing webservice, stores it with setUserCountry
     */
    private void detectCountryFromWebservice() {
        new CountryLookupTask(listener).execute();
    }

    public static boolean hasConsent(String key) {
        if (prefs == null) {
            throw new IllegalStateException("GdprManager must be initialized before being used");
        }

        // A key that was never set reads as no consent.
        return prefs.getBoolean(key, false);
    }

    public static boolean shouldShowDialog() {
        // Defaults to true, so the dialog is wanted until setShowDialog(false) is stored.
        return prefs.getBoolean("HasNotSeenDialog", true);
    }

    /**
     * Whether or not the user is in the European Economic Area. This is shorthand for the
     * {@link #eeaCountryCodes} list.
     *
     * @return Boolean indicating whether user is in EEA
     */
    public static boolean isInEea() {

        String userCountry = getUserCountry();

        for (String c : eeaCountryCodes) {
            if (userCountry.equals(c)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean needsConsentDialog() {
        if (prefs == null) {
            throw new IllegalStateException("GdprManager must be initialized before being used");
        }
        return shouldShowDialog() && isInEea();
    }

    public static void releasePendingCallbacks() {
        synchronized (pendingCallbacks) {
            if (!pendingCallbacks.isEmpty()) {
                // Runs callbacks in queue order on the releasing thread while holding the lock.
                // Each is taken off the queue as it comes up, and one without consent is dropped.
                // One queued by a callback while this runs joins the end of the queue and is taken
                // in turn, so the queue is empty when the loop ends.
                PendingCallback pcb;
                while ((pcb = pendingCallbacks.poll()) != null) {
                    if (hasConsent(pcb.permissionKey)) {
                        pcb.callback.run();
                    }
                }
            }

            // From here on, runWhenConsented runs or drops callbacks immediately.
            callbacksReleased = true;
        }
    }

    static class CountryLookupTask extends AsyncTask<Void, Void, String> {

        private InitializationListener listener;

        CountryLookupTask(InitializationListener listener) {
            this.listener = listener;
        }

        private static String readStream(InputStream in) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, so onPostExecute trims the result.
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed read gives the failure value, never the part read so far.
                return "Unknown";
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any failure returns "Unknown", which keeps the user counted as inside the EEA.
            String res = "Unknown";

            HttpsURLConnection connection = null;

            try {
                URL url = new URL("https://countrylookup.example/geo/get-country-code");

                connection = (HttpsURLConnection) url.openConnection();

                // Each limit is 2000 ms, one for connecting and one for reading.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                res = readStream(inputStream);

                inputStream.close();

            } catch (Exception ex) {
                Log.w("GdprManager", ex.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return res;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String response) {
            Log.v("GdprManager", "Detected country code from webservice as " + response);
            response = response.trim();//If country code ends with a new line
            // The trimmed body is stored as the country after quote removal. A failed lookup
            // stores "Unknown".
            setUserCountry(response);
            // Set in onPostExecute, which runs on the UI thread.
            ready = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
        }
    }

    public static void setConsent(String key, boolean consent) {
        if (prefs == null) {
            throw new IllegalStateException("GdprManager must be initialized before being used");
        }
        // ApplicablePermissions holds every key ever set, so the constructor can reload or reset
        // them.
        consentMap.put(key, consent);
        lastModified = Calendar.getInstance().getTime();
        prefs.edit().putBoolean(key, consent).apply();
        prefs.edit().putStringSet("ApplicablePermissions", consentMap.keySet()).apply();
        prefs.edit().putLong("LastModified", lastModified.getTime()).apply();
    }

    public static void setShowDialog(boolean showDialog) {
        if (prefs == null) {
            throw new IllegalStateException("GdprManager must be initialized before being used");
        }
        prefs.edit().putBoolean("HasNotSeenDialog", showDialog).apply();
    }

    public static void setUserCountry(String country) {
        if (prefs == null) {
            throw new IllegalStateException("GdprManager must be initialized before being used");
        }
        // Only double quotes are removed, and the result is stored without further checks.
        String cc = country.replace("\"", ""); //also may have quotes around it

        prefs.edit().putString("UserCountry", cc).apply();
    }

}
