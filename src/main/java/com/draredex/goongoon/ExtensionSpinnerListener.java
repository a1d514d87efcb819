/*
 * Handles a choice in the incoming-call spinner. It marks the chosen row in the spinner adapter,
 * then sends the chosen value through sendDndValue, but only when it differs from the value kept
 * in preferences.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class ExtensionSpinnerListener implements AdapterView.OnItemSelectedListener {
    final PbxActivity activity;
    final ArrayList<String> values;
    final ArrayList<String> options;

    ExtensionSpinnerListener(PbxActivity activity, ArrayList<String> values, ArrayList<String> options) {
        this.activity = activity;
        this.values = values;
        this.options = options;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any stored value other than Y or F (case-insensitive), including the empty default,
        // counts as N for the comparison below.
        String vchk = DraredexHelper.prefs.getString("val" + activity.getString(R.string.chkIncoming), "");
        if(vchk.equalsIgnoreCase("Y") || vchk.equalsIgnoreCase("F")) {

        }
        else {
            vchk = "N";
        }
        // Uses the spinner's current selected position, mapped through values, which must hold an
        // entry at that index.
        String list = values.get(activity.incomingSpinner.getSelectedItemPosition());
        activity.helper.logDebugWithTag("vchk " + vchk, "SETTINGLIST");
        activity.helper.logDebugWithTag("list " + list, "SETTINGLIST");

        activity.spinnerValues.clear();
        // One flag per option, "1" at the selected index and "0" elsewhere; with 3 options and
        // index 1 the list becomes 0, 1, 0.
        for (int i = 0; i < options.size(); i++) {
            activity.spinnerValues.add((i == activity.incomingSpinner.getSelectedItemPosition()) ? "1" : "0");
        }
        activity.spinnerAdapter.updateSelection(activity.spinnerValues);

        // Case-sensitive comparison: choosing the value already stored, e.g. "N" over "N", sends
        // nothing.
        if(vchk.equals(list)) {
        }
        else {
            activity.sendDndValue(list);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
