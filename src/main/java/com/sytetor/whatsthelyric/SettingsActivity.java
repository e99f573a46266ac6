/*
 * Settings screen with three actions: restoring purchases, wiping game progress and opening
 * PrivacyCenterActivity. Restore and restart each ask for confirmation in a dialog first. A
 * confirmed restore starts a new billing service, shows the shared progress dialog and leaves the
 * result to restoreListener. A confirmed restart resets the progress and wallet objects held by
 * the application. The billing service lives in a field so that a later restore or onDestroy can
 * tear down whichever one is still alive.
 */
package com.sytetor.whatsthelyric;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.sytetor.whatsthelyric.billing.BillingFactory;
import com.sytetor.whatsthelyric.billing.BillingService;
import com.sytetor.whatsthelyric.billing.ReadyListener;
import com.sytetor.whatsthelyric.model.CoinWallet;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.ui.ProgressDialog;

public class SettingsActivity extends OrientationLockActivity {
    /**
     * Built once in onCreate and reused for every restore: shown when a restore starts and
     * dismissed by restoreListener when the service reports.
     */
    private ProgressDialog progressDialog;
    private ProgressManager gameData;
    private CoinWallet rewardState;

    /**
     * Null until the first confirmed restore, then replaced on each later one.
     */
    BillingService purchaseManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Both objects come from the application, so a reset here changes the same state every
        // other screen reads.
        gameData = ((WhatsTheLyricApplication)getApplicationContext()).getProgress();
        rewardState = ((WhatsTheLyricApplication)getApplicationContext()).getWallet();

        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setIcon(R.drawable.globe);
        progressDialog.setTitle(getString(R.string.restore));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressOptions(true, true);
        this.progressDialog = progressDialog;

        findViewById(R.id.restore_purchase).setOnClickListener(view -> {
            ProgressDialog confirmationDialog = new ProgressDialog();
            confirmationDialog.setTitle(getString(R.string.restore_purchases));
            confirmationDialog.setIcon(R.drawable.receipt);
            confirmationDialog.setMessage(getString(R.string.restore_purchase_description));
            confirmationDialog.setPositiveButton(getString(R.string.okay), (dialogInterface, i) -> {
                // A new billing service is created on each confirmed restore. The one before it is
                // torn down here, and onDestroy tears down the latest.
                if (this.purchaseManager != null) {
                    this.purchaseManager.onDestroy();
                }
                this.purchaseManager = BillingFactory.create();
                // Set before start, so the listener is already in place for whatever the service
                // reports once started.
                this.purchaseManager.setReadyListener(restoreListener);
                this.purchaseManager.start(this);

                // Stays up until restoreListener dismisses it, whether the service reports ready
                // or not.
                this.progressDialog.show(getSupportFragmentManager(), "progress_dialog");

                Analytics.sendEvent(getApplicationContext(), "app_flow", "settings", "restore_purchases");
            });
            confirmationDialog.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
            confirmationDialog.show(getSupportFragmentManager(), "restore_purchases_dialog");
        });

        findViewById(R.id.restart_progress).setOnClickListener(view -> {
            ProgressDialog confirmationDialog = new ProgressDialog();
            confirmationDialog.setTitle(getString(R.string.restart_progress));
            confirmationDialog.setIcon(R.drawable.reset);
            confirmationDialog.setMessage(getString(R.string.restart_progress_description));
            confirmationDialog.setPositiveButton(getString(R.string.okay), (dialogInterface, i) -> {
                // Progress and wallet are reset in the same step, so one is never cleared without
                // the other.
                gameData.reset();
                rewardState.reset();

                Analytics.sendEvent(getApplicationContext(), "app_flow", "settings", "restart_progress");
            });
            confirmationDialog.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
            confirmationDialog.show(getSupportFragmentManager(), "restart_progress_dialog");
        });

        findViewById(R.id.privacy_consent).setOnClickListener(view -> startActivity(new Intent(this, PrivacyCenterActivity.class)));

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> {
            onBackPressed();
        });
        btnBack.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Null when no restore was confirmed during this screen's life.
        if (purchaseManager != null) {
            purchaseManager.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Receives the billing service's ready flag. True gives the success title and message, false
     * the error ones. In both cases the only button is a dismiss button, and the dialog can also
     * be cancelled.
     */
    private ReadyListener restoreListener = new ReadyListener() {
        @Override
        public void onReady(boolean ready) {
            progressDialog.dismiss();

            ProgressDialog resultDialog = new ProgressDialog();
            resultDialog.setIcon(R.drawable.receipt);
            resultDialog.setCancelable(true);
            resultDialog.setNegativeButton(getString(R.string.ok), ((dialog, i) -> dialog.dismiss()));
            if (ready) {
                resultDialog.setTitle(getString(R.string.restore_success_message_title));
                resultDialog.setMessage(getString(R.string.restore_success_message));
            } else {
                resultDialog.setTitle(getString(R.string.restore_error_message_title));
                resultDialog.setMessage(getString(R.string.restore_error_message));
            }
            resultDialog.show(getSupportFragmentManager(), "restore_purchase_dialog");

            // Detaches itself after the first report, so a later report from the same service
            // cannot stack a second result dialog.
            purchaseManager.setReadyListener(null);
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendScreenView(this, "SettingsActivity");
    }
}
