/*
 * Feeds a Spinner from a list of LaundryLocation objects, showing each name in a TextView and
 * using the location id as the item id. setItems copies the list and refreshes the views.
 * getPositionById maps a stored id back to a row, so callers can preselect it. The closed view and
 * the drop-down both go through bind, and differ only in the platform layout they inflate.
 */
package com.drasalia.android.londris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasalia.android.londris.models.LaundryLocation;

import java.util.ArrayList;
import java.util.List;

/** Laundry locations by name; an item's id is the location's id. */
public class LocationSpinnerAdapter extends BaseAdapter {

    private final Context context;
    private List<LaundryLocation> items = new ArrayList<>();

    public LocationSpinnerAdapter(Context context) {
        this.context = context;
    }

    public List<LaundryLocation> getItems() {
        return items;
    }

    public void setItems(List<LaundryLocation> items) {
        // The copy keeps later changes to the caller's list out of the spinner until setItems is
        // called again; a null list throws here.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /** The position of the location with this id, else 0, or no position when there are no locations. */
    public int getPositionById(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) return i;
        }
        // Example: with ids 7 and 9, asking for id 8 gives 0, the first row; an empty list gives
        // INVALID_POSITION (-1).
        return items.isEmpty() ? AdapterView.INVALID_POSITION : 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LaundryLocation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // The platform spinner layouts have a TextView as their root, which the cast relies on; a
        // recycled convertView only gets new text.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(items.get(position).getName());
        return view;
    }
}
