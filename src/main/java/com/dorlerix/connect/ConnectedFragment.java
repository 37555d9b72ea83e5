/*
 * Inflates fragment_connected without attaching it to the container; MainActivity shows it when
 * availability is OK.
 */
package com.dorlerix.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ConnectedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connected, container, false);
    }
}
