package com.telvono.parkeasy_android.helpers;

import static org.junit.Assert.assertEquals;

import com.telvono.parkeasy_android.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/** The clock sync at start-up against a time server (here on loopback) that runs behind the device. */
@RunWith(RobolectricTestRunner.class)
public class WorldTimeTest {

    private static final long BEHIND = 10 * 60_000;
    private static final long AHEAD = 5 * 60_000;
    /** The time server's clock against the device's; it starts behind. */
    private static volatile long serverOffset = -BEHIND;
    private static DatagramSocket timeServer;

    /** A time server, at first ten minutes behind the device, answering SNTP requests; set before the app starts. */
    @BeforeClass
    public static void startTimeServer() throws IOException {
        timeServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty(SntpClient.SERVER_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress() + ":" + timeServer.getLocalPort());
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    timeServer.receive(request);
                    byte[] reply = new byte[48];
                    reply[0] = 0x24; // version 4, mode 4 (server)
                    reply[1] = 1; // stratum 1
                    System.arraycopy(request.getData(), 40, reply, 24, 8); // originate: the client's transmit time
                    long serverTime = System.currentTimeMillis() + serverOffset;
                    writeTimestamp(reply, 32, serverTime);
                    writeTimestamp(reply, 40, serverTime);
                    timeServer.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
                }
            } catch (IOException closed) {
                // the test class is done
            }
        });
        server.setDaemon(true);
        server.start();
    }

    @AfterClass
    public static void stopTimeServer() {
        timeServer.close();
        System.clearProperty(SntpClient.SERVER_PROPERTY);
    }

    @Test
    public void theStartUpSyncSetsTheClockToTheTimeServer() {
        AppHost.waitUntil("the clock is synced", WorldTime::isTimeSynchronized);

        assertEquals(System.currentTimeMillis() - BEHIND, WorldTime.currentTimeMillis(), 2000);

        serverOffset = AHEAD;
        WorldTime.sync(null);
        AppHost.waitUntil("the clock is ahead", () -> WorldTime.currentTimeMillis() > System.currentTimeMillis());
        assertEquals(System.currentTimeMillis() + AHEAD, WorldTime.currentTimeMillis(), 2000);
    }

    /** An NTP timestamp: seconds since 1900, then the fraction of a second in 32 bits. */
    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        ByteBuffer.wrap(buffer, offset, 8).putInt((int) (millis / 1000 + 2208988800L))
                .putInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }
}
