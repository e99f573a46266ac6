/*
 * Base activity that owns a games-service connection and finishes requests that depend on sign-in
 * when the auth state changes. onCreate builds the service through GamesServiceFactory, registers
 * authListener and attaches it. onResume and onPause start and stop the service and add or remove
 * the listener, and onActivityResult forwards sign-in results to it. launchPurchase either shows
 * achievements at once or records purchasePending and waits; authListener then closes the waiting
 * dialog, acts on the result and clears the pending flags. All of this runs only for the GOOGLE or
 * AMAZON store settings, and only when the factory returned a service.
 */
package com.sytetor.whatsthelyric;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import app.games.AuthStateListener;
import app.games.GamesService;
import app.games.GamesServiceFactory;

import com.sytetor.whatsthelyric.ui.ProgressDialog;

@SuppressLint("Registered")
public class BillingActivity extends OrientationLockActivity {

    /**
     * authListener reads these pending flags; while both are false it ignores every auth change.
     */
    private boolean tourPending = false;
    private boolean purchasePending = false;
    protected GamesService gamesService;
    private AuthStateListener authListener = new AuthStateListener() {

        @Override
        public void onAuthStateChanged(boolean signedIn) {
            // An auth change with no pending request does nothing, so a sign-in at startup does
            // not open the achievements screen.
            if (tourPending || purchasePending) {
                // The tag matches the waiting dialog shown by launchPurchase, so that dialog is
                // closed whether sign-in succeeded or failed.
                ProgressDialog existingDialog = (ProgressDialog)getSupportFragmentManager().findFragmentByTag("progress_dialog");
                if (existingDialog != null) {
                    existingDialog.dismiss();
                }
                if (signedIn) {
                    if (!tourPending) {
                        gamesService.showAchievements();
                    }
                } else {
                    // A failed sign-in shows an error dialog only for the Amazon store; with the
                    // GOOGLE setting the flags are just cleared.
                    if (StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
                        ProgressDialog dialog = new ProgressDialog();
                        if(tourPending) {
                            dialog.setTitle(getString(R.string.error_purchase_failure_title));
                            dialog.setMessage(getString(R.string.error_purchase_failure_message));
                        } else {
                            dialog.setTitle(getString(R.string.error_game_services_title));
                            dialog.setMessage(getString(R.string.error_game_services_message));
                        }
                        dialog.setNeutralButton(getString(R.string.layered_store_load_now), (d, i) -> d.dismiss());
                        dialog.show(getSupportFragmentManager(), "error_dialog");
                    }
                }

                // Both flags are cleared after any handled change, so one sign-in result completes
                // at most one pending request.
                tourPending = false;
                purchasePending = false;
            }
        }

    };

    /**
     * If already signed in, achievements open at once. Otherwise sign-in starts and the flow
     * finishes in authListener.
     */
    protected void launchPurchase() {
        if (gamesService != null) {
            if (gamesService.isSignedIn()) {
                gamesService.showAchievements();
            } else {
                if (StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
                    ProgressDialog dialog = new ProgressDialog();
                    dialog.setMessage(getString(R.string.purchase_dialog_login_later));
                    dialog.setCancelableOption(false);
                    dialog.show(getSupportFragmentManager(), "progress_dialog");
                } else {
                    gamesService.signIn();
                }
                // This is set only when the user is not yet signed in, which leaves the
                // achievements call to authListener.
                purchasePending = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE || StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
            if (gamesService != null) {
                // The result comes before onResume, so the listener is added back first.
                gamesService.addListener(authListener);
                gamesService.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE || StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
            gamesService = GamesServiceFactory.create();
            if (gamesService != null) {
                // The listener is registered before attach, so it is in place for any auth change
                // reported from then on.
                gamesService.addListener(authListener);
                gamesService.attach(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON || StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE) {
            if (gamesService != null) {
                // The listener is removed while paused and added back on resume (or with a
                // sign-in result), so other auth changes during the pause are not seen.
                gamesService.onStop();
                gamesService.removeListener(authListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE || StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
            if (gamesService != null) {
                gamesService.onStart();
                gamesService.addListener(authListener);
            }
        }
    }
}
