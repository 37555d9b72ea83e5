/*
 * Shows the missing-permission screen and wires its button to
 * MainActivity.requestDevicePermissions. The result comes back through DeviceActivity's permission
 * receiver, not through this fragment. onViewCreated runs after onCreateView, so the inflated view
 * already holds the button.
 */
package com.dorlerix.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class NoPermissionFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_permission, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        MainActivity mainActivity = (MainActivity) getActivity();
        Button grantPermissionButton = view.findViewById(R.id.button_grant_permissions);
        grantPermissionButton.setOnClickListener(v -> mainActivity.requestDevicePermissions());
    }
}
