/*
 * Shows an existing DIN configuration taken from the fragment arguments: its description, coupon
 * code and four channel rows. It also fills in live power readings for channels 1 to 4 as
 * broadcasts arrive. A receiver registered in onResume and unregistered in onPause handles three
 * things: back presses, measurement data and config updates. onPause also casts the host to
 * MainActivity, so the fragment must sit in that activity. mConfig holds the config last shown and
 * is passed on when the user modifies it or configures the next DIN; each of those actions, like
 * home, replaces the content frame with another fragment.
 */
package com.drameto.embermeter.installer.fragment;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drameto.embermeter.installer.R;
import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.util.ChannelConfig;
import com.drameto.embermeter.installer.util.Common;
import com.drameto.embermeter.installer.util.Constants;
import com.drameto.embermeter.installer.util.DinConfig;

public class TestExistingDinFragment extends Fragment {
    private static final String TAG = TestExistingDinFragment.class.getSimpleName();

    private TextView din, couponCode;
    private TextView loadType1, name1, ctType1;
    private TextView loadType2, name2, ctType2;
    private TextView loadType3, name3, ctType3;
    private TextView loadType4, name4, ctType4;
    private TextView measurement1, measurement2, measurement3, measurement4;
    /**
     * Starts as new DinConfig(5) and is replaced only when refreshConfigUI gets a non-null config,
     * so the modify and next buttons act on this default if no arguments or updates arrived.
     */
    private DinConfig mConfig = new DinConfig(5);
    /**
     * Stays null when there are no arguments; it is passed unchanged to Common.getLoadTypeUsed in
     * configNextDINConfig.
     */
    private byte currentLoadTypeUsed[] = null;

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(
                R.layout.test_existing_din_farg_new, viewGroup, false);

        din = (TextView)rootView.findViewById(R.id.test_existing_din_din);
        couponCode = (TextView)rootView.findViewById(R.id.test_existing_din_coupon_code);
        loadType1 = (TextView) rootView
                .findViewById(R.id.test_existing_din_load_type_1);
        name1 = (TextView) rootView
                .findViewById(R.id.test_existing_din_name_1);
        ctType1 = (TextView) rootView
                .findViewById(R.id.test_existing_din_ct_type_1);

        loadType2 = (TextView) rootView
                .findViewById(R.id.test_existing_din_load_type_2);
        name2 = (TextView) rootView
                .findViewById(R.id.test_existing_din_name_2);
        ctType2 = (TextView) rootView
                .findViewById(R.id.test_existing_din_ct_type_2);

        loadType3 = (TextView) rootView
                .findViewById(R.id.test_existing_din_load_type_3);
        name3 = (TextView) rootView
                .findViewById(R.id.test_existing_din_name_3);
        ctType3 = (TextView) rootView
                .findViewById(R.id.test_existing_din_ct_type_3);

        loadType4 = (TextView) rootView
                .findViewById(R.id.test_existing_din_load_type_4);
        name4 = (TextView) rootView
                .findViewById(R.id.test_existing_din_name_4);
        ctType4 = (TextView) rootView
                .findViewById(R.id.test_existing_din_ct_type_4);

        ImageView home = (ImageView) rootView.findViewById(R.id.test_existing_din_home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doHome();
            }
        });

        Button edit = (Button) rootView.findViewById(R.id.test_existing_din_modify);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyCurrentDINConfig();
            }
        });

        Button configNext = (Button) rootView.findViewById(R.id.test_existing_din_config_next);
        configNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configNextDINConfig();
            }
        });

        measurement1 = (TextView) rootView
                .findViewById(R.id.test_existing_din_meas_1);
        measurement2 = (TextView) rootView
                .findViewById(R.id.test_existing_din_meas_2);
        measurement3 = (TextView) rootView
                .findViewById(R.id.test_existing_din_meas_3);
        measurement4 = (TextView) rootView
                .findViewById(R.id.test_existing_din_meas_4);

        // Arguments are optional; without them the layout's own texts stay, mConfig keeps its
        // default and currentLoadTypeUsed stays null.
        if (getArguments() != null) {
            DinConfig config = getArguments().getParcelable("config_data_parcelable");
            refreshConfigUI(config);

            // Read after refreshConfigUI and not shown on screen; it is only forwarded when
            // configuring the next DIN.
            currentLoadTypeUsed = getArguments().getByteArray("config_load_type_used");
        }

        return rootView;
    }

    /**
     * A null config leaves both the views and mConfig untouched. Channels at indices 0 to 3 fill
     * rows 1 to 4, and a null channel leaves its row's old text in place.
     */
    private void refreshConfigUI(DinConfig config) {
        if(config == null) return;

        this.mConfig = config;

        din.setText(config.getDinDesc());
        couponCode.setText(config.getCouponCodeText());
        doSetChannel(loadType1, name1, ctType1, config.getChannel(0));
        doSetChannel(loadType2, name2, ctType2, config.getChannel(1));
        doSetChannel(loadType3, name3, ctType3, config.getChannel(2));
        doSetChannel(loadType4, name4, ctType4, config.getChannel(3));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Pairs with the unregister in onPause, so the receiver only handles broadcasts while the
        // fragment is resumed.
        getActivity().registerReceiver(mBroadcastReceiver, getIntentFilter());
    }

    /**
     * Matches the three action strings handled in mBroadcastReceiver; an action added here needs a
     * case there as well.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("back_button_pressed");

        intentFilter.addAction("test_existing_embermeter_measurement_data");
        intentFilter.addAction("test_existing_embermeter_config_update");

        return intentFilter;
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Besides unregistering, this switches measurement reading off in the host activity, so
        // readings stop whenever this screen is paused.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        ((MainActivity) getActivity()).enableMeasurementReading(false);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "back_button_pressed":
                    doBackButton();
                    break;

                case "test_existing_embermeter_measurement_data":
                    // A missing measurement_type reads as 0xFF; only the power type is handled and
                    // any other type is ignored.
                    switch (intent.getByteExtra("measurement_type",(byte)0xFF)) {
                        // power measurement
                        case Constants.MEASU_POWER_TYPE:
                            // The index here counts from 1, unlike the 0-based getChannel calls in
                            // refreshConfigUI. A missing index reads as 0xFF, which is (byte) -1;
                            // it still goes to setMeasurement but matches no row.
                            byte emberChannelIndex = intent.getByteExtra("channel_index", (byte)0xFF);
                            int power = intent.getIntExtra("extra_data",0);
                            mConfig.setMeasurement(emberChannelIndex,power);
                            // Power arrives in thousandths of a watt: 12340 becomes "12.34 Watts".
                            // String.format uses the default locale, so the decimal separator may
                            // differ.
                            String powerStr = String.format("%.2f Watts",((float)power)/1000.0f);
                            switch(emberChannelIndex){
                                case 1:
                                    measurement1.setText(powerStr);
                                    break;
                                case 2:
                                    measurement2.setText(powerStr);
                                    break;
                                case 3:
                                    measurement3.setText(powerStr);
                                    break;
                                case 4:
                                    measurement4.setText(powerStr);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case "test_existing_embermeter_config_update":
                    // The new config comes from MainActivity rather than from the intent, and a
                    // null result changes nothing.
                    DinConfig config = ((MainActivity)getActivity()).getConfig();
                    refreshConfigUI(config);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The back broadcast reaches this receiver even when the fragment is not visible, and it only
     * navigates home when the fragment is shown.
     */
    private void doBackButton() {
        if (!this.isVisible()) {
            return;
        }
        doHome();
    }


    /**
     * Each of the three views may be null and is then skipped. The texts come from the channel,
     * which gets the activity as context.
     */
    private void doSetChannel(TextView loadType, TextView name, TextView ctType, ChannelConfig channel) {
        if (channel == null) {
            return;
        }
        if (loadType != null) {
            loadType.setText(channel.getLoadTypeDesc(getActivity()));
        }
        if (name != null) {
            name.setText(channel.getName(getActivity()));
        }
        if (ctType != null) {
            ctType.setText(channel.getCtTypeDesc(getActivity()));
        }
    }

    /**
     * Replacing content_frame removes this fragment, and its onPause then unregisters the receiver
     * and stops measurement reading.
     */
    public void doHome() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame,
                        new InstallerLandingFragment()).commit();
    }

    /**
     * Passes mConfig under the same "config_data_parcelable" key this fragment reads, so
     * ConfigureNewFragment edits the config currently shown.
     */
    private void modifyCurrentDINConfig() {
        ConfigureNewFragment configureNewFragment = new ConfigureNewFragment();
        Bundle args = new Bundle();
        args.putParcelable("config_data_parcelable",mConfig);
        configureNewFragment.setArguments(args);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, configureNewFragment)
                .commit();
    }

    /**
     * Starts a fresh config rather than passing mConfig: the DIN id is one above the current one
     * (DIN 3 gives 4) and the coupon code is kept. The load types already used are merged from
     * currentLoadTypeUsed and mConfig by Common.getLoadTypeUsed.
     */
    private void configNextDINConfig() {
        ConfigureNewFragment configureNewFragment = new ConfigureNewFragment();
        Bundle args = new Bundle();
        args.putInt("config_din_id",mConfig.getDin()+1);
        args.putString("config_coupon_code",mConfig.getCouponCode());
        args.putByteArray("config_load_type_used",Common.getLoadTypeUsed(currentLoadTypeUsed,mConfig));
        configureNewFragment.setArguments(args);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, configureNewFragment)
                .commit();
    }

}
