/*
 * Shows the maintenance screen with a fixed version label, a home image and five buttons. Every
 * maintenance button is wired to the exit dialog but disabled right after, so only the exit button
 * and the home image respond to taps. Home taps, and back_button_pressed broadcasts while the
 * screen is visible, replace the content frame with a fresh InstallerLandingFragment. The
 * broadcast receiver is registered in onCreate and removed in onDestroy.
 */
package com.drameto.embermeter.installer.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drameto.embermeter.installer.R;

/**
 * It shows the Maintenance screen; its maintenance options are disabled,
 * only home and exit are active.
 */
public class MaintenanceFragment extends Fragment {

    private static final String TAG = "MaintenanceFragment";

    public MaintenanceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.maintenance_farg, container, false);
        ImageView home = (ImageView) rootView.findViewById(R.id.maintenance_home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doHome();
            }
        });

        TextView versionText = (TextView) rootView.findViewById(R.id.maintenance_app_version);
        // A literal label; it does not follow the installed package's version.
        versionText.setText("Version : 1.0.2(3)");

        Button firmware = (Button)rootView.findViewById(R.id.maintenance_update_firmware);
        firmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExit();
            }
        });
        // A disabled button doesn't dispatch clicks, so the doExit listener above stays inert
        // while this is false; the same holds for the three buttons below.
        firmware.setEnabled(false);

        Button user = (Button)rootView.findViewById(R.id.maintenance_user_manual);
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExit();
            }
        });
        user.setEnabled(false);

        Button installation = (Button)rootView.findViewById(R.id.maintenance_installation_manual);
        installation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExit();
            }
        });
        installation.setEnabled(false);

        Button config = (Button)rootView.findViewById(R.id.maintenance_config_sheet);
        config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExit();
            }
        });
        config.setEnabled(false);

        // The only enabled button here; it opens the exit confirmation.
        Button exit = (Button) rootView.findViewById(R.id.maintenance_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExit();
            }
        });


        return rootView;
    }

    /**
     * Builds the same confirmation as the landing screen: OK ends the whole process with
     * System.exit(0), while Cancel or the back key just closes it, since the dialog is cancelable.
     */
    private void doExit() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.generic_dialog);

        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText("Exit");

        TextView errorMessage = (TextView) dialog.findViewById(R.id.errorMessage);
        errorMessage.setText("Are you Sure? you will Exit the Program.");

        Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
        okBtn.setText("OK");
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                System.exit(0);
                dialog.dismiss();
            }
        });

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setText("Cancel");
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only back presses are subscribed; the receiver lives until onDestroy, so it fires even
        // while another fragment fills the frame.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("back_button_pressed");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * listings for BACK_BUTTON_PRESSED ( Go to HOME)
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // config_data and embermeter_config_write fall into an explicit no-op, and any other
            // action matches no case, so only back presses act.
            switch (intent.getAction()) {
                case "config_data":
                case "embermeter_config_write":
                    // do nothing
                    break;

                case "back_button_pressed":
                    doBackButton();
                    break;
            }
        }
    };

    /**
     * Back here always means home when visible, never the exit dialog; a hidden instance ignores
     * it, so only the screen on display reacts.
     */
    private void doBackButton() {
        if (isVisible()) {
            doHome();
        }
    }

    /**
     * Public so that other code can send this screen home; each call builds a new
     * InstallerLandingFragment, whose test state starts at NONE and whose onResume calls
     * resetEMRead.
     */
    public void doHome() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new InstallerLandingFragment())
                .commit();
    }
}
