/*
 * Reads the installer id typed on the login screen, trims it, saves it through PrefUtil and checks
 * it with Common.validateInstallID. A failed check shows a generic error dialog and leaves the
 * screen in place. A passing one gives the id to MainActivity and swaps the content frame to
 * InstallerLandingFragment.
 */
package com.drameto.embermeter.installer.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.drameto.embermeter.installer.R;
import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.util.Common;
import com.drameto.embermeter.installer.util.IDialogFactory;
import com.drameto.embermeter.installer.util.OnlyCapsTextWatcher;
import com.drameto.embermeter.installer.util.PrefUtil;

/**
 * It shows Login page.
 * It is used for installer ID
 * Once user click on Login ,it check for valid InstallerId and shows InstallerLandingFragment
 */
public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";
    /**
     * Set when the view is built and given the OnlyCapsTextWatcher; doLogin reads the field
     * through getView instead.
     */
    private EditText installerID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.activity_login, container, false);
        installerID = (EditText) rootview.findViewById(R.id.installer_id);
        installerID.addTextChangedListener(new OnlyCapsTextWatcher(installerID));
        Button loginBtn = (Button) rootview.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        return rootview;
    }

    /**
     * Called on Login button  click .
     */
    public void doLogin() {
        // Read back from the view rather than the cached field, and trimmed, so surrounding spaces
        // never reach storage or validation.
        String installId = ((EditText) getView().findViewById(R.id.installer_id)).getText().toString().trim();
        // Saved before the check runs, whether or not it passes; InstallerLandingFragment reads
        // this stored value back for crash reports.
        PrefUtil.setInstallationID(installId,getActivity());
        if (!Common.validateInstallID(installId,getActivity())) {
            IDialogFactory.createGenericDialog(getActivity(), "Validation Failed", "Please Enter valid Installer ID to Access Config.").show();
            return;
        }
        ((MainActivity)getActivity()).setInstallerID(installId);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, new InstallerLandingFragment())
                .commit();
    }
}
