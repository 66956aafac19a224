package com.peldato.app.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.peldato.app.R;

/**
 * A progress dialog shown while a booking is sent to the server; it cannot be cancelled, the
 * screen dismisses it when the reply arrives.
 */
public class LoadingDialogFragment extends DialogFragment {

    /**
     * The framework needs a public no-argument constructor to re-create the fragment after state
     * restore.
     */
    public LoadingDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses no longer dismiss it.
        setCancelable(false);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.dialog_loading)
                .create();
        // Touches outside are ignored too, so only code can dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
