package com.peldato.app.settings;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.R;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;

import timber.log.Timber;

/**
 * The user's profile (first name, last name, nickname, contact number), saved with
 * DataManager.updateUser, and the log out button. Log out finishes with RESULT_OK; the booking
 * list that started this screen then clears the session and opens the login screen.
 */
public class SettingsActivity extends AppCompatActivity {
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText nickNameText;
    private EditText contactNumberText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Settings");
        setContentView(R.layout.activity_settings);

        firstNameText = findViewById(R.id.settings_first_name);
        lastNameText = findViewById(R.id.settings_last_name);
        nickNameText = findViewById(R.id.settings_nick_name);
        contactNumberText = findViewById(R.id.settings_contact_number);

        // The fields start from the user DataManager holds now, not from a fresh server read.
        User user = DataManager.getInstance().getUser();
        firstNameText.setText(user.getFirstName());
        lastNameText.setText(user.getLastName());
        nickNameText.setText(user.getNickName());
        contactNumberText.setText(user.getContactNumber());

        findViewById(R.id.settings_save_button).setOnClickListener(v -> saveUser());
        findViewById(R.id.settings_logout_button).setOnClickListener(v -> {
            // Nothing is cleared here. Leaving any other way keeps the default RESULT_CANCELED, so
            // the list stays signed in.
            setResult(Activity.RESULT_OK);
            finish();
        });
    }

    /**
     * Sends a copy of the user with the edited fields, so a failed save leaves the loaded user as
     * it was.
     */
    private void saveUser() {
        User user = DataManager.getInstance().getUser();
        // Every edited value is trimmed, so a field of spaces is saved as "".
        User edited = new User(user.getJson());
        edited.setFirstName(firstNameText.getText().toString().trim());
        edited.setLastName(lastNameText.getText().toString().trim());
        edited.setNickName(nickNameText.getText().toString().trim());
        edited.setContactNumber(contactNumberText.getText().toString().trim());

        DataManager.getInstance().updateUser(edited, new ServerCallback() {
            @Override
            public void onSuccess(Object response) {
                // The booking list reloads the user from the config, so the cached config must
                // not bring the old details back.
                AppUtils.removePreference(SettingsActivity.this, "config_data_timestamp");
                showMessage("Settings", "Your details have been saved.");
            }

            @Override
            public void onError(MatrixServerError error) {
                // The server's message is shown as it is, and the loaded user keeps its old
                // details.
                showMessage("Server Error", error.getMessage());
            }
        });
    }

    private void showMessage(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Message", message);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(bundle);
        // Allowing state loss lets the message appear even when the answer arrives after the
        // activity saved its state. Any other failure to add the dialog is only logged.
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, "Dialog");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Timber.w(e, "Error opening a dialog.");
        }
    }
}
