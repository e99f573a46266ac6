// Stand-in for Play Games Services' Games and its games, achievements and leaderboards clients: keeps each account's unlocked achievements, steps and scores; no games service here.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Games {

    /** What the service keeps for one account. */
    public static final class Player {
        public final TreeSet<String> unlocked = new TreeSet<>();
        public final Map<String, Integer> steps = new TreeMap<>();
        public final Map<String, List<Long>> scores = new TreeMap<>();
    }

    /** Each account's record, by account name. */
    public static final Map<String, Player> PLAYERS = new HashMap<>();
    /** The view popups are shown over. */
    public static View popupView;

    private static Player player(GoogleSignInAccount account) {
        return PLAYERS.computeIfAbsent(account.getEmail(), name -> new Player());
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getEmail(), player(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getEmail(), player(account));
    }

    public static final class GamesClient {
        public void setViewForPopups(View view) {
            popupView = view;
        }
    }

    public static final class AchievementsClient {
        private final String name;
        private final Player player;

        AchievementsClient(String name, Player player) {
            this.name = name;
            this.player = player;
        }

        /**
         * The unlock is only recorded in memory for this account, whereas the library sends it to
         * the games service.
         */
        public void unlock(String id) {
            player.unlocked.add(id);
            Log.i("Games", name + " unlocked " + id);
        }

        /**
         * Steps are added without limit; in Play Games an incremental achievement stops at its
         * total steps and is unlocked then.
         */
        public void increment(String id, int numSteps) {
            player.steps.merge(id, numSteps, Integer::sum);
            Log.i("Games", name + " incremented " + id + " by " + numSteps);
        }

        public Task<Intent> getAchievementsIntent() {
            return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
        }
    }

    public static final class LeaderboardsClient {
        private final String name;
        private final Player player;

        LeaderboardsClient(String name, Player player) {
            this.name = name;
            this.player = player;
        }

        /**
         * Every score is kept; the service ranks only each player's best score per leaderboard.
         */
        public void submitScore(String leaderboardId, long score) {
            player.scores.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
            Log.i("Games", name + " scored " + score + " on " + leaderboardId);
        }
    }
}
