/*
 * Abstract index-addressed list of strings; subclasses supply storage for reading, counting,
 * reordering, removing and appending items.
 */
package com.drameto.embermeter.installer.util;

public abstract class AbstractDataProvider{

    public abstract String getItem(int index);

    public abstract  int getCount();

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract void removeItem(int position);

    public abstract void addItem(String string);

}
