package com.telvono.parkeasy_android.helpers;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One SNTP (RFC 4330) query over UDP to the NTP pool, or to the server SERVER_PROPERTY names.
 * requestTime blocks; getNtpTime then gives the server's time corrected for the round trip.
 */
public class SntpClient {
    private static final String TAG = "SntpClient";

    /**
     * A system property holding "host:port" of a time server to ask instead of the NTP pool, for
     * instance a local one.
     */
    public static final String SERVER_PROPERTY = "parkeasy.ntp.server";
    private static final String NTP_HOST = "pool.ntp.org";
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    // seconds from 1900-01-01 (NTP era 0) to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private long ntpTime;

    /**
     * True when a valid reply arrived within timeoutMs; DNS and network failures give false.
     */
    public boolean requestTime(int timeoutMs) {
        DatagramSocket socket = null;
        try {
            String[] server = System.getProperty(SERVER_PROPERTY, NTP_HOST + ":" + NTP_PORT).split(":");
            InetAddress address = InetAddress.getByName(server[0]);
            int port = Integer.parseInt(server[1]);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            // connected, so a server that is not there fails at once instead of at the timeout
            socket.connect(address, port);

            byte[] buffer = new byte[PACKET_SIZE];
            // leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            long requestNanos = System.nanoTime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // timed on the monotonic clock, so a clock change meanwhile does not count
            long responseTime = requestTime + (System.nanoTime() - requestNanos) / 1000000L;

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long transmitTime = readTimestamp(buffer, 40);
            if (response.getLength() < PACKET_SIZE || (mode != 4 && mode != 5) || stratum == 0 || stratum > 15
                    || transmitTime == 0) {
                Log.d(TAG, "invalid reply, mode: " + mode + ", stratum: " + stratum);
                return false;
            }

            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            // offset = ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            return true;
        } catch (Exception e) {
            Log.d(TAG, "request failed: " + e);
            return false;
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    /**
     * Milliseconds since the epoch, as the server gave it at the moment the reply arrived.
     */
    public long getNtpTime() {
        return ntpTime;
    }

    /**
     * Reads a 64-bit NTP timestamp (seconds since 1900, then a binary fraction) as epoch ms.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0)
            return 0;
        return (seconds - OFFSET_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long timeMillis) {
        long seconds = timeMillis / 1000L + OFFSET_1900_TO_1970;
        long fraction = (timeMillis % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }
}
