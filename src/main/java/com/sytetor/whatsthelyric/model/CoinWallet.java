/*
 * Holds the player's coin balance and keeps it in default SharedPreferences under "coins" as a
 * HexCodec-encoded string. Starting and daily amounts come from integer resources. Each change
 * updates the field, tells the listeners the new balance, then saves. The daily reward is timed
 * from a stored millisecond timestamp that is restarted on claim and reset.
 */
package com.sytetor.whatsthelyric.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.device.HexCodec;

import java.util.ArrayList;
import java.util.Date;

public class CoinWallet {
    private int startingCoins;
    private int dailyReward;
    private int coins;
    private SharedPreferences prefs;
    private ArrayList<ProgressListener> listeners = new ArrayList<>();

    public CoinWallet(Context context) {
        startingCoins = context.getResources().getInteger(R.integer.config_starting_coins);
        dailyReward = context.getResources().getInteger(R.integer.config_daily_coins);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A missing key gives the starting coins, and so does any failure while decoding or
            // parsing the stored string.
            String s_coins = prefs.getString("coins",null);
            if (s_coins == null) {
                coins = startingCoins;
            } else {
                coins = Integer.parseInt(HexCodec.decode(s_coins));
            }
        } catch (Exception ex) {
            coins = startingCoins;
        }
    }

    private void notifyListeners() {
        for (ProgressListener listener : listeners) {
            // Listeners receive the new balance, before it is saved.
            listener.onProgressChanged(coins);
        }
    }

    private void saveCoins() {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // Any encoding failure becomes an unchecked AndroidRuntimeException; apply() writes in
            // the background.
            editor.putString("coins",HexCodec.encode(String.valueOf(coins)));
        } catch (Exception ex) {
            throw new AndroidRuntimeException("Could not encrypt preference coins");
        }
        editor.apply();
    }

    private void saveRewardTime() {
        Date d = new Date();
        SharedPreferences.Editor editor = prefs.edit();
        // Epoch milliseconds of now.
        editor.putLong("daily_coin_reward", d.getTime());
        editor.apply();
    }

    public void addCoins(int count) {
        coins += count;
        notifyListeners();
        saveCoins();
    }

    public int getCoins() {
        return coins;
    }

    public boolean isDailyRewardAvailable() {
        // The first call ever stores the current time and returns false, so the first reward only
        // opens a day later.
        if (prefs.contains("daily_coin_reward")) {
            Date today = new Date();
            long lastLoginTimestamp = prefs.getLong("daily_coin_reward",0);
            long oneDayMillis = 24 * 60 * 60 * 1000;
            // Strictly more than 86,400,000 ms must pass: saved at T, it is true only once now > T
            // + 86,400,000.
            return today.getTime() > lastLoginTimestamp + oneDayMillis;
        } else {
            saveRewardTime();
            return false;
        }
    }

    public void addListener(ProgressListener listener) {
        // Duplicates are allowed, so a listener added twice is notified twice.
        this.listeners.add(listener);
    }

    public void spendCoins(int count) {
        coins -= count;
        notifyListeners();
        saveCoins();
    }

    public void reset() {
        coins = startingCoins;
        // Reset also restarts the daily timer, so the next reward waits a full day.
        saveRewardTime();
        notifyListeners();
        saveCoins();
    }

    public void claimDailyReward() {
        coins += dailyReward;
        // Claiming restarts the 24-hour window from now.
        saveRewardTime();
        notifyListeners();
        saveCoins();
    }

    public void removeListener(ProgressListener listener) {
        // ArrayList.remove drops only the first matching entry.
        this.listeners.remove(listener);
    }
}
