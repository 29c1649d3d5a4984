package com.drameto.embermeter.installer.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drameto.embermeter.installer.R;

import java.util.ArrayList;

/**
 * The array adapter class.
 */
public class StringArrayAdapter extends ArrayAdapter<String> {
    private static final String TAG = StringArrayAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Same list object the caller passed in and getItems returns, so additions and removals show
     * on both sides.
     */
    private final ArrayList<String> mItems;

    private boolean mShowEditMode;
    /**
     * Only one item can be selected; a row shows its radio button checked when its text equals
     * this value, and null checks none.
     */
    private String itemsSelected;

    /**
     * The swipe-able view holder.
     */
    public static class MyViewHolder {
        public LinearLayout rowLayout;
        public TextView name;
        public ImageButton deleteIcon;
        public TextView deleteBtn;
        private final RadioButton radioBtn;

        /**
         * The default constructor for view holder.
         *
         * @param itemView The item view.
         */
        public MyViewHolder(View itemView) {
            rowLayout = (LinearLayout) itemView.findViewById(R.id.list_item_row);
            name = (TextView) itemView.findViewById(R.id.list_item_name);
            deleteIcon = (ImageButton) itemView.findViewById(R.id.list_item_delete_icon);
            deleteBtn = (TextView) itemView.findViewById(R.id.list_item_delete_btn);
            radioBtn = (RadioButton)itemView.findViewById(R.id.list_item_radio);
        }//end of constructor

    }//end of MyViewHolder class

    /**
     * The default constructor for {@link StringArrayAdapter}.
     *
     * @param context      The context.
     * @param items        The string list.
     * @param showEditMode Whether the delete icons are shown.
     */
    public StringArrayAdapter(Activity context, ArrayList<String> items, boolean showEditMode) {
        super(context, R.layout.list_item_draggable, items);
        mContext = context;
        mItems = items;
        mShowEditMode = showEditMode;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift after an item is removed.
        return position;
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row and holder, so no swipe state from convertView carries
        // over.
        View row = inflater.inflate(R.layout.list_item_draggable, null);
        final MyViewHolder holder = new MyViewHolder(row);

        final String item = mItems.get(position);

        // Items must be non-null, because equals is called on the item.
        holder.radioBtn.setChecked(item.equals(itemsSelected));

        if(mShowEditMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }
        row.findViewById(R.id.list_item_delete_label).setVisibility(holder.deleteIcon.getVisibility());

        holder.name.setText(item);

        // The icon only reveals the delete button; removal happens when that button is tapped.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteBtn(holder);
            }
        });

        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDeleteBtn(holder);
                // Uses the position captured at bind time; notifyDataSetChanged then rebuilds the
                // rows with the new positions.
                initDeleteTask(item, position);
            }
        });

        return row;
    }

    /**
     * The method to perform delete task before notifying dataset changed.
     *
     */
    private void initDeleteTask(String item, int position) {
        // Removes by index, not by value.
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Resets the margins of the row layout and the delete button,
     * hiding the delete button.
     *
     * @param holder The holder of hidden sign item.
     */
    private void hideDeleteBtn(MyViewHolder holder) {
        if (holder == null)
            return;

        // Reset the margin from layout.
        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) holder.rowLayout.getLayoutParams();
        // Zero margins put the row back at its unshifted place.
        lp.setMargins(0, 0, 0, 0);
        holder.rowLayout.setLayoutParams(lp);

        // Reset the margin from delete button.
        LinearLayout.LayoutParams buttonLp =
                (LinearLayout.LayoutParams) holder.deleteBtn.getLayoutParams();
        buttonLp.setMargins(0, 0, 0, 0);

        holder.deleteBtn.setLayoutParams(buttonLp);
    }

    /**
     * At most one row shows its delete button; this tracks it so that opening another row hides
     * the previous one.
     */
    MyViewHolder holderWithVisibleDeleteBtn;
    /**
     * This method emulates the swiping effect to show the delete
     * button.
     *
     * @param holderWithVisibleDeleteBtn The view holder whose delete button is shown.
     */
    private void  showDeleteBtn(MyViewHolder holderWithVisibleDeleteBtn) {
        // Hide the DeleteBtn if already visible
        if(this.holderWithVisibleDeleteBtn!=null) {
            hideDeleteBtn(this.holderWithVisibleDeleteBtn);
        }

        // Set reference to the selected holder so we can hide the DeleteBtn if user selects another one
        this.holderWithVisibleDeleteBtn =  holderWithVisibleDeleteBtn;

        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) holderWithVisibleDeleteBtn.rowLayout.getLayoutParams();

        // Current margin of delete button.
        LinearLayout.LayoutParams buttonLp =
                (LinearLayout.LayoutParams) holderWithVisibleDeleteBtn.deleteBtn.getLayoutParams();

        // Shifts the row left by the button width. For example, a 120px button gives row margins
        // (-120, 0, 120, 0) and button margins (-120, 0, 5, 0). The width is 0 before the first
        // layout pass, and then nothing moves.
        int left = 0 - holderWithVisibleDeleteBtn.deleteBtn.getMeasuredWidth();
        int right = holderWithVisibleDeleteBtn.deleteBtn.getMeasuredWidth();

        lp.setMargins(left, 0, right, 0);
        holderWithVisibleDeleteBtn.rowLayout.setLayoutParams(lp);
        left = 0 - holderWithVisibleDeleteBtn.deleteBtn.getMeasuredWidth();
        right = 5;
        buttonLp.setMargins(left, 0, right, 0);
        holderWithVisibleDeleteBtn.deleteBtn.setLayoutParams(buttonLp);
    }




    /**
     * Add new item to the existing Items
     * @param item
     * @return true for success or false (if list already contains item)
     */
    public boolean addNewItem(String item) {
        // Duplicates are rejected by equals. The list is not refreshed here, so callers must call
        // notifyDataSetChanged.
        if(!mItems.contains(item)) {
            mItems.add(item);
            return true;
        }
        return false;
    }

    public ArrayList<String> getItems() {
        return mItems;
    }

    /**
     * Only records the selection; rows update on their next getView.
     */
    public void setChecked(String item) {
        itemsSelected = item;
    }

    public String getItemsSelected() {
        return itemsSelected;
    }

    /**
     * Takes effect on the next getView.
     */
    public void setShowEditMode(boolean showEditMode) {
        mShowEditMode = showEditMode;
    }

    private void onItemClick(MyViewHolder holder) {



    }
}
