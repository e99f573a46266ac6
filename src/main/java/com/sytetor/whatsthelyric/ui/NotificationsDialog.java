/*
 * Dialog that lets the player switch notifications on or off, shows a coin amount from resources,
 * and closes on its button.
 */
package com.sytetor.whatsthelyric.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytetor.whatsthelyric.R;

public class NotificationsDialog extends Dialog {

  public NotificationsDialog(Context context) {
    super(context, androidx.appcompat.R.style.Base_Theme_AppCompat_Dialog_Alert);
    setContentView(R.layout.dialog_notifications);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    int bonusCoins = context.getResources().getInteger(R.integer.notification_interval_increase_coins);
    TextView promotionMessage = findViewById(R.id.tvPromotionMessage);
    // The integer resource is shown with a plus sign, so a value of 50 is displayed as "+50".
    promotionMessage.setText(String.format("+%d", bonusCoins));

    CheckBox checkBox = findViewById(R.id.chkNotifications);
    checkBox.setChecked(prefs.getBoolean("notifications", true)); // default = enabled.
    // Each toggle writes the "notifications" preference at once with apply, which saves in the
    // background, so closing needs no extra save step.
    checkBox.setOnCheckedChangeListener((chk, checked) -> {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("notifications", checked);
      editor.apply();
    });

    Button okButton = findViewById(R.id.btnClose);
    okButton.setOnClickListener((view) -> this.dismiss());
  }
}
