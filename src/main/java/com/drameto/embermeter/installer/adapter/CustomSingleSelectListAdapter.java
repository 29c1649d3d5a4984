/*
 * Backs a single-select list in which each row has a label, an optional enabled-flag string and an
 * optional int value, with at most one row checked. A row can be unavailable in two ways. Its flag
 * can turn it into plain disabled text, or its int value can appear in the byte list given to
 * setCurrentDisableValue, which keeps the row visible but greys out its checkable text. isEnabled
 * combines both tests. setChecked picks the checked row by matching its label.
 */
package com.drameto.embermeter.installer.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drameto.embermeter.installer.R;

public class CustomSingleSelectListAdapter implements ListAdapter{
	   private static final String TAG = CustomSingleSelectListAdapter.class.getSimpleName();
	   private Context mContext;
	   private String[] mItems;
	   private String[] mEnabledFlag;
	   private int[] mItemsInt;
	   /**
	    * Holds the index of the checked row; -1 means none is checked, and isChecked never matches
	    * it.
	    */
	   private int mCheckedPosition = -1;
	   /**
	    * Rows whose int value equals one of these bytes are disabled; null disables none.
	    */
	   private byte[] mDisableValue;
	   ViewHolder holder;
	   
	   public CustomSingleSelectListAdapter(Context context, 
	    		final String[] items, final String[] enabledFlag) {
	        this.mContext=context;
	        mItems = items;
	        mEnabledFlag = enabledFlag;
	    }
	   
	   public void setIntValue(int[] itemsInt) {
		   mItemsInt = itemsInt;
	   }
	   
	   /**
	    * Without int values, a row's value is its position, so row 3 gives 3.
	    */
	   public int getItemInt(int position) {
		   if(mItemsInt != null) {
			   return mItemsInt[position];
		   }
		   return position;
	   }
	   
	   public void setCurrentDisableValue(byte[] disableValue) {
		   mDisableValue = disableValue;
	   }
	   
	  @Override
	  public boolean isEnabled(int position) {
	   // A row is clickable only when its flag allows it and its int value is not in the disable
	   // list.
	   return isPositionEnabled(position) && !isItemDisable(position);
	  }
	 
	  @Override
	  public boolean areAllItemsEnabled() {
	   return false;
	  }
	 
	  @Override
	  public long getItemId(int position) {
	   return position;
	  }
	 
	  @Override
	  public int getCount() {
	   if(mItems != null) 
		   return mItems.length;
	    else
	      return 0;
	  }
	 
	  @Override
	  public String getItem(int position) {
	   return mItems[position];
	  }
	 
	  @Override
	  public boolean hasStableIds() {
	   return false;
	  }
	 
	  @Override
	  public View getView(int position, View view, ViewGroup parent) {
	    Log.d(TAG, "getView:"+position+" Text:"+mItems[position]);
	  	LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  	 
	    if(view==null){
	       view=inflater.inflate(R.layout.custom_single_select_row, null);
	       holder=new ViewHolder();
	       holder.icon=(ImageView)view.findViewById(R.id.icon);
	       holder.disable_textView=(TextView)view.findViewById(R.id.disable_text);
	       holder.checkedTextView=(CheckedTextView)view.findViewById(android.R.id.text1);
	    } else {
	    	holder=(ViewHolder)view.getTag();
	    }
	 
	    // Rows whose flag is enabled keep the checked text visible. setEnabled greys that text out
	    // when the row's value is in the disable list, so the row stays readable but cannot be
	    // picked.
	    if(isPositionEnabled(position)){
	    	holder.disable_textView.setVisibility(View.INVISIBLE);
	    	holder.disable_textView.setText("");
	    	holder.checkedTextView.setVisibility(View.VISIBLE);
	    	holder.checkedTextView.setText(mItems[position]);
	    	holder.checkedTextView.setChecked(isChecked(position));
	    	holder.checkedTextView.setEnabled(!isItemDisable(position));
	        holder.icon.setVisibility(View.INVISIBLE);
	     }
	     else{
	    	 holder.disable_textView.setVisibility(View.VISIBLE);
	 	     holder.disable_textView.setText(mItems[position]);
	  	     holder.checkedTextView.setVisibility(View.INVISIBLE);
	  	     holder.checkedTextView.setText("");
	         holder.icon.setVisibility(View.GONE);
	     }

	     view.setTag(holder);
	     return view;
	  }
	 
	  /**
	   * Every row is enabled unless the flag array exists with the same length as mItems. In that
	   * case Boolean.valueOf gives true only for "true" in any letter case.
	   */
	  private boolean isPositionEnabled(int position){
		  boolean isEnabled = true;
		  if(mEnabledFlag != null && mItems != null && mEnabledFlag.length == mItems.length) {
			  try {
				  isEnabled = Boolean.valueOf(mEnabledFlag[position]);
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
	       return isEnabled;
	  }
	  
	  private boolean isItemDisable(int position) {
		  boolean result = false;
		  // Both arrays are required. Without explicit int values nothing is disabled, even though
		  // getItemInt would fall back to the position.
		  if(mItemsInt != null && mDisableValue != null) {
			  int intValue = getItemInt(position);
			  if(isInDisableList(intValue)) {
				  result = true;
			  }
		  }
		  return result;
	  }
	  
	  // Values 1 and -16 are never treated as disabled
	  private boolean isInDisableList(int value) {
		  // Each byte is sign-extended before the comparison, so only values from -128 to 127 can
		  // ever match. For example, a disable list {3} and a value of 3 return true.
		  if(mDisableValue != null && value != 1 && value != -16) {
			  for(int i=0; i< mDisableValue.length; i++) {
				  if(mDisableValue[i] == value) {
					  return true;
				  }
			  }
		  }
		  return false;
	  }
	  
	  private boolean isChecked(int position) {
		  return position == mCheckedPosition;
	  }
	  
	  public void setChecked(String itemName) {
		  // A null name or a null item list clears the selection.
		  if(mItems == null || itemName == null) {
			  mCheckedPosition = -1;
			  return;
		  }
		  
		  // The loop has no break, so with duplicate labels the last match wins. If no label
		  // matches, the previous checked position is kept.
		  for(int i = 0; i < mItems.length; i++) {
			  if(mItems[i].equals(itemName)) {
				  mCheckedPosition = i;
			  }
		  }
	  }
	  
	  /**
	   * Returns -1 when no row is checked.
	   */
	  public int getCheckedPosition() {
		  return mCheckedPosition;
	  }
	  
	  @Override
	  public int getItemViewType(int position) {
	   return 0;
	  }
	 
	  @Override
	  public int getViewTypeCount() {
	   return 1;
	  }
	 
	  @Override
	  public boolean isEmpty() {
	      return getCount() == 0;
	  }
	 
	  @Override
	  public void registerDataSetObserver(DataSetObserver observer) {
	  }
	 
	  @Override
	  public void unregisterDataSetObserver(DataSetObserver observer) {
	  }

	  public String[] getItems() {
	   return mItems;
	  }
	 
	  class ViewHolder{
		   TextView disable_textView;
		   CheckedTextView checkedTextView;
		   ImageView icon;
	  }
}
