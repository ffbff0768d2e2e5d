package com.lanvatec.locksdk;

/**
 * Result of one BLEPortal operation, reported once on the main thread. On success data is a
 * BLEPortal.LockState and error is null; on failure data is null.
 */
public interface IBLEOperate {
    void onCompleted(boolean isSuccess, BLEConst.BLEError error, Object data);
}
