package com.peldato.app.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.peldato.app.R;

public class RepeatDialogFragment extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.repeat)
        .setItems(R.array.repeats, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              Intent data = new Intent();

              // Activity finished ok, return the data
              data.putExtra("repeat", which );

              // Unlike the duration dialog, this one does not dismiss itself; it relies on the
              // list item click closing it.
              getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
          }
        });
    // Create the AlertDialog object and return it
    return builder.create();
  }
}
