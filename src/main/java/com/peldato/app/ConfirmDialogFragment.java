/*
 * Shows a single-button alert titled from the "Title" argument, or "Alert" when that key is
 * absent, with the "Message" argument as its text. OK sends RESULT_OK with an empty Intent to the
 * target fragment when one is set, then calls the OnConfirmListener if set, then dismisses. There
 * is no cancel button, so OK is the only path that produces a callback.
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

public class ConfirmDialogFragment extends DialogFragment
{
    private OnConfirmListener listener;

    public void setListener(OnConfirmListener listener)
    {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        // The "Alert" default applies only when the key is missing; the arguments bundle itself
        // must be non-null here.
        final String title = args.getString("Title", "Alert");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(args.getString("Message"));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (getTargetFragment() != null)
                {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                }

                if (listener != null)
                    listener.onConfirmed();

                if (getDialog() != null)
                    getDialog().dismiss();
            }
        });

        return builder.create();
    }

    public interface OnConfirmListener
    {
        void onConfirmed();
    }
}
