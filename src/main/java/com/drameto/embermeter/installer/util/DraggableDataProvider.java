/*
 * Supplies an ordered list of strings to a drag-sortable list. The list is built by
 * addDeviceItems, and items can then be reordered, appended without duplicates or removed, with
 * the last removed item and its position remembered.
 */
package com.drameto.embermeter.installer.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DraggableDataProvider extends AbstractDataProvider {
    private Context mContext;

    private List<String> mData;
    private String mLastRemovedData;
    private int mLastRemovedPosition = -1;

    public DraggableDataProvider(Context context) {
        mContext = context;
        }
    /**
     * Replaces any previous list with a copy of the given one. This must run before the other
     * methods, because mData is only created here.
     */
    public DraggableDataProvider addDeviceItems(ArrayList<String> listDeviceSort) {
        mData = new LinkedList<>();
        for (String data: listDeviceSort) {
            mData.add(data);
        }

        saveSortedControlList(mContext, mData);
        return this;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    /**
     * Removes the item first and then inserts it at the target index. For example, moving 0 to 2
     * on [a, b, c] gives [b, c] and then [b, c, a].
     */
    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

       String item = mData.remove(fromPosition);

        mData.add(toPosition, item);
        mLastRemovedPosition = -1;
    }

    @Override
    public void addItem(String item) {
        if (!mData.contains(item)){
            mData.add(item);
        }
    }

    @Override
    public void removeItem(int position) {
        mLastRemovedData = mData.remove(position);
        mLastRemovedPosition = position;
    }
    private void saveSortedControlList(Context context, List<String> sortedList){
    }

}
