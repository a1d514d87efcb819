package com.draredex.goongoon;

import java.util.HashMap;

/**
 * One row of the call log list: a number with its last call; extras "mcount" holds the number of
 * calls grouped in the row.
 */
public class CallLogItem {
	/**
	 * Every text field starts as "", so none is null.
	 */
	public String number = "";
	public String name = "";
	public String tag = "";
	public String time = "";
	public String date = "";
	public String imageTag = "";
	// "0" outgoing, "1" incoming, "2" missed
	public String callType = "0";
	/**
	 * Per-row values by key; reloadCallLog puts "mcount" here.
	 */
	public HashMap extras = new HashMap();
}
