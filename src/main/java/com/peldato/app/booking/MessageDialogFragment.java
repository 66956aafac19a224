package com.peldato.app.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.peldato.app.R;

/**
 * Message dialog with a title and an OK button that notifies the booking activity when pressed.
 */
public class MessageDialogFragment extends DialogFragment {

  /**
   * Arguments go in a Bundle rather than fields so the title and message survive the fragment
   * being recreated by the framework.
   */
  public static MessageDialogFragment newInstance(String title, String message) {
    MessageDialogFragment frag = new MessageDialogFragment();
    Bundle args = new Bundle();
    args.putString("message", message);
    args.putString("title", title);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String message = getArguments().getString("message");
    String title = getArguments().getString("title");

    Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
              // Only these two activities are notified; hosted by any other activity, pressing OK
              // just closes the dialog.
              if( getActivity() instanceof  NewBookingActivity )
              {
                  NewBookingActivity nba = (NewBookingActivity)getActivity() ;
                  nba.onMessageAcknowledged();
              }
              else if( getActivity() instanceof EditBookingActivity )
              {
                  EditBookingActivity eba = (EditBookingActivity)getActivity() ;
                  eba.onMessageAcknowledged();
              }
          }
        })
        .create();
    // Neither touching outside nor the back key may dismiss, so the only way out is OK and the
    // activity always gets its acknowledgement.
    dialog.setCanceledOnTouchOutside(false);
    setCancelable(false);

    return dialog;
  }
}
