/*
 * Lists the user's stored consent choices as rows and lets the user run the consent dialog again.
 * onCreate builds a row for each entry of GdprManager's consent map with finalize false, which
 * only labels them. Completing the dialog rebuilds the rows with finalize true, which switches
 * analytics collection, then pushes the stored consent to the ad SDKs and shows an info dialog.
 * The same map object fetched in onCreate is read again in the dialog callback.
 */
package com.sytetor.whatsthelyric;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.drawables.ConsentDialog;
import app.drawables.GdprManager;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.sytetor.advertising.AdvertisingIdClient;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.ads.metadata.MetaData;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class PrivacyCenterActivity extends AppCompatActivity
{
    private void updateTimestamp()
    {
        // Display the timestamp.
        final SimpleDateFormat formatter = new SimpleDateFormat("MMM d, y 'at' h:mma");
        final String timestamp = formatter.format(GdprManager.lastModified);
        ((TextView)findViewById(R.id.text_modified)).setText(timestamp);
    }

    private void submitConsent()
    {
        // Ad consent is read from GdprManager under the key in pref_consent_old, not from the
        // rows' map, and one boolean is applied to every ad SDK.
        final boolean consentGranted = GdprManager.hasConsent(this.getString(R.string.pref_consent_old));
        applyConsentToSdks(consentGranted, this);
    }

    /**
     * finalize is false when the screen is first built and true only from the consent
     * dialog's done callback. Only a finished dialog changes collection settings.
     */
    private void setAnalyticsRow(ConstraintLayout parent, boolean consentGranted, boolean finalize)
    {
        // The builder is shared with the asynchronous ID callback, which appends the advertising
        // ID or an error text and only then fills the info view.
        final StringBuilder text = new StringBuilder();

        // Set title.
        ((TextView)parent.findViewById(R.id.text_name)).setText(R.string.consent_title_app_analytics);

        // Set status.
        TextView consentText = parent.findViewById(R.id.text_consent);
        setConsentLabel(consentText, consentGranted);

        // Set ID.
        if(consentGranted)
        {
            // With consent, the text starts with the device ANDROID_ID on the first line and a
            // second label that receives the advertising ID when the lookup finishes.
            text.append("Crashlytics: ").append(Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID)).append("\n").append("Flurry Analytics: ");

            AdvertisingIdClient.getAdvertisingId(this, new AdvertisingIdClient.Listener()
            {
                @Override
                public void onAdvertisingIdClientFinish(AdvertisingIdClient.AdInfo adInfo)
                {
                    text.append(adInfo.getId());
                    TextView analyticsText = parent.findViewById(R.id.text_consent_info);
                    analyticsText.setText(text.toString());
                }

                @Override
                public void onAdvertisingIdClientFail(Exception exception)
                {
                    text.append(getString(R.string.error_ad_id));
                    TextView analyticsText = parent.findViewById(R.id.text_consent_info);
                    analyticsText.setText(text.toString());
                }
            });
        }
        else
        {
            TextView analyticsText = parent.findViewById(R.id.text_consent_info);
            analyticsText.setText("");
        }

        // Apply the choice to the analytics services.
        if(finalize)
        {
            // On revoke, collection is disabled and the stored analytics data is reset; on grant,
            // only collection is enabled.
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            analytics.setAnalyticsCollectionEnabled(consentGranted);

            if(consentGranted)
            {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                FacebookSdk.setAutoLogAppEventsEnabled(true);
            }
            else
            {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
                analytics.resetAnalyticsData();
                FacebookSdk.setAutoLogAppEventsEnabled(false);
            }
        }
    }

    /**
     * Same layout as the analytics row, but it changes no SDK settings, and finalize is not
     * read here.
     */
    private void setAdsRow(ConstraintLayout parent, boolean consentGranted, boolean finalize)
    {
        final StringBuilder text = new StringBuilder();

        // Set title.
        ((TextView)parent.findViewById(R.id.text_name)).setText(R.string.consent_title_personalized_advertising);

        // Set status.
        TextView consentText = parent.findViewById(R.id.text_consent);
        setConsentLabel(consentText, consentGranted);

        // Set ID.
        text.append(getString(R.string.billing_ad_id)).append(" ");

        if(consentGranted)
        {
            AdvertisingIdClient.getAdvertisingId(this, new AdvertisingIdClient.Listener()
            {
                @Override
                public void onAdvertisingIdClientFinish(AdvertisingIdClient.AdInfo adInfo)
                {
                    text.append(adInfo.getId());
                    TextView advertisingText = parent.findViewById(R.id.text_consent_info);
                    advertisingText.setText(text.toString());
                }

                @Override
                public void onAdvertisingIdClientFail(Exception exception)
                {
                    text.append(getString(R.string.error_ad_id));
                    TextView advertisingText = parent.findViewById(R.id.text_consent_info);
                    advertisingText.setText(text.toString());
                }
            });
        }
        else
        {
            TextView advertisingText = parent.findViewById(R.id.text_consent_info);
            advertisingText.setText("");
        }
    }

    private void setConsentLabel(TextView textView, boolean consentGranted)
    {
        // Set consent text.
        if(consentGranted)
        {
            textView.setText(getString(R.string.consent_on));
            textView.setTextColor(getResources().getColor(R.color.toggleOn));
        }
        else
        {
            textView.setText(getString(R.string.consent_revoked));
            textView.setTextColor(getResources().getColor(R.color.toggleOff));
        }
    }

    /**
     * inflate with a non-null root attaches the row layout to the new wrapper, so findViewById on
     * the returned wrapper reaches the row's views.
     */
    private ConstraintLayout inflateRow(LayoutInflater inflater)
    {
        final ConstraintLayout parent = new ConstraintLayout(this);
        inflater.inflate(R.layout.consent_row, parent);
        return parent;
    }

    private void buildConsentRows(HashMap<String, Boolean> map, boolean finalize)
    {
        // Clearing the list first keeps a rebuild from duplicating rows.
        final LinearLayout list = findViewById(R.id.list_dayorders);
        list.removeAllViews();
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // HashMap iteration order is unspecified, so row order is not fixed. A key matching
        // neither case still adds an empty inflated row.
        for(Map.Entry<String, Boolean> entry : map.entrySet())
        {
            final ConstraintLayout parent = inflateRow(inflater);

            switch (entry.getKey())
            {
                case "app_analytics":
                    setAnalyticsRow(parent, entry.getValue(), finalize);
                    break;

                case "personalized_advertising":
                    setAdsRow(parent, entry.getValue(), finalize);
                    break;
            }

            list.addView(parent);
        }

        // Display the timestamp.
        updateTimestamp();
    }

    /**
     * Apply the user's consent to the ad SDKs.
     *
     * @param consentGranted The granted consent.
     * @param context The activity.
     */
    public static void applyConsentToSdks(boolean consentGranted, Context context)
    {
        // Advance the SDKs with the stored user consent.
        MetaData gdprMetaData = new MetaData(context);
        gdprMetaData.set("gdpr.consent", consentGranted);
        gdprMetaData.commit();

        MetaData privacyMetaData = new MetaData(context);
        privacyMetaData.set("privacy.consent", consentGranted);
        privacyMetaData.commit();

        AppLovinPrivacySettings.setHasUserConsent(consentGranted, context);

        AdColonyAppOptions adColonySettings = AdColonyMediationAdapter.getAppOptions();
        adColonySettings.setPrivacyFrameworkRequired("GDPR", true);
        adColonySettings.setPrivacyConsentString("GDPR", consentGranted ? "1" : "0");

        if(consentGranted)
            AdSettings.setDataProcessingOptions(new String[]{});
        else
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
    }

    /**
     * Show the information dialog after saving.
     */
    private void showInfoDialog()
    {
        // AlertDialog buttons dismiss the dialog by themselves, so the empty OK handler is enough
        // to close it.
        new AlertDialog.Builder(this).setTitle(getString(R.string.consent_version_dialog_title))
                .setMessage(getString(R.string.consent_version_dialog_body))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) ->
                {
                    // Close.
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout inflates with it.
        setTheme(com.facebook.R.style.Theme_AppCompat_Light);
        setContentView(R.layout.activity_privacy_center);

        // Build the rows from the consent map.
        HashMap<String, Boolean> consentMap = GdprManager.getConsentMap();
        buildConsentRows(consentMap, false);

        final View backIcon = findViewById(R.id.btnBack);
        // This control reopens the consent dialog instead of navigating back. Cards follow the
        // map's key order, and unknown keys add no card.
        backIcon.setOnClickListener((view) -> {

            final ConsentDialog consentDialog = new ConsentDialog();

            // Set up the consent forms.
            for(String key : consentMap.keySet())
            {
                switch (key)
                {
                    case "app_analytics":
                        consentDialog.addCard(getResources().getStringArray(R.array.consent_form_app_analytics));
                        break;

                    case "personalized_advertising":
                        consentDialog.addCard(getResources().getStringArray(R.array.consent_form_personalized_ads));
                        break;
                }
            }

            // The order is rows first (which applies analytics settings), then the ad SDKs, then
            // the info dialog.
            consentDialog.setOnDoneListener(() -> {
                buildConsentRows(consentMap, true);
                submitConsent();
                showInfoDialog();
            });

            consentDialog.show(getFragmentManager(), "gdprDialog");
        });

        // Add a link to the privacy policy.
        final View privacyLink = findViewById(R.id.txtPrivacyCenterPolicy);
        // Opens the privacy policy page in whatever app handles ACTION_VIEW for the URI.
        privacyLink.setOnClickListener((view) -> {
            Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/privacy/apps"));
            startActivity(privacyIntent);
        });
    }
}
