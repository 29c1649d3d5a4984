/*
 * Runs the landing screen shown after login, whose four buttons open the configure-new screen,
 * start an existing-meter test, open maintenance, or ask to exit. A test first checks the
 * connection and then the config through MainActivity. While a check fails, it marks the test
 * OPEN_PENDING and shows a loading overlay counting down 20 seconds. Meter broadcasts retry a
 * pending test, while back or the end of the countdown drops it. When both checks pass, it
 * replaces the content frame with TestExistingDinFragment carrying the config.
 */
package com.drameto.embermeter.installer.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.drameto.embermeter.installer.R;
import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.util.PrefUtil;

public class InstallerLandingFragment extends Fragment {

    private static final String TAG = "InstallerLandingFragment";
    /**
     * Length of the overlay's countdown; the progress text starts at 20, and when time runs out
     * any pending test is dropped and the overlay closed.
     */
    private static final long MAX_CONNECT_TIME_ALLOWED = 20 * 1000; // 20 seconds

    /**
     * NONE means no test is waiting; OPEN_PENDING means a test was asked for but a check failed,
     * so meter broadcasts and back presses treat it as live.
     */
    enum TestExistingStatus {NONE, OPEN_PENDING, DONE}

    /**
     * Only doTestExisting sets OPEN_PENDING; a back press, the end of the countdown and a
     * successful test each set it back to NONE.
     */
    TestExistingStatus testExistingStatus = TestExistingStatus.NONE;

    /**
     * The landing buttons and the loading overlay are swapped by displayLoadingLayout; INVISIBLE
     * keeps each one's space in the layout.
     */
    View landingLayout;
    View landingLoadingLayout;
    private TextView loadingTextView;
    private TextView loadingMsg;
    /**
     * Cancelled and replaced each time the overlay opens, so at most one countdown runs from this
     * field.
     */
    private CountDownTimer loadingLayoutTimer;
    private TextView loadingProgress;

    public InstallerLandingFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, wires each button to its action, and caches the overlay views that
     * displayLoadingLayout and updateLoadingProgressText change later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        // Crash reports carry the id that LoginFragment stored through PrefUtil.
        Crashlytics.setUserName(PrefUtil.getInstallationID(getActivity()));

        View rootView = inflater.inflate(R.layout.installer_landing_farg, container, false);

        Button configureNew = (Button) rootView.findViewById(R.id.installer_landing_configure_new);
        configureNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doConfigureNew();
            }
        });

        Button testExisting = (Button) rootView.findViewById(R.id.installer_landing_test_existing);
        testExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTestExisting();
            }
        });

        Button maintenance = (Button) rootView.findViewById(R.id.installer_landing_maintenance);
        maintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMaintenance();
            }
        });

        Button exit = (Button) rootView.findViewById(R.id.installer_landing_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExit();
            }
        });

        landingLayout = rootView.findViewById(R.id.installer_landing_layout);
        landingLoadingLayout = rootView.findViewById(R.id.installer_landing_loading_layout);
        loadingTextView = (TextView) rootView.findViewById(R.id.installer_landing_loading_text);
        loadingMsg = (TextView) rootView.findViewById(R.id.installer_landing_loading_msg);
        loadingProgress = (TextView) rootView.findViewById(R.id.installer_landing_progress_text);

        return rootView;
    }

    /**
     * listens for back button and meter config/update broadcasts
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "mBroadcastReceiver:" + intent.getAction());

            // Only the three actions added in onCreate reach this receiver; both meter actions
            // simply retry a pending test.
            switch (intent.getAction()) {

                case "test_existing_embermeter_config_update":
                    checkTestExistingPending();
                    break;

                case "embermeter_is_updated":
                    checkTestExistingPending();
                    break;

                case "back_button_pressed":
                    doBackButton();
                break;
                default:
                    // do nothing
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate until onDestroy rather than only while resumed, so broadcasts
        // arrive even when another screen fills the frame; the back and overlay paths guard with
        // isVisible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("back_button_pressed");
        intentFilter.addAction("test_existing_embermeter_config_update");
        intentFilter.addAction("embermeter_is_updated");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * While a test is pending, back cancels it and closes the overlay instead of offering to exit.
     */
    private void doBackButton() {
        // Other fragments get the same back broadcast, so a hidden instance ignores it.
        if (!isVisible()) {
            return;
        }
        if (testExistingStatus == TestExistingStatus.OPEN_PENDING) {
            testExistingStatus = TestExistingStatus.NONE;
            displayLoadingLayout(false, -1, -1, -1);
        } else {
            doExit();
        }
    }

    /**
     * Each config-update or meter-updated broadcast reruns the whole test while one is pending; if
     * a check still fails, doTestExisting marks it pending again and restarts the overlay with its
     * full countdown.
     */
    private void checkTestExistingPending() {
        if (testExistingStatus == TestExistingStatus.OPEN_PENDING) {
            //if nothing open, it will be pending and restart here
            doTestExisting();
        }
    }

    /**
     * Calls resetEMRead on MainActivity on every resume, including each return to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ((MainActivity) getActivity()).resetEMRead();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    public void doConfigureNew() {

        Log.d(TAG, "doConfigureNew");

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, new ConfigureNewFragment())
                .commit();
    }

    /**
     * Each MainActivity validator returns -1 when its check passes, or else a string resource id
     * that becomes the red overlay message. The connection check runs first, so a disconnected
     * meter shows the connecting title and the config check is skipped.
     */
    private void doTestExisting() {
        int ret = ((MainActivity) getActivity()).validateEmberMeterConnection();
        if (ret != -1) {
            testExistingStatus = TestExistingStatus.OPEN_PENDING;
            displayLoadingLayout(true, R.string.connecting, ret, R.color.budget_red);
            return;
        }

        // Reached only with a good connection; a failing config read shows the reading title
        // instead.
        ret = ((MainActivity) getActivity()).validateEmberMeterConfigForTest(true);
        if (ret != -1) {
            testExistingStatus = TestExistingStatus.OPEN_PENDING;
            displayLoadingLayout(true, R.string.reading, ret, R.color.budget_red);
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        TestExistingDinFragment testExistingDinFragment = new TestExistingDinFragment();

        Bundle bundle = new Bundle();
        // The test screen receives MainActivity's config as a parcelable under the key
        // config_data_parcelable.
        bundle.putParcelable("config_data_parcelable", ((MainActivity) getActivity()).getConfig());
        testExistingDinFragment.setArguments(bundle);

        // This path also runs from broadcasts, which may arrive after the activity has saved its
        // state, where a plain commit throws IllegalStateException; commitAllowingStateLoss does
        // not.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, testExistingDinFragment)
                .commitAllowingStateLoss();

        // Cleared so that later meter broadcasts don't open the test screen again.
        testExistingStatus = TestExistingStatus.NONE;
    }

    /**
     * A loadingTextId of -1 keeps the current title. A msgId of -1 hides the message. colorId is a
     * color resource, used only when a message is shown.
     */
    private void displayLoadingLayout(boolean showLayout, int loadingTextId, int msgId, int colorId) {

        Log.d(TAG, "displayLoadingLayout:" + showLayout);

        // A hidden fragment changes nothing and starts no countdown.
        if (!isVisible()) {
            return;
        }

        if (showLayout) {

            landingLayout.setVisibility(View.INVISIBLE);
            landingLoadingLayout.setVisibility(View.VISIBLE);

            if (loadingTextId != -1) {
                loadingTextView.setText(loadingTextId);
            }

            if (msgId != -1) {
                loadingMsg.setVisibility(View.VISIBLE);
                loadingMsg.setText(msgId);

                int color = getActivity().getResources().getColor(colorId);
                loadingMsg.setTextColor(color);
            } else {
                loadingMsg.setVisibility(View.GONE);
            }

            // Shows 20 at once, before the timer's first tick.
            updateLoadingProgressText(MAX_CONNECT_TIME_ALLOWED);
            doLoadingLayoutTimer();

        } else {

            ///   C L O S E   ///

            landingLayout.setVisibility(View.VISIBLE);
            landingLoadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancelling first means a retry restarts the full 20 seconds, instead of leaving an older
     * timer whose onFinish would close the overlay early.
     */
    private void doLoadingLayoutTimer() {

        if (loadingLayoutTimer != null) {
            loadingLayoutTimer.cancel();
        }

        loadingLayoutTimer = new CountDownTimer(MAX_CONNECT_TIME_ALLOWED, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                updateLoadingProgressText(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // On timeout the pending test is dropped, so later meter broadcasts no longer
                // rerun it.
                testExistingStatus = TestExistingStatus.NONE;
                displayLoadingLayout(false, -1, -1, -1);
            }
        };
        loadingLayoutTimer.start();
    }

    private void updateLoadingProgressText(long millisUntilFinished) {
        // Ticks keep arriving after the fragment is hidden, so updates are skipped then.
        if (!isVisible()) {
            return;
        }
        if (loadingProgress != null) {
            // Integer division of the remaining milliseconds: 15400 shows 15, and anything under
            // 1000 shows 0.
            loadingProgress.setText(String.valueOf(millisUntilFinished / 1000));
        }
    }

    private void doMaintenance() {

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, new MaintenanceFragment())
                .commit();
    }

    private void doExit() {
        // Confirmation dialog: OK ends the whole process via System.exit(0); Cancel or the back
        // key closes it, since it is cancelable.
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
}
