/*
 * Shows a titled list of duration names and reports the tapped one to the target fragment as an
 * index under the duration extra, then closes itself; a target fragment must be set before it is
 * shown.
 */
package com.peldato.app.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.peldato.app.R;

public class DurationDialogFragment extends DialogFragment {

  public DurationDialogFragment() {

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.select_duration)
        .setItems(R.array.duration_names, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              // The index is the zero-based position in duration_names, so the receiver must read
              // the same array to map it back.
              Intent data = new Intent();

              // Activity finished ok, return the data
              data.putExtra("duration", which );

              getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
              dialog.dismiss();
          }
        });
    // Create the AlertDialog object and return it
    return builder.create();
  }
}
