/*
 * When a call log row is long-pressed, reads the name and number back from the tags that
 * CallLogAdapter stored on the row's views, then opens the call options for that entry.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class LogItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final CallLog callLog;


    LogItemLongClickListener(CallLog owner)
    {
        callLog = owner;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        String name;
        String number;
        String numberWithExt;

        TextView nameView = (TextView)view.findViewById(R.id.txtName);
        TextView numView = (TextView)view.findViewById(R.id.txtNum);
        name = nameView.getTag().toString();
        number = numView.getTag().toString();

        // A five-digit short extension gets the user prefix put in front, as is done when adding
        // friends; numbers of any other length are passed unchanged.
        if(number.length() != 5)
            numberWithExt = number;

        else
            numberWithExt = callLog.helper.getUserPrefix() + number;

        callLog.showCallOptions(name, numberWithExt);
        // Returning true consumes the long press, so no normal item click follows it.
        return true;

    }
}
