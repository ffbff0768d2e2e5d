/*
 * Declares the getters Parkeasy_BleClass supplies for both a scanned beacon and a stored beacon
 * record, so callers can handle either form through one type.
 */
package com.telvono.parkeasy_android.entities;

import android.bluetooth.BluetoothDevice;

public interface Parkeasy_interface {

    public BluetoothDevice getDevice();

    public String getBeaconLAT();

    public String getBeaconLNG();

    public int getRssi();

    public int[] parseMajorMinor();

    public String getMAC();

    public String getBeacon1();

    public String getBeacon2();

    public String getBeacon3();

    public String getBeacon4();

    public int getAval();

    public int getNval();

    public String getLevel();
}
