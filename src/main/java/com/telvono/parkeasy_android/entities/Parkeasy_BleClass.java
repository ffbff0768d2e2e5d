/*
 * Wraps either one received Bluetooth scan (device, signal strength, raw advertisement bytes) or a
 * stored beacon record (MAC, four beacon strings, level, coordinates and two integers), and
 * exposes both through Parkeasy_interface. The two forms share no fields, so getters for the other
 * form return null or zero. parseMajorMinor reads fixed advertisement offsets through getMajor and
 * getMinor, which turn two bytes into text with ByteArrayToString and split it back into numbers.
 */
package com.telvono.parkeasy_android.entities;

import android.bluetooth.BluetoothDevice;

public class Parkeasy_BleClass implements Parkeasy_interface {

    private BluetoothDevice received_device;
    private int received_rssi;
    private byte[] received_adPackage;

    private String MAC, Beacon1, Beacon2, Beacon3, Beacon4, Level, LAT, LNG;
    private int aVal, nVal;

    public Parkeasy_BleClass(BluetoothDevice b1, int b2, byte[] b3) {
        received_device = b1;
        received_rssi = b2;
        received_adPackage = b3;
    }

    /**
     * LAT and LNG come before Level here, unlike the field order, so callers must follow this
     * signature.
     */
    public Parkeasy_BleClass(String MAC, String Beacon1, String Beacon2, String Beacon3, String Beacon4, String LAT, String LNG, String Level, int aVal, int nVal) {
        this.MAC = MAC;
        this.Beacon1 = Beacon1;
        this.Beacon2 = Beacon2;
        this.Beacon3 = Beacon3;
        this.Beacon4 = Beacon4;
        this.Level = Level;
        this.aVal = aVal;
        this.nVal = nVal;
        this.LAT = LAT;
        this.LNG = LNG;
    }

    public BluetoothDevice getDevice() {
        return received_device;
    }

    public String getBeaconLAT() {
        return LAT;
    }

    public String getBeaconLNG() {
        return LNG;
    }

    public int getRssi() {
        return received_rssi;
    }

    public byte[] getAdPackage() {
        return received_adPackage;
    }

    /**
     * Takes advertisement bytes 27 and 28 and returns their signed decimal values as two strings,
     * so the advertisement must hold at least 29 bytes. For bytes 0x01 and 0xF4 the text is "1 -12
     * ", and split drops the trailing empty piece, giving ["1", "-12"].
     */
    public String[] getMinor() {
        byte[] minor = new byte[2];
        minor[1] = received_adPackage[28];
        minor[0] = received_adPackage[27];
        String minor2s = ByteArrayToString(minor);
        String[] minor_parsed = minor2s.split("\\s");
        return minor_parsed;
    }

    public String[] getMajor() {
        byte[] major = new byte[2];
        major[1] = received_adPackage[26];
        major[0] = received_adPackage[25];
        String major2s = ByteArrayToString(major);
        String[] major_parsed = major2s.split("\\s");
        return major_parsed;
    }

    /**
     * Holds bytes 25, 26, 27 and 28 in that order, each a signed value from -128 to 127, not
     * combined into 16-bit numbers.
     */
    public int[] parseMajorMinor() {
        int[] majorAndMinor = new int[4];
        String[] m1, m2;
        m1 = getMajor();
        m2 = getMinor();
        majorAndMinor[0] = Integer.parseInt(m1[0]);
        majorAndMinor[1] = Integer.parseInt(m1[1]);
        majorAndMinor[2] = Integer.parseInt(m2[0]);
        majorAndMinor[3] = Integer.parseInt(m2[1]);
        return majorAndMinor;
    }

    /**
     * Each byte is widened to a signed int and followed by one space, so the text always ends with
     * a space.
     */
    private static String ByteArrayToString(byte[] ba) {
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba)
            hex.append((int) b + " ");
        return hex.toString();
    }

    public String getMAC() {
        return MAC;
    }

    public String getBeacon1() {
        return Beacon1;
    }

    public String getBeacon2() {
        return Beacon2;
    }

    public String getBeacon3() {
        return Beacon3;
    }

    public String getBeacon4() {
        return Beacon4;
    }

    public int getAval() {
        return aVal;
    }

    public int getNval() {
        return nVal;
    }

    public String getLevel() {
        return Level;
    }
}
