/*
 * Toggles Bluetooth audio for the current call through the voice service: it turns Bluetooth off
 * when it is on, and otherwise asks the service to check and start it.
 */
package com.draredex.goongoon;

import android.view.View;

class BluetoothToggleListener implements View.OnClickListener {
    final CommonCallControl control;
    
  
    BluetoothToggleListener(CommonCallControl owner)
    {
        control = owner;
    }

    @Override
    public void onClick(View view)
    {

       // voip is null until the service connects and again after it disconnects, so clicks are
       // ignored then.
       if(control.voip == null)
            return;

        if(control.voip.isBluetoothOn)
            control.voip.setBluetoothOn(false);

        else
            control.voip.checkAndStartBluetooth();
    }
}
