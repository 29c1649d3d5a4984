/*
 * Shows a modal dialog listing coupon codes loaded from PrefUtil. Picking a code writes it into
 * the given TextView and broadcasts a "config_data" intent. An edit toggle shows a row for adding
 * new codes, and the list is written back to PrefUtil when edit mode is left or a code is added.
 * The edit-mode flag and the adapter are static, so they are shared by every dialog shown, and a
 * new createDialog call replaces the adapter.
 */
package com.drameto.embermeter.installer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drameto.embermeter.installer.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class EditableSingleSelectDialog {


    /**
     * Not reset when a new dialog is created, so a new dialog starts in whatever mode the previous
     * one was left in.
     */
    private static boolean mShowEditMode;
    private static final String TAG = EditableSingleSelectDialog.class.getSimpleName();
    private static StringArrayAdapter  myItemAdapter;

    public static void createDialog(final Context context, final Activity activity, final TextView textView, final String textViewDataType){

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches do not close the dialog; it closes only on OK or when an item
        // is picked outside edit mode.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.coupon_code_list_dialog);
        Button ok = (Button) dialog.findViewById(R.id.dialog_ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final LinearLayout addCouponCodeLayout = (LinearLayout) dialog.findViewById(R.id.no_list_item_wrapper);

        final Button edit = (Button) dialog.findViewById(R.id.zones_button);
        final EditText newCouponCode = (EditText) dialog.findViewById(R.id.coupon_code_add_new);

        newCouponCode.addTextChangedListener(new OnlyCapsTextWatcher(newCouponCode));
        final TextView addButton  = (TextView) dialog.findViewById(R.id.coupon_code_add_btn);


        // update reads the current mode before notifyListAdapter flips it. Leaving edit mode
        // therefore hides the add row and saves the list, while entering it shows the add row.
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newCouponCode.setText(null);
                update(edit, addCouponCodeLayout, mShowEditMode,  context);
                notifyListAdapter(!mShowEditMode, context);

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(context, newCouponCode);
                if (newCouponCode == null || newCouponCode.getText().toString().trim() == null) {

                } else{
                    // Leaves edit mode through the same toggle as the edit button, which saves the
                    // current list, and then adds the typed code.
                    update(edit, addCouponCodeLayout, mShowEditMode, context);
                    notifyListAdapter(!mShowEditMode, context);

                    addNewCouponCode(newCouponCode.getText().toString().trim(), context);          }
            }
        });

        ListView listView = (ListView) dialog.findViewById(R.id.coupon_code_list_view);
        myItemAdapter = new StringArrayAdapter(activity, getCouponCodeList(context), false);

        if(textView != null){
            // Marks the code currently shown in the TextView as the selected entry.
            myItemAdapter.setChecked(textView.getText().toString().trim());
        }

        listView.setAdapter(myItemAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"onItemClick:"+mShowEditMode);
                // Clicks are ignored in edit mode. The broadcast is sent only when a TextView was
                // given, and it carries the item id and text.
                if(!mShowEditMode){
                    dialog.dismiss();
                    String item = myItemAdapter.getItem(position);
                    if(textView != null){
                        textView.setText(item);
                        Intent intent = new Intent("config_data");
                        intent.putExtra("data_type", textViewDataType);
                        intent.putExtra("extra_data", myItemAdapter.getItemId(position));
                        intent.putExtra("extra_data_string", myItemAdapter.getItem(position));
                        context.sendBroadcast(intent);
                    }

                }

            }
        });


        dialog.show();
    }

    private static void update(final Button edit, final LinearLayout addCouponCodeLayout, final boolean showEditMode, final Context context){
        addCouponCodeLayout.setVisibility(showEditMode ? View.GONE : View.VISIBLE);
        edit.setText(showEditMode ? R.string.edit : R.string.done);
        if(showEditMode){
            saveNewList(myItemAdapter.getItems(), context);
        }
    }

    private static void hideKeyboard(Context context, View newCouponCode){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(newCouponCode.getWindowToken(), 0);}


    /**
     * The new code is saved only when the adapter reports it was added. The list is refreshed in
     * either case.
     */
    private static void addNewCouponCode(String newItem, Context context){
        if ((newItem != null) && newItem.length() > 0
                && myItemAdapter != null) {

            if ((newItem != null) && newItem.length() > 0) {
                if(myItemAdapter.addNewItem(newItem)){
                    saveNewList(myItemAdapter.getItems(), context);
                }

            }   myItemAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Stored as a HashSet, so duplicates are dropped and the order is not kept. An empty list is
     * never written, which leaves the stored set unchanged.
     */
    private static void saveNewList(ArrayList<String> couponCodes, Context context){
        if (couponCodes != null && couponCodes.size() > 0 && context != null){
            Set<String> couponCodeSet = new HashSet<>(couponCodes);
            PrefUtil.setCouponCodes(couponCodeSet, context);
        }
   }

    /**
     * The list order follows the iteration order of the stored set.
     */
    private static ArrayList<String> getCouponCodeList(Context context){
        return  new ArrayList(PrefUtil.getCouponCodes(context));
    }

    private static void notifyListAdapter(boolean show, Context context){
        if(myItemAdapter != null){
            mShowEditMode = show;
            myItemAdapter.setShowEditMode(mShowEditMode);
            myItemAdapter.notifyDataSetChanged();
        }
    }

}
