/*
 * Inflates fragment_no_device without attaching it to the container; MainActivity shows it for
 * anything other than OK or MissingPermissions.
 */
package com.dorlerix.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class NoDeviceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_device, container, false);
    }
}
