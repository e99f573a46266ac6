/*
 * Runs a dialog fragment that is configured through chained setters before it is shown. The
 * setters store the title, icon, message, progress options and button texts with their listeners,
 * and onCreateDialog builds a plain Dialog from a layout, revealing only the parts that were set.
 * Once the dialog exists, setMessage and setProgress write to its views instead of to stored
 * fields. Each button runs its listener, if one was given, then dismiss; the dismissed flag, set
 * by dismiss and onCancel, decides whether onDismiss passes the event to the fragment. onAttach
 * must run before onCreateDialog, because the dialog is built from the attached context.
 */
package com.sytetor.whatsthelyric.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sytetor.whatsthelyric.R;

/**
 * Dialog fragment showing a message with an optional title, icon, progress
 * bar and up to three buttons.
 */
public class ProgressDialog extends DialogFragment {
  private boolean showProgress = false;
  private boolean largeProgress;
  private String title;
  private String message;
  private String positiveButtonText;
  private String negativeButtonText;
  private String neutralButtonText;
  private boolean hasIcon = false;
  private boolean hasTitle = false;
  private boolean hasMessage = false;
  private int iconResId;
  private DialogInterface.OnDismissListener dismissListener;
  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnClickListener negativeListener;
  private DialogInterface.OnClickListener neutralListener;
  /**
   * Saved in onAttach and used by onCreateDialog to construct the dialog.
   */
  private Context context;
  /**
   * Null until onCreateDialog runs; dismiss, setMessage and setProgress branch on it.
   */
  private Dialog dialog;
  /**
   * Set by dismiss and onCancel; onDismiss only calls through to the fragment when it is true.
   */
  public boolean dismissed = false;


  /**
   * Presets a title, an icon and a neutral button with no listener, so pressing that button only
   * dismisses.
   */
  public static ProgressDialog create(Context context, String message) {
    ProgressDialog dlg = new ProgressDialog();
    dlg.setTitle(context.getString(2131820682));
    dlg.setIcon(2131231097);
    dlg.setMessage(message);
    dlg.setNeutralButton(context.getString(2131820791), null);
    return dlg;
  }

  @Override
  public void dismiss() {
    // Marks the flag before closing the Dialog so the dismissal callback that follows is
    // forwarded; if no dialog was created only the flag changes.
    dismissed = true;

    if (dialog != null) {
      dialog.dismiss();
    }
  }

  public ProgressDialog setCancelableOption(boolean cancelable) {
    // Wraps setCancelable, which returns nothing, so it can be chained with the other setters.
    super.setCancelable(cancelable);

    return this;
  }

  public ProgressDialog setMessage(String message) {
    // Before the dialog exists the text is stored for onCreateDialog; afterwards it goes straight
    // to the message view and is not stored.
    if (dialog == null) {
      this.message = message;
      hasMessage = true;
    }
    else {
      TextView messageView = dialog.findViewById(R.id.message);
      messageView.setText(message);
    }

    return this;
  }

  public ProgressDialog setNegativeButton(String text,
                                          DialogInterface.OnClickListener listener) {
    negativeButtonText = text;
    negativeListener = listener;

    return this;
  }

  public ProgressDialog setNeutralButton(String text,
                                         DialogInterface.OnClickListener listener) {
    neutralButtonText = text;
    neutralListener = listener;

    return this;
  }

  public ProgressDialog setPositiveButton(String text,
                                          DialogInterface.OnClickListener listener) {
    positiveButtonText = text;
    positiveListener = listener;

    return this;
  }

  /**
   * Only touches the small progress bar, and does nothing before the dialog is created.
   */
  public void setProgress(int progress) {
    if (dialog != null) {
      ProgressBar smallProgress = dialog.findViewById(R.id.smallProgress);
      smallProgress.setProgress(progress);
    }
  }

  public ProgressDialog setProgressOptions(boolean showProgress,
                                           boolean largeProgress) {
    this.showProgress = showProgress;
    this.largeProgress = largeProgress;

    return this;
  }

  public ProgressDialog setTitle(String title) {
    this.title = title;
    hasTitle = true;

    return this;
  }

  public ProgressDialog setIcon(int resId) {
    iconResId = resId;
    hasIcon = true;

    return this;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    this.context = context;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Sets the flag before super.onCancel so the dismissal that follows a cancel is forwarded.
    dismissed = true;
    super.onCancel(dialog);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The same style resource is passed both to setStyle and to the Dialog constructor.
    setStyle(STYLE_NORMAL, 2131886088);
    dialog = new Dialog(context, 2131886088);
    dialog.setContentView(2131492928);
    // Stretches the window to full width while its height follows the content.
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    if (hasTitle) {
      TextView title = dialog.findViewById(R.id.dialogTitle);
      title.setVisibility(View.VISIBLE);
      title.setText(this.title);
    }

    if (hasIcon) {
      ImageView icon = dialog.findViewById(R.id.dialogTitleImage);
      icon.setVisibility(View.VISIBLE);
      icon.setImageDrawable(getResources().getDrawable(iconResId));
    }

    if (hasMessage) {
      TextView messageView = dialog.findViewById(R.id.message);
      messageView.setText(this.message);
    }

    ProgressBar progressBar;
    // Picks just one of the two bars; the small one is reset to 0 on each build, and the chosen
    // bar's visibility follows showProgress.
    if (largeProgress) {
      progressBar = dialog.findViewById(R.id.largeProgress);
    }
    else {
      progressBar = dialog.findViewById(R.id.smallProgress);
      progressBar.setProgress(0);
    }
    progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);

    // A button is only made visible and wired when its text is non-null; with create, only the
    // neutral button qualifies.
    if (positiveButtonText != null) {
      Button positive = dialog.findViewById(R.id.positive);
      positive.setVisibility(View.VISIBLE);
      positive.setText(positiveButtonText);
      // The listener runs before dismiss, so it gets the dialog while it is still showing.
      positive.setOnClickListener(v -> {
        if (positiveListener != null) {
          positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        dismiss();
      });
    }

    if (negativeButtonText != null) {
      Button negative = dialog.findViewById(R.id.negative);
      negative.setVisibility(View.VISIBLE);
      negative.setText(negativeButtonText);
      negative.setOnClickListener(v -> {
        if (negativeListener != null) {
          negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
        dismiss();
      });
    }

    if (neutralButtonText != null) {
      Button neutral = dialog.findViewById(R.id.neutral);
      neutral.setVisibility(View.VISIBLE);
      neutral.setText(neutralButtonText);
      neutral.setOnClickListener(v -> {
        if (neutralListener != null) {
          neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        }
        dismiss();
      });
    }

    dialog.setOnDismissListener(dismissListener);

    // Keeps this fragment instance, with its stored fields, across configuration changes.
    setRetainInstance(true);
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // only forward dismissals that were requested explicitly or by cancelling
    if (dismissed) {
      super.onDismiss(dialog);
    }
  }
}
