package com.lanvatec.locksdk;

import android.app.Activity;
import android.content.Context;

/**
 * Switches Bluetooth on, through psharelib's driver. The context must be an Activity.
 */
public class BleHelper {

    public interface IBLEFindDevice {
        void onFindDevice(String macAddress);
    }

    private final com.lanvatec.psharelib.BleHelper helper;

    public BleHelper(Context context) {
        helper = new com.lanvatec.psharelib.BleHelper((Activity) context);
    }

    public void openBluetooth() {
        helper.openBluetooth();
    }
}
