/*
 * Shows an OK/Cancel alert whose title and message come from the "Title" and "Message" arguments.
 * Pressing OK reports on two channels: when an "id" argument exists, it is sent to the target
 * fragment's onActivityResult with RESULT_OK, and then the OnOkListener, if set, is called. Cancel
 * only dismisses the dialog, so neither channel hears about it.
 */
package com.peldato.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ConfirmCancelDialogFragment extends DialogFragment {
    /**
     * This is a plain field and is not part of the arguments, so a recreated instance has no
     * listener until setListener is called again.
     */
    private OnOkListener listener;

    public void setListener(OnOkListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("Title"))
                .setMessage(getArguments().getString("Message"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without an "id" argument the target fragment gets no result, and only
                        // the listener is told.
                        if (getArguments() != null && getArguments().containsKey("id")) {
                            Intent intent = new Intent();
                            intent.putExtra("id", getArguments().getLong("id"));
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }

                        // Runs after the target result, so the target already has the id when the
                        // listener reacts.
                        if (listener != null) listener.onConfirmed();
                        getDialog().dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDialog().dismiss();
                    }
                });
        return builder.create();
    }

    public interface OnOkListener {
        /**
         * Called when the user presses the OK button.
         */
        void onConfirmed();
    }
}
