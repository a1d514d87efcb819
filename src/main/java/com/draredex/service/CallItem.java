package com.draredex.service;

public class CallItem {
	
		/**
		 * Constructor of call item
		 * @param callId - session id
		 * @param CLI CLI of call
		 * @param number number of the call
		 * @param name  - Name of call
		 * @param isIncoming  - is incoming call or not
		 * @param isPbxCall  - is pbx call or not
		 */
		public CallItem(String callId , String CLI,String number,String name,boolean isIncoming,boolean isPbxCall) {
			this.callId = callId;
			// Set at construction, so initiateTime is when this item was created, not when
			// signalling began.
			this.initiateTime = System.currentTimeMillis();
			
			this.number = number;
			this.isIncoming = isIncoming;
			this.name = name;
			this.CLI = CLI;
			this.isPbxCall = isPbxCall;
		}
		/**
		 * Time when the call was initiated - Milliseconds
		 */
		public long initiateTime;
		
		/**
		 * Time when the call was received - Milliseconds
		 */
		public long receivedTime = 0;
		
		/**
		 * Time when the call ended - Milliseconds
		 */
		public long endTime = 0;
		
		/**
		 * Session id stored
		 */
		public String callId;
		
		/**
		 * If the call was received
		 */
		public boolean isReceived = false;
		/**
		 * If call incoming
		 */
		public boolean isIncoming = false;
		
		/**
		 * Is pbx call 
		 */
		public boolean isPbxCall = false;
		
		/**
		 * Name of call displayed
		 */
		public String name;
		
		/**
		 * CLI of the caller 
		 */
		public String CLI;
		
		/**
		 * Number of the call
		 */
		public String number;
		
		/**
		 * Sets the time when the call is received
		 * @return current time in milliseconds
		 */
		public long received() {
			// Calling again overwrites receivedTime, so repeat calls move the received time
			// forward.
			isReceived = true;
			receivedTime = System.currentTimeMillis();
			return receivedTime;
		}
		/**
		 * Sets the time when the call ended
		 * @return current time in milliseconds
		 */
		public long callEnded() {
			// Not guarded, so repeated calls overwrite endTime; no check that the call was
			// received first.
			endTime = System.currentTimeMillis();
			return endTime;
		}
		
		/**
		 * Update the name of the call item
		 * @param newName new name
		 */
		public void updateName(String newName)
		{
			this.name = newName;
		}
	}
