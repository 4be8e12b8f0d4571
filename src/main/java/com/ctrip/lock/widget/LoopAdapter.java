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

/**
 * Repeats its items endlessly by reporting Integer.MAX_VALUE positions and mapping each one modulo
 * the item count.
 */
public class LoopAdapter<T> extends BaseAdapter {
    private List<T> items = new ArrayList();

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

    public T getItem(int i) {
        if (i >= 0) {
            // An empty list would make this modulo divide by zero; getCount reports no positions
            // then.
            return this.items.get(i % this.items.size());
        }
        // Negative positions count back from the largest whole multiple of the size, e.g. size 3
        // maps -1 to index 2.
        return this.items.get((((getCount() / this.items.size()) * this.items.size()) + i) % this.items.size());
    }

    public long getItemId(int i) {
        return i % this.items.size();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        View inflateItemView = inflateItemView(i, view, viewGroup);
        bindItemView(i, inflateItemView);
        return inflateItemView;
    }

    protected View inflateItemView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        return view == null ? from.inflate(R.layout.card_layout, viewGroup, false) : view;
    }

    protected void bindItemView(int i, View view) {
        TextView textView = (TextView) view.findViewById(R.id.mRoomName);
        String obj = getItem(i).toString();
        textView.setText(obj);
        // Empty text hides the name (8 is GONE, 0 is VISIBLE).
        textView.setVisibility(TextUtils.isEmpty(obj) ? 8 : 0);
    }
}
