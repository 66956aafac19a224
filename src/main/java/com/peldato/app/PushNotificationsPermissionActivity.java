/*
 * Screen that asks for the notification permission. Its fragment's button calls
 * requestPushPermission, which records seen_permissions and launches the system request through a
 * launcher registered in a field initializer, before the activity starts. The result is stored as
 * agreed_permissions, and the user moves on to LoginActivity; MainActivity reads both flags to
 * decide whether to show this screen again.
 */
package com.peldato.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.peldato.app.login.LoginActivity;

public class PushNotificationsPermissionActivity extends AppCompatActivity {
    // Register the launcher and result handler
    private androidx.activity.result.ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            isGranted -> onPermissionResult(isGranted)
    );

    /**
     * A refusal stores agreed_permissions false next to seen_permissions true, which MainActivity
     * treats as already asked.
     */
    private void onPermissionResult(Boolean isGranted) {
        SharedPreferences sharedPreferences = getSharedPreferences("MatrixSharedPreferences", MODE_PRIVATE);

        if (isGranted) {
            sharedPreferences.edit().putBoolean("agreed_permissions", true).apply();
        } else {
            sharedPreferences.edit().putBoolean("agreed_permissions", false).apply();
        }

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void requestPushPermission() {
        SharedPreferences sharedPreferences = getSharedPreferences("MatrixSharedPreferences", MODE_PRIVATE);
        // Written before launching, so the flag is in place whatever result arrives.
        sharedPreferences.edit().putBoolean("seen_permissions", true).apply();

        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(android.R.id.content, PushNotificationsPermissionFragment.class, null)
                    .commit();
        }
    }
}
