/*
 * Holds the option labels for a spinner and a separate list of "1" flags, one per position, set
 * through updateSelection. Only the drop-down rows read the flags; the closed spinner shows plain
 * text.
 */
package com.draredex.goongoon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * The incoming-call options of the PBX page; the drop-down marks the option whose entry in the
 * selection list is "1".
 */
class ExtensionSpinnerAdapter extends ArrayAdapter<String> {
    ArrayList<String> selection = new ArrayList<String>();

    ExtensionSpinnerAdapter(Context context, ArrayList<String> options) {
        super(context, android.R.layout.simple_spinner_item, options);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Replaces the whole flag list with the one passed in and redraws the rows.
     */
    void updateSelection(ArrayList<String> values) {
        selection = values;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getDropDownView(position, convertView, parent);
        // The cast works because the platform drop-down row layout is a CheckedTextView. Positions
        // past the end of selection stay unchecked; flags ["0","1"] with three options check only
        // the second.
        view.setChecked(position < selection.size() && selection.get(position).equals("1"));
        return view;
    }
}
