/*
 * Binds call log rows to the logrow layout, taking each row's CallLogItem from the "callitem" key
 * of its map. It fills in the name, number, time, date and image tags, adds a repeat count to the
 * name and picks an icon from the call type. Android passes back old rows as convertView, and
 * these are reused.
 */
package com.draredex.goongoon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogAdapter extends SimpleAdapter {
	
	private Context context;
	/**
	 * This is the same list given to the superclass, so the data must be an ArrayList of HashMaps
	 * for the casts here and in getView to succeed.
	 */
	private ArrayList items;

	public CallLogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
		this.context = context;
		this.items = (ArrayList) data;
	}
	
	 public View getView(int position, View convertView, ViewGroup parent) 
	 {
		 View v = convertView;

		 // Inflate only when no reused row is given; a reused row keeps its old text and
		 // visibility, so the fields below overwrite them.
		 if (v == null) {
			 LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 v = vi.inflate(R.layout.logrow, null);
		 }
		 
		 // A row map without "callitem" leaves the view exactly as it was inflated or reused.
		 HashMap rowData = (HashMap) items.get(position);
		 CallLogItem item = (CallLogItem)rowData.get("callitem");
		 
		 if (item != null) 
		 {
			 TextView name = (TextView)v.findViewById(R.id.txtName);
			 TextView num = (TextView)v.findViewById(R.id.txtNum);
			 TextView time = (TextView)v.findViewById(R.id.txtTime);
			 TextView date = (TextView)v.findViewById(R.id.txtDate);
	         ImageView img = (ImageView)v.findViewById(R.id.imgCall);
	         ImageView callType = (ImageView)v.findViewById(R.id.imgCallType);
	         
	         if(num != null)
	         {
	        	 num.setText(item.number);
	        	 // The raw number is also kept as the view tag, and LogItemLongClickListener reads
	        	 // it back from there.
	        	 num.setTag(item.number);
	         }
	         
	         if(name != null) 
	         {
	        	 // Without a name, the number is shown in the name slot and the number line is
	        	 // hidden; otherwise the number line is made visible again, since a reused row may
	        	 // have hidden it.
	        	 if(item.name == null || item.name.length() == 0)
	        	 {
	        	 	num.setText(" ");  
	        	 	num.setVisibility(View.GONE);
	        	 	name.setText(item.number);
	        	 }
		         else
		         {
		        	 name.setText(item.name);
		        	 num.setVisibility(View.VISIBLE);
		         }
	        	 
	        	 HashMap map = item.extras;
	        	 
	        	 // Any "mcount" value other than "1" is added to the name, so "Office" with a
	        	 // count of "3" shows "Office  (3)".
	        	 if(map.containsKey("mcount"))
	        	 {
	        	 	String mCount = (String)map.get("mcount");
	        	 	
	        	 	if((mCount != null) && (!mCount.equalsIgnoreCase("1")))
	        	 		name.setText(name.getText().toString() + "  (" + mCount + ")");
	        	 }
	        	 
	        	 // This tag is read back as the entry's name by LogItemLongClickListener.
	        	 name.setTag(item.tag);
	         }
	         
	         if(time != null)
	         {	        
	        	 time.setText(item.time);	         
	         }
	        	 
	         if(date != null)
	         {
	        	 date.setText(item.date);
	         }
	        
	         if(img != null)
	         {
	       	 	img.setTag(item.imageTag);
	         }
	         
	        //icons for outgoing, incoming and missed calls
	        
	        if(item.callType.equalsIgnoreCase("0"))//outgoing
	        	callType.setImageResource(android.R.drawable.sym_call_outgoing);
	        else if (item.callType.equalsIgnoreCase("1"))//incoming
	        	callType.setImageResource(android.R.drawable.sym_call_incoming);
	        // Type "2" sets the missed-call icon; types other than "0", "1" and "2" leave whatever
	        // icon the reused view already had.
	        if(item.callType.equalsIgnoreCase("2"))//missed
	        	callType.setImageResource(android.R.drawable.sym_call_missed);
	         
		 }

		return v;
	 }
}
