/*
 * Drives one Bluetooth parking barrier through the lock SDK. getInstance rebuilds the shared
 * BLEPortal and BleHelper from the caller's context and returns the single manager; the caller
 * then connects with scanAndEstablishConnection or establishConnection and raises or lowers the
 * barrier with block or unblock. Every outcome of the SDK's connect, lock and unlock calls is
 * logged, sent to MixPanel with the reservation's zone, bay, MAC and booking id, and passed to the
 * caller's AsyncResult as a Result. Portal, helper, context and activity are static and shared by
 * all callers, while the last reported barrier position lives in the singleton's
 * lockOriginalState. getInstance must run before any other method, since blePortal is null until
 * then.
 */
package com.telvono.parkeasy_android.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.lanvatec.locksdk.BLEConst;
import com.lanvatec.locksdk.BLEPortal;
import com.lanvatec.locksdk.BleHelper;
import com.lanvatec.locksdk.IBLEOperate;

/**
 * Singleton whose public methods all act on the static blePortal; outcomes reach the caller
 * through AsyncResult callbacks invoked from SDK callbacks, never as return values.
 */
public class LanvatecManager {

    /**
     * Created on the first getInstance call and reused afterwards; the private constructor makes
     * getInstance the only way to obtain the manager.
     */
    private static LanvatecManager INSTANCE;
    /**
     * Replaced on every getInstance call, so scanning, connecting, lock and unlock always go
     * through whichever portal was built last.
     */
    private static BLEPortal blePortal;
    private static Context currentContext;
    /**
     * The same object as currentContext, cast to Activity; every MixPanel.track call in this class
     * receives it.
     */
    private static Activity activity;
    /**
     * Rebuilt with each getInstance call and used only there, for openBluetooth.
     */
    private static BleHelper bleHelper;


    /**
     * Each call refreshes the shared Bluetooth objects, not just the first. For example, if a lock
     * is connected and getInstance is called again from another screen, the old portal is
     * disconnected, a new unconnected portal replaces it and the same manager is returned, so the
     * caller must connect again. The context must be an Activity, otherwise the cast throws
     * ClassCastException. Being static synchronized, two concurrent getInstance calls cannot
     * interleave the portal swap.
     */
    public static synchronized LanvatecManager getInstance(final Context context) {
        currentContext = context;
        activity = (Activity) context;
        // Disconnect the outgoing portal first: after the next line nothing in this class refers
        // to it, so disconnect() could no longer reach it.
        if (blePortal != null && blePortal.isConnected()) {
            blePortal.disconnect();
        }
        blePortal = new BLEPortal(context);
        bleHelper = new BleHelper(currentContext);
        bleHelper.openBluetooth();
        // Lazy creation; later calls return the same instance, keeping its lockOriginalState.
        if (INSTANCE == null) {
            INSTANCE = new LanvatecManager();
        }
        return INSTANCE;
    }
    /**
     * Last barrier position read from the lock: "up" when the SDK reports the Lock state code,
     * "down" for Unlock, and null until a connect, lock or unlock succeeds with one of those
     * codes. Any other state code leaves the previous value, which is then still sent to MixPanel
     * as BarrierStatus.
     */
    private String lockOriginalState = null;

    private LanvatecManager() {
    }

    /**
     * Starts a BLE scan and, when the SDK reports a device, gives the portal the reservation's MAC
     * address and key and reports success to isLockFound. isLockFound receives success for any
     * device the scan reports; the reported address is only written to the log, and this method
     * builds no failure Result.
     */
    private void checkIfBluetoothLockExist(Reservation reservation, AsyncResult<Result<Boolean>> isLockFound){
        BleHelper.IBLEFindDevice findDeviceCallback = new BleHelper.IBLEFindDevice() {
            @Override
            public void onFindDevice(String macAddress) {
                Log.v("LanvatecManager", "onFindDevice : " + macAddress);
                // setMacAndKey runs inside this log statement, so removing the log line would also
                // stop the portal being given the lock's MAC and key.
                Log.v("LanvatecManager", "is mac found : " + blePortal.setMacAndKey(reservation.getMacAddress(), reservation.getBluetoothKey()));
                Log.v("LanvatecManager", "mac address : " + reservation.getMacAddress());
                Result<Boolean> result = new Result<>(true, true);
                isLockFound.onComplete(result);
            }
        };
        // The result arrives later through findDeviceCallback, so this method returns before the
        // caller hears anything.
        blePortal.startScan(findDeviceCallback);
    }

    /**
     * Scans before connecting. If the portal is already connected, isLockConnected reports success
     * without connecting again. If the scan result is not a success, isLockConnected is never called.
     */
    public void scanAndEstablishConnection(Reservation reservation, AsyncResult<Result<Boolean>> isLockConnected){
        // The connection steps run only inside the scan callback, after setMacAndKey has pointed
        // the portal at the reservation's lock.
        checkIfBluetoothLockExist(reservation, new AsyncResult<Result<Boolean>>() {
            @Override
            public void onComplete(Result<Boolean> result) {
                if(result.isSuccess()){
                    // Avoids a second connect on a live link; this path sends no MixPanel event
                    // and leaves lockOriginalState as it was.
                    if (blePortal.isConnected()) {
                        Log.v("LanvatecManager", "mac address : " + reservation.getMacAddress() + " --- already connected.");
                        isLockConnected.onComplete(new Result<>(true, true));
                    } else {
                        Log.v("LanvatecManager", "mac address : " + reservation.getMacAddress() +" --- connecting.");
                        blePortal.connect(new IBLEOperate() {
                            @Override
                            public void onCompleted(boolean isSuccess, BLEConst.BLEError error, Object data) {
                                if (isSuccess) {
                                    // On success the SDK passes the lock's state and battery power
                                    // in data, which is cast to LockState here.
                                    BLEPortal.LockState ls = (BLEPortal.LockState) data;
                                    Log.v("LanvatecManager", "Bluetooth barrier connect success.");
                                    Log.v("LanvatecManager", "lock status is : " + (int) ls.state);
                                    // The raw state byte is compared with the SDK's DeviceState
                                    // codes: Lock maps to "up", Unlock to "down".
                                    if(ls.state == BLEConst.DeviceState.Lock.getCode()){
                                        Log.v("LanvatecManager", "升起状态,电量:" + (int) ls.power);
                                        lockOriginalState = "up";
                                    }else if(ls.state == BLEConst.DeviceState.Unlock.getCode()){
                                        Log.v("LanvatecManager", "降下状态,电量:" + (int) ls.power);
                                        lockOriginalState = "down";
                                    }

                                    String batteryLevel = new String(String.valueOf(ls.power));
                                    // Parameters are added before the track call that reports the
                                    // event; getLocation() must return non-null or getBayId throws
                                    // NullPointerException.
                                    MixPanel.addParameter("MallId", reservation.getZoneId());
                                    MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                                    MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                                    MixPanel.addParameter("ReservationId", reservation.getBookingId());
                                    MixPanel.addParameter("BarrierStatus", lockOriginalState);
                                    MixPanel.addParameter("BatteryStatus", batteryLevel);

                                    MixPanel.track(activity, MixPanel.BasicEventName.BLUETOOTH_CONNECTION_SUCCESSFUL);

                                    Result<Boolean> result = new Result<>(true, true);
                                    isLockConnected.onComplete(result);
                                } else {
                                    Log.v("LanvatecManager", "Bluetooth barrier connect fail.");
                                    Log.v("LanvatecManager", "Error msg : " + error);

                                    // Failure events carry the same identifiers but no
                                    // BarrierStatus or BatteryStatus, since no LockState is read
                                    // on failure.
                                    MixPanel.addParameter("MallId", reservation.getZoneId());
                                    MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                                    MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                                    MixPanel.addParameter("ReservationId", reservation.getBookingId());

                                    MixPanel.track(activity, MixPanel.BasicEventName.BLUETOOTH_CONNECTION_FAIL);

                                    // Only four SDK error kinds get a specific log line; any other
                                    // error appears only in the generic error log above, and all
                                    // of them end in the same failed Result.
                                    if(error == BLEConst.BLEError.Identify_Check_Failed){
                                        Log.v("LanvatecManager", "离线码错误");
                                    }else if(error == BLEConst.BLEError.NoSignal){
                                        Log.v("LanvatecManager", "未检测到设备");
                                    }else if(error == BLEConst.BLEError.Connect_TimeOut){
                                        Log.v("LanvatecManager", "连接超时");
                                    }else if(error == BLEConst.BLEError.BLE_ERROR){
                                        Log.v("LanvatecManager", "蓝牙故障");
                                    }
                                    // Built with both arguments false, the counterpart of the
                                    // (true, true) used on success; the SDK error itself is not
                                    // passed to the caller.
                                    Result<Boolean> result = new Result<>(false, false);

                                    isLockConnected.onComplete(result);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Connects without scanning. The work is posted to the main looper 100 ms later, so the
     * callback always arrives asynchronously on the main thread. If the portal is already
     * connected, isLockConnected reports success without connecting again.
     */
    public void establishConnection(Reservation reservation, AsyncResult<Result<Boolean>> isLockConnected ) {
        // Every use of blePortal happens inside the Runnable, so a getInstance call made during
        // the 100 ms delay decides which portal this connection attempt uses.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // As in the scan path, setMacAndKey runs only because it sits in this log
                        // call; here it is the one step that gives the portal the reservation's
                        // MAC and key before connecting.
                        Log.v("LanvatecManager", "is mac found : " + blePortal.setMacAndKey(reservation.getMacAddress(), reservation.getBluetoothKey()));
                        Log.v("LanvatecManager", "mac address : " + reservation.getMacAddress());

                        // Same short cut as the scan path: no connect, no MixPanel event,
                        // lockOriginalState unchanged.
                        if (blePortal.isConnected()) {
                            Log.v("LanvatecManager", "mac address : " + reservation.getMacAddress() + " --- already connected.");
                            isLockConnected.onComplete(new Result<>(true, true));
                        } else {
                            Log.v("LanvatecManager", "mac address : " + reservation.getMacAddress() +" --- connecting.");
                            // This callback mirrors the one in scanAndEstablishConnection: same
                            // state mapping, MixPanel parameters, events and Result values, so a
                            // change to either should be checked against the other.
                            blePortal.connect(new IBLEOperate() {
                                @Override
                                public void onCompleted(boolean isSuccess, BLEConst.BLEError error, Object data) {
                                    if (isSuccess) {
                                        BLEPortal.LockState ls = (BLEPortal.LockState) data;
                                        Log.v("LanvatecManager", "Bluetooth barrier connect success.");
                                        Log.v("LanvatecManager", "lock status is : " + (int) ls.state);
                                        if(ls.state == BLEConst.DeviceState.Lock.getCode()){
                                            Log.v("LanvatecManager", "升起状态,电量:" + (int) ls.power);
                                            lockOriginalState = "up";
                                        }else if(ls.state == BLEConst.DeviceState.Unlock.getCode()){
                                            Log.v("LanvatecManager", "降下状态,电量:" + (int) ls.power);
                                            lockOriginalState = "down";
                                        }

                                        String batteryLevel = new String(String.valueOf(ls.power));

                                        MixPanel.addParameter("MallId", reservation.getZoneId());
                                        MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                                        MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                                        MixPanel.addParameter("ReservationId", reservation.getBookingId());
                                        MixPanel.addParameter("BarrierStatus", lockOriginalState);
                                        MixPanel.addParameter("BatteryStatus", batteryLevel);
                                        MixPanel.track(activity, MixPanel.BasicEventName.BLUETOOTH_CONNECTION_SUCCESSFUL);
                                        Result<Boolean> result = new Result<>(true, true);
                                        isLockConnected.onComplete(result);
                                    } else {
                                        Log.v("LanvatecManager", "Bluetooth barrier connect fail.");
                                        Log.v("LanvatecManager", "Error msg : " + error);
                                        MixPanel.addParameter("MallId", reservation.getZoneId());
                                        MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                                        MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                                        MixPanel.addParameter("ReservationId", reservation.getBookingId());

                                        MixPanel.track(activity, MixPanel.BasicEventName.BLUETOOTH_CONNECTION_FAIL);
                                        // Error kinds are only logged; the caller gets the same
                                        // failed Result whatever the error.
                                        if(error == BLEConst.BLEError.Identify_Check_Failed){
                                            Log.v("LanvatecManager", "离线码错误");
                                        }else if(error == BLEConst.BLEError.NoSignal){
                                            Log.v("LanvatecManager", "未检测到设备");
                                        }else if(error == BLEConst.BLEError.Connect_TimeOut){
                                            Log.v("LanvatecManager", "连接超时");
                                        }else if(error == BLEConst.BLEError.BLE_ERROR){
                                            Log.v("LanvatecManager", "蓝牙故障");
                                        }

                                        Result<Boolean> result = new Result<>(false, false);
                                        isLockConnected.onComplete(result);
                                    }
                                }
                            });
                        }
                    }
                },
                100);
    }

    /**
     * Sends the SDK lock command, which this class reports as raising the barrier: success tracks
     * BARRIER_FEEDBACK_UP_SUCCESSFUL and failure BARRIER_FEEDBACK_UP_FAIL. lockOriginalState is
     * taken from the state the lock returns, not assumed to be "up".
     */
    public void block(Reservation reservation, AsyncResult<Result<Boolean>> finalOutcome) {
        blePortal.lock(new IBLEOperate() {
            @Override
            public void onCompleted(boolean isSuccess, BLEConst.BLEError error, Object data) {
                if (isSuccess) {
                    Log.v("LanvatecManager", "close lock success");
                    BLEPortal.LockState ls = (BLEPortal.LockState) data;
                    if(ls.state == BLEConst.DeviceState.Lock.getCode()){
                        Log.v("LanvatecManager", "升起状态,电量:" + (int) ls.power);
                        lockOriginalState = "up";
                    }else if(ls.state == BLEConst.DeviceState.Unlock.getCode()){
                        Log.v("LanvatecManager", "降下状态,电量:" + (int) ls.power);
                        lockOriginalState = "down";
                    }

                    // Battery power from the returned LockState, turned into text for the
                    // BatteryStatus parameter.
                    String batteryLevel = new String(String.valueOf(ls.power));
                    MixPanel.addParameter("MallId", reservation.getZoneId());
                    MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                    MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                    MixPanel.addParameter("ReservationId", reservation.getBookingId());
                    MixPanel.addParameter("BarrierStatus", lockOriginalState);
                    MixPanel.addParameter("BatteryStatus", batteryLevel);

                    MixPanel.track(activity, MixPanel.BasicEventName.BARRIER_FEEDBACK_UP_SUCCESSFUL);
                    Result<Boolean> result = new Result<>(true, true);
                    finalOutcome.onComplete(result);
                } else {
                    Log.v("LanvatecManager", "failed  " + error);

                    MixPanel.addParameter("MallId", reservation.getZoneId());
                    MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                    MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                    MixPanel.addParameter("ReservationId", reservation.getBookingId());
                    MixPanel.track(activity, MixPanel.BasicEventName.BARRIER_FEEDBACK_UP_FAIL);

                    Log.v("LanvatecManager", "close lock fail");
                    // The same (false, false) Result as a failed connect, so the caller cannot
                    // tell a lock failure's cause from it.
                    Result<Boolean> result = new Result<>(false, false);
                    finalOutcome.onComplete(result);
                }
            }
        });
    }

    /**
     * Mirror of block using unlock, tracked as the BARRIER_FEEDBACK_DOWN events. On success
     * lockOriginalState again follows the state the lock returns, so a reply that still reports
     * Lock would record "up" even though unlock succeeded.
     */
    public void unblock(Reservation reservation, AsyncResult<Result<Boolean>> finalOutcome){
        blePortal.unlock(new IBLEOperate() {
            @Override
            public void onCompleted(boolean isSuccess, BLEConst.BLEError error, Object data) {
                if (isSuccess) {
                    Log.v("LanvatecManager", "open lock success");
                    BLEPortal.LockState ls = (BLEPortal.LockState) data;
                    if(ls.state == BLEConst.DeviceState.Lock.getCode()){
                        Log.v("LanvatecManager", "升起状态,电量:" + (int) ls.power);
                        lockOriginalState = "up";
                    }else if(ls.state == BLEConst.DeviceState.Unlock.getCode()){
                        Log.v("LanvatecManager", "降下状态,电量:" + (int) ls.power);
                        lockOriginalState = "down";
                    }

                    String batteryLevel = new String(String.valueOf(ls.power));
                    MixPanel.addParameter("MallId", reservation.getZoneId());
                    MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                    MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                    MixPanel.addParameter("ReservationId", reservation.getBookingId());
                    MixPanel.addParameter("BarrierStatus", lockOriginalState);
                    MixPanel.addParameter("BatteryStatus", batteryLevel);

                    MixPanel.track(activity, MixPanel.BasicEventName.BARRIER_FEEDBACK_DOWN_SUCCESSFUL);
                    Result<Boolean> result = new Result<>(true, true);
                    finalOutcome.onComplete(result);
                } else {
                    Log.v("LanvatecManager", "failed  " + error);
                    Log.v("LanvatecManager", "open lock fail");

                    MixPanel.addParameter("MallId", reservation.getZoneId());
                    MixPanel.addParameter("BayId", reservation.getLocation().getBayId());
                    MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                    MixPanel.addParameter("ReservationId", reservation.getBookingId());
                    MixPanel.track(activity, MixPanel.BasicEventName.BARRIER_FEEDBACK_DOWN_FAIL);
                    Result<Boolean> result = new Result<>(false, false);
                    finalOutcome.onComplete(result);
                }
            }
        });
    }
    
    /**
     * Acts only if the current portal reports a connection, so calling it twice or before
     * connecting does nothing beyond the check; blePortal must still be non-null, meaning
     * getInstance has run.
     */
    public void disconnect(){
        if(blePortal.isConnected()){
            Log.v("LanvatecManager", "disconnecting mac --- " + blePortal.getMac());
            blePortal.disconnect();
        }
    }
}
