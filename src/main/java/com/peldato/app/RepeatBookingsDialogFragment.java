/*
 * Custom dialog for deleting a repeating booking, with its title and message taken from the
 * "Title" and "Message" arguments. Both delete buttons report to the target fragment's
 * onActivityResult with RESULT_OK and a "deleteAll" extra: false together with the "id" argument,
 * or true together with the "groupId" argument. Cancel dismisses without a result, so the target
 * hears only about a chosen delete.
 */
package com.peldato.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RepeatBookingsDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature must be requested before the dialog's content view is set, which happens
        // later; it removes the default title bar, because the layout has its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_repeat_bookings, container);

        View deleteButton = view.findViewById(R.id.dialog_delete_button);
        View deleteAllButton = view.findViewById(R.id.dialog_delete_all_button);
        View cancelButton = view.findViewById(R.id.dialog_cancel_button);

        TextView title = (TextView)view.findViewById(R.id.dialog_title);
        TextView message = (TextView)view.findViewById(R.id.dialog_message);
        title.setText(getArguments().getString("Title"));
        message.setText(getArguments().getString("Message"));

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // When "id" is missing the intent is still sent, carrying only deleteAll=false.
                if (getArguments() != null && getArguments().containsKey("id")) {
                    intent.putExtra("id", getArguments().getLong("id"));
                }
                intent.putExtra("deleteAll", false);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                getDialog().dismiss();
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (getArguments() != null && getArguments().containsKey("groupId")) {
                    intent.putExtra("groupId", getArguments().getLong("groupId"));
                }
                // Both buttons use the same request and result codes, so this extra is the only
                // way the target can tell them apart.
                intent.putExtra("deleteAll", true);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                getDialog().dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No onActivityResult call is made here, so the target gets no result for a
                // cancel.
                RepeatBookingsDialogFragment.this.dismiss();
            }
        });

        return view;
    }

}
