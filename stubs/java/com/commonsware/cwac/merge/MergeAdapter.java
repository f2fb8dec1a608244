/*
 * Stand-in for the cwac-merge library's MergeAdapter (no registry here serves it), written for this
 * app: one ListAdapter over the views and adapters added, in the order they were added. Added views
 * are not enabled, so they can not be clicked; a change in an added adapter's data is passed on.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    /** Each piece is an added View or an added ListAdapter. */
    private final List<Object> pieces = new ArrayList<>();
    /**
     * The first view type of each adapter piece, fixed when the list asks for the type count, so
     * that a piece whose count later shrinks keeps its own range and recycled rows never cross
     * pieces.
     */
    private int[] typeOffsets;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        pieces.add(view);
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : pieces) {
            count += piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int index = pieceAt(position);
        Object piece = pieces.get(index);
        return piece instanceof View ? piece : ((ListAdapter) piece).getItem(position - startOf(index));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = pieceAt(position);
        Object piece = pieces.get(index);
        return piece instanceof View ? (View) piece
                : ((ListAdapter) piece).getView(position - startOf(index), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        typeOffsets = new int[pieces.size()];
        int count = 0;
        for (int i = 0; i < pieces.size(); i++) {
            typeOffsets[i] = count;
            if (pieces.get(i) instanceof ListAdapter) {
                count += ((ListAdapter) pieces.get(i)).getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    /** Added views are never recycled; an adapter's rows get its types after those before it. */
    @Override
    public int getItemViewType(int position) {
        int index = pieceAt(position);
        Object piece = pieces.get(index);
        if (piece instanceof View) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        if (typeOffsets == null || typeOffsets.length != pieces.size()) {
            getViewTypeCount();
        }
        int type = ((ListAdapter) piece).getItemViewType(position - startOf(index));
        return type == IGNORE_ITEM_VIEW_TYPE ? type : typeOffsets[index] + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int index = pieceAt(position);
        Object piece = pieces.get(index);
        return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(position - startOf(index));
    }

    private int pieceAt(int position) {
        for (int i = 0; i < pieces.size(); i++) {
            int size = pieces.get(i) instanceof View ? 1 : ((ListAdapter) pieces.get(i)).getCount();
            if (position < size) {
                return i;
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    private int startOf(int index) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start += pieces.get(i) instanceof View ? 1 : ((ListAdapter) pieces.get(i)).getCount();
        }
        return start;
    }
}
