/*
 * Deletes the character just before the cursor in the dialed number field, or the last character
 * when the cursor is at the end, and leaves the cursor where that character was.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.EditText;

class BackspaceClickListener implements View.OnClickListener {
    final CommonCallControl control;


    BackspaceClickListener(CommonCallControl owner)
    {
        control = owner;
    }


    public void onClick(View arg0)
    {
        EditText txtNumber = (EditText)control.findViewById(R.id.txtShowNumber);
        txtNumber.setCursorVisible(true);
        String number = txtNumber.getText().toString();
        // With an empty field there is nothing to delete, and substring(0, pos - 1) would fail.
        if(number.length() == 0)
        return;
        int pos = txtNumber.getSelectionStart();
        
        // With the cursor at the end, the last character is dropped and the cursor moves to the
        // new end.
        if(pos == number.length())
        {
            number = number.substring(0, pos - 1);
            txtNumber.setText(number);
            txtNumber.setSelection(txtNumber.getText().length());
        }
		else if(pos != 0) {
            // With the cursor in the middle, "12345" with the cursor at 3 becomes "1245" with the
            // cursor at 2; a cursor at 0 removes nothing.
            number = number.substring(0, pos - 1) + number.substring(pos);            
            txtNumber.setText(number);
            txtNumber.setSelection(pos-1);
	    }        
    }
}
