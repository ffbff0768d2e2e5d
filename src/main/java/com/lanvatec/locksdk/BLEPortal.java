/*
 * Turns psharelib BleHelper callbacks into single IBLEOperate results. connect, unlock and lock
 * store their listener in pending, and every helper callback ends in complete, which gives the
 * result to that listener and clears it. connected gates unlock and lock. It is set by a
 * successful connect and cleared by disconnect or a reported disconnect. power is cached at
 * connect and sent with every later state.
 */
package com.lanvatec.locksdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lanvatec.psharelib.AppUtil;
import com.lanvatec.psharelib.BleHelper.CloseLockCallBack;
import com.lanvatec.psharelib.BleHelper.ConnectCallBack;
import com.lanvatec.psharelib.BleHelper.OpenLockCallBack;

/**
 * One parking lock, driven through psharelib's BleHelper: setMacAndKey, connect (the lock checks
 * the key and reports its state and battery), then unlock (lower the barrier) or lock (raise it).
 * Each operation reports once to its IBLEOperate; a later one replaces an unfinished one. The
 * context must be an Activity.
 */
public class BLEPortal {

    /**
     * Only BLEPortal builds these: state comes from the lock on connect, or from the command's
     * fixed code after unlock or lock.
     */
    public static class LockState {
        /** a BLEConst.DeviceState code */
        public final byte state;
        /** battery level, percent */
        public final byte power;

        LockState(byte state, byte power) {
            this.state = state;
            this.power = power;
        }
    }

    private final Activity activity;
    private final BluetoothAdapter adapter;
    private final com.lanvatec.psharelib.BleHelper helper;
    private String mac;
    private String key;
    private boolean connected = false;
    /**
     * Battery percent parsed on the last successful connect; unlock and lock report it again
     * without asking the lock.
     */
    private byte power;
    /**
     * Listener of the operation in progress; a newer call overwrites it, so the older one never
     * hears back.
     */
    private IBLEOperate pending;

    public BLEPortal(Context context) {
        // A context that is not an Activity fails here with a ClassCastException.
        activity = (Activity) context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        helper = new com.lanvatec.psharelib.BleHelper(activity);
    }

    /**
     * @return whether mac is a Bluetooth address
     */
    public boolean setMacAndKey(String mac, String key) {
        this.mac = mac;
        this.key = key;
        return hasAddress();
    }

    public String getMac() {
        return mac;
    }

    /**
     * Reports the first device the scan meets, then stops scanning.
     */
    public void startScan(final BleHelper.IBLEFindDevice findDevice) {
        adapter.startLeScan(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Stopping with this same callback from inside it ends the scan after the first
                // device met.
                adapter.stopLeScan(this);
                // The post makes onFindDevice run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findDevice.onFindDevice(device.getAddress());
                    }
                });
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(IBLEOperate operate) {
        // These checks report straight to operate without touching pending, so an operation in
        // progress keeps its listener.
        if (!adapter.isEnabled()) {
            operate.onCompleted(false, BLEConst.BLEError.BLE_ERROR, null);
            return;
        }
        if (!hasAddress()) {
            operate.onCompleted(false, BLEConst.BLEError.NoSignal, null);
            return;
        }
        // Set before connectLock so that any callback from the helper finds the listener.
        pending = operate;
        helper.connectLock(mac, key, new ConnectCallBack() {
            @Override
            public void connectSuccess(String status, String value) {
                connected = true;
                // parseByte reads decimal text from -128 to 127; other text throws
                // NumberFormatException inside the callback.
                power = Byte.parseByte(value);
                complete(true, null, new LockState(Byte.parseByte(status), power));
            }

            @Override
            public void connectFail(String invoke) {
                complete(false, BLEConst.BLEError.Identify_Check_Failed, null);
            }

            @Override
            public void connectTimeout() {
                complete(false, BLEConst.BLEError.Connect_TimeOut, null);
            }

            @Override
            public void onDisconnect() {
                // A drop also ends an unfinished unlock or lock with NoSignal.
                connected = false;
                complete(false, BLEConst.BLEError.NoSignal, null);
            }
        });
        // The address is known: connect to it straight away rather than wait for connectLock's
        // scan to meet the lock.
        helper.connectBluetooth(mac);
    }

    /** Lowers the barrier. */
    public void unlock(IBLEOperate operate) {
        if (start(operate)) {
            helper.openLock(new OpenLockCallBack() {
                @Override
                public void openFail(String invoke) {
                    complete(false, BLEConst.BLEError.BLE_ERROR, null);
                }

                @Override
                public void openSuccess() {
                    // The state is taken from the command, e.g. Unlock gives code 1, not read back
                    // from the lock.
                    complete(true, null, new LockState(BLEConst.DeviceState.Unlock.getCode(), power));
                }
            });
        }
    }

    /** Raises the barrier. */
    public void lock(IBLEOperate operate) {
        if (start(operate)) {
            helper.closeLock(new CloseLockCallBack() {
                @Override
                public void closeFail(String invoke) {
                    complete(false, BLEConst.BLEError.BLE_ERROR, null);
                }

                @Override
                public void closeSuccess() {
                    complete(true, null, new LockState(BLEConst.DeviceState.Lock.getCode(), power));
                }
            });
        }
    }

    public void disconnect() {
        helper.disconnect();
        connected = false;
    }

    private boolean hasAddress() {
        // markMac normalises first, so "aa-bb-cc-dd-ee-ff" is checked as AA:BB:CC:DD:EE:FF and
        // passes; a null mac gives false.
        return mac != null && BluetoothAdapter.checkBluetoothAddress(AppUtil.markMac(mac));
    }

    private boolean start(IBLEOperate operate) {
        if (!connected) {
            operate.onCompleted(false, BLEConst.BLEError.NoSignal, null);
            return false;
        }
        pending = operate;
        return true;
    }

    private void complete(boolean isSuccess, BLEConst.BLEError error, LockState state) {
        // Cleared before the call, so an onCompleted that starts a new operation keeps its new
        // listener.
        IBLEOperate operate = pending;
        pending = null;
        if (operate != null) {
            operate.onCompleted(isSuccess, error, state);
        }
    }
}
