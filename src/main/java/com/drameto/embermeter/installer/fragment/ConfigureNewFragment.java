/*
 * Lets an installer set a DIN, a coupon code and, for four channels, a load type, a name and a CT
 * type, and then writes that setup to the meter through the host MainActivity. Picks made in
 * dialogs are not applied to mConfig directly: each dialog sends a "config_data" broadcast, the
 * fragment's own receiver applies it to mConfig, and then it re-checks whether the write button
 * may be enabled. A write runs through doConfigWrite, startEmberMeterConfigWrite and
 * initAndExecute, in that order. If the meter is not yet reachable, the write is parked as
 * WRITE_PENDING until a meter broadcast resumes it; otherwise an AsyncTask sends commands until
 * they are all acknowledged or 45 seconds pass. configWriteStatus is shared by the receiver, the
 * lifecycle methods, the timers and the task. It decides whether back navigation, the loading
 * overlay's timeout and onResume act. After a successful write the fragment waits up to five
 * seconds for a read-back and then hands over to TestExistingDinFragment.
 */
package com.drameto.embermeter.installer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drameto.embermeter.installer.R;
import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.adapter.CustomMultiSelectListAdapter;
import com.drameto.embermeter.installer.adapter.CustomSingleSelectListAdapter;
import com.drameto.embermeter.installer.util.ChannelConfig;
import com.drameto.embermeter.installer.util.Common;
import com.drameto.embermeter.installer.util.Constants;
import com.drameto.embermeter.installer.util.DinConfig;
import com.drameto.embermeter.installer.util.EditableSingleSelectDialog;
import com.drameto.embermeter.installer.util.EmberMeterConfigWrite;
import com.drameto.embermeter.installer.util.HexData;
import com.drameto.embermeter.installer.util.IDialogFactory;
import com.drameto.embermeter.installer.util.PrefUtil;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

public class ConfigureNewFragment extends Fragment {
    private static final String TAG = "ConfigureNewFragment";
    private Button configureWrite;
    /**
     * Working configuration for the screen; onCreateView can replace the whole object with one
     * passed in the arguments, and the broadcast receiver changes it afterwards.
     */
    private DinConfig mConfig = new DinConfig(5);
    private CustomSingleSelectListAdapter ctTypeListAdapter;
    private CustomSingleSelectListAdapter loadTypeListAdapter;
    private CustomMultiSelectListAdapter controlledLTMultiSelectAdapter;
    /**
     * Allows only one dialog at a time: displayAlertDialog sets it, the dismiss listener clears
     * it, and getAlertDialog returns null while it is set so a second tap opens nothing.
     */
    private boolean dialogIsVisible = false;
    private ScrollView config_new_frag_layout;
    private LinearLayout loadingLayout;
    private TextView loadingTextView;
    private TextView loadingMsg;
    private TextView loadingProgress;

    /**
     * At most one overlay countdown runs, because doLoadingLayoutTimer cancels the previous timer
     * before it starts a new one.
     */
    private CountDownTimer loadingLayoutTimer;
    /**
     * Set by the "test_existing_embermeter_config_update" broadcast and cleared when the read-back
     * wait starts. If set, the activity's freshly read config is handed on instead of mConfig.
     */
    private boolean readDone = false;
    /**
     * True when a full config came in through the arguments; this turns on the check that the
     * connected meter's address matches the config's address.
     */
    private boolean isReconfig = false;
    /**
     * Makes sure the invalid-meter overlay is shown at most once for each tap of the write button,
     * even when later broadcasts retry the write.
     */
    private boolean isReconfigProcessed = false;

    /**
     * NONE is idle, WRITE_PENDING waits for a connection, WRITE_IN_PROGRESS lasts from a valid
     * start until the task ends, and READ_IN_PROGRESS follows a successful write.
     */
    ConfigWriteStatus configWriteStatus = ConfigWriteStatus.NONE;
    EmberMeterConfigWrite emWrite;
    /**
     * Kept in a field so onPause can cancel a running write.
     */
    private AsyncTask<String, Void, String> doEmberMeterConfigWrite;

    /**
     * Load types already in use, taken from the arguments. They disable entries in the load type
     * list and are passed on to TestExistingDinFragment.
     */
    private byte[] currentLoadTypeUsed;

    /**
     * Also the length of every overlay countdown, including the updating and reading stages, not
     * only the connecting stage.
     */
    private static final long MAX_CONNECT_TIME_ALLOWED = 20000; // 20 sec
    /**
     * Upper bound on how long the read-back wait lasts before the next screen is opened anyway.
     */
    private static final long READ_MAX_TIME_ALLOWED = 5000; // 5 sec

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.configure_new_farg_new, container, false);
        final TextView dinView = (TextView) v.findViewById(R.id.configuration_new_din);
        // DIN defaults to 1. Bundle.getInt returns 0 for a missing key, so a missing id, or any id
        // outside 1..9, leaves din at 1.
        int din =1;
        if (getArguments() != null){
            int selectedDinId = getArguments().getInt("config_din_id");
            if (selectedDinId > 0 && selectedDinId < 10)
                din = selectedDinId;

            currentLoadTypeUsed = getArguments().getByteArray("config_load_type_used");

            String couponCode = getArguments().getString("config_coupon_code");
            mConfig.setCouponCode(couponCode);
        }

        // The DIN must be set before getDinDesc so that the label shows the chosen number.
        mConfig.setDIN(din);
        dinView.setText(mConfig.getDinDesc());
        // The din captured here fixes where the DIN list starts for as long as this view lives,
        // even after the user picks another DIN.
        doSetClickListenerOnDin(dinView, din);

        final TextView couponCodeView = (TextView) v.findViewById(R.id.configuration_new_coupon_code);
        if (mConfig.getCouponCode() != null){
            couponCodeView.setText(mConfig.getCouponCodeText());
        }
        Context ctx = getActivity();
        // The activity context is handed on so the coupon dialog can be built when the view is
        // tapped.
        doSetClickListenerOnCouponCode(couponCodeView, ctx);

        // The four channels are wired the same way; the strings "1" to "4" become the
        // channel_index extras that the receiver uses to address a channel.
        final TextView loadTypeView1 = (TextView) v.findViewById(R.id.configure_new_load_type_1);
        final TextView nameView1 = (TextView) v.findViewById(R.id.configure_new_name_1);
        final TextView ctTypeView1 = (TextView) v.findViewById(R.id.configure_new_ct_type_1);
        doSetClickListenerOnLoadType(loadTypeView1, nameView1,ctTypeView1,"1");
        doSetClickListenerOnCtType(ctTypeView1,"1");

        final TextView loadTypeView2 = (TextView) v.findViewById(R.id.configure_new_load_type_2);
        final TextView nameView2 = (TextView) v.findViewById(R.id.configure_new_name_2);
        final TextView ctTypeView2 = (TextView) v.findViewById(R.id.configure_new_ct_type_2);
        doSetClickListenerOnLoadType(loadTypeView2, nameView2,ctTypeView2,"2");
        doSetClickListenerOnCtType(ctTypeView2, "2");

        final TextView loadTypeView3 = (TextView) v.findViewById(R.id.configure_new_load_type_3);
        final TextView nameView3 = (TextView) v.findViewById(R.id.configure_new_name_3);
        final TextView ctTypeView3 = (TextView) v.findViewById(R.id.configure_new_ct_type_3);
        doSetClickListenerOnLoadType(loadTypeView3, nameView3,ctTypeView3,"3");
        doSetClickListenerOnCtType(ctTypeView3, "3");

        final TextView loadTypeView4 = (TextView) v.findViewById(R.id.configure_new_load_type_4);
        final TextView nameView4 = (TextView) v.findViewById(R.id.configure_new_name_4);
        final TextView ctTypeView4 = (TextView) v.findViewById(R.id.configure_new_ct_type_4);
        doSetClickListenerOnLoadType(loadTypeView4, nameView4, ctTypeView4, "4");
        doSetClickListenerOnCtType(ctTypeView4, "4");

        // A parcelled config replaces mConfig outright, so the DIN and coupon code set above give
        // way to the parcel's values. The listeners set above still work, because they act through
        // broadcasts rather than through object references.
        if (getArguments() != null){
            DinConfig selectedConfig = getArguments().getParcelable("config_data_parcelable");
            if (selectedConfig != null) {
                mConfig = selectedConfig;
                dinView.setText(mConfig.getDinDesc());
                if (mConfig.getCouponCode() != null){
                    couponCodeView.setText(mConfig.getCouponCodeText());
                }

                // Channel indices 0 to 3 of the config fill the views numbered 1 to 4.
                doSetChannel(loadTypeView1,nameView1,ctTypeView1,mConfig.getChannel(0));
                doSetChannel(loadTypeView2,nameView2,ctTypeView2,mConfig.getChannel(1));
                doSetChannel(loadTypeView3,nameView3,ctTypeView3,mConfig.getChannel(2));
                doSetChannel(loadTypeView4,nameView4,ctTypeView4,mConfig.getChannel(3));

                isReconfig = true;
            }
        }

        final ImageView homeView = (ImageView) v.findViewById(R.id.configure_new_home);
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doHome();
            }
        });

        configureWrite = (Button) v.findViewById(R.id.configure_new_write);
        configureWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on every tap so that a mismatched meter shows its warning again for this
                // attempt.
                isReconfigProcessed = false;
                doConfigWrite();
            }
        });
        // Sets the first enabled state from the config before the user changes anything.
        enableConfigWriteButton();

        config_new_frag_layout = (ScrollView) v.findViewById(R.id.config_new_frag_layout);
        loadingLayout = (LinearLayout) v.findViewById(R.id.configuration_new_loading_layout);
        loadingTextView = (TextView) v.findViewById(R.id.configuration_new_loading_text);
        loadingMsg = (TextView) v.findViewById(R.id.configuration_new_loading_msg);
        loadingProgress = (TextView) v.findViewById(R.id.configuration_new_progress_text);

        // Falls back to "EM_IT" when no installation id is stored or the stored one is empty. It
        // runs after any parcel replaced mConfig, so either config gets an installer id.
        String id = PrefUtil.getInstallationID(getActivity());
        if (id == null || id.length() <= 0) {
            id = "EM_IT";
        }
        mConfig.setInstallerID(id);

        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the activity in onCreate and removed in onDestroy, so broadcasts,
        // including the fragment's own "config_data" ones, still arrive while the fragment is
        // paused.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("back_button_pressed");
        iFilter.addAction("config_data");
        iFilter.addAction("embermeter_config_write");
        iFilter.addAction("test_existing_embermeter_config_update");
        iFilter.addAction("embermeter_is_updated");

        getActivity().registerReceiver(mBroadcastReceiver, iFilter);
    }

    public void onDestroy(){
        super.onDestroy();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"mBroadcastReceiver:"+intent.getAction());
            switch (intent.getAction()){
                case "back_button_pressed":
                    doBackButton();
                    break;
                case "config_data":
                    String dataType = intent.getStringExtra("data_type");
                    if (dataType != null){
                        switch (dataType){
                            case "din_type":    // extra_data din type - int
                                // When displaySelectListForDins supplied int values, the value
                                // sent is the zero-based index in R.array.dins, and adding one
                                // turns it into the DIN number. For example, opened with DIN 3,
                                // the first row carries 2, which gives DIN 3.
                                mConfig.setDIN(intent.getIntExtra("extra_data", 0) + 1);
                                enableConfigWriteButton();
                                break;
                            case "load_type":
                                // Changing a channel's load type also resets that channel's
                                // controlled-load devices, so a device mask from the earlier load
                                // type does not carry over.
                                mConfig.setLoadType(intent.getStringExtra("channel_index"), intent.getIntExtra("extra_data",-1));
                                mConfig.reSetControlledLoadDevices(intent.getStringExtra("channel_index"));
                                enableConfigWriteButton();
                                break;
                            case "name":
                                mConfig.setName(intent.getStringExtra("channel_index"), intent.getStringExtra("extra_data"));
                                enableConfigWriteButton();
                                break;
                            case "controlled_load_devices":
                                // extra_data holds the bitmask built by the multi-select dialog
                                // for controlled loads.
                                mConfig.setControlledLoadDevices(intent.getStringExtra("channel_index"), intent.getIntExtra("extra_data", 0));
                                enableConfigWriteButton();
                                break;
                            case "ct_type":
                                mConfig.setCTType(intent.getStringExtra("channel_index"), intent.getIntExtra("extra_data", -1));
                                enableConfigWriteButton();
                                break;
                            case "coupon_code":
                                // The coupon code arrives as a string extra, unlike the other
                                // fields, which use the int extra_data.
                                mConfig.setCouponCode(intent.getStringExtra("extra_data_string"));
                                enableConfigWriteButton();
                                break;
                        }
                    }
                    break;
                case "embermeter_config_write":
                    String type = intent.getStringExtra("data_type");
                    Log.d(TAG,"dataType:"+type);
                    if (type != null){
                        switch (type){
                            case "embermeter_config_write_responce":
                                byte[] data = intent.getByteArrayExtra("extra_data");
                                // Byte 1 of the response picks the handler for the attribute set:
                                // the original cluster, or the new cluster that holds the CT type
                                // attributes.
                                if (data[1] == Constants.CLUSTER_ID_2){
                                    ProcessConfigWriteResponse(data);
                                }else if (data[1] == Constants.CLUSTER_ID_NEW_2){
                                    ProcessConfigWriteResponseNewCluster(data);
                                }

                                break;
                        }
                    }
                    break;
                case "test_existing_embermeter_config_update":
                    // Retries a parked write before marking the read as done; readDone lets the
                    // read-back timer pass the activity's config on.
                    checkConfigWritePending();

                    readDone = true;
                    break;
                case "embermeter_is_updated":
                    checkConfigWritePending();
                    break;
            }
        }
    };

    @Override
    public void onResume(){
        super.onResume();

        ((MainActivity)getActivity()).setWriteInProgress(true);
        ((MainActivity)getActivity()).resetEMRead();
        // A write that onPause cancelled is still WRITE_IN_PROGRESS, because onPostExecute does
        // not run for a cancelled AsyncTask. Here it is reset and started again from the
        // beginning.
        if (configWriteStatus == ConfigWriteStatus.WRITE_IN_PROGRESS){
            configWriteStatus = ConfigWriteStatus.NONE;
            doConfigWrite();
        }

        Log.d(TAG,"onResume");
    }

    @Override
    public void onPause(){
        super.onPause();

        ((MainActivity)getActivity()).setWriteInProgress(false);

        Log.d(TAG,"onPause");

        // Cancelling makes the task's loop stop at its next isCancelled check; the status stays
        // WRITE_IN_PROGRESS so that onResume can restart the write.
        if (doEmberMeterConfigWrite != null && doEmberMeterConfigWrite.getStatus() == AsyncTask.Status.RUNNING){
            doEmberMeterConfigWrite.cancel(true);
        }
    }

    private void doBackButton(){
        // Back acts only while the fragment is visible. Leaving is possible only when idle; a
        // pending write just clears the overlay. The in-progress states ignore back, so a running
        // write or read-back cannot be left.
        if (isVisible()) {
            switch (configWriteStatus){
                case NONE:
                    doHome();
                    break;
                case WRITE_PENDING:
                    configWriteStatus = ConfigWriteStatus.NONE;
                    displayLoadingLayout(false, -1, -1, -1);
                    break;
            }
        }
    }

    private void ProcessConfigWriteResponse(byte[] data){
        Log.d(TAG, "ProcessConfigWriteResponse :"+ HexData.hexToString(data));
        if (data == null)
            return;

        // Byte 3 is the attribute id that was written, and byte 4 must be the ACK value. Any other
        // reply, or one shorter than five bytes, leaves that command's in-progress flag set.
        switch (data[3]){
            case Constants.ATT_INSTALL_ID_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.INSTALL_ID, data[3]);
                }
                break;
            case Constants.ATT_INSTALL_DATE_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.INSTALL_DATE, data[3]  - Constants.ATT_INSTALL_DATE_2);
                }
                break;
            case Constants.ATT_COUPON_CODE_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.COUPON, data[3]  - Constants.ATT_COUPON_CODE_2);
                }
                break;
            case Constants.ATT_DIN_ID_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.DIN_ID, data[3]  - Constants.ATT_DIN_ID_2);
                }
                break;
            case Constants.ATT_CH1_SUMMED_2:
            case Constants.ATT_CH2_SUMMED_2:
            case Constants.ATT_CH3_SUMMED_2:
            case Constants.ATT_CH4_SUMMED_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    // The channel index given to clearInProgressFlag is the offset of the
                    // acknowledged attribute from the channel-1 attribute of the same kind; the
                    // other cases in this switch work the same way.
                    emWrite.clearInProgressFlag(Constants.CmdType.SUMMED, data[3]  - Constants.ATT_CH1_SUMMED_2);
                }
                break;
            case Constants.ATT_CH1_TYPE_2:
            case Constants.ATT_CH2_TYPE_2:
            case Constants.ATT_CH3_TYPE_2:
            case Constants.ATT_CH4_TYPE_2:
            case Constants.ATT_CH5_TYPE_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.TYPE, data[3]  - Constants.ATT_CH1_TYPE_2);
                }
                break;
            case Constants.ATT_CH1_NAME_2:
            case Constants.ATT_CH2_NAME_2:
            case Constants.ATT_CH3_NAME_2:
            case Constants.ATT_CH4_NAME_2:
            case Constants.ATT_CH5_NAME_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.NAME, data[3]  - Constants.ATT_CH1_NAME_2);
                }
                break;
            case Constants.ATT_CH1_COMPO_2:
            case Constants.ATT_CH2_COMPO_2:
            case Constants.ATT_CH3_COMPO_2:
            case Constants.ATT_CH4_COMPO_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.COMPO, data[3]  - Constants.ATT_CH1_COMPO_2);
                }
                break;
            case Constants.ATT_CH1_TARIFF_2:
            case Constants.ATT_CH2_TARIFF_2:
            case Constants.ATT_CH3_TARIFF_2:
            case Constants.ATT_CH4_TARIFF_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.TARIFF, data[3]  - Constants.ATT_CH1_TARIFF_2);
                }
                break;
        }
    }

    private void ProcessConfigWriteResponseNewCluster(byte[] data){
        Log.d(TAG, "ProcessConfigInfo :"+ HexData.hexToString(data));
        if (data == null)
            return;

        // Only the CT type attributes are answered on the new cluster; every other attribute id is
        // ignored here.
        switch (data[3]){
            case Constants.ATT_CH1_CT_2:
            case Constants.ATT_CH2_CT_2:
            case Constants.ATT_CH3_CT_2:
            case Constants.ATT_CH4_CT_2:
                if (emWrite != null && data.length >= 5 && data[4] == Constants.ACK_RESPONSE){
                    emWrite.clearInProgressFlag(Constants.CmdType.CT_TYPE, data[3]  - Constants.ATT_CH1_CT_2);
                }
                break;
        }
    }

    private void enableConfigWriteButton(){
        // Applies the same readiness test as validateConfigBeforeWrite, so the button is enabled
        // exactly when a tap may start a write.
        if ((mConfig != null) && mConfig.IsReadyForWrite()){
            configureWrite.setEnabled(true);
        }else {
            configureWrite.setEnabled(false);
        }
    }

    /**
     * channelConfig must not be null; each view is filled only if it exists.
     */
    private void doSetChannel(TextView loadTypeView, TextView nameView, TextView ctTypeView,ChannelConfig channelConfig){
        if (loadTypeView != null){
            loadTypeView.setText(channelConfig.getLoadTypeDesc(getActivity()));
        }
        if (nameView != null){
            nameView.setText(channelConfig.getName(getActivity()));
        }
        if (ctTypeView != null){
            ctTypeView.setText(channelConfig.getCtTypeDesc(getActivity()));
        }
    }

    private void doSetClickListenerOnDin(final TextView textView, final int selectedDinId){
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySelectListForDins(textView, selectedDinId);
                }
            });
        }
    }

    /**
     * Builds the DIN list that starts at the current DIN. With 9 entries and selectedDinId 3, the
     * new arrays have 9 - 2 = 7 entries: items 2 to 8 with int values {2,...,8}. For selectedDinId
     * 1 or lower the full list is used and no int values are set.
     */
    private void displaySelectListForDins(TextView textView, int selectedDinId){
        Log.d(TAG, "displaySelectListForDins:" + textView.getText());

        String[] uniqueDins = null;
        int[]  intDins = null;

        uniqueDins = getResources().getStringArray(R.array.dins);
        if (selectedDinId > 1) {
            String[] uniqueDins1 = new String[uniqueDins.length - (selectedDinId - 1)];

            int[] intDins1 = new int[uniqueDins.length - (selectedDinId - 1)];

            for (int i = (selectedDinId - 1); i < uniqueDins.length; i++) {
                uniqueDins1[i - (selectedDinId - 1)] = uniqueDins[i];
                intDins1[i - (selectedDinId - 1)] = i;
            }

            uniqueDins = uniqueDins1;
            intDins = intDins1;
        }
        CustomSingleSelectListAdapter adapter = new CustomSingleSelectListAdapter(getActivity(), uniqueDins, null);

        if (selectedDinId > 1 && intDins != null) {
            adapter.setIntValue(intDins);
        }

        // No channel suffix is passed, so the broadcast for a DIN pick carries channel_index "-1".
        displayCustomSingleSelectDialog(adapter,textView,"din_type",null,null,"Select DIN","");
    }

    private void doSetClickListenerOnCouponCode(final TextView textView,  final Context ctx){
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySelectListForCouponCode(textView,ctx);
                }
            });
        }
    }

    private void displaySelectListForCouponCode(TextView textView,  Context ctx){
        Log.d(TAG, "displaySelectListForDins:" + textView.getText());
        // The editable dialog is given the data type "coupon_code", which the receiver handles by
        // reading the string extra.
        EditableSingleSelectDialog.createDialog(getActivity(), getActivity(), textView, "coupon_code");
    }

    private void doSetClickListenerOnLoadType(final TextView loadTypeView, final TextView nameView, final TextView ctTypeView ,final String channelId){
        if (loadTypeView != null){
            loadTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySelectListForLoadType(loadTypeView,nameView,ctTypeView,channelId);
                }
            });
        }
        if (nameView != null){
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A name can be edited only after a load type has been chosen, because the
                    // dialog type depends on the load type text.
                    String loadTypeName = loadTypeView.getText().toString();
                    if (loadTypeName != null && loadTypeName.length() > 0){
                        displayDialogForNameEditText(loadTypeName,nameView,channelId);
                    }
                }
            });
        }
    }

    private void displaySelectListForLoadType(final TextView loadTypeView, final TextView nameView, final TextView ctTypeView ,final String channelId){
        // The adapter is built once and then reused, but the disabled entries are refreshed on
        // every open from currentLoadTypeUsed.
        if (loadTypeListAdapter == null) {
            String[] loadType = getResources().getStringArray(R.array.config_load_type);
            String[] enabledLoadType = getResources().getStringArray(R.array.config_load_type_enabled);
            loadTypeListAdapter = new CustomSingleSelectListAdapter(getActivity(), loadType, enabledLoadType);

            int[] intLoadType = getResources().getIntArray(R.array.config_load_type_int);
            loadTypeListAdapter.setIntValue(intLoadType);
        }

        loadTypeListAdapter.setCurrentDisableValue(Common.getLoadTypeUsed(currentLoadTypeUsed,null));
        // Passing nameView and ctTypeView makes a load type pick also reset the channel's name and
        // hints through setDefaultNameForChannel.
        displayCustomSingleSelectDialog(loadTypeListAdapter,loadTypeView,"load_type",nameView,ctTypeView,"Select Load Type for"," Channel "+channelId);
    }

    private void doSetClickListenerOnCtType(final TextView ctTypeView ,final String channelId){
        if (ctTypeView != null){
            ctTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySelectListForCtType(ctTypeView, channelId);
                }
            });
        }
    }

    private void displaySelectListForCtType(TextView textView ,final String channelId){
        // Built once; its int values come from Constants.CT_TYPE_ARRAY rather than from a resource
        // array.
        if (ctTypeListAdapter == null) {
            String[] ctType = getResources().getStringArray(R.array.ct_type);
            ctTypeListAdapter = new CustomSingleSelectListAdapter(getActivity(), ctType,null);

            ctTypeListAdapter.setIntValue(Constants.CT_TYPE_ARRAY);
        }

        displayCustomSingleSelectDialog(ctTypeListAdapter,textView,"ct_type",null,null,"Select CT Type for"," Channel "+channelId);
    }

    private void displayCustomSingleSelectDialog(final CustomSingleSelectListAdapter adapter,
                                                 final TextView textView, final String textViewDataType,
                                                 final TextView editText, final TextView ctType,
                                                 String dialogTitle, final String channel){
        // The row whose text matches the view's current text is checked in advance, so reopening
        // shows the current pick.
        adapter.setChecked(textView.getText().toString().trim());
        Log.d(TAG,"displayCustomSingleSelectDialog checked:" + adapter.getCheckedPosition());
        AlertDialog.Builder alertDialog = getAlertDialog(getActivity(),dialogTitle + channel);
        if (alertDialog == null)
            return;

        // Picking a row closes the dialog straight away; there is no confirm button.
        alertDialog.setSingleChoiceItems(adapter, adapter.getCheckedPosition(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String item = adapter.getItem(which);
                if (textView != null) {
                    textView.setText(item);

                    Intent intent = new Intent("config_data");
                    intent.putExtra("data_type", textViewDataType);
                    intent.putExtra("extra_data",adapter.getItemInt(which));
                    intent.putExtra("extra_data_string", adapter.getItem(which));
                    // The channel number is the last character of the suffix: " Channel 3" gives
                    // "3", and an empty suffix gives "-1". This relies on channel numbers having
                    // one digit.
                    intent.putExtra("channel_index", (channel != null && channel.length() > 0) ? channel.substring(channel.length() - 1) : "-1");
                    // mConfig is not changed here; the receiver applies this broadcast and
                    // re-checks the write button.
                    getActivity().sendBroadcast(intent);
                }
                if (editText != null){
                    setDefaultNameForChannel(item,editText,ctType,channel);
                }
            }
        });

        alertDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialog.create();
        displayAlertDialog(dialog);
    }

    private void setDefaultNameForChannel(String loadTypeName, TextView editText, TextView ctType, String channelIndex){
        // A new load type clears the channel's name, and that clear is broadcast as well.
        // channelIndex here is " Channel N", and setNameForChannel keeps only its last character.
        setNameForChannel(editText, null, channelIndex);

        String loadType1 = getActivity().getResources().getString(R.string.main_feed);
        String loadType2 = getActivity().getResources().getString(R.string.electric_hot_water);
        String loadType3 = getActivity().getResources().getString(R.string.pool);
        String loadType4 = getActivity().getResources().getString(R.string.spa);
        String controlledLoad1 = getActivity().getResources().getString(R.string.controlled_load_1);
        String controlledLoad2 = getActivity().getResources().getString(R.string.controlled_load_2);

        // Named load types get the enter-name hint, the controlled loads get the select hint in
        // the hint colour, and anything else gets the enter-name hint in grey.
        if (loadTypeName.equals(loadType1) ||
                loadTypeName.equals(loadType2) ||
                loadTypeName.equals(loadType3) ||
                loadTypeName.equals(loadType4)) {
            editText.setHint(R.string.enter_name_hint);
        }else if (loadTypeName.equals(controlledLoad1) || loadTypeName.equals(controlledLoad2)){
            editText.setHint(R.string.please_select_hint);
            editText.setHintTextColor(getActivity().getResources().getColor(R.color.app_text_hint_color));
        }else {
            editText.setHint(R.string.enter_name_hint);
            editText.setHintTextColor(getActivity().getResources().getColor(R.color.medium_grey));
        }

        // The CT type hint turns grey when the channel is set to not connected, and uses the hint
        // colour otherwise.
        if (loadTypeName.equalsIgnoreCase(getActivity().getResources().getString(R.string.not_connected))){
            ctType.setHintTextColor(getActivity().getResources().getColor(R.color.medium_grey));
        }else {
            ctType.setHintTextColor(getActivity().getResources().getColor(R.color.app_text_hint_color));
        }
    }

    private void displayDialogForNameEditText(final  String loadTypeName, final TextView textView,final String channelIndex) {
        String solar1 = getActivity().getResources().getString(R.string.solar_1);
        String solar2 = getActivity().getResources().getString(R.string.solar_2);
        String primaryac = getActivity().getResources().getString(R.string.primary_ac);
        String secondaryac = getActivity().getResources().getString(R.string.secondary_ac);
        String otherLoad = getActivity().getResources().getString(R.string.other_load);
        String controlledLoad1 = getActivity().getResources().getString(R.string.controlled_load_1);
        String controlledLoad2 = getActivity().getResources().getString(R.string.controlled_load_2);

        // Controlled loads open the multi-select device list; every other load type, including one
        // that matches none of the listed names, gets a free-text name dialog.
        if (loadTypeName == null || loadTypeName.equals(solar1) || loadTypeName.equals(solar2) ||
                loadTypeName.equals(primaryac) || loadTypeName.equals(secondaryac) || loadTypeName.equals(otherLoad) ) {
                doCustomEditText(textView, "Set Name for " + loadTypeName + " in channel " + channelIndex, loadTypeName,channelIndex);

        }else if (loadTypeName.equals(controlledLoad1) || loadTypeName.equals(controlledLoad2)){
                displayCustomMultiSelectDialog(textView, "Select Load For " + loadTypeName + "in Channel ",channelIndex);
        }else{
                doCustomEditText(textView, "Set Name for " + loadTypeName + " in channel " + channelIndex, loadTypeName,channelIndex);
        }
    }

    private void displayCustomMultiSelectDialog(final TextView textView, String dialogTitle,final  String channelIndex) {
        // The adapter is built once with nothing checked; after that the same instance is reused.
        if (controlledLTMultiSelectAdapter == null) {

            final String[] controlledLoadType = getResources().getStringArray(R.array.controlled_load_type);
            String[] controlledLoadTypeEnabled = getResources().getStringArray(R.array.controlled_load_type_enabled);
            int[] intControlledLoadType = getResources().getIntArray(R.array.controlled_load_type_int);

            boolean[] isCheckedArray = new boolean[controlledLoadType.length];

            controlledLTMultiSelectAdapter = new CustomMultiSelectListAdapter(getActivity(), controlledLoadType,controlledLoadTypeEnabled,isCheckedArray );
            controlledLTMultiSelectAdapter.setIntValue(intControlledLoadType);
        }

        // Called on every open so that each controlled-load pick starts from the adapter's reset
        // state.
        controlledLTMultiSelectAdapter.resetCheckedPosition();

        AlertDialog.Builder alertDialog = getAlertDialog(getActivity(),dialogTitle);
        if (alertDialog == null)
            return;

        // A null listener is passed because item clicks are handled by the ListView listener set
        // after create.
        alertDialog.setAdapter(controlledLTMultiSelectAdapter, null);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The channel name becomes the adapter's description of the ticked devices. The
                // "name" broadcast goes out before the device bitmask broadcast.
                String loadDesc = controlledLTMultiSelectAdapter.getNameDesc();
                if (textView != null) {
                    setNameForChannel(textView, loadDesc, channelIndex);
                }

                    int ltBitMask = controlledLTMultiSelectAdapter.getControlledLoadTypes();
                    Intent intent = new Intent("config_data");
                    intent.putExtra("data_type", "controlled_load_devices");
                    intent.putExtra("extra_data", ltBitMask);
                    intent.putExtra("channel_index", (channelIndex != null && channelIndex.length() > 0) ? channelIndex.substring(channelIndex.length() - 1) : "-1");
                    getActivity().sendBroadcast(intent);

                    dialog.cancel();
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alertDialog.create();
        // The builder creates the list view during create, so it can only be adjusted after this
        // point to allow several checked rows.
        dialog.getListView().setItemsCanFocus(false);
        dialog.getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("clicked" + position);
                // Each click flips the row's check mark and copies the new state into the adapter,
                // which getNameDesc and getControlledLoadTypes later read.
                CheckedTextView aBox = (CheckedTextView) view.findViewById(android.R.id.text1);
                if (aBox.isChecked()) {
                    aBox.setChecked(false);
                } else {
                    aBox.setChecked(true);
                }

                controlledLTMultiSelectAdapter.setCheckedPosition(position,aBox.isChecked());
            }

        });

        displayAlertDialog(dialog);
    }

    private void doCustomEditText(final TextView textView, String dialogTitle, final String defaultVal, final String channel){

        AlertDialog.Builder alertDialog = getAlertDialog(getActivity(),dialogTitle);
        if (alertDialog == null)
            return;


        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        // Names are limited to 22 characters as they are typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});

        String currText = textView.getText().toString();
        if (currText != null && currText.length() > 0){
            // The text is cleared and then appended so that the cursor ends up after the current
            // name.
            input.setText("");
            input.append(currText);
        }

        input.setHint(defaultVal);

        alertDialog.setView(input);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            String enteredName = input.getText().toString().trim();
                            // An empty or whitespace-only entry falls back to defaultVal, which is
                            // the load type name, so a channel is never given an empty name here.
                            if (enteredName == null || enteredName.length() <= 0)
                                enteredName = defaultVal;
                            if (textView != null) {
                                setNameForChannel(textView, enteredName,channel);
                            }
                        // The keyboard is hidden before the dialog closes, while the EditText can
                        // still have focus.
                        hideSoftKeyboard(getActivity());
                        dialog.cancel();
                    }
                });

                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideSoftKeyboard(getActivity());
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = alertDialog.create();
        displayAlertDialog(dialog);
    }

    private AlertDialog.Builder getAlertDialog(Activity activity, String dialogTitle){
        // If a dialog is already visible then return
        if (dialogIsVisible)
            return null;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(dialogTitle);
        // Not cancelable, so a back press or a tap outside cannot close it; only the buttons or a
        // list pick do.
        alertDialog.setCancelable(false);

        return alertDialog;
    }

    private void displayAlertDialog(AlertDialog dialog){
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Also runs on cancel, which dismisses too, so every way of closing a dialog frees
                // the one-dialog guard.
                dialogIsVisible = false;
            }
        });
        // The flag is set before show so that a quick second tap is refused at once.
        dialogIsVisible = true;

        dialog.show();
    }

    private void setNameForChannel(TextView textView, String name, String channelIndex){
        // name may be null, which clears the view and sends a null name to the receiver.
        textView.setText(name);

        Intent intent = new Intent("config_data");
        intent.putExtra("data_type", "name");
        intent.putExtra("extra_data", name);
        // Only the last character of channelIndex is kept, so both "2" and " Channel 2" give "2".
        intent.putExtra("channel_index", (channelIndex != null && channelIndex.length() > 0) ? channelIndex.substring(channelIndex.length() - 1) : "-1");
        getActivity().sendBroadcast(intent);
    }

    public void doHome(){
        // Replaces this fragment without adding to the back stack.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new InstallerLandingFragment()).commit();
    }

    enum ConfigWriteStatus{
        NONE,
        WRITE_PENDING,
        WRITE_IN_PROGRESS,
        READ_IN_PROGRESS
    }

    private void checkConfigWritePending(){
        // Only a write parked while waiting for a connection is retried; in every other state the
        // call does nothing.
        if (configWriteStatus == ConfigWriteStatus.WRITE_PENDING){
            doConfigWrite();
        }
    }

    private void doConfigWrite(){
        if (! validateConfigBeforeWrite())
            return;

        // -1 means the meter can be reached now. Any other value is a string resource shown as the
        // overlay message while the write waits as WRITE_PENDING.
        int validateEmberMeterConnection = ((MainActivity) getActivity()). validateEmberMeterConnection();
        if ( validateEmberMeterConnection != -1){
            configWriteStatus = ConfigWriteStatus.WRITE_PENDING;
            displayLoadingLayout(true, R.string.connecting, validateEmberMeterConnection, R.color.budget_red);
            return;
        }

        startEmberMeterConfigWrite();
    }

    private void startEmberMeterConfigWrite(){
        // In a reconfiguration, the config's address must match the connected meter's MAC in hex
        // without separators. The comparison ignores case, and a null config address skips the
        // check.
        if (isReconfig) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                String id = HexData.ByteArrayToHexString(activity.getCurrentMACAddr(),"");

                if (mConfig.getAddress() != null && !mConfig.getAddress().equalsIgnoreCase(id)) {
                    if (!isReconfigProcessed) {
                        displayLoadingLayout(true, R.string.invalid_meter, R.string.invalid_meter_msg, R.color.budget_red);
                        isReconfigProcessed = true;
                    }
                    // A mismatch returns without changing configWriteStatus, so a pending write
                    // stays pending and later broadcasts retry it, showing no further overlay.
                    return;
                }
            }
        }

        if (emWrite == null)
            emWrite = new EmberMeterConfigWrite();

        // The map is built before validation but is only uploaded when validation passes.
        Map<String,Object> configMap = mConfig.toMap();

        int validateSts = mConfig.validateForWrite();
        // -1 means the config is valid; any other value is a string resource for the message in
        // the dialog.
        if ( validateSts == -1) {
            configWriteStatus = ConfigWriteStatus.WRITE_IN_PROGRESS;
            // The server copy is written before the meter write starts, so it does not depend on
            // whether the meter write succeeds.
            updateConfigMapForFirebaseDB(configMap);          // Update config map with server

            // The command queue is reset from the current config before the task starts reading
            // commands from it.
            emWrite.resetAllCmd(mConfig);
            initAndExecute();
        }else {
            IDialogFactory.createSimpleOkDialog(getActivity(), R.string.configuration_is_not_valid, validateSts).show();
        }
    }

    private void updateConfigMapForFirebaseDB(Map<String,Object> configMap){
        FirebaseDatabase database = ((MainActivity) getActivity()).getFirebaseDatabase();
        if (database == null)
            return;
        // Stored under embermeter/<meter MAC in hex>; setValue replaces whatever that node held
        // before.
        DatabaseReference databaseReference = database.getReference("embermeter");
        if (databaseReference == null)
            return;
        databaseReference.child(HexData.ByteArrayToHexString(((MainActivity) getActivity()).getCurrentMACAddr(), ""))
                .setValue(configMap);
    }

    private void initAndExecute(){
        doEmberMeterConfigWrite = new AsyncTask<String, Void, String>() {
            public static final  String SUCCESS = "Success";
            public static final  long MAX_CONFIG_WRITE_TIME = 45000L;   // 45 sec

            @Override
            protected void onPreExecute(){
                ((MainActivity)getActivity()).setWriteInProgress(true);
                displayLoadingLayout(true, R.string.updating, -1, R.color.budget_red);
                Log.d(TAG, "ConfigWrite start");
            }

            @Override
            protected String doInBackground(String... params){
                // Keeps asking for the next command until the write reports it has finished, 45
                // seconds pass or the task is cancelled. A null command means nothing is due on
                // that pass, and the loop just tries again.
                long endTime = System.currentTimeMillis() + MAX_CONFIG_WRITE_TIME;
                byte[] cmd = null;

                while (System.currentTimeMillis() <= endTime && !isCancelled()){
                    cmd = emWrite.getConfigWriteCommand();

                    if (cmd != null){
                        // The result of the write is not checked; an unsent command stays
                        // unacknowledged, and the loop decides only on IsWriteFinish.
                        write(cmd);
                    }

                    if (EmberMeterConfigWrite.IsWriteFinish())
                        break;
                }

                Log.d(TAG, "ConfigWrite background Done");

                return EmberMeterConfigWrite.IsWriteFinish() ? SUCCESS : "Fail";
            }

            @Override
            protected void onPostExecute(String msg){
                Log.d(TAG, "ConfigWrite finish");
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    // The activity flags are reset even if the view is gone, so the activity is
                    // never left marked as writing.
                    activity.setWriteInProgress(false);
                    activity.resetEMRead();
                }

                // When the view is gone the status stays WRITE_IN_PROGRESS, so a later onResume
                // starts the write again.
                if (! isVisible()) // If view is destroyed return
                    return;

                if (msg.equalsIgnoreCase(SUCCESS)){
                    // A successful write moves on to the read-back wait, which ends on the test
                    // screen.
                    configWriteStatus = ConfigWriteStatus.READ_IN_PROGRESS;
                    displayLoadingLayout(true,R.string.reading,R.string.config_written,R.color.app_theme_color);
                    doTestExistingFragmentTimer();
                }else{
                    // A failed write returns to idle, hides the overlay and tells the user how to
                    // aim the meter.
                    configWriteStatus = ConfigWriteStatus.NONE;
                    displayLoadingLayout(false,-1,-1,-1);
                    IDialogFactory.createSimpleOkDialog(getActivity(), R.string.write_embermeter_failed, R.string.please_face_infrared_sensor_to_embermetre_when_light_are_flashing).show();
                }
            }
        };

        doEmberMeterConfigWrite.execute();
    }

    private void displayLoadingLayout(boolean display, int titleId, int msgId, int colorId){
        Log.d(TAG, "displayLoadingLayout:" + display);
        // Has no effect while the fragment is hidden or detached, so timers or tasks that end late
        // cannot touch the views.
        if (! isVisible())
            return;

        if (display){
            config_new_frag_layout.setVisibility(RelativeLayout.INVISIBLE);
            loadingLayout.setVisibility(RelativeLayout.VISIBLE);

            // -1 for titleId or msgId means leave that part alone; colorId is used only with a
            // message.
            if (titleId != -1)
                loadingTextView.setText(titleId);

            if (msgId != -1){
                loadingMsg.setVisibility(RelativeLayout.VISIBLE);
                loadingMsg.setText(msgId);

                int textColor = getActivity().getResources().getColor(colorId);
                loadingMsg.setTextColor(textColor);
            }else{
                loadingMsg.setVisibility(RelativeLayout.INVISIBLE);
            }

            // Every call that shows the overlay restarts the 20-second countdown, including the
            // updating and reading stages.
            updateLoadingProgressText(MAX_CONNECT_TIME_ALLOWED);
            doLoadingLayoutTimer();
        }else{
            config_new_frag_layout.setVisibility(RelativeLayout.VISIBLE);
            loadingLayout.setVisibility(RelativeLayout.INVISIBLE);

            cancelLoadingLayoutTimer();
        }
    }

    private void doLoadingLayoutTimer(){
        cancelLoadingLayoutTimer();

        // Ticks once a second, so the overlay counts down from about 20.
        loadingLayoutTimer = new CountDownTimer(MAX_CONNECT_TIME_ALLOWED, 1000) {
            public void onTick(long millisUntilFinished) {
                updateLoadingProgressText(millisUntilFinished);
            }

            public void onFinish() {
                // A running write is not interrupted by the timeout, because the write can last up
                // to 45 seconds. A pending write or a read-back goes back to idle and the overlay
                // closes.
                if (configWriteStatus == ConfigWriteStatus.WRITE_IN_PROGRESS)
                    return;
                configWriteStatus = ConfigWriteStatus.NONE;
                displayLoadingLayout(false, -1, -1, -1);
            }
        }.start();
    }

    private void cancelLoadingLayoutTimer(){
        if (loadingLayoutTimer != null)
            loadingLayoutTimer.cancel();
    }

    private void updateLoadingProgressText(long millisUntilFinished){
        if (! isVisible())
            return;

        if (loadingProgress != null){
            // Whole seconds left, rounded down: 19750 ms shows "19".
            loadingProgress.setText(String.valueOf(millisUntilFinished/1000));
        }
    }

    private void doTestExistingFragmentTimer(){
        // Cleared so that only a read-back arriving after this write lets the activity's config be
        // used.
        readDone = false;

        // Checks every 250 ms, about twenty times in five seconds, and stops as soon as the
        // read-back has been handled. When time runs out it forces the switch to the next screen.
        new CountDownTimer(READ_MAX_TIME_ALLOWED, 250) {
            public void onTick(long millisUntilFinished) {
                if (doTestExistingFragment(false))
                    cancel();
            }

            public void onFinish() {
                doTestExistingFragment(true);
            }
        }.start();
    }

    private boolean doTestExistingFragment(boolean forceTest){
        if (! isVisible())
            return forceTest;

        Log.d(TAG,"doTestExistingFragment force:" + forceTest + " readDone:"+readDone);
        if (! (forceTest || readDone))
            return false;

        // Uses the config just read from the meter when the read finished and the activity holds
        // one; otherwise it passes on the config that was written.
        DinConfig config = mConfig;
        if (readDone) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && activity.getConfig() != null)
                config = activity.getConfig();
        }

        Fragment fragment = new TestExistingDinFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("config_data_parcelable",config);
        bundle.putByteArray("config_load_type_used", currentLoadTypeUsed);

        fragment.setArguments(bundle);
        // Allows state loss because this can be called from a timer after the activity has saved
        // its state.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        return true;
    }

    private boolean write(byte[] cmd){
        MainActivity activity = (MainActivity) getActivity();
        // Returns false when detached, because then there is no activity to send the command
        // through.
        if  (activity !=  null){
            return activity.writeCommand(cmd);
        }
        return false;
    }

    private boolean validateConfigBeforeWrite(){
        // Same test as enableConfigWriteButton, checked again because a write can also be started
        // from onResume or from broadcasts, not only from the button.
        return (mConfig != null) && mConfig.IsReadyForWrite();
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // The keyboard is closed only when a view in the activity has focus, since its window
        // token is needed.
        if (currentFocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }
}
