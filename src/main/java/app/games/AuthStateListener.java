/*
 * Callback with one method that receives the new sign-in state.
 */
package app.games;

/**
 * Told by a {@link GamesService} each time sign-in succeeds or fails.
 */
public interface AuthStateListener {
    void onAuthStateChanged(boolean signedIn);
}
