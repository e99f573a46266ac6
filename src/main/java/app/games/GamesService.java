/*
 * Base class of a games sign-in service that keeps the auth-state listeners and declares the
 * lifecycle and achievement calls a store-specific subclass implements. It also keeps two queues
 * for score and achievement requests that arrive while signed out. In GoogleGamesService,
 * runWhenSignedIn adds to pendingScores or pendingAchievements when signed out, and flushPending
 * replays and clears both after a successful sign-in. attach must come before the other calls,
 * since the Google subclass reads the stored Activity in most of them.
 */
package app.games;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class GamesService {

    // ---------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------

    protected final List<AuthStateListener> listeners = new ArrayList<>();

    /**
     * The contains check, which uses equals, keeps a listener from being registered twice and so
     * told of one event twice.
     */
    public void addListener(AuthStateListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    public void removeListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    // ---------------------------------------------------------------
    // Pending score records
    // ---------------------------------------------------------------

    public static class PendingScore {
        public final String leaderboardId;
        public final long score;
        public PendingScore(String leaderboardId, long score) {
            this.leaderboardId = leaderboardId;
            this.score = score;
        }
    }

    /**
     * Kept in arrival order with duplicates, so a score queued twice is submitted twice on replay.
     */
    protected final List<PendingScore> pendingScores = new ArrayList<>();

    // ---------------------------------------------------------------
    // Pending achievements
    // ---------------------------------------------------------------

    public static class PendingAchievement {
        public final AchievementId achievement;
        /**
         * The Google subclass sends an achievement only when this is 100.
         */
        public final int steps;
        public PendingAchievement(AchievementId achievement, int steps) {
            this.achievement = achievement;
            this.steps = steps;
        }
    }

    protected final List<PendingAchievement> pendingAchievements = new ArrayList<>();

    // ---------------------------------------------------------------
    // Games Service Interface
    // ---------------------------------------------------------------

    public abstract void attach(Activity activity);
    public abstract boolean isSignedIn();
    public abstract void signIn();
    public abstract void onStart();
    public abstract void onStop();
    public abstract void signOut();
    public abstract void onActivityResult(int request, int resultCode, Intent data);
    public abstract void tryAutoSignIn();
    public abstract void unlockAchievement(AchievementId achievement, int steps);
    public abstract void showAchievements();

}
