package com.csr.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;

import com.lanvatec.psharelib.AppUtil;
import com.lanvatec.psharelib.Commands;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for CSR's BtSmartService (the uEnergy GATT client service) together with the Bluetooth
 * parking locks it reaches, since neither the library nor a lock can be had here. installLock puts a
 * lock in range; connectAsClient connects to it by MAC address. The lock speaks the packet format of
 * com.lanvatec.psharelib.Commands on its BLE-link characteristics: command 0x11 checks the key (the
 * reply carries the barrier state and the battery level), 0x01 opens (lowers the barrier), 0x02
 * closes (raises it); a wrong key or a command before the key check is refused. A key is 32 hex
 * characters. Under Robolectric bindService hands the caller no binder, so LocalBinder.getService()
 * is static and returns the one instance of this stand-in.
 */
public class BtSmartService extends Service {

    // Handler message codes, as the callers read them
    private static final int MESSAGE_CONNECTED = 2;
    private static final int MESSAGE_CHARACTERISTIC_VALUE = 3;
    private static final int MESSAGE_DISCONNECTED = 4;
    private static final int MESSAGE_REQUEST_FAILED = 5;

    // the lock's GATT profile
    private static final UUID LINK_SERVICE = UUID.fromString("A08F7710-C37C-11E3-99CC-0228AC012A70");
    private static final UUID LINK_NOTIFY = UUID.fromString("B34AE89E-C37C-11E3-940E-0228AC012A70");
    private static final UUID LINK_COMMAND = UUID.fromString("BB8A27E0-C37C-11E3-B953-0228AC012A70");
    private static final UUID LINK_INDICATE = UUID.fromString("BB8A27E2-C37C-11E3-B954-0228AC012A70");
    private static final UUID LINK_WRITE = UUID.fromString("BB8A27E3-C37C-11E3-B954-0228AC012A70");
    private static final byte PACKET_STATUS_START = 0x22;

    private static final byte CMD_OPEN = 0x01;
    private static final byte CMD_CLOSE = 0x02;
    private static final byte CMD_KEY_CHECK = 0x11;
    /** Barrier states the lock reports: 0 raised (locked), 1 lowered (unlocked). */
    private static final byte STATE_UP = 0;
    private static final byte STATE_DOWN = 1;
    private static final byte STAGE_ACCEPTED = 0x01;
    private static final byte STAGE_DONE = 0x02;

    public enum BtSmartUuid {
        BATTERY_SERVICE("0000180f-0000-1000-8000-00805f9b34fb"),
        BATTERY_LEVEL("00002a19-0000-1000-8000-00805f9b34fb"),
        SOFTWARE_REVISION("00002a28-0000-1000-8000-00805f9b34fb");

        private final UUID uuid;

        BtSmartUuid(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    private static class Lock {
        final String key;
        byte state = STATE_UP;
        byte battery = 100;

        Lock(String key) {
            this.key = key;
        }
    }

    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();
    private static final BtSmartService INSTANCE = new BtSmartService();

    /** Puts a lock with this MAC address (any case and separators) and key (32 hex characters) in range. */
    public static void installLock(String macAddress, String key) {
        if (key == null || !key.matches("[0-9A-Fa-f]{32}")) {
            throw new IllegalArgumentException("a lock key is 32 hex characters: " + key);
        }
        LOCKS.put(AppUtil.markMac(macAddress), new Lock(key));
    }

    public static class LocalBinder extends Binder {
        public static BtSmartService getService() {
            return INSTANCE;
        }
    }

    // the connection: one GATT client at a time
    private Lock lock;
    private boolean keyChecked;
    private final Map<UUID, Handler> subscribers = new HashMap<>();
    private final Map<UUID, Integer> subscriptionIds = new HashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void enableDebug(boolean enable) {
    }

    public void connectAsClient(BluetoothDevice device, Handler handler) {
        disconnect();
        lock = LOCKS.get(device.getAddress());
        send(handler, lock != null ? MESSAGE_CONNECTED : MESSAGE_DISCONNECTED, new Bundle());
    }

    public void disconnect() {
        lock = null;
        keyChecked = false;
        subscribers.clear();
        subscriptionIds.clear();
        received.reset();
    }

    public void requestCharacteristicNotification(int requestId, UUID service, UUID characteristic, Handler handler) {
        subscribe(requestId, service, characteristic, handler);
    }

    public void requestCharacteristicIndication(int requestId, UUID service, UUID characteristic, Handler handler) {
        subscribe(requestId, service, characteristic, handler);
    }

    public void requestCharacteristicValue(int requestId, UUID service, UUID characteristic, Handler handler) {
        if (lock != null && characteristic.equals(BtSmartUuid.BATTERY_LEVEL.getUuid())) {
            sendValue(handler, requestId, service, characteristic, new byte[]{lock.battery});
        } else if (lock != null && characteristic.equals(BtSmartUuid.SOFTWARE_REVISION.getUuid())) {
            sendValue(handler, requestId, service, characteristic, "1.0".getBytes(StandardCharsets.US_ASCII));
        } else {
            fail(handler, requestId);
        }
    }

    /** The driver writes packet status (START/COMPLETE) to WRITE and the packet, in 20-byte pieces, to COMMAND. */
    public void writeCharacteristicValue(int requestId, UUID service, UUID characteristic, byte[] value, Handler handler) {
        if (lock == null || !service.equals(LINK_SERVICE)) {
            fail(handler, requestId);
        } else if (characteristic.equals(LINK_WRITE)) {
            if (value.length == 5 && value[2] == PACKET_STATUS_START) {
                received.reset();
            }
        } else if (characteristic.equals(LINK_COMMAND)) {
            received.write(value, 0, value.length);
            byte[] pack = received.toByteArray();
            if (pack.length >= 4 && pack.length >= (pack[2] & 0xFF) + 4) {
                received.reset();
                byte[] body = Arrays.copyOfRange(pack, 3, pack.length - 1);
                // a packet the lock can't read (head, length, checksum) is dropped
                if (Arrays.equals(pack, Commands.buildPackage(pack[1], body))) {
                    answer(pack[1], body);
                }
            }
        } else {
            fail(handler, requestId);
        }
    }

    private void answer(byte cmd, byte[] body) {
        if (cmd == CMD_KEY_CHECK) {
            keyChecked = new String(body, StandardCharsets.US_ASCII).equalsIgnoreCase(lock.key);
            if (keyChecked) {
                reply(cmd, Commands.RESULT_SUCCESS, lock.state, lock.battery);
            } else {
                reply(cmd, Commands.RESULT_FAIL);
            }
        } else if ((cmd == CMD_OPEN || cmd == CMD_CLOSE) && keyChecked) {
            reply(cmd, Commands.RESULT_SUCCESS, STAGE_ACCEPTED);
            lock.state = cmd == CMD_OPEN ? STATE_DOWN : STATE_UP;
            reply(cmd, Commands.RESULT_SUCCESS, STAGE_DONE);
        } else {
            reply(cmd, Commands.RESULT_FAIL, STAGE_ACCEPTED);
        }
    }

    private void reply(byte cmd, byte result, byte... data) {
        Handler subscriber = subscribers.get(LINK_NOTIFY);
        if (subscriber != null) {
            byte[] body = new byte[data.length + 1];
            body[0] = result;
            System.arraycopy(data, 0, body, 1, data.length);
            sendValue(subscriber, subscriptionIds.get(LINK_NOTIFY), LINK_SERVICE, LINK_NOTIFY, Commands.buildPackage(cmd, body));
        }
    }

    private void subscribe(int requestId, UUID service, UUID characteristic, Handler handler) {
        boolean known = service.equals(LINK_SERVICE) && (characteristic.equals(LINK_NOTIFY) || characteristic.equals(LINK_INDICATE))
                || service.equals(BtSmartUuid.BATTERY_SERVICE.getUuid()) && characteristic.equals(BtSmartUuid.BATTERY_LEVEL.getUuid());
        if (lock != null && known) {
            subscribers.put(characteristic, handler);
            subscriptionIds.put(characteristic, requestId);
        } else {
            fail(handler, requestId);
        }
    }

    private void sendValue(Handler handler, int requestId, UUID service, UUID characteristic, byte[] value) {
        Bundle data = new Bundle();
        data.putInt("CLIENTREQUESTID", requestId);
        data.putParcelable("SERVUUID", new ParcelUuid(service));
        data.putParcelable("CHARUUID", new ParcelUuid(characteristic));
        data.putByteArray("CVALUE", value);
        send(handler, MESSAGE_CHARACTERISTIC_VALUE, data);
    }

    private void fail(Handler handler, int requestId) {
        Bundle data = new Bundle();
        data.putInt("CLIENTREQUESTID", requestId);
        send(handler, MESSAGE_REQUEST_FAILED, data);
    }

    private static void send(Handler handler, int what, Bundle data) {
        Message message = handler.obtainMessage(what);
        message.setData(data);
        handler.sendMessage(message);
    }
}
