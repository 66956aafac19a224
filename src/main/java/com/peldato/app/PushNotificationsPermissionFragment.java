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
    public void L0(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.L0(view, savedInstanceState);

        View root = this.R();

        TextView requestPushPermissionButton = (TextView) root.findViewById(R.id.permissions_button);

        requestPushPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushNotificationsPermissionActivity permissionActivity = (PushNotificationsPermissionActivity) i();
                permissionActivity.requestPushPermission();
            }
        });
    }
}
