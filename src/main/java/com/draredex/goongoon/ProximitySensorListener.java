/*
 * Switches the dialpad from sensor readings during a call: a first value below 1.0 calls
 * showDialpad, and any other value calls hideDialpad. Each reading is logged. Exceptions from
 * either call are printed and swallowed, so one failure does not end sensor delivery.
 */
package com.draredex.goongoon;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import java.util.Arrays;

class ProximitySensorListener implements SensorEventListener {
       

		final CommonCallControl control;
		
		ProximitySensorListener(CommonCallControl owner)
		{
			control = owner;
		}
		
		
        public void onSensorChanged(SensorEvent event) {

            // Only the first value is compared; a reading of exactly 1.0 or more takes the hide
            // branch.
            if (event.values[0] < 1.0f) {
                // We are close to the user face
                try {
					control.showDialpad();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            else {
                try {
					control.hideDialpad();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            Log.i("debug4","sensor: " + event.sensor.getName() + ", values: " + Arrays.toString(event.values));
        }

        /**
         * Accuracy changes need no response.
         */
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
