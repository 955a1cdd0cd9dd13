package co.weldevia.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list of T; subclasses supply getView. Every change notifies the list.
 */
public abstract class MyHelperAdapter<T> extends BaseAdapter {
    private List<T> items = new ArrayList<>();

    /**
     * Shows this one item in place of the current ones.
     */
    public void setItem(T item) {
        items.clear();
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Replaces the items; null leaves the list empty.
     */
    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void removeAllItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
