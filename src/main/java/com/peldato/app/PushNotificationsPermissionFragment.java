/*
 * Fragment that gets its layout through the constructor and, once the view exists, makes the
 * permissions button call requestPushPermission on its host activity.
 */
package com.peldato.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class PushNotificationsPermissionFragment extends Fragment {
    public PushNotificationsPermissionFragment() {
        super(R.layout.fragment_push_notifications_permissions);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View root = this.requireView();

        TextView requestPushPermissionButton = (TextView) root.findViewById(R.id.permissions_button);

        requestPushPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of this cast, the fragment works only inside
                // PushNotificationsPermissionActivity; any other host throws ClassCastException on
                // click.
                PushNotificationsPermissionActivity permissionActivity = (PushNotificationsPermissionActivity) requireActivity();
                permissionActivity.requestPushPermission();
            }
        });
    }
}
