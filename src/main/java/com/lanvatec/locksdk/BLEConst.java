package com.lanvatec.locksdk;

public class BLEConst {

    public enum BLEError {
        /** the lock refused the key */
        Identify_Check_Failed,
        /** the lock is not in range or dropped the connection */
        NoSignal,
        /** the lock stopped answering */
        Connect_TimeOut,
        /** Bluetooth is off, or the lock could not carry out the command */
        BLE_ERROR
    }

    /** Barrier states as the lock reports them (LockState.state). */
    public enum DeviceState {
        /** barrier raised */
        Lock((byte) 0),
        /** barrier lowered */
        Unlock((byte) 1);

        private final byte code;

        DeviceState(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}
