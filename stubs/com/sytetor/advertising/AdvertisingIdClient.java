// Stand-in for the maker's advertising library AdvertisingIdClient: the advertising id is one random UUID made on first use and kept for the install.
package com.sytetor.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class AdvertisingIdClient {

    public interface Listener {
        void onAdvertisingIdClientFinish(AdInfo adInfo);

        void onAdvertisingIdClientFail(Exception exception);
    }

    public static class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** Answers on the main looper; the id is kept in the "advertising_id" preferences. */
    public static void getAdvertisingId(Context context, Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
                Log.i("AdvertisingIdClient", "new advertising id " + id);
            }
            listener.onAdvertisingIdClientFinish(new AdInfo(id));
        });
    }
}
