/*
 * Builds an alert dialog around a single email field. The field is filled from the "email"
 * argument only when arguments exist, and otherwise starts empty. Reset passes the field's text to
 * the hosting LoginActivity, so this fragment must be shown from that activity.
 */
package com.peldato.app.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Asks for the work email (pre-filled from the "email" argument when given) and hands it to
 * LoginActivity.requestPasswordReset.
 */
public class ForgotPasswordDialogFragment extends DialogFragment
{
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        final EditText emailField = new EditText(getActivity());
        // Combining the text class with the email variation asks for an email-style keyboard.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("Work email");
        if (getArguments() != null)
        {
            // getString returns null when the key is absent, and setText(null) leaves the field
            // empty.
            emailField.setText(getArguments().getString("email"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Forgot password").setMessage("Enter your work email and we will send you a link to reset your password.");
        builder.setView(emailField);
        // The text is trimmed before it is sent, so an empty or blank field reaches
        // requestPasswordReset as "", with no check here.
        builder.setPositiveButton("Reset", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                ((LoginActivity) getActivity()).requestPasswordReset(emailField.getText().toString().trim());
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }
}
