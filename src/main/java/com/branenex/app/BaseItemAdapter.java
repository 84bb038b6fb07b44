/*
 * Keeps two lists for a list adapter: items, the source list set by callers, and itemList, the
 * rows shown. The overridden notifyDataSetChanged rebuilds itemList from items before redrawing,
 * while super.notifyDataSetChanged only redraws, so addItemToTop and addAllItems change the shown
 * rows without touching the source.
 */
package com.branenex.app;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

abstract class BaseItemAdapter<T> extends BaseAdapter {
    protected final List<T> itemList;
    protected Activity activity;
    protected List<T> items;

    BaseItemAdapter(Activity activity)
    {
        this.activity = activity;
        itemList = new ArrayList<>();
    }

    void addItemToTop(T item)
    {
        itemList.add(0, item);
        super.notifyDataSetChanged();
    }

    void addAllItems(List<T> items)
    {
        itemList.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * A fresh list, so callers can change it without affecting the adapter.
     */
    List<T> getItemsCopy() {
        return new ArrayList<>(itemList);
    }

    // true reloads the list from the source items, false only redraws the current list
    void refreshList(boolean clearImageCache) {
        if(clearImageCache)
            notifyDataSetChanged();
        else
            super.notifyDataSetChanged();
    }

    void removeItemAt(int pos) {
        itemList.remove(pos);
        notifyDataSetChanged();
    }

    void setSourceItems(List<T> discussions) {
        this.items = discussions;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public T getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public void notifyDataSetChanged()
    {
        itemList.clear();
        if(items != null)
        {
            itemList.addAll(items);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever rows are inserted or removed.
        return i;
    }
}
