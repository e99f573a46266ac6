/*
 * Wraps NotificationsDialog in a DialogFragment, building it with the host activity as its
 * context.
 */
package com.sytetor.whatsthelyric.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class NotificationsDialogFragment extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new NotificationsDialog(getActivity());
  }
}
