/*
 * Connects to one BLE lock by MAC address and runs request/reply commands on it over GATT
 * characteristics exposed by BtSmartService. connectLock resets state, scans for the address,
 * binds the service and connects as a GATT client; DeviceHandler then subscribes to the link
 * characteristics and sets mConnected, which a 500 ms CountDownTimer started by shakeHands waits
 * for before sending the handshake. Each command method sets operatorStatus, builds a packet with
 * Commands.buildPackage and posts a TransmitLater on the shared static Handler. transmitBlePacket
 * frames that packet with start/complete status writes and splits it into 20-byte chunks. Replies
 * reach BLELinkHandler, then bleUartRxHandler and dealResponse, which uses operatorStatus to pick
 * the callback and move to a success or failure status. Public entry points store a callback and
 * go through operateLock, which sends the command only after a handshake has succeeded.
 */
package com.lanvatec.psharelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.csr.btsmart.BtSmartService;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.UUID;

/**
 * Holds the link and protocol state for one lock; the Handler and the scanned-address set are
 * static, so every instance shares them.
 */
public class BleHelper {
	/************************************************************************/
	/*                               常量定义                               */
	/************************************************************************/
	private static final String STR_GOOWI_BLELINK_SERVICE = "A08F7710-C37C-11E3-99CC-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_NOTIFY = "B34AE89E-C37C-11E3-940E-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_COMMAND = "BB8A27E0-C37C-11E3-B953-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_INDICATE = "BB8A27E2-C37C-11E3-B954-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_WRITE = "BB8A27E3-C37C-11E3-B954-0228AC012A70";
	/**
	 * Parsed once. BLELinkHandler matches incoming characteristics against these with compareTo ==
	 * 0: NOTIFY carries reply bytes, INDICATE carries 5-byte status packets, COMMAND receives
	 * outgoing data chunks and WRITE receives outgoing status packets.
	 */
	protected static final UUID UUID_GOOWI_BLELINK_SERVICE = UUID.fromString(STR_GOOWI_BLELINK_SERVICE);
	protected static final UUID UUID_GOOWI_BLELINK_NOTIFY = UUID.fromString(STR_GOOWI_BLELINK_NOTIFY);
	protected static final UUID UUID_GOOWI_BLELINK_COMMAND = UUID.fromString(STR_GOOWI_BLELINK_COMMAND);
	protected static final UUID UUID_GOOWI_BLELINK_INDICATE = UUID.fromString(STR_GOOWI_BLELINK_INDICATE);
	protected static final UUID UUID_GOOWI_BLELINK_WRITE = UUID.fromString(STR_GOOWI_BLELINK_WRITE);
	/**
	 * The standard software-revision characteristic from BtSmartService's table; it is read on
	 * connect and its value is passed to softwareRevisionHandler.
	 */
	protected static final UUID UUID_GOOWI_BLELINK_REVISION = BtSmartService.BtSmartUuid.SOFTWARE_REVISION.getUuid();

	/**
	 * Request ids handed to BtSmartService with each request; a failure message carries the id
	 * back as CLIENTREQUESTID, which BLELinkHandler uses to choose between a retry and a log line.
	 */
	private static final int REQUEST_SW_REV = 1;
	private static final int REQUEST_BATTERY_LEVEL = 2;
	private static final int REQUEST_BATTERY_NOTIFY = 3;
	private static final int REQUEST_DATA_FROM_SERVER = 4;
	private static final int REQUEST_DATA_TO_SERVER = 5;
	private static final int REQUEST_DATA_FROM_SERVER_IND = 6;
	private static final int REQUEST_DATA_TO_SERVER_WRITE = 7;
	private static final int REQUEST_DATA_FROM_SERVER_IND_AGAIN = 8;

	/**
	 * Final and true, so the battery-level notification is registered on every GATT connect.
	 */
	private final boolean mRegisterForBatteryLevel = true;
	/**
	 * Upper bound for one write to the COMMAND characteristic; a 45-byte packet goes out as 20, 20
	 * and 5 bytes.
	 */
	private static final int MAX_BLE_UART_PACKET_SIZE = 20;
	private BluetoothDevice mDeviceToConnect = null;
	BluetoothAdapter mBluetoothAdapter;
	private BtSmartService mService = null;
	/**
	 * Becomes true only at the end of DeviceHandler's connect case, after the subscriptions have
	 * been requested; transmitBlePacket sends nothing while it is false.
	 */
	private boolean mConnected = false;

	protected static final String TAG = "BLELink";
	/**
	 * Target address set by connectLock; scanLeDevice will not start a scan while it is null.
	 */
	protected String mac;
	// 流水号； 对于每一个需要发送的包，请填写流水号，每个包流水号自增1，回复的包，流水号为关联的流水号
	private int mPacketSequence = 1;
	// 期望流水号、期望数据长度分别存储的当前周期期望接收的流水号、数据长度
	private int mExpectSeq = 0;
	/**
	 * mExpectSeq and mExpectLen are set by a START status from the device and compared against the
	 * COMPLETE status that follows it.
	 */
	private int mExpectLen = 0;
	// 已经接收的数据长度
	private int mRecvLen = 0;
	/**
	 * Reset on each START status; nothing shown here reads it.
	 */
	private boolean mRecvHex = false;
	/**
	 * Emptied each time a COMPLETE status is handled.
	 */
	private StringBuilder mRecvBuf = new StringBuilder();

	// BLELink Packet流程控制
	protected static final byte PACKET_STATUS_START = 0x22;
	protected static final byte PACKET_STATUS_ACK = 0x55; // 确认本包的字节流
	protected static final byte PACKET_STATUS_NAK = 0x44; // 丢弃本包的字节流
	protected static final byte PACKET_STATUS_COMPLETE = 0x33; // 本包字节发送完成，确定没有分包丢失的情况

	/**
	 * Receives GATT connect and disconnect messages from connectAsClient.
	 */
	private DeviceHandler mDeviceHandler;
	/**
	 * Passed as the reply target of every characteristic request, so values, indications and
	 * failures all arrive in BLELinkHandler.
	 */
	private final Handler mBleLinkHandler;
	private Activity context;
	/**
	 * Replaced by each shakeHands call, which cancels the previous timer first.
	 */
	protected CountDownTimer sharkHandsTimer;
	/**
	 * Both Handler subclasses use the no-argument Handler constructor, so they bind to the Looper
	 * of the thread that creates this object; construct it on a thread that has one, such as the
	 * main thread.
	 */
	public BleHelper(Activity context) {
		super();
		this.context = context;
		mBleLinkHandler = new BLELinkHandler(this);
		mDeviceHandler = new DeviceHandler(this);
		// getSystemService returns the platform BluetoothManager; its adapter is kept for
		// enabling, scanning and resolving devices.
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		openBluetooth();
		// Resets flags and cancels any pending scan or connect timeout; mService is still null
		// here, so the service teardown branch and onDisconnect are skipped.
		disconnectBluetooth(false);
	}

	/************************************************************************/
	/*                               蓝牙相关数据                             */
	/************************************************************************/
	BluetoothManager bluetoothManager;

	/************************************************************************/
	/*                               蓝牙相关操作                             */
	/************************************************************************/
	/**
	 * 打开蓝牙
	 */
	public void openBluetooth() {
		// enable() only asks the adapter to turn on and returns at once; the result is ignored.
		mBluetoothAdapter.enable();
	}

	/**
	 * 连接蓝牙
	 * 
	 * @param mac
	 *            传入蓝牙的mac地址
	 */
	public void connectBluetooth(String mac) {
		// A null address is logged and turned into a full reset rather than an exception.
		if (mac == null) {
			Log.e("蓝牙异常", "蓝牙mac地址为空");
			disconnectBluetooth(false);
			return;
		}
		// The normalised form must match what device.getAddress() returns, because the scan
		// callback compares the two with equals.
		mac = AppUtil.markMac(mac);
		// Overwrites mDeviceToConnect, including a device object the scan callback has just
		// stored.
		mDeviceToConnect = mBluetoothAdapter.getRemoteDevice(mac);
		Log.i("LanvatecLib", "开始连接..." + mac);
		Intent intent = new Intent(context, BtSmartService.class);
		// BIND_AUTO_CREATE starts BtSmartService if needed; the connection continues
		// asynchronously in mServiceConnection.onServiceConnected.
		context.bindService(intent, mServiceConnection, Activity.BIND_AUTO_CREATE);

	}

	/**
	 * Tears the link down and returns the state machine to idle. Setting operatorStatus to 0 makes
	 * dealResponse ignore late replies, and clearing both handshake flags forces a new handshake
	 * before the next command. With keepConnection true, the GATT disconnect call is skipped, but
	 * the service is still unbound and stopped and mService is dropped.
	 */
	public void disconnectBluetooth(boolean keepConnection) {
		isShakingHand = false;
		isshakeHands = false;
		mConnected = false;
		operatorStatus = 0;
		scanLeDevice(false);
		mHandler.removeCallbacks(connectTimeout);
		if (mService != null) {
			// onDisconnect fires only when a service was bound, so a reset before any connection
			// is silent.
			if(connectCallBack!=null){
				this.connectCallBack.onDisconnect();
			}
			if (!keepConnection) {
				mService.disconnect();
			}
			if (mServiceConnection != null) {
				context.unbindService(mServiceConnection);
				mConnected = false;
			}

			// 关闭服务
			Intent intent = new Intent(context, BtSmartService.class);
			// stopService together with the unbind lets the auto-created service shut down once
			// nothing else holds it.
			context.stopService(intent);
			// 释放服务引用
			mService = null;
		}
	}

	/**
	 * Static and created when the class loads, so scan timeouts, connect timeouts and delayed
	 * transmits from every instance run on this one Handler.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Collects every address seen during scans; being static, it keeps entries across instances
	 * and reconnects.
	 */
	private static HashSet<String> mScanAddreses = new HashSet<String>();

	/**
	 * Also the starting value of CONNECT_TIMEOUT_MILLIS, which copies it once when the object is
	 * created.
	 */
	protected long mScanPeriodMillis = 15000; // 15s 搜索时间
	/**
	 * Delay before a posted command is sent; handshake steps add 500 ms, giving 750 ms.
	 */
	protected long delayedMillis = 250; // 操作锁命令的延时毫秒数

	/**
	 * Enabling arms the connect timeout and a scan stop after mScanPeriodMillis, then starts
	 * scanning; disabling cancels the scan stop and stops scanning. With mac unset, enabling does
	 * nothing.
	 */
	protected void scanLeDevice(final boolean enable) {
		if (enable) {
			if (mac == null) {
				return;
			}
			startConnectTimer();
			// Removing before posting means a repeated enable restarts the 15 s window instead of
			// queuing a second stop.
			mHandler.removeCallbacks(scanTimeout);
			mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mHandler.removeCallbacks(scanTimeout);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Only ends the scan; the timeout report is left to connectTimeout, which startConnectTimer
	 * arms for the same length.
	 */
	private Runnable scanTimeout = new Runnable() {
		public void run() {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	};
	/**
	 * Field initialisers run in textual order, so this picks up mScanPeriodMillis's 15000; later
	 * changes to mScanPeriodMillis do not affect it.
	 */
	protected long CONNECT_TIMEOUT_MILLIS = mScanPeriodMillis;

	/**
	 * Re-armed on service connect, after each send and on each received chunk, so the timeout
	 * measures silence on the link. Example: a send at 0 s and a reply at 3 s move the deadline
	 * from 15 s to 18 s.
	 */
	private void startConnectTimer() {
		mHandler.removeCallbacks(connectTimeout);
		mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MILLIS);
	}

	/**
	 * Reports the timeout, then tears down while skipping the GATT disconnect call.
	 */
	private Runnable connectTimeout = new Runnable() {
		public void run() {
			Log.i("LanvatecLib", "连接超时..........");

			// connectCallBack is used without a null check, so connectLock must have set it before
			// any timer is armed.
			connectCallBack.connectTimeout();
			disconnectBluetooth(true);
		}
	};

	
	/**
	 * 发送蓝牙数据包
	 * 
	 * @param txt
	 * @param data
	 */
	protected void transmitBlePacket(String txt, byte[] data) {
		// Sends a START status (sequence, total length) on WRITE, the payload in chunks on
		// COMMAND, a COMPLETE status with the same values, and then increments the sequence.
		// Example: a 45-byte packet with sequence 7 gives START(7,45), chunks of 20, 20 and 5,
		// COMPLETE(7,45), and the next packet uses 8.
		if (!mConnected)
			return;

		// Rejects a call where neither the text nor the bytes carry anything.
		if ((txt == null || txt.isEmpty()) && (data == null || data.length == 0)) {
			Log.w(TAG, "Invalid parameter!");
			return;
		}

		// Non-empty bytes take priority; the text is used only when data is empty, and it is
		// encoded with the platform default charset.
		if (data == null || data.length == 0) {
			data = txt.getBytes();
		}

		int data_len = data.length;

		if (data_len <= 0) {
			Toast.makeText(context, "设备未响应，请重试", Toast.LENGTH_SHORT).show();

			return;
		}

		int start = 0;

		reportPacketStatus(mPacketSequence, data_len, PACKET_STATUS_START);

		// The test is >=, so a 40-byte packet goes out as exactly two full chunks and the tail
		// branch below is skipped.
		while (data_len >= MAX_BLE_UART_PACKET_SIZE) {
			byte[] cmdPacket = new byte[MAX_BLE_UART_PACKET_SIZE];
			System.arraycopy(data, start, cmdPacket, 0, MAX_BLE_UART_PACKET_SIZE);
			mService.writeCharacteristicValue(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE,
					UUID_GOOWI_BLELINK_COMMAND, cmdPacket, mBleLinkHandler);

			start += MAX_BLE_UART_PACKET_SIZE;
			data_len -= MAX_BLE_UART_PACKET_SIZE;
		}

		if (data_len > 0) {
			byte[] cmdPacket = new byte[data_len];
			System.arraycopy(data, start, cmdPacket, 0, data_len);
			mService.writeCharacteristicValue(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE,
					UUID_GOOWI_BLELINK_COMMAND, cmdPacket, mBleLinkHandler);
		}

		// Uses data.length because data_len has been counted down to the tail size by this point.
		reportPacketStatus(mPacketSequence, data.length, PACKET_STATUS_COMPLETE);

		mPacketSequence++;
		Log.i("LanvatecLib", "发送数据-----" + MTextUntils.Bytes2HexString(data));
		// Restarts the silence timeout so the device has the full window to answer.
		startConnectTimer();
	}

	/**
	 * 发送蓝牙数据包状态
	 * 
	 * @param packet
	 * @param status
	 */
	private void reportPacketStatus(int packet, int len, byte status) {
		// Builds the 5-byte status frame: sequence low byte, sequence high byte, status, length
		// low byte, length high byte. Only the low 16 bits of each are kept. Example: sequence 300
		// and length 45 with START give 2C 01 22 2D 00.
		byte[] cmdPacket = new byte[5];

		cmdPacket[0] = (byte) (packet & 0xff);
		cmdPacket[1] = (byte) ((packet >> 8) & 0xff);
		cmdPacket[2] = status;
		cmdPacket[3] = (byte) (len & 0xff);
		cmdPacket[4] = (byte) ((len >> 8) & 0xff);

		// Without a bound service the frame is built and then dropped without a message.
		if (mService == null)
			return;

		mService.writeCharacteristicValue(REQUEST_DATA_TO_SERVER_WRITE, UUID_GOOWI_BLELINK_SERVICE,
				UUID_GOOWI_BLELINK_WRITE, cmdPacket, mBleLinkHandler);
	}

	/**
	 * 蓝牙UART接收处理
	 * 
	 * @param rxPacket
	 */
	private void bleUartRxHandler(byte[] rxPacket) {
		// Each notification chunk is counted toward mRecvLen for the COMPLETE check and passed to
		// dealResponse by itself, without being joined to other chunks.
		Log.i("LanvatecLib", "接受到信息.........." + MTextUntils.Bytes2HexString(rxPacket));
		mRecvLen += rxPacket.length;
		dealResponse(rxPacket);
		startConnectTimer();
	}

	/**
	 * A START from the device records the expected sequence and length and zeroes the count. A
	 * COMPLETE answers with ACK only when sequence, length and received count all match, otherwise
	 * NAK. A NAK is logged; other status bytes are ignored. Example: START(5,12), one 12-byte
	 * chunk, COMPLETE(5,12) gives ACK(5,12).
	 */
	private void onStatusPacketReceived(int packet, int len, byte status) {
		// 处理packet包状态，处理上一个接收完的完整包
		switch (status) {
		case PACKET_STATUS_START:
			mExpectSeq = packet;
			mExpectLen = len;
			mRecvLen = 0;
			mRecvHex = false;
			break;
		case PACKET_STATUS_COMPLETE:

			// An unmatched sequence, a different announced length, or a short or long byte count
			// each produce NAK.
			if (packet != mExpectSeq || len != mExpectLen || mRecvLen != mExpectLen) {
				reportPacketStatus(packet, len, PACKET_STATUS_NAK);
			} else {
				reportPacketStatus(packet, len, PACKET_STATUS_ACK);
			}

			// The receive state is cleared whether the answer was ACK or NAK, so the next START
			// begins from zero.
			mRecvBuf.delete(0, mRecvBuf.length());
			mRecvLen = 0;
			break;

		case PACKET_STATUS_NAK:

			Log.w(TAG, "NAK received with seqId = " + packet);

			break;
		}
	}

	private void batteryNotificationHandler(byte level) {
		String notifyMessage = "" + (int) level;
	}

	private void softwareRevisionHandler(String revision) {
	}

	/**
	 * Returns true only if every byte lies in 0x20..0x7E. Java bytes are signed, so values from
	 * 0x80 up are negative and fail the first test; an empty array returns true.
	 */
	static boolean packetIsPrintable(byte[] packet) {
		int packet_len = packet.length;
		for (int i = 0; i < packet_len; i++) {
			if (packet[i] < 0x20 || packet[i] > 0x7E) {
				return false;
			}
		}
		return true;
	}

	/************************************************************************/
	/*                               内部类处理蓝牙数据                    			   */
	/************************************************************************/
	private static class BLELinkHandler extends Handler {

		/**
		 * A weak reference lets the helper be collected while messages are still queued; messages
		 * arriving after that are dropped.
		 */
		private final WeakReference<BleHelper> mActivity;

		public BLELinkHandler(BleHelper activity) {
			mActivity = new WeakReference<BleHelper>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BleHelper activity = mActivity.get();
			if (activity != null) {
				Bundle response;
				UUID servUuid;
				UUID charUuid;
				String mesg;
				// What codes come from BtSmartService: 5 reports a failed request, 3 delivers a
				// characteristic value.
				switch (msg.what) {
				case 5:// 请求处理失败
					int clientRequestId;
					response = msg.getData();
					clientRequestId = response.getInt("CLIENTREQUESTID");
					// Data-notification failures are only logged. A failed indication registration
					// is retried once under REQUEST_DATA_FROM_SERVER_IND_AGAIN; if that retry
					// fails, its id is neither 6 nor 4, so it is logged and not retried again.
					if (clientRequestId != REQUEST_DATA_FROM_SERVER) {
						Log.w(TAG, "Failed to handle request with Id = " + clientRequestId);
						if (REQUEST_DATA_FROM_SERVER_IND == clientRequestId) {
							activity.mService.requestCharacteristicIndication(REQUEST_DATA_FROM_SERVER_IND_AGAIN,
									UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_INDICATE, activity.mBleLinkHandler);
						}
					} else {
						Log.w(TAG, "Failed to register data notifiation: requestId = " + clientRequestId);
					}
					break;
				case 3:// 特征值返回
					response = msg.getData();
					servUuid = ((ParcelUuid) response.getParcelable("SERVUUID")).getUuid();
					charUuid = ((ParcelUuid) response.getParcelable("CHARUUID")).getUuid();
					if (servUuid.compareTo(UUID_GOOWI_BLELINK_SERVICE) == 0) {
						if (charUuid.compareTo(UUID_GOOWI_BLELINK_NOTIFY) == 0) {
							// 蓝牙UART消息处理
							activity.bleUartRxHandler(response.getByteArray("CVALUE"));
						}

						// Values from NOTIFY also reach the else branch below and are decoded into
						// mesg, but only the revision characteristic uses the string.
						if (charUuid.compareTo(UUID_GOOWI_BLELINK_INDICATE) == 0) {
							// 处理包状态调整
							byte[] packetStatus = response.getByteArray("CVALUE");
							// Only exact 5-byte frames are decoded, little-endian as
							// reportPacketStatus writes them: 05 00 33 0C 00 gives sequence 5,
							// COMPLETE, length 12.
							if (5 == packetStatus.length) {
								int seqId = ((packetStatus[1] & 0xFF) << 8) | (packetStatus[0] & 0xFF);
								int len = ((packetStatus[4] & 0xFF) << 8) | (packetStatus[3] & 0xFF);
								byte status = packetStatus[2];
								// 处理包状态
								activity.onStatusPacketReceived(seqId, len, status);
							}
						} else {
							// UTF-8 is a charset every Java platform must support, so the "--"
							// fallback is not expected to be used.
							try {
								mesg = new String(response.getByteArray("CVALUE"), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								mesg = "--";
							}
							if (charUuid.compareTo(UUID_GOOWI_BLELINK_REVISION) == 0) {
								activity.softwareRevisionHandler(mesg);
							}
						}
					} else if (servUuid.compareTo(BtSmartService.BtSmartUuid.BATTERY_SERVICE.getUuid()) == 0
							&& charUuid.compareTo(BtSmartService.BtSmartUuid.BATTERY_LEVEL.getUuid()) == 0) {
						// Here if battery level notification
						activity.batteryNotificationHandler(response.getByteArray("CVALUE")[0]);
					}
					break;
				}
			}
		}
	}

	protected String key;

	/**
	 * Scan results arrive on a binder thread, so the match logic is posted to the UI thread, where
	 * the handshake state is also used.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mScanAddreses.contains(device.getAddress())) {
						mScanAddreses.add(device.getAddress());
					}

					// mac is set here because scanning only starts when it is non-null; on a match
					// the scan stops and connectBluetooth resolves and binds the device.
					if (AppUtil.markMac(mac).equals(device.getAddress())) {
						scanLeDevice(false);
						mDeviceToConnect = device;
						connectBluetooth(mac);
					} 
				}
			});
		}

	};
	/** 绑定BtSmartService使用的连接对象 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Once bound, the service connects to mDeviceToConnect as a GATT client and reports to
		// mDeviceHandler; the timer restart gives the GATT connection a fresh 15 s.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// 通过扩展Binder的实现获得服务对象
			mService = ((BtSmartService.LocalBinder) binder).getService();

			if (mService != null) {
				mService.enableDebug(false);
				mService.connectAsClient(mDeviceToConnect, mDeviceHandler);
				startConnectTimer();
			}
		}

		// Android calls this when the service's process is lost, not on unbindService, so normal
		// teardown clears mService in disconnectBluetooth instead.
		public void onServiceDisconnected(ComponentName arg0) {
			Log.i("LanvatecLib", "service disconnect");
			mService = null;
		}
	};

	/************************************************************************/
	/*                                蓝牙处理数据                         */
	/************************************************************************/
	private static class DeviceHandler extends Handler {
		/**
		 * Weak for the same reason as BLELinkHandler: a queued connect message must not keep the
		 * helper alive.
		 */
		private final WeakReference<BleHelper> mActivity;

		public DeviceHandler(BleHelper activity) {
			mActivity = new WeakReference<BleHelper>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			BleHelper activity = mActivity.get();
			if (activity != null) {
				BtSmartService service = activity.mService;

				switch (msg.what) {
				// Asks for the indication, the data notification, the revision and battery reads
				// and the battery notification, in that order, and only then sets mConnected.
				// Sending is therefore blocked until all subscriptions have been requested.
				case 2:// GATT客户端已连接

					Log.i("LanvatecLib", "蓝牙服务连接上");
					if (activity == null)
						return;
					if (service == null)
						return;
					// 1. start indicate characteristic notification
					service.requestCharacteristicIndication(REQUEST_DATA_FROM_SERVER_IND, UUID_GOOWI_BLELINK_SERVICE,
							UUID_GOOWI_BLELINK_INDICATE, activity.mBleLinkHandler);

					// 2. start characteristic notification
					service.requestCharacteristicNotification(REQUEST_DATA_FROM_SERVER, UUID_GOOWI_BLELINK_SERVICE,
							UUID_GOOWI_BLELINK_NOTIFY, activity.mBleLinkHandler);

					// 3. 读取软件版本
					service.requestCharacteristicValue(REQUEST_SW_REV, UUID_GOOWI_BLELINK_SERVICE,
							UUID_GOOWI_BLELINK_REVISION, activity.mBleLinkHandler);

					// 4. 读取电量
					service.requestCharacteristicValue(REQUEST_BATTERY_LEVEL, BtSmartService.BtSmartUuid.BATTERY_SERVICE.getUuid(),
							BtSmartService.BtSmartUuid.BATTERY_LEVEL.getUuid(), activity.mBleLinkHandler);

					if (activity.mRegisterForBatteryLevel == true) {
						// register for battery level
						service.requestCharacteristicNotification(REQUEST_BATTERY_NOTIFY,
								BtSmartService.BtSmartUuid.BATTERY_SERVICE.getUuid(), BtSmartService.BtSmartUuid.BATTERY_LEVEL.getUuid(),
								activity.mBleLinkHandler);
					}
					// This is what the shakeHands timer polls for; the next tick starts the
					// handshake.
					activity.mConnected = true;

					break;
				// A GATT disconnect clears the handshake and performs a full teardown, which
				// reports onDisconnect while the service is still bound.
				case 4:// GATT客户端已断开
					Log.i("LanvatecLib", "蓝牙服务连接失败");
					activity.isshakeHands = false;
					activity.disconnectBluetooth(false);
					break;
				default:
					break;
				}
			}

		}

	}
	
	/** ======================================锁操作start=====================================*/
	//锁操作code
	protected int operateCode = 0;
	//握手状态
	protected boolean isshakeHands = false;
	/**
	 * True from the timer tick that starts a handshake until its reply is handled; while set,
	 * operateLock starts no second handshake.
	 */
	protected boolean isShakingHand = false;
	protected boolean isManual = false;
	/**
	 * dealResponse state. A command sets a waiting value, and a reply moves it to a success or
	 * failure value, usually one or two above: closeSound sets 32, then 33 on success or 34 on
	 * failure. Values that have no case, including those results, make later replies ignored.
	 */
	protected int operatorStatus = 0;
	
	/**打开锁操作流程
	 * 1.密钥请求   applayFactory 
	 * 2.密钥验证 verificationFactory 
	 * 3.打开/关闭 
	 * 
	 * 更新离线码流程
	 * 1.密钥请求   applayFactory 
	 * 2.密钥验证 verificationFactory 
	 * 3.离线码更新：updateOfflineKey 
	 * */
	
	protected String offlineKey = null;
	/** 
	 * 开始扫描并连接蓝牙锁，连接成功后进行握手：在线时请求认证因子，否则进行离线码验证。
	 */
	
	protected void shakeHands(final boolean isOnline) {
		// Scanning needs mac set. The timer checks mConnected every 500 ms for
		// CONNECT_TIMEOUT_MILLIS, and the isdo flag makes the first connected tick send the
		// handshake exactly once. If the connection arrives after 3.2 s, the handshake goes out at
		// the next tick and is transmitted 750 ms later.
		scanLeDevice(true);
		if (sharkHandsTimer != null) {
			sharkHandsTimer.cancel();
		}
		sharkHandsTimer = new CountDownTimer(CONNECT_TIMEOUT_MILLIS, 500L) {
			boolean isdo = false;
			@Override
			public void onTick(long millisUntilFinished) {
				//连接成功
				if (mConnected && !isdo) {
					isShakingHand = true;
					isdo = true;
					//在线时请求认证因子，否则离线验证
					if(isOnline){
						applayFactory();
					}else{
						offlineCheck(key);
					}
				}
			}

			@Override
			public void onFinish() {
			}
		};
		sharkHandsTimer.start();
	}

	//离线验证
	protected void offlineCheck(String keyCheck) {
		// With no key, nothing is sent and operatorStatus keeps its previous value.
		if(keyCheck==null){
			return;
		}
		operatorStatus = 23;
		// Command 17 carries the key's default-charset bytes; its reply is handled in case 23.
		byte[] pack = Commands.buildPackage((byte) 17, keyCheck.getBytes());
		mHandler.postDelayed(new TransmitLater(pack),
				delayedMillis+500);
	}

	/**
	 * 请求认证因子
	 */
	protected void applayFactory() {
		// The reply, in case 1, leads to verificationFactory, which completes the online handshake
		// in case 4.
		operatorStatus = 1;
		byte[] pack = Commands.buildPackage((byte) 15);
		mHandler.postDelayed(new TransmitLater(pack),
				delayedMillis+500);
	}

	/**
	 * 验证因子传递
	 * 
	 * @param checkData
	 */
	protected void verificationFactory(byte[] checkData) {
		 operatorStatus = 4;
		// checkData is the converted CRC8 signature that case 1 derives from the device's reply
		// data.
		byte[] pack = Commands.buildPackage((byte) 16, checkData);
		mHandler.postDelayed(new TransmitLater(pack),
				delayedMillis);
	}

	/****************************************/
	/***************基础功能回调********************/
	/****************************************/
	
	protected void setOperateCodeBystatus(Byte lockStatus) {
		// Byte.toString gives the signed decimal form, so only the byte value 1 ("1") maps to 102;
		// every other value, listed or not, maps to 101.
		String string_lockStatus = lockStatus.toString();
		if (string_lockStatus.equals("0")) {
			operateCode = 101;
		}else if (string_lockStatus.equals("1")) {
			operateCode = 102;
		}else if (string_lockStatus.equals("2")) {
			operateCode = 101;
		}else if (string_lockStatus.equals("3")) {
			operateCode = 101;
		}else if (string_lockStatus.equals("88")) {
			operateCode = 101;
		}else {
			operateCode = 101;
		}
	}
	
	/** 
	 * 设备在锁住状态，打开设备
	 */
	protected void openLock() {
		// The reply comes in two stages and is handled by case 7, then case 9.
		operateCode = 101;
		operatorStatus = 7;
		byte[] pack = Commands.buildPackage((byte) 1);
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}

	/**
	 * 设备在打开状态，关闭设备
	 */
	protected void closeLock() {
		 operateCode = 102;
		operatorStatus = 12;
		byte[] pack = Commands.buildPackage((byte) 2);
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}

	
	/**
	 *	更新离线码 
	 * @param keyUp
	 */
	protected void updateOfflineKey(String keyUp) {
		 // keyUp must be non-null because getBytes is called on it; the reply is handled in case
		 // 17.
		 operatorStatus = 17;
		byte[] pack = Commands.buildPackage((byte) 18,
				keyUp.getBytes());
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}

	/**
	 * 获取锁状态
	 */
	protected void readLockState() {
		// Only logs, so a connectLock call made while already handshaken produces no callback.
		Log.i("LanvatecLib", "读取锁状态");
	}

	/**
	 *	激活车位锁 
	 */
	protected void actLock() {
		Log.i("LanvatecLib", "激活车位锁");
	}
	
	/****************************************/
	/***************标准功能回调********************/
	/****************************************/

	/**
	 *	获取声音开关状态
	 */
	protected void readSound() {
		// Command 21 is shared with openSound and closeSound, which differ only in the argument
		// byte (1 and 0).
		operatorStatus = 26;
		byte[] pack = Commands.buildPackage((byte) 21, new byte[]{0X02});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void openSound() {
		operatorStatus = 29;
		byte[] pack = Commands.buildPackage((byte) 21, new byte[]{0X01});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void closeSound() {
		operatorStatus = 32;
		byte[] pack = Commands.buildPackage((byte) 21, new byte[]{0X0});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	/**
	 * Command 27 follows the same pattern: 2 here, 1 in openUltrasonic, 0 in closeUltrasonic.
	 */
	protected void readUltrasonic() {
		operatorStatus = 35;
		byte[] pack = Commands.buildPackage((byte) 27, new byte[]{0X02});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void openUltrasonic() {
		operatorStatus = 38;
		byte[] pack = Commands.buildPackage((byte) 27, new byte[]{0X01});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void closeUltrasonic() {
		operatorStatus = 41;
		byte[] pack = Commands.buildPackage((byte) 27, new byte[]{0X0});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}

	/**
	 * The reply handled in case 44 reports the second data byte.
	 */
	protected void readVersion() {
		operatorStatus = 44;
		byte[] pack = Commands.buildPackage((byte) 26);
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void readTestTime() {
		operatorStatus = 47;
		byte[] pack = Commands.buildPackage((byte) 8);
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void setTestTime(int time) {
		// The cast keeps the low 8 bits: 300 becomes 44, and 200 becomes the signed byte -56
		// (0xC8).
		Byte byteTime = new Byte((byte)time);
		operatorStatus = 50;
		byte[] pack = Commands.buildPackage((byte) 7, new byte[]{byteTime});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void readFilterTime() {
		operatorStatus = 53;
		byte[] pack = Commands.buildPackage((byte) 10);
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	
	protected void setFilterTime(int time) {
		operatorStatus  = 56;
		// Same narrowing as setTestTime: values above 255 wrap.
		Byte byteTime = new Byte((byte)time);
		byte[] pack = Commands.buildPackage((byte) 9, new byte[]{byteTime});
		mHandler.postDelayed(new TransmitLater(pack), delayedMillis);
	}
	/**
	 * Runs on the shared Handler after the delay; if the link dropped in the meantime,
	 * transmitBlePacket returns without sending.
	 */
	private class TransmitLater implements Runnable {

		public TransmitLater(byte[] pack) {
			this.pack = pack;
		}

		byte[] pack;

		@Override
		public void run() {
			// Clearing the flag routes the reply to the operatorStatus switch rather than
			// acceptCallBack.
			isCustomData = false;
			transmitBlePacket(null, pack);
		}

	}


	
	//-----------标准包---------------------
	
	private boolean isCustomData = false;

	/**
	 * 处理返回的信息
	 * 
	 * @param responseStatus
	 */
	private void dealResponse(byte[] responseStatus) {
		
		// When transimt set the flag, the raw chunk goes to acceptCallBack first; the
		// operatorStatus switch below still runs afterwards.
		if(isCustomData){
			if (acceptCallBack == null) {
				return;
			} else {
				acceptCallBack.accept(responseStatus);
			}
		}
		// In every case, Commands.parserPackage decodes the chunk, and its result is compared
		// against 1 and 2, with Commands.data read afterwards. Any other result leaves the status
		// unchanged, so the next chunk is examined in the same state. Exceptions are printed and
		// swallowed, and the status stays as it was.
		switch(operatorStatus){
		case 0:
			break;
		case 1:
			try {// 申请时返回的信息 返回认证因子
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					isShakingHand = false;
					operatorStatus = 3;
					ToastUtil.showToast(context, "认证异常---");
					connectCallBack.connectFail( "申请认证因子失败");
				} else if (statusVal == 1) {
					operatorStatus = 2;
					// CRC8 校验
					verificationFactory(AppUtil.toHexByte(CRC8
							.getSign(MTextUntils.Bytes2HexString(Commands.data),
									0)));
					Commands.data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			
			// Cleared before parsing, so even an unparseable reply ends the in-progress flag and
			// lets operateLock start a new handshake.
			isShakingHand = false;
			try {// 返回握手的结果
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 6;
					connectCallBack.connectFail( "认证异常");
				} else if (statusVal == 1) {// 判断车锁状态，
					operatorStatus = 5;
					isshakeHands = true;
					Byte lockStatus = Commands.data[0];
					Byte netstatus = Commands.data[1];
					// The first two data bytes are reported as signed decimal strings, for example
					// 1 and 0 become "1" and "0".
					connectCallBack.connectSuccess(lockStatus.toString(),netstatus.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 7:
			try {// 打开锁返回的信息
				int statusOpen = Commands.parserPackage(responseStatus);
				if (statusOpen == 2) {
					// Stage 1 succeeding moves to 9 to wait for the stage-2 reply; stage 2
					// succeeding reports success directly. Failure messages depend on data[1], a
					// signed byte, so only 1..127 counts as an obstacle.
					if (Commands.data[0] == 0x01) { // data 第一位表示执行阶段
						operatorStatus = 8;
						openLockCallBack.openFail("开锁指令发送失败");
					} else if (Commands.data[0] == 0x02) {
						operatorStatus = 10;
						if (Commands.data[1] > 0) {// 表示当前设备有障碍物
							openLockCallBack.openFail("设备上有障碍物，请检查后再尝试");
						} else {
							openLockCallBack.openFail("设备的电量过低，请更换电池");
						}

					}

				} else if (statusOpen == 1) {
					if (Commands.data[0] == 0x01) {
						operatorStatus = 9;
					} else if (Commands.data[0] == 0x02) {
						operatorStatus = 11;
						openLockCallBack.openSuccess();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// The stage-2 reply is interpreted without checking data[0].
		case 9:
			try {// 打开锁返回的信息
				int statusOpen = Commands.parserPackage(responseStatus);
				if (statusOpen == 2) {
					operatorStatus = 10;
					if (Commands.data[1] > 0) {// 表示当前设备有障碍物
						openLockCallBack.openFail("设备上有障碍物，请检查后再尝试");
					} else {
						openLockCallBack.openFail("设备的电量过低，请更换电池");
					}

				} else if (statusOpen == 1) {
					operatorStatus = 11;
					openLockCallBack.openSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Mirrors the open flow: stage 1 success goes to 14, stage 2 success to 16, failures to 13
		// or 15.
		case 12:// 关闭锁返回的信息
			try {
				int statusClose = Commands.parserPackage(responseStatus);
				if (statusClose == 2) {
					if (Commands.data[0] == 0x01) { // data 第一位表示执行阶段
						operatorStatus = 13;
						closeLockCallBack.closeFail("关锁指令发送失败");
					} else if (Commands.data[0] == 0x02) {
						operatorStatus = 15;
						if (Commands.data[1] > 0) {// 表示当前设备有障碍物
							closeLockCallBack.closeFail("设备上有障碍物，请检查后再尝试");
						} else {
							closeLockCallBack.closeFail("设备的电量过低，请更换电池");

						}
					}

				} else if (statusClose == 1) {

					if (Commands.data[0] == 0x01) {
						operatorStatus = 14;
					} else if (Commands.data[0] == 0x02) {
						operatorStatus = 16;
						closeLockCallBack.closeSuccess();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 14:// 关闭锁返回的信息
			try {
				int statusClose = Commands.parserPackage(responseStatus);
				if (statusClose == 2) {
					operatorStatus = 15;
					if (Commands.data[1] > 0) {// 表示当前设备有障碍物
						closeLockCallBack.closeFail("设备上有障碍物，请检查后再尝试");
					} else {
						closeLockCallBack.closeFail("设备的电量过低，请更换电池");

					}

				} else if (statusClose == 1) {
					operatorStatus = 16;
					closeLockCallBack.closeSuccess();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 17:// 更新离线码
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 19;
					updateLockCallBack.updateFail("更新失败,请重新尝试");

				} else if (statusVal == 1) {
					operatorStatus = 18;
					updateLockCallBack.updateSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 20:
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 22;
				} else if (statusVal == 1) {
					operatorStatus = 21;
					Commands.data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 23:// 离线验证
			isShakingHand = false;
			try {// 返回握手的结果
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 25;
					connectCallBack.connectFail("离线码验证失败");
				} else if (statusVal == 1) {// 判断车锁状态，
					operatorStatus = 24;
					isshakeHands = true;
					// Reports connectSuccess only when reply data is present, and needs at least
					// two bytes; the handshake counts as done either way.
					if(Commands.data!=null){
						Byte lockStatus = Commands.data[0];
						Byte netstatus = Commands.data[1];
						connectCallBack.connectSuccess(lockStatus.toString(),netstatus.toString());
					}
					
					Commands.data = null;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 26:// 读取声音状态
			Log.i("LanvatecLib", "读取声音状态--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 28;
					readSoundCallBack.readSoundFail("读取声音状态失败");
				} else if (statusVal == 1) {
					operatorStatus = 27;
					// data[0] is widened from a signed byte, so 0xFF arrives as -1.
					readSoundCallBack.readSoundSuccess(Commands.data[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 29:// 开启声音
			Log.i("LanvatecLib", "开启声音--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 31;
					openSoundCallBack.openSoundFail("开启声音失败");
				} else if (statusVal == 1) {
					operatorStatus = 30;
					openSoundCallBack.openSoundSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 32:// 关闭声音
			Log.i("LanvatecLib", "关闭声音--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 34;
					closeSoundCallBack.closeSoundFail("关闭声音失败");
				} else if (statusVal == 1) {
					operatorStatus = 33;
					closeSoundCallBack.closeSoundSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 35:// 读取超声波状态
			Log.i("LanvatecLib", "读取超声波--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 37;
					readUltrasonicCallBack.readUltrasonicFail("读取超声波失败");
				} else if (statusVal == 1) {
					operatorStatus = 36;
					readUltrasonicCallBack.readUltrasonicSuccess(Commands.data[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 38:// 开启超声波
			Log.i("LanvatecLib", "开启超声波--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 40;
					openUltrasonicCallBack.openUltrasonicFail("开启声音失败");
				} else if (statusVal == 1) {
					operatorStatus = 39;
					openUltrasonicCallBack.openUltrasonicSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 41:// 关闭超声波
			Log.i("LanvatecLib", "关闭超声波--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 43;
					closeUltrasonicCallBack.closeUltrasonicFail("关闭超声波失败");
				} else if (statusVal == 1) {
					operatorStatus = 42;
					closeUltrasonicCallBack.closeUltrasonicSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 44:// 获取版本
			Log.i("LanvatecLib", "读取版本--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 46;
					readVersionCallBack.readVersionFail("获取版本失败");
				} else if (statusVal == 1) {
					operatorStatus = 45;
					// Reports the second data byte, widened as a signed value.
					readVersionCallBack.readVersionSuccess(Commands.data[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 47: //读取超声波检测时间
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 49;
					readTestTimeCallBack.readTestTimeFail( "读取超声波检测时间失败");
				} else if (statusVal == 1) {
					operatorStatus = 48;
					// Converted by Utilities.oneByte2Int, then widened to long by the callback
					// signature.
					int time = Utilities.oneByte2Int(Commands.data[0]);
					readTestTimeCallBack.readTestTimeSuccess(time);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 50:// 设置超声波检测时间
			Log.i("LanvatecLib", "设置超声波检测时间--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 52;
					setTestTimeCallBack.setTestTimeFail("设置超声波检测时间失败");
				} else if (statusVal == 1) {
					operatorStatus = 51;
					setTestTimeCallBack.setTestTimeSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 53:// 读取超声波滤波时间
			Log.i("LanvatecLib", "读取超声波滤波时间--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 55;
					readFilterTimeCallBack.readFilterTimeFail("读取超声波滤波时间 失败");
				} else if (statusVal == 1) {
					operatorStatus = 54;
					int time = Utilities.oneByte2Int(Commands.data[0]);
					readFilterTimeCallBack.readFilterTimeSuccess(time);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 56:// 设置超声波滤波时间
			Log.i("LanvatecLib", "设置超声波滤波时间--返回");
			try {
				int statusVal = Commands.parserPackage(responseStatus);
				if (statusVal == 2) {
					operatorStatus = 58;
					setFilterTimeCallBack.setFilterTimeFail("设置超声波滤波时间 失败");
				} else if (statusVal == 1) {
					operatorStatus = 57;
					setFilterTimeCallBack.setFilterTimeSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		
		}
	
	}
							
									
	/** ================================= 接口回调 =====================================*/
	private AcceptCallBack acceptCallBack;

	/**
	 * Receives each raw reply chunk while transimt's flag is set.
	 */
	public interface AcceptCallBack {
		void accept(byte[] invoke);
	}

	private void setAcceptCallBack(AcceptCallBack acceptCallBack) {
		this.acceptCallBack = acceptCallBack;
	}


	private OpenLockCallBack openLockCallBack;

	public interface OpenLockCallBack {
		void openFail(String invoke);

		void openSuccess();
	}

	/**
	 * Until a handshake has succeeded, this only starts one (or does nothing if one is running)
	 * and sends no open command. The open is sent on a call made after connectSuccess.
	 */
	public void openLock(OpenLockCallBack openLockCallBack) {
		this.openLockCallBack = openLockCallBack;
		operateLock(101, false, null);
	}

	private CloseLockCallBack closeLockCallBack;

	public interface CloseLockCallBack {
		void closeFail(String invoke);

		void closeSuccess();
	}

	/**
	 * Same gating as openLock: the close command is sent only once isshakeHands is true.
	 */
	public void closeLock(CloseLockCallBack closeLockCallBack) {
		this.closeLockCallBack = closeLockCallBack;
		operateLock(102, false, null);
	}

	//基础部分
	//1.获取版本
	private ReadVersionCallBack readVersionCallBack;

	public interface ReadVersionCallBack {
		void readVersionFail(String invoke);

		void readVersionSuccess(int invoke);
	}

	public void readVersion(ReadVersionCallBack readVersionCallBack) {
		this.readVersionCallBack  = readVersionCallBack;
		operateLock(112, false, null);
	}
	
	
	//2.获取声音开关状态
	private ReadSoundCallBack readSoundCallBack;

	public interface ReadSoundCallBack {
		void readSoundFail(String invoke);

		void readSoundSuccess(int invoke);
	}

	public void readSound(ReadSoundCallBack readSoundCallBack) {
		this.readSoundCallBack  = readSoundCallBack;
		operateLock(106, false, null);
	}
	
	//3.开启声音
	private OpenSoundCallBack openSoundCallBack;

	public interface OpenSoundCallBack {
		void openSoundFail(String invoke);

		void openSoundSuccess();
	}

	public void openSound(OpenSoundCallBack openSoundCallBack) {
		this.openSoundCallBack  = openSoundCallBack;
		operateLock(107, false, null);
	}
	
	//4.关闭声音
	private CloseSoundCallBack closeSoundCallBack;

	public interface CloseSoundCallBack {
		void closeSoundFail(String invoke);

		void closeSoundSuccess();
	}

	public void closeSound(CloseSoundCallBack closeSoundCallBack) {
		this.closeSoundCallBack  = closeSoundCallBack;
		operateLock(108, false, null);
	}
	
	//获取超声波状态
	private ReadUltrasonicCallBack readUltrasonicCallBack;

	public interface ReadUltrasonicCallBack {
		void readUltrasonicFail(String invoke);

		void readUltrasonicSuccess(int invoke);
	}

	public void readUltrasonic(ReadUltrasonicCallBack readUltrasonicCallBack) {
		this.readUltrasonicCallBack  = readUltrasonicCallBack;
		operateLock(109, false, null);
	}
	
	
	//开启超声波
	private OpenUltrasonicCallBack openUltrasonicCallBack;

	public interface OpenUltrasonicCallBack {
		void openUltrasonicFail(String invoke);

		void openUltrasonicSuccess();
	}

	public void openUltrasonic(OpenUltrasonicCallBack openUltrasonicCallBack) {
		this.openUltrasonicCallBack  = openUltrasonicCallBack;
		operateLock(110, false, null);
	}
	
	//关闭超声波
	private CloseUltrasonicCallBack closeUltrasonicCallBack;

	public interface CloseUltrasonicCallBack {
		void closeUltrasonicFail(String invoke);

		void closeUltrasonicSuccess();
	}

	public void closeUltrasonic(CloseUltrasonicCallBack closeUltrasonicCallBack) {
		this.closeUltrasonicCallBack  = closeUltrasonicCallBack;
		operateLock(111, false, null);
	}
	
	//获取超声波检测时间
	private ReadTestTimeCallBack readTestTimeCallBack;

	public interface ReadTestTimeCallBack {
		void readTestTimeFail(String invoke);

		void readTestTimeSuccess(long invoke);
	}

	public void readTestTime(ReadTestTimeCallBack readTestTimeCallBack) {
		this.readTestTimeCallBack  = readTestTimeCallBack;
		operateLock(113, false, null);
	}
	
	//设置超声波检测时间
	private SetTestTimeCallBack setTestTimeCallBack;

	public interface SetTestTimeCallBack {
		void setTestTimeFail(String invoke);

		void setTestTimeSuccess();
	}

	/**
	 * time must parse as a decimal int when the command runs; otherwise Integer.valueOf throws
	 * NumberFormatException.
	 */
	public void setTestTime(SetTestTimeCallBack setTestTimeCallBack, String time) {
		this.setTestTimeCallBack  = setTestTimeCallBack;
		operateLock(114, false, time);
	}
	
	//读取超声波滤波时间
	private ReadFilterTimeCallBack readFilterTimeCallBack;

	public interface  ReadFilterTimeCallBack {
		void readFilterTimeFail(String invoke);

		void readFilterTimeSuccess(long invoke);
	}

	public void readFilterTime(ReadFilterTimeCallBack readFilterTimeCallBack) {
		this.readFilterTimeCallBack  = readFilterTimeCallBack;
		operateLock(115, false, null);
	}

	//设置超声波滤波时间
	private SetFilterTimeCallBack setFilterTimeCallBack;

	public interface SetFilterTimeCallBack {
		void setFilterTimeFail(String invoke);

		void setFilterTimeSuccess();
	}

	public void setFilterTime(SetFilterTimeCallBack setFilterTimeCallBack, String time) {
		this.setFilterTimeCallBack  = setFilterTimeCallBack;
		operateLock(116, false, time);
	}
	
	private UpdateLockCallBack updateLockCallBack;

	public interface UpdateLockCallBack {
		void updateFail(String invoke);

		void updateSuccess();
	}

	/**
	 * key here is the new offline key sent by updateOfflineKey; the handshake uses the key stored
	 * by connectLock.
	 */
	public void updateLock(String key, UpdateLockCallBack updateLockCallBack) {
		this.updateLockCallBack = updateLockCallBack;
		operateLock(103, false, key);
	}

	private ConnectCallBack connectCallBack;

	public interface ConnectCallBack {
		void connectSuccess(String status,String value);

		void connectFail(String invoke);
		
		void connectTimeout();
		
		void onDisconnect();
	}

	/**
	 * The callback is cleared before the reset, so the old session's teardown reports onDisconnect
	 * to nobody; mac and key are stored before operateLock, because the handshake scan and offline
	 * check read them.
	 */
	public void connectLock(String mac, String key, ConnectCallBack connectCallBack) {
		this.connectCallBack = null;
		this.disconnectBluetooth(false);
		this.mac =  mac;
		this.key = key;
		this.connectCallBack = connectCallBack;
		operateLock(104, false, null);
	}
	
	
	 /**
	  * Each code follows one pattern: if the handshake succeeded, send the command; else if no
	  * handshake is running, start one; otherwise drop the request. Example: readSound during a
	  * handshake stores its callback, but nothing is sent. Unknown codes are ignored.
	  */
	 protected void operateLock(int operateCode, boolean isOnline, String keyUp) {
		this.operateCode = operateCode;
		switch (operateCode) {
		case 101:// 打开锁
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				openLock();
			}
			break;
		case 102:// 关闭锁
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				closeLock();
			}
			break;
		case 103:// 更新离线设备密钥
			if (!isshakeHands) {
				if (!isShakingHand) {
					shakeHands(isOnline);
				}
			} else {
				updateOfflineKey(keyUp);
			}
			break;
		case 104:// 获取锁状态
			if (!isshakeHands) {
				if (!isShakingHand) {
					shakeHands(isOnline);
				}
			} else {
				readLockState();
			}
			break;
		case 105:// 激活车位锁
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				actLock();
			}
			break;
			
		//标准功能
		case 106://获取声音状态
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				readSound();
			}
			break;
		case 107://开启声音
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				openSound();
			}
			break;
		case 108://关闭声音
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				closeSound();
			}
			break;
		case 109://获取超声波功能
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				readUltrasonic();
			}
			break;
		case 110://开启超声波开关
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				openUltrasonic();
			}
			break;
		case 111://关闭超声波开关
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				closeUltrasonic();
			}
			break;
		case 112://获取版本
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				readVersion();
			}
			break;
		case 113://获取超声波检测时间
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				readTestTime();
			}
			break;
		case 114://设置超声波检测时间
		
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				// keyUp is parsed here; null or non-numeric text throws NumberFormatException.
				setTestTime(Integer.valueOf(keyUp).intValue());
			}
			break;
		case 115://获取超声波滤波时间
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				readFilterTime();
			}
			break;
		case 116://设置超声波滤波时间
			if (!isshakeHands) {
				if (!isShakingHand) {

					shakeHands(isOnline);
				}
			} else {
				setFilterTime(Integer.valueOf(keyUp).intValue());
			}
			break;
		default:
			break;
		}

	}
	/**
	 * A full teardown that also closes the GATT link.
	 */
	public void disconnect(){
		this.disconnectBluetooth(false);

	}

	/**
	 * Marks the reply as custom so dealResponse forwards the raw chunks to acceptCallBack.
	 */
	private void transimt(byte[] data) {
		isCustomData = true;
		transmitBlePacket(null, data);
	}

}
