/*
 * Builds a dialog that records a screen view, shows legal text read line by line from a raw
 * resource, opens a web page when the privacy link text is tapped, and closes on the accept
 * button. All setup happens in the constructor, after the content view is set, so every view
 * lookup depends on that layout.
 */
package com.sytetor.whatsthelyric.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.sytetor.whatsthelyric.Analytics;
import com.sytetor.whatsthelyric.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Dialog showing the EULA text together with a link to the privacy policy.
 */
public class EulaDialog extends Dialog {
  private static String screenName = "Legal Dialog";

  public EulaDialog(Context context) {
    super(context, 2131886088);

    setContentView(2131492929);
    Analytics.sendScreenView(getContext(), screenName);

    // make the privacy policy link clickable
    TextView textView;

    textView = findViewById(R.id.privacyLink);
    // Gives the plain TextView the link colour so it looks clickable, because the tap is handled
    // by a listener rather than by link markup.
    textView.setTextColor(textView.getLinkTextColors().getDefaultColor());
    textView.setOnClickListener(v -> {
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setData(Uri.parse("https://www.studio.example/privacy/apps"));
      context.startActivity(intent);
    });

    // read the EULA text from a file
    textView = findViewById(R.id.eulaText);
    textView.setText(readEulaText(context));

    // set focus on the OK button and handle the click
    Button accept = findViewById(R.id.eulaAccept);
    accept.setOnClickListener(v -> dismiss());
    // Gives the accept button initial focus, so keyboard or remote navigation starts there.
    accept.requestFocus();
  }

  /**
   * Appends a newline after each line because readLine strips line endings; on a read error the
   * message is added after any text already read.
   */
  private String readEulaText(Context context) {
    InputStream inputStream = context.getResources().openRawResource(2131755011);
    InputStreamReader inputreader = new InputStreamReader(inputStream);
    BufferedReader buffreader = new BufferedReader(inputreader);
    StringBuilder text = new StringBuilder();
    String line;

    try {
      while ((line = buffreader.readLine()) != null) {
        text.append(line);
        text.append('\n');
      }
      buffreader.close();
    } catch (IOException ioex) {
      text.append("Error reading EULA File");
    }

    return text.toString();
  }
}
