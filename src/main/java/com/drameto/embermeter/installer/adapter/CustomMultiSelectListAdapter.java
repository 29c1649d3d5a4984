/*
 * Backs a multi-select list in which each row has a label, an optional enabled-flag string, a
 * checked state and an optional int value. Checked states live in the boolean array passed to the
 * constructor. The adapter keeps that array's reference, so setCheckedPosition and
 * resetCheckedPosition change the caller's array too. getNameDesc and getControlledLoadTypes
 * summarise the checked rows as a comma-separated label string or as a bitwise OR of their int
 * values. getView draws enabled rows as checkable text and disabled rows as plain text.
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

/**
 * Special adapter to display multi select list and support customize item disable and not selectable
 */
public class CustomMultiSelectListAdapter implements ListAdapter{
	   private static final String TAG = CustomMultiSelectListAdapter.class.getSimpleName();
	   private Context mContext;
	   private String[] mItems;
	   /**
	    * Flag strings are read as booleans, and only when this array has the same length as
	    * mItems.
	    */
	   private String[] mEnabledFlag;
	   /**
	    * Holds one checked flag per row, indexed by position.
	    */
	   private boolean[] mCheckedPosition;
	   /**
	    * getControlledLoadTypes reads an entry here for every checked row, so these values must be
	    * set and be at least as long as mCheckedPosition before that call.
	    */
	   private int[] mItemsInt;
	   ViewHolder holder;
	   
	   public CustomMultiSelectListAdapter(Context context, 
	    		final String[] items, final String[] enabledFlag, final boolean[] checkedPosition) {
	        this.mContext=context;
	        mItems = items;
	        mEnabledFlag = enabledFlag;
	        mCheckedPosition = checkedPosition;
	    }
	   
	   public void setIntValue(int[] itemsInt) {
		   mItemsInt = itemsInt;
	   }
	   
	   /**
	    * Returns -1 when no int values have been set.
	    */
	   public int getItemInt(int position) {
		   if(mItemsInt != null) {
			   return mItemsInt[position];
		   }
		   return -1;
	   }

	   public void setCheckedPosition(int position, boolean checked) {
		   mCheckedPosition[position] = checked;
	   }

	   public boolean getCheckedPosition(int position) {
		   // A position at or past the end of the array reads as unchecked instead of throwing.
		   if(position < mCheckedPosition.length) {
			   return mCheckedPosition[position];
		   }
		   return false;
	   }
	   
	   /**
	    * Joins the labels of checked rows in position order with ", ". For example, items
	    * {"A","B","C"} with flags {true,false,true} give "A, C", and no checked rows give "".
	    */
	   public String getNameDesc() {
		   String result = "";
		   for(int ii=0; ii< mCheckedPosition.length; ii++) {
			   if(mCheckedPosition[ii]) {
				   String sep = "";
				   if(result.length() > 0)
					   sep = ", ";
				   
				   result = result + sep + mItems[ii];
			   }
		   }
		   return result;
	   }

	   /**
	    * ORs together the int values of checked rows. With values {1,2,4} and rows 0 and 2
	    * checked, the result is 1|4 = 5; no checked rows give 0.
	    */
	   public int getControlledLoadTypes() {
		   int result = 0;
		   for(int ii=0; ii< mCheckedPosition.length; ii++) {
			   if(mCheckedPosition[ii]) {
				   result = result |  mItemsInt[ii];
			   }
		   }
		   return result;
	   }

	   public void resetCheckedPosition() {
		   for(int ii=0; ii< mCheckedPosition.length; ii++) {
			   mCheckedPosition[ii] = false;
		   }
	   }
	   
	  @Override
	  public boolean isEnabled(int position) {
	   return isPositionEnabled(position);
	  }
	 
	  @Override
	  public boolean areAllItemsEnabled() {
	   // Returning false makes the list ask isEnabled for each row, so rows that are flagged
	   // disabled cannot be clicked.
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
	  	 
	    // Only a new row is inflated and given a fresh holder; a recycled row brings its holder
	    // back through the tag stored below.
	    if(view==null){
	       view=inflater.inflate(R.layout.custom_multi_select_row, null);
	       holder=new ViewHolder();
	       holder.icon=(ImageView)view.findViewById(R.id.icon);
	       holder.disable_textView=(TextView)view.findViewById(R.id.disable_text);
	       holder.checkedTextView=(CheckedTextView)view.findViewById(android.R.id.text1);
	    } else {
	    	holder=(ViewHolder)view.getTag();
	    }
	 
	    // Enabled rows show the checkable text with its current state. Disabled rows hide it and
	    // show the label in the separate disabled text view, so the two views never appear at
	    // once.
	    if(isPositionEnabled(position)){
	    	holder.disable_textView.setVisibility(View.INVISIBLE);
	    	holder.disable_textView.setText("");
	    	holder.checkedTextView.setVisibility(View.VISIBLE);
	    	holder.checkedTextView.setText(mItems[position]);
	    	holder.checkedTextView.setChecked(getCheckedPosition(position));
	        holder.icon.setVisibility(View.INVISIBLE);
	     }
	     else{
	    	 holder.disable_textView.setVisibility(View.VISIBLE);
	 	     holder.disable_textView.setText(mItems[position]);
	  	     holder.checkedTextView.setVisibility(View.INVISIBLE);
	  	     holder.checkedTextView.setText("");
	         holder.icon.setVisibility(View.GONE);
	     }

	     // Storing the holder on the row lets the next call with this recycled view skip the
	     // findViewById lookups.
	     view.setTag(holder);
	     return view;
	  }
	 
	  /**
	   * Flags apply only when both arrays exist with equal length; otherwise every row is enabled.
	   * Boolean.valueOf yields true only for "true" in any letter case, so "false", "yes" or null
	   * disable the row. If the lookup throws, the default of true is kept.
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
