/*
 * Implements the games service with Google sign-in and the Play Games achievement and leaderboard
 * clients, all bound to the Activity given to attach. Requests made while signed out pass through
 * runWhenSignedIn, which queues scores and achievements and starts a silent sign-in. flushPending
 * replays the queues once that sign-in succeeds. A failed silent sign-in opens the interactive
 * sign-in screen once, and that screen's result must be forwarded to onActivityResult. A stored
 * preference gates tryAutoSignIn.
 */
package app.games.google;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import app.games.AchievementId;
import app.games.AuthStateListener;
import app.games.GamesService;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;

public class GoogleGamesService extends GamesService {

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------

    private Activity activity = null;

    /**
     * Lives only in memory and is only ever set to false, at a first silent failure or a failed
     * sign-in screen. Once it is false, a silent failure shows an error dialog instead of opening
     * the sign-in screen.
     */
    private boolean autoSignInAllowed = true;
    /**
     * Set just before a silent sign-in starts and cleared first in its completion callback, so
     * overlapping calls start only one task.
     */
    private boolean signInInProgress = false;

    // ---------------------------------------------------------------
    // Internal helper functions
    // ---------------------------------------------------------------

    private boolean isAutoLoginEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to true, so tryAutoSignIn tries a silent sign-in until signOut or a cancelled
        // sign-in screen stores false.
        return prefs.getBoolean("attempt_auto_login_v2", true);
    }

    private void saveAutoLogin(boolean state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("attempt_auto_login_v2", state);
        editor.apply();
    }

    private void attachPopupView() {
        // Popups from the games client are drawn over the activity's content view; with no cached
        // account nothing is attached.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null) {
            Games.getGamesClient(activity, account).setViewForPopups(
                    activity.findViewById(android.R.id.content));
        }
    }

    private void notifyListeners(boolean success) {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(success);
        }
    }

    private void flushPending(Runnable andThen) {

        // Listeners hear of the success before the queued requests are replayed.
        notifyListeners(true);

        // Each replayed call now finds the user signed in, so runWhenSignedIn sends it directly
        // instead of queueing it again; the list is cleared only after the loop.
        if(pendingScores.size() > 0) {
            for(PendingScore pendingScore : pendingScores) {
                submitScore(pendingScore.leaderboardId, pendingScore.score);
            }
            pendingScores.clear();
        }

        if(pendingAchievements.size() > 0) {
            for(PendingAchievement pendingAchievement : pendingAchievements) {
                unlockAchievement(pendingAchievement.achievement, pendingAchievement.steps);
            }
            pendingAchievements.clear();
        }

        // Runs last, after the queues are empty; tryAutoSignIn and onActivityResult pass null
        // here.
        if(andThen != null) {
            andThen.run();
        }

    }

    private void showError(Exception e, String method) {

        // Stays 0 for any exception that is not an ApiException; the formatted message receives
        // the method label, this code and the exception.
        int code = 0;
        if(e instanceof ApiException) {
            code = ((ApiException)e).getStatusCode();
        }

        String message = activity.getString(2131820840, method, code, e);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * When signed out, notSignedIn runs first, typically to queue the request. Then a silent
     * sign-in starts, and on success it replays the queue. ifSignedIn runs after it only when
     * nothing was queued, so a queued request is not sent twice.
     */
    private void runWhenSignedIn(Runnable ifSignedIn, Runnable notSignedIn) {

        if(isSignedIn()) {
            if(ifSignedIn != null) {
                ifSignedIn.run();
            }
        } else {
            if(notSignedIn != null) {
                notSignedIn.run();
            }

            silentSignIn(notSignedIn == null ? ifSignedIn : null);
        }

    }

    private void silentSignIn(Runnable andThen) {

        // A second call while one runs returns at once. Requests it queued still replay when the
        // running sign-in succeeds, because flushPending reads the shared lists.
        if(signInInProgress) {
            return;
        }

        signInInProgress = true;

        // On the first failure fall back to the interactive sign-in, afterwards report the failure
        Task<GoogleSignInAccount> signInTask =
                GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn();
        signInTask.addOnCompleteListener(activity, (Task<GoogleSignInAccount> t) -> {
            // Cleared before branching, so a later request can start a new silent sign-in whatever
            // the outcome.
            signInInProgress = false;
            if(t.isSuccessful()) {
                attachPopupView();
                flushPending(andThen);
            } else {
                if (autoSignInAllowed) {
                    autoSignInAllowed = false;
                    signIn();
                } else {
                    notifyListeners(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(2131820707));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        });

    }

    // ---------------------------------------------------------------
    // Interface Implementation
    // ---------------------------------------------------------------

    @Override
    public void attach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    @Override
    public void signIn() {
        Intent intent = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();
        // 9001 is the request code onActivityResult tests for, so the two must stay equal.
        activity.startActivityForResult(intent, 9001);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void signOut() {
        Task<Void> task = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        // The preference is written only when the sign-out task completes, turning off later
        // tryAutoSignIn calls.
        task.addOnCompleteListener(activity, (t) -> saveAutoLogin(false));
    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
        if (request == 9001) { // signing in result
            // A cancelled sign-in screen turns off the silent attempt at the next tryAutoSignIn.
            if (resultCode == Activity.RESULT_CANCELED) {
                saveAutoLogin(false);
            }
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            boolean success = result.isSuccess();

            // flushPending tells the listeners of a success.
            if (success) {
                attachPopupView();
                flushPending(null);
            } else {
                notifyListeners(false);
                // Blocks the interactive fallback, so the next silent failure shows a dialog
                // instead of reopening this screen.
                autoSignInAllowed = false;
                String message = result.getStatus().getStatusMessage();
                if(message == null || message.isEmpty())
                    message = activity.getString(2131820838);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        }
    }

    @Override
    public void tryAutoSignIn() {
        // Runs only when no account is cached and the stored preference allows it. Because
        // silentSignIn gets null, a success just notifies listeners and replays the queues.
        if (GoogleSignIn.getLastSignedInAccount(activity) == null && isAutoLoginEnabled()) {
            silentSignIn(null);
        }
    }

    @Override
    public void unlockAchievement(AchievementId achievement, int steps) {

        // Read before runWhenSignedIn. When signed out this lambda never runs, and the replay from
        // flushPending calls this method again with a fresh account.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        runWhenSignedIn(() -> {
            Games.getGamesClient(activity, account).setViewForPopups(
                    activity.findViewById(android.R.id.content));
            // Any other step count sends nothing to the achievements client.
            if (steps == 100) {
                Games.getAchievementsClient(activity, account).unlock(achievement.key);
                Games.getAchievementsClient(activity, account).increment(achievement.key, steps);
            }
        }, () -> pendingAchievements.add(
                new PendingAchievement(achievement, steps)));

    }

    @Override
    public void showAchievements() {

        // With no notSignedIn, a signed-out call is not queued; the lambda goes to silentSignIn,
        // which runs it after a successful sign-in. Request code 5001 is not handled by
        // onActivityResult.
        runWhenSignedIn(() -> {
            // Read when the screen opens, so an account signed in by that sign-in is used.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

            Games.getAchievementsClient(activity, account)
                    .getAchievementsIntent()
                    .addOnSuccessListener((Intent i) ->
                            activity.startActivityForResult(i, 5001))
                    .addOnFailureListener((Exception e) ->
                            showError(e, activity.getString(2131820581)));
        }, null);
    }

    // ---------------------------------------------------------------
    // Internal functions
    // ---------------------------------------------------------------

    public void submitScore(String leaderboardId, long score) {

        // As in unlockAchievement, the account is read at call time; a queued score comes back
        // through this method after sign-in and reads the account again.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        runWhenSignedIn(() -> {
            Games.getLeaderboardsClient(activity, account).submitScore(leaderboardId, score);
        }, () -> pendingScores.add(new PendingScore(leaderboardId, score)));

    }
}
