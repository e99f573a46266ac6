package com.sytetor.whatsthelyric.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.device.DeviceType;

/**
 * Show the standard about window.
 */
public class AboutDialog extends Dialog {

  private TextView versionText;
  private Button okButton;

  public AboutDialog(Context context) {
    super(context, androidx.appcompat.R.style.Base_Theme_AppCompat_Dialog_Alert);
    setContentView(R.layout.about_dialog);

    String version;
    try {
      // The version comes from the package manager's record for this app; if that lookup fails,
      // "?.?.?" is shown in its place.
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = pInfo.versionName;
    } catch(PackageManager.NameNotFoundException e) {
      Log.e("AboutDialog", "Package name not found!");
      version = "?.?.?";
    }

    versionText = findViewById(R.id.version_info);
    okButton = findViewById(R.id.ad_ok);

    // Auto-linking of web, email, phone and map text is applied only on devices that are not
    // televisions.
    if(!DeviceType.isTelevision(context)) {
      versionText.setAutoLinkMask(Linkify.WEB_URLS
          | Linkify.EMAIL_ADDRESSES
          | Linkify.PHONE_NUMBERS
          | Linkify.MAP_ADDRESSES
      );
    }

    versionText.setText(String.format("Version %s\n%s",version,context.getString(R.string.copyright)));

    TextView eulaText = findViewById(R.id.ad_eula);
    // The EULA label takes its own default link colour so it looks tappable, while the click
    // listener below does the work.
    eulaText.setTextColor(eulaText.getLinkTextColors().getDefaultColor());
    eulaText.setOnClickListener((view) -> {
      EulaDialog dialog = new EulaDialog(context);
      dialog.show();
    });

    okButton.setOnClickListener((view) -> this.dismiss());
    // Focus starts on OK, so keyboard or remote navigation can close the dialog at once.
    okButton.requestFocus();
  }
}
