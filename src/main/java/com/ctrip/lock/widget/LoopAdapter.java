/*
 * Adapter that shows its items as a near-endless repeating list. It reports Integer.MAX_VALUE
 * positions when it is not empty and maps each position back into the list by modulo, so scrolling
 * wraps around. Each row is the card layout with the item's toString text in its name field.
 */
package com.ctrip.lock.widget;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ctrip.lock.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class LoopAdapter<T> extends BaseAdapter {
    private List<T> items = new ArrayList<>();

    /**
     * Copies into the adapter's own list; null leaves it empty.
     */
    public void setItems(List<T> list) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        // An empty list has no positions to ask for.
        return this.items.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    public T getItem(int position) {
        if (position >= 0) {
            // An empty list would make this modulo divide by zero; getCount reports no positions
            // then.
            return this.items.get(position % this.items.size());
        }
        // Negative positions count back from the end. Example: size 3 gives 2147483646 + (-1) =
        // 2147483645, and % 3 gives index 2, the last item.
        return this.items.get((((getCount() / this.items.size()) * this.items.size()) + position) % this.items.size());
    }

    public long getItemId(int position) {
        // Positions that land on the same item share an id.
        return position % this.items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = inflateItemView(position, convertView, parent);
        bindItemView(position, itemView);
        return itemView;
    }

    protected View inflateItemView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Reuses the recycled row when the list offers one and inflates a new one otherwise.
        return convertView == null ? inflater.inflate(R.layout.card_layout, parent, false) : convertView;
    }

    protected void bindItemView(int index, View view) {
        TextView textView = (TextView) view.findViewById(R.id.mRoomName);
        String text = getItem(index).toString();
        textView.setText(text);
        // Empty text hides the name.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
