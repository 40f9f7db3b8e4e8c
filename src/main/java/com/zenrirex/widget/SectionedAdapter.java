/*
 * ListView adapter that stores headers and items as Row entries in the order they are added. Each
 * Row remembers whether it is a header and its rowIndex, and both are fixed when the row is added.
 * getView sends each row to the subclass's header or item factory. Rows are only ever appended,
 * and each addition calls notifyDataSetChanged.
 */
package com.zenrirex.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of items grouped under headers. Headers are not enabled, so they can't be clicked.
 * rowIndex is an item's index within its section (0 after each header); for a header it is the
 * section's index.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final List<Row> rows = new ArrayList<>();
    /**
     * nextRowIndex counts the items added since the last header; sectionCount counts the headers
     * added so far.
     */
    private int nextRowIndex, sectionCount;

    public abstract View getItemView(int index, View view, ViewGroup parent, int rowIndex, Object object);

    public abstract View getHeaderView(int index, View view, ViewGroup parent, int rowIndex, Object object);

    public void addItem(Object object) {
        // For example, addItem(a), addHeader("X"), addItem(b), addItem(c) give rowIndex 0, 0, 0
        // and 1. Items added before any header also count from 0.
        rows.add(new Row(object, false, nextRowIndex++));
        notifyDataSetChanged();
    }

    public void addHeader(String title) {
        rows.add(new Row(title, true, sectionCount++));
        // Resetting here makes the first item after each header start again at 0.
        nextRowIndex = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position).object;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which works because rows are never removed or reordered.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView hand header views back only to getHeaderView and item
        // views only to getItemView as convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).header ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView call isEnabled for each row, which is what makes
        // headers unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !rows.get(position).header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        if (row.header) {
            // For a header, the object passed on is the title string given to addHeader.
            return getHeaderView(position, convertView, parent, row.rowIndex, row.object);
        }
        return getItemView(position, convertView, parent, row.rowIndex, row.object);
    }

    private static class Row {
        final Object object;
        final boolean header;
        final int rowIndex;

        Row(Object object, boolean header, int rowIndex) {
            this.object = object;
            this.header = header;
            this.rowIndex = rowIndex;
        }
    }
}
