/*
 * Drives one Bluetooth LE lock as a shared singleton: it finds the device by MAC address, binds a
 * local service to connect to it, runs a handshake, then sends open, close and key-update commands
 * and reports results through callback interfaces. The handshake takes one of two paths. Online,
 * it requests a factor, then sends a CRC8 signature of the reply. Offline, it sends the stored
 * key. Outgoing frames are cut into 20-byte writes bracketed by 5-byte status packets carrying
 * sequence and length. Replies arrive through two message handlers, and dealResponse routes each
 * one by operatorStatus, which every command sets before it is queued. A connect timer, restarted
 * on each send and receive, tears everything down after 15 s of silence.
 */
package com.lanvatec.psharelib;

import android.app.Activity;
import android.app.Application;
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
 * 蓝牙控制类
 */
public class BleUtils {
	
	/**蓝牙工具类**/
	BluetoothManager bluetoothManager;
	
	/**蓝牙适配器**/
	BluetoothAdapter mBluetoothAdapter;

	/**函数使用的上下文**/
	private Activity context;
	/**应用---单例BleUtils使用在保证context不变的情况下能正常使用***/
	private Application mApplication;
	
	/**操作锁结果回调接口**/
	private OpenLockCallBack openLockCallBack;
	private CloseLockCallBack closeLockCallBack;
	private UpdateLockCallBack updateLockCallBack;
	private ConnectCallBack connectCallBack;

	private BluetoothDevice mDeviceToConnect = null;
	private BtSmartService mService = null;
	private boolean mConnected = false;

	private int mPacketSequence = 1;
	private int mExpectSeq = 0;
	private int mExpectLen = 0;
	private int mRecvLen = 0;
	private boolean mRecvHex = false;
	private StringBuilder mRecvBuf = new StringBuilder();

	private static BleUtils instance;
	
	/**
	 * Builds the instance only once, so the Application and adapter come from the first activity,
	 * but each call swaps in the given activity; the scan callback later runs on that latest
	 * activity's UI thread.
	 */
	public static BleUtils getInstance(Activity tcontext){
		if (instance==null) {
			instance = new BleUtils(tcontext);
		}
		instance.context  = tcontext;
		return instance;
	}

	/**
	 * Static, so every address ever seen accumulates across scans and instances.
	 */
	private static HashSet<String> mScanAddreses = new HashSet<String>();
	/**
	 * Created at class load, so it is bound to the looper of the thread that loads the class; all
	 * timeouts and delayed transmits are posted here.
	 */
	private static Handler mHandler = new Handler();

	private BleUtils(Activity context) {
		this.context = context;
		mApplication = (Application) context.getApplicationContext();
		bluetoothManager = (BluetoothManager) context.getSystemService(Activity.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// enable() only asks the system to turn the adapter on and returns before it is on.
		openBluetooth();// BLE
		// With mService still null this only clears flags, resets operatorStatus and removes any
		// pending connect timeout.
		disconnectBluetooth(false);
	}

	/*****************************************************************************
	 * 公共函数
	 ****************************************************************************/

	/**
	 * 开启蓝牙
	 */
	public void openBluetooth(){
		mBluetoothAdapter.enable();
	}
	
	public long currentDeviceId;
	/**
	 * 连接指定蓝牙
	 * @param mac
	 */
	public void connectBluetooth(String mac) {
		// A null address tears down instead of connecting.
		if (mac==null) {
			Log.e("蓝牙异常", "蓝牙mac地址为空");
			disconnectBluetooth(false);
			return;
		}
		mac = AppUtil.markMac(mac);
		// The formatted address is also what the scan callback compares against
		// device.getAddress().
		mDeviceToConnect = mBluetoothAdapter.getRemoteDevice(mac);
		Log.i("LanvatecLib", "开始连接..."+mac);
		Intent intent = new Intent(mApplication, BtSmartService.class);
		// Binding is asynchronous; the connection continues in
		// mServiceConnection.onServiceConnected, which reads mDeviceToConnect set just above.
		mApplication.bindService(intent, mServiceConnection,Context.BIND_AUTO_CREATE);
	
	}

	/**
	 * 断开连接
	 */
	public void disconnectBluetooth(boolean f) {
		// Resetting both handshake flags and operatorStatus to 0 makes the next operateLock call
		// start a fresh handshake.
		isShakingHand=false;
		isshakeHands = false;
		mConnected = false;
		Log.i("LanvatecLib", "断开连接------" + f);
		operatorStatus = 0;
		if (isScanning) {
			scanLeDevice(false);
		}
		mHandler.removeCallbacks(connectTimeout);
		if (mService != null) {
			// Passing true skips the service's own disconnect but still unbinds and stops it; the
			// timeout and connectErr runnables pass true.
			if (!f) {
				mService.disconnect();
			}
			if (mServiceConnection != null) {
				mApplication.unbindService(mServiceConnection);
				mConnected = false;
			}
			mApplication.stopService(new Intent(mApplication,
					BtSmartService.class));
			// Clearing mService makes later status writes return early and lets the next connect
			// bind again.
			mService = null;
		}
	}

	/**
	 * 扫描设备
	 * 
	 * @param enable
	 */

	public void scanLeDevice(boolean enable) {
		// Starting and stopping both require mac to be set.
		if (mac == null) {
			Log.e("蓝牙异常", "蓝牙mac地址为空--");
			return;
		}
		if (enable) {
			isScanning = true;  
			// The connect timer starts with the scan, so if no connection follows within
			// CONNECT_TIMEOUT_MILLIS a full disconnect runs, while scanTimeout only stops
			// scanning.
			startConnectTimer();
			mHandler.removeCallbacks(scanTimeout);
			mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			isScanning = false;
			Log.i("LanvatecLib", "停止扫描");
			mHandler.removeCallbacks(scanTimeout);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Called on scan start, service connect, every send and every receive, so the timeout measures
	 * idle time since the last activity rather than total time.
	 */
	private void startConnectTimer() {
		mHandler.removeCallbacks(connectTimeout);
		mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MILLIS);
	}

	/**
	 * 20 bytes matches the default BLE ATT payload (23-byte MTU minus 3 header bytes).
	 */
	private static final int MAX_BLE_UART_PACKET_SIZE = 20;
	/**
	 * These bytes go into position 2 of a 5-byte status packet, in both directions.
	 */
	protected static final byte PACKET_STATUS_NAK = 'D';
	protected static final byte PACKET_STATUS_ACK = 'U';
	protected static final byte PACKET_STATUS_START = '\"';
	protected static final byte PACKET_STATUS_COMPLETE = '3';
	/**
	 * 蓝牙发送
	 * 
	 * @param data
	 * @param binary
	 */
	public void transmitBlePacket(String data, byte[] binary) {
		// Writes are dropped without notice until DeviceHandler has seen the connected message and
		// set mConnected.
		if (!mConnected) {
			return;
		}
		if ((data == null || data.isEmpty()) && (binary == null || binary.length == 0)) {
			android.util.Log.w(TAG, "Invalid parameter!");
			return;
		}
		byte[] toSend;
		// When both arguments are given, the binary array wins.
		if (binary != null && binary.length != 0) {
			toSend = binary;
		} else {
			toSend = data.getBytes();
		}
		int remaining = toSend.length;
		int offset = 0;
		if (remaining > 0) {
			// Example with 45 bytes and sequence 3: START(3,45), chunks of 20 and 20, then a
			// 5-byte tail, COMPLETE(3,45), and the sequence becomes 4; with exactly 40 bytes there
			// is no tail write.
			reportPacketStatus(mPacketSequence, remaining, PACKET_STATUS_START);
			for (; remaining >= MAX_BLE_UART_PACKET_SIZE; remaining -= MAX_BLE_UART_PACKET_SIZE) {
				byte[] value = new byte[MAX_BLE_UART_PACKET_SIZE];
				System.arraycopy(toSend, offset, value, 0, MAX_BLE_UART_PACKET_SIZE);
				mService.writeCharacteristicValue(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE,
						UUID_GOOWI_BLELINK_COMMAND, value, mBleLinkHandler);
				offset += MAX_BLE_UART_PACKET_SIZE;
			}
			if (remaining > 0) {
				byte[] part = new byte[remaining];
				System.arraycopy(toSend, offset, part, 0, remaining);
				mService.writeCharacteristicValue(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE,
						UUID_GOOWI_BLELINK_COMMAND, part, mBleLinkHandler);
			}
			reportPacketStatus(mPacketSequence, toSend.length, PACKET_STATUS_COMPLETE);
			// START and COMPLETE carry the same sequence, so the increment must come after both.
			++mPacketSequence;
		} else {
			Toast.makeText(mApplication, "设备未响应，请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		Log.i("LanvatecLib", "发送数据-----" + MTextUntils.Bytes2HexString(toSend));
		startConnectTimer();
	}

	/**
	 * Layout is [seq low, seq high, status, length low, length high], little-endian 16-bit;
	 * sequence 300 gives 0x2C, 0x01, and values above 65535 lose their high bits.
	 */
	private void reportPacketStatus(int seqId, int length, byte status) {
		byte[] value = new byte[5];
		value[0] = (byte) ( seqId      & 0xff);
		value[1] = (byte) ((seqId>>8)  & 0xff);
		value[2] = status;
		value[3] = (byte) ( length     & 0xff);
		value[4] = (byte) ((length>>8) & 0xff);
		if (mService == null)
			return;
		// Status packets go to the WRITE characteristic, while payload chunks go to COMMAND.
		mService.writeCharacteristicValue(REQUEST_DATA_TO_SERVER_WRITE, UUID_GOOWI_BLELINK_SERVICE,
				UUID_GOOWI_BLELINK_WRITE, value, mBleLinkHandler);
	}

	
	private void bleUartRxHandler(byte[] rxData) {
		Log.i("LanvatecLib", "接受到信息.........." + MTextUntils.Bytes2HexString(rxData));
		// The running count is what the COMPLETE check compares against the announced length.
		mRecvLen += rxData.length;
		// Each notification chunk is passed to dealResponse as it arrives, with no reassembly
		// across chunks.
		dealResponse(rxData);
		startConnectTimer();
	}

	/**
	 * NAK from the device is only logged and ACK ignored; nothing is resent here.
	 */
	private void onStatusPacketReceived(int receivedId, int bytesRcvd, byte eStatus) {
		switch (eStatus) {
		case PACKET_STATUS_NAK:
			android.util.Log.w(TAG, "NAK received with seqId = " + receivedId);
			break;

		case PACKET_STATUS_ACK:
			break;

		// START opens a new incoming transfer by recording its sequence and length and zeroing the
		// byte count.
		case PACKET_STATUS_START:
			mExpectSeq = receivedId;
			mExpectLen = bytesRcvd;
			mRecvLen = 0;
			mRecvHex = false;
			break;

		case PACKET_STATUS_COMPLETE:
			// Example: START(7,30), notifications of 20 and 10 bytes, COMPLETE(7,30) gives ACK; if
			// the 10-byte chunk is lost, mRecvLen is 20 and a NAK is sent.
			if ((receivedId == mExpectSeq) && (bytesRcvd == mExpectLen) && (mRecvLen == bytesRcvd)) {
				reportPacketStatus(receivedId, bytesRcvd, PACKET_STATUS_ACK);

			} else {
				reportPacketStatus(receivedId, bytesRcvd, PACKET_STATUS_NAK);
			}
			mRecvBuf.delete(0, mRecvBuf.length());
			mRecvLen = 0;
		}
	}

	private void batteryNotificationHandler(byte batteryLevel) {
		Log.i("LanvatecLib", "电量" + String.valueOf(batteryLevel) + "%");
	}

	private void softwareRevisionHandler(String softwareRevision) {
		Log.i("LanvatecLib", "版本" + softwareRevision);
	}

	/**
	 * True when every byte is printable ASCII 0x20 to 0x7E; bytes 0x80 and up are negative in Java
	 * and fail the first test; an empty array yields true.
	 */
	static boolean packetIsPrintable(byte[] rxData) {
		for (byte b : rxData) {
			if ((b < 0x20) || (b > 0x7e))
				return false;
		}
		return true;
	}

	/**
	 * 操作锁状态（规定操作顺序， 否则跳过指令）
	 * 0：初始状态  1：开始申请认证因子  2：申请认证因子成功
	 */
	public int operatorStatus =0;
	/**
	 * 是否已经成功握手(暂缓其他指令直至握手成功后操作)
	 */
	public boolean isshakeHands=false;

	/**是否在握手中(保证握手过程中只运行一次)*/
	protected boolean isShakingHand=false;
	//判断是否是手动连接
	protected boolean isManual=false;
	/**操作码*/
	public int operateCode=0;
	/**状态信息*/
	private byte[] status;
	/**
	 * 根据锁状态设置操作码
	 */
	protected void setOperateCodeBystatus(Byte status) {
		// Only a status of 1 maps to 102 (close); every other value, including 0, 2, 3, 88 and
		// negatives such as 0xFF shown as "-1", maps to 101.
		String value = status.toString();
		if (value.equals("0")) {
			operateCode=101;
		}else if (value.equals("1")) {
			operateCode = 102;
		}else if (value.equals("2")) {
			operateCode=101;
		}else if (value.equals("3")) {
			operateCode=101;
		}else if (value.equals("88")) {
			operateCode=101;
		}else {
			operateCode=101;
		}
		
	}
	/**
	 * 按当前操作状态处理设备返回的数据
	 */
	private void dealResponse(byte[] rxData) {
		// Dispatches on the state set by the last command: 1 factor request, 4 verification, 7/9
		// open, 12/14 close, 17 key update, 20 lock state, 23 offline check. A parse result of 1
		// is handled as success and 2 as failure, and any other value leaves the state unchanged.
		// The payload is read from the static Commands.data. Any exception, such as a short
		// payload or an unset callback, is printed and swallowed, leaving operatorStatus
		// unchanged.
		switch (operatorStatus) {
		/**开锁:正常返回---分开处理*/
		case 7:
			Log.i("LanvatecLib", "开锁--返回");
			try {
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					// In case 7, data[0] 0x01 refers to the command step and 0x02 to the lock
					// movement; a successful step moves to 9 to wait for the movement reply.
					if (Commands.data[0] == (byte)0x01) {
						// 开锁指令失败
						operatorStatus = 8;
						openLockCallBack.openFail("开锁指令发送失败");
					} else if (Commands.data[0] == (byte)0x02) {
						// 开锁操作过程出现错误
						Log.i("LanvatecLib", "开锁操作过程出现错误.....");
						operatorStatus = 10;
						// data[1] picks the obstacle message when positive and the low-battery
						// message otherwise; as a signed byte, 0x80 and above count as not
						// positive.
						if (Commands.data[1] > 0) {
							openLockCallBack.openFail("设备上有障碍物，请检查后再尝试");
						} else {
							openLockCallBack.openFail("设备的电量过低，请更换电池");
						}
					}
				} else if (res == 1) {
					if (Commands.data[0] == (byte)0x01) {
						Log.i("LanvatecLib", "开锁指令成功.....");
						operatorStatus = 9;
					} else if (Commands.data[0] == (byte)0x02) {
						// 开锁完成
						Log.i("LanvatecLib", "开锁完成.....");
						// 成功回调
						operatorStatus = 11;
						openLockCallBack.openSuccess();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		/**开锁指令成功后:继续返回*/
		case 9:
			Log.i("LanvatecLib", "开锁成功后--继续返回");
			try {
				// After a successful command step, any success ends the open with state 11 and any
				// failure ends it with state 10.
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					Log.i("LanvatecLib", "开锁操作过程出现错误.....");
					operatorStatus = 10;
					if (Commands.data[1] > 0) {
						openLockCallBack.openFail("设备上有障碍物，请检查后再尝试");
					} else {
						openLockCallBack.openFail("设备的电量过低，请更换电池");
					}
				} else if (res == 1) {
					Log.i("LanvatecLib", "开锁完成.....");
					operatorStatus = 11;
					openLockCallBack.openSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		/**关锁:正常返回---分开处理*/
		case 12:
			Log.i("LanvatecLib", "关锁--返回");
			try {
				// Mirrors case 7 for closing, with states 13 (step failed), 14 (step ok), 15
				// (movement error) and 16 (done).
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					if (Commands.data[0] == (byte)0x01) {
						// 关锁指令操作失败
						Log.i("LanvatecLib", "关锁指令操作失败.....");
						operatorStatus = 13;
						closeLockCallBack.closeFail("关锁指令发送失败");
					} else if (Commands.data[0] == (byte)0x02) {
						// 关锁操作过程出现错误
						Log.i("LanvatecLib", "关锁操作过程出现错误.....");
						operatorStatus = 15;
						if (Commands.data[1] > 0) {
							closeLockCallBack.closeFail("设备上有障碍物，请检查后再尝试");
						} else {
							closeLockCallBack.closeFail("设备的电量过低，请更换电池");
						}
					}
				} else if (res == 1) {
					if (Commands.data[0] == (byte)0x01) {
						// 关锁指令成功
						Log.i("LanvatecLib", "关锁指令成功.....");
						operatorStatus = 14;
					} else if (Commands.data[0] == (byte)0x02) {
						// 关锁完成
						Log.i("LanvatecLib", "关锁完成.....");
						operatorStatus = 16;
						closeLockCallBack.closeSuccess();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		/**关锁指令成功后:继续返回*/
		case 14:
			Log.i("LanvatecLib", "关锁成功后--继续返回");
			try {
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					Log.i("LanvatecLib", "关锁操作过程出现错误.....");
					operatorStatus = 15;
					if (Commands.data[1] > 0) {
						closeLockCallBack.closeFail("设备上有障碍物，请检查后再尝试");
					} else {
						closeLockCallBack.closeFail("设备的电量过低，请更换电池");
					}
				} else if (res == 1) {
					Log.i("LanvatecLib", "关锁完成.....");
					operatorStatus = 16;
					closeLockCallBack.closeSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:   // 校验认证因子
			// Cleared before parsing so a later operateLock can start another handshake even if
			// this reply cannot be parsed.
			isShakingHand=false;
			Log.i("LanvatecLib", "校验认证码因子--返回");
			try {
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					operatorStatus = 6;
					connectCallBack.connectFail("认证异常");
				} else if (res == 1) {
					operatorStatus = 5;
					isshakeHands=true;
					status = Commands.data;
					Byte data1 = Commands.data[0];
					Byte data2 = Commands.data[1];
					// The two status bytes are passed as signed decimal strings, so 0xFF becomes
					// "-1"; the full payload is kept in status.
					connectCallBack.connectSuccess(data1.toString(), data2.toString());
					Commands.data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		/**1.请求认证因子--返回*/
		case 1:
			Log.i("LanvatecLib", "申请认证码因子--返回");
			try {
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					Log.i("LanvatecLib", "申请认证码因子--返回--失败");
					isShakingHand=false;
					operatorStatus = 3;
					connectCallBack.connectFail("申请认证因子失败");
				} else if (res == 1) {
					Log.i("LanvatecLib", "申请认证码因子--返回--成功");
					// State 2 is immediately replaced by 4 inside verificationFactory.
					operatorStatus = 2;
					MTextUntils.Bytes2HexString(Commands.data);
					// The factor sent back is the CRC8 signature of the reply payload as a hex
					// string, converted back to bytes by AppUtil.toHexByte.
					verificationFactory(AppUtil.toHexByte(CRC8.getSign(MTextUntils.Bytes2HexString(Commands.data), 0)));
					Commands.data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		/**2.更新离线码--返回*/

		case 17:
			Log.i("LanvatecLib", "更新万能钥匙--返回");
			try {
				// Ends with state 18 on success or 19 on failure and calls the update callback.
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					operatorStatus = 19;
					updateLockCallBack.updateFail("更新失败,请重新尝试");
				} else if (res == 1) {
					Log.i("LanvatecLib", "更新万能钥匙成功");
					operatorStatus = 18;
					updateLockCallBack.updateSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			/**3.读取状态---返回*/
		case 20:
			Log.i("LanvatecLib", "读取锁状态--返回");
			try {
				// Records 21 or 22 only; no callback is made.
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					operatorStatus = 22;
				} else if (res == 1) {
					operatorStatus = 21;
					Commands.data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

			/**线下码获取验证---返回*/
		case 23:
			// Same shape as case 4, but connectSuccess fires only when a payload is present, while
			// isshakeHands is set either way.
			isShakingHand=false;
			Log.i("LanvatecLib", "离线码（万能钥匙）验证--返回");
			try {
				int res = Commands.parserPackage(rxData);
				if (res == 2) {
					operatorStatus = 25;
					connectCallBack.connectFail("离线码验证失败");
				} else if (res == 1) {
					Log.i("LanvatecLib", "离线码（万能钥匙）验证成功.....");
					operatorStatus = 24;
					isshakeHands=true;
					Log.i("LanvatecLib", "离线方式  握手成功了.....");
					if (Commands.data != null) {
						status = Commands.data;
						Byte data1 = Commands.data[0];
						Byte data2 = Commands.data[1];
						connectCallBack.connectSuccess(data1.toString(), data2.toString());
					}
					Commands.data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public interface OpenLockCallBack {
		public void openSuccess();

		public void openFail(String error);
	}

	public interface CloseLockCallBack {
		public void closeSuccess();

		public void closeFail(String error);
	}

	public  interface UpdateLockCallBack {
		public void updateSuccess();

		public void updateFail(String error);
	}

	/**
	 * connectSuccess receives the first two status bytes from the handshake reply as decimal
	 * strings.
	 */
	public interface ConnectCallBack {
		public void connectSuccess(String data1, String data2);

		public void connectFail(String error);
		
		public void connectTimeout();
		
		public void onDisconnect();
	}

	/**
	 * 控制标志
	 */
	private static final String STR_GOOWI_BLELINK_SERVICE       = "A08F7710-C37C-11E3-99CC-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_NOTIFY        = "B34AE89E-C37C-11E3-940E-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_COMMAND       = "BB8A27E0-C37C-11E3-B953-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_INDICATE      = "BB8A27E2-C37C-11E3-B954-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_WRITE         = "BB8A27E3-C37C-11E3-B954-0228AC012A70";

	/**
	 * NOTIFY carries reply data into bleUartRxHandler, INDICATE carries 5-byte status packets,
	 * COMMAND takes outgoing chunks and WRITE takes outgoing status packets.
	 */
	protected static final UUID UUID_GOOWI_BLELINK_SERVICE = UUID.fromString(STR_GOOWI_BLELINK_SERVICE);
	protected static final UUID UUID_GOOWI_BLELINK_NOTIFY  = UUID.fromString(STR_GOOWI_BLELINK_NOTIFY);
	protected static final UUID UUID_GOOWI_BLELINK_COMMAND = UUID.fromString(STR_GOOWI_BLELINK_COMMAND);
	protected static final UUID UUID_GOOWI_BLELINK_INDICATE= UUID.fromString(STR_GOOWI_BLELINK_INDICATE);
	protected static final UUID UUID_GOOWI_BLELINK_WRITE   = UUID.fromString(STR_GOOWI_BLELINK_WRITE);
	protected static final UUID UUID_GOOWI_BLELINK_REVISION= BtSmartService.BtSmartUuid.SOFTWARE_REVISION.getUuid();

	/**
	 * Must be set before shakeHands; the scan callback matches found devices against it.
	 */
	public String mac;
	/**离线码**/
	public String offlineKey=null;
	
	/** ------------ Named constants for ClientRequest registration ------------ */
	private static final int REQUEST_SW_REV                     = 1;
	/**
	 * Each request carries one of these ids, and a failure message returns it under
	 * CLIENTREQUESTID; a failed indication registration (6) is retried once as 8, and a failure of
	 * 8 is only logged.
	 */
	private static final int REQUEST_BATTERY_LEVEL              = 2;
	private static final int REQUEST_BATTERY_NOTIFY             = 3;
	private static final int REQUEST_DATA_FROM_SERVER           = 4;
	private static final int REQUEST_DATA_TO_SERVER             = 5;
	private static final int REQUEST_DATA_FROM_SERVER_IND       = 6;
	private static final int REQUEST_DATA_TO_SERVER_WRITE       = 7;
	private static final int REQUEST_DATA_FROM_SERVER_IND_AGAIN= 8;
	protected static final String TAG = "BLELink";
	
	/** ------------ Named constants for scan and connecting ------------ */
	protected long mScanPeriodMillis = 15*1000;
	/**
	 * Delay before a queued command is written; the first handshake step adds 500 ms, giving 750
	 * ms.
	 */
	protected long delayedMillis=250;
	/** ------------ Named constants for scan and connecting ------------ */
	protected long CONNECT_TIMEOUT_MILLIS = 15*1000;
	private long CONNECT_TIMEOVER_MILLIS = 3*1000;
	/** Is scanning started ***/
	private boolean isScanning = false;
	/**握手计时器***/
	protected CountDownTimer sharkHandsTimer;
	/**
	 * 连接设备超时
	 */
	private Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			Log.i("LanvatecLib", "连接超时..........");
			disconnectBluetooth(true);
		}
	};

	private Runnable connectErr = new Runnable() {

		@Override
		public void run()
		{
			// DeviceHandler removes this runnable once the connected message arrives.
			ToastUtil.showToast(mApplication, "连接设备失败");
			disconnectBluetooth(true);
		}

	};
	/**
	 * 没有扫描到时
	 */
	private Runnable scanTimeout = new Runnable() {
		@Override
		public void run()
		{
			// Only stops scanning and leaves isScanning set; teardown is left to the connect
			// timer.
			Log.i("LanvatecLib", "扫描超时————未扫到所需蓝牙");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results are handled on the UI thread of the activity last given to getInstance.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mScanAddreses.contains(device.getAddress())) {
						mScanAddreses.add(device.getAddress());
					}
					/**扫描到目标mac地址时连接**/
					if (AppUtil.markMac(mac).equals(device.getAddress())) {
						// Stopping the scan before binding keeps further results from starting a
						// second bind.
						scanLeDevice(false);
						Log.i("LanvatecLib", "扫描到所需的蓝牙");
						mDeviceToConnect = device;
						connectBluetooth(mac);// 初始化连接
					}
				}
			});
		}
	};
	
	/***********************************************************************************************************
	 * 蓝牙连接   握手   验证码校验函数    
	 **************************************************************************************************/
	public String key;
	/***第一步***/
	public void shakeHands(boolean isOnline) {
		Log.i("LanvatecLib", "开始握手");
		// Scanning finds the device, which triggers binding and connecting; the countdown below
		// only waits for mConnected.
		scanLeDevice(true);
		// Cancelling the previous timer stops an older handshake from also sending its first step.
		if (sharkHandsTimer != null) {
			sharkHandsTimer.cancel();
		}
		// Ticks every 500 ms for up to CONNECT_TIMEOUT_MILLIS; isdo makes the first tick that sees
		// a connection send the first step exactly once, and if none comes, onFinish does nothing.
		sharkHandsTimer = new CountDownTimer(CONNECT_TIMEOUT_MILLIS, 500) {
			boolean isdo=false;
			@Override
			public void onTick(long arg0) {
				if (mConnected&&!isdo) {
					isShakingHand=true;
					isdo=true;
					if (isOnline) {
						applayFactory();
					}else{
						Log.i("LanvatecLib", "llllllllllllllllll");
						offlineCheck(key);
					}
				}
			}
			@Override
			public void onFinish() {
			}
		}.start();
	}
	/**第二步：离线校验**/
	protected void offlineCheck(String code) {
		// A null key sends nothing.
		if (code==null) {
			return;
		}
		byte[] data = code.getBytes();
		// Set before queuing so the reply is routed to case 23.
		operatorStatus=23;
		// Command 0x11 carries the key bytes in the platform default charset.
		byte[]packages=Commands.buildPackage((byte)0x11, data);
		mHandler.postDelayed(new TransmitLater(packages), delayedMillis+500);
	}

	
	/**第二步***/
	
	/**
	 * 申请验证因子
	 */
	public void applayFactory() {
		// The reply to command 0x0F, which has no payload, is handled in case 1, which then sends
		// the verification.
		operatorStatus = 1;
		byte[] response = Commands.buildPackage((byte) 0x0F);
		mHandler.postDelayed(new TransmitLater(response), delayedMillis+500);
	}

	/**第三步***/
    /**
     * 验证指令
     * @param factor
     */
	public void verificationFactory(byte[]factor) {
		// Sent after only delayedMillis; the reply is handled in case 4.
		operatorStatus = 4;
		byte[] response = Commands.buildPackage((byte) 0x10,factor);
		mHandler.postDelayed(new TransmitLater(response), delayedMillis);
	}

	/***********************************************************************************************************
	 * 灭灯  请求开锁状态   设置新的离线码
	 **************************************************************************************************/
	/**
	 * 判断是联网还是断网的情况
	 * @param operateCode
	 * @param isOnline
	 */
	public void operateLock(int operateCode,boolean isOnline,String secretKey) {
		// If the handshake is done the command runs now; otherwise a handshake starts unless one
		// is running, and the requested command is not sent by this call, so it must be issued
		// again after connectSuccess.
		this.operateCode=operateCode;
		switch (operateCode) {
		case 101:  //开锁
			if (isshakeHands) {
				openLock();
			}else if(!isShakingHand){
				shakeHands(isOnline);
			}
			break;
		case 102:  //关锁
			if (isshakeHands) {
				closeLock();
			}else if(!isShakingHand){
				shakeHands(isOnline);
			}
			break;
		case 103:  //设置离线码
			if (isshakeHands) {
				updateOfflineKey(secretKey);
			}else if(!isShakingHand){
				shakeHands(isOnline);
			}
			break;
		case 104: //请求开锁状态
			if (isshakeHands) {
				readLockState();
			}else if(!isShakingHand){
				shakeHands(isOnline);
			}
			break;
		case 105: //灭灯
			// Code 105 sends nothing once the handshake is done; before that it only starts the
			// handshake.
			if (isshakeHands) {
			}else if(!isShakingHand){
				shakeHands(isOnline);
			}
			break;
		default:
			break;
		}
		
	}
	/**第六步  请求开锁状态**/
	protected void readLockState() {
		Log.i("LanvatecLib", "读取锁状态");
	}
	/**第七步 激活防盗***/
	protected void actLock() {
		Log.i("LanvatecLib", "激活车位锁");
	}
	/**开锁*/
	public void openLock() {
		operateCode=101;
		// Set before queuing so the reply is routed to case 7; command 0x01 has no payload.
		operatorStatus = 7;
		byte[] response = Commands.buildPackage((byte) 0x01);
		mHandler.postDelayed(new TransmitLater(response), delayedMillis);
	}
	/**关锁*/
	public void closeLock() {
		operateCode=102;
		// Reply is routed to case 12; command 0x02 has no payload.
		operatorStatus = 12;
		byte[] response = Commands.buildPackage((byte) 0x02);
		mHandler.postDelayed(new TransmitLater(response), delayedMillis);
	}

	/**更新离线码*/

	public void updateOfflineKey(String key) {
		operatorStatus = 17;
		// Command 0x12 carries the key bytes in the platform default charset; the reply is routed
		// to case 17.
		byte[] response = Commands.buildPackage((byte) 0x12,key.getBytes());
		mHandler.postDelayed(new TransmitLater(response), delayedMillis);
	}
	
	/*********************************************************************************************************************
	 *  蓝牙连接相关变量 和  应答Handler   
	 **************************************************************************************************/
	/**
	 * Service Connection
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only for a service in the same process; its connection events go to
			// mDeviceHandler.
			mService = ((BtSmartService.LocalBinder) service).getService();
			if (mService != null) {
				mService.enableDebug(false);
				mService.connectAsClient(mDeviceToConnect, mDeviceHandler);
				startConnectTimer();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("LanvatecLib", "service disconnect");
			// Only drops the reference; flags and timers are left as they are.
			mService = null;
		}
	};




	private final Handler mBleLinkHandler = new BLELinkHandler(this);

	private final DeviceHandler mDeviceHandler = new DeviceHandler(this);
	/**
	 * BLE GATT definition
	 */
	private static class BLELinkHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep the instance alive; messages after
		 * collection are ignored.
		 */
		private final WeakReference<BleUtils> mActivity;

		public BLELinkHandler(BleUtils activity) {
			mActivity = new WeakReference<BleUtils>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BleUtils activity = mActivity.get();
			if (activity == null)
				return;

			switch (msg.what) {
			// Message 5 reports a failed request identified by its client request id.
			case 5: // 请求失败
				int clientRequest = msg.getData().getInt("CLIENTREQUESTID");
				switch (clientRequest) {
				case REQUEST_DATA_FROM_SERVER:
					Log.w(TAG, "Failed to register data notifiation: requestId = " + clientRequest);
					break;

				default:
					Log.w(TAG, "Failed to handle request with Id = " + clientRequest);
					if (REQUEST_DATA_FROM_SERVER_IND == clientRequest) {
						activity.mService.requestCharacteristicIndication(REQUEST_DATA_FROM_SERVER_IND_AGAIN,
								UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_INDICATE,
								activity.mBleLinkHandler);
					}
					break;
				}
				break;

			// Message 3 delivers a characteristic value, routed by service and characteristic
			// UUID.
			case 3: // 收到特征值
				Bundle bundle = msg.getData();
				UUID servUuid = ((ParcelUuid) bundle.getParcelable("SERVUUID")).getUuid();
				UUID charUuid = ((ParcelUuid) bundle
						.getParcelable("CHARUUID")).getUuid();

				if (servUuid.compareTo(UUID_GOOWI_BLELINK_SERVICE) == 0) {
					if (charUuid.compareTo(UUID_GOOWI_BLELINK_NOTIFY) == 0) {
						byte[] data = bundle.getByteArray("CVALUE");
						activity.bleUartRxHandler(data);
					}
					if (charUuid.compareTo(UUID_GOOWI_BLELINK_INDICATE) == 0) {
						byte[] data = bundle.getByteArray("CVALUE");
						// Only exact 5-byte indications are decoded; masking undoes sign
						// extension, so data[0]=0xC8 (-56) and data[1]=0x01 give seqId 0xC8 |
						// 0x100 = 456.
						if (5 == data.length) {
							int seqId;	// low byte first
							seqId = data[0];
							seqId &= (int)0xff;
							seqId |= ((int)data[1]<<8) & (int)0xff00;

							int length = 0;
							length = data[3];
							length &= ((int)0xff);
							length |= ((int)data[4]<<8) & ((int)0xff00);
							activity.onStatusPacketReceived(seqId, length, data[2]);
						}
					} else {
						String value = "--";
						try {
							value = new String(bundle.getByteArray("CVALUE"), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// do nothing
						}
						if (charUuid.compareTo(UUID_GOOWI_BLELINK_REVISION) == 0)
							activity.softwareRevisionHandler(value);
					}

				} else if (servUuid.compareTo(BtSmartService.BtSmartUuid.BATTERY_SERVICE.getUuid()) == 0) {
					if (charUuid.compareTo(BtSmartService.BtSmartUuid.BATTERY_LEVEL.getUuid()) == 0) {
						byte[] data = bundle.getByteArray("CVALUE");
						// The level is the first byte, logged as a signed value.
						activity.batteryNotificationHandler(data[0]);
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles connection state messages from the service for the device being connected.
	 */
	private static class DeviceHandler extends Handler {
		private final WeakReference<BleUtils> mActivity;

		public DeviceHandler(BleUtils activity) {
			mActivity = new WeakReference<BleUtils>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BleUtils activity = mActivity.get();
			BtSmartService mService;
			if (activity != null)
				mService = activity.mService;
			else
				return;

			switch (msg.what) {
			// Registers for indications and notifications, reads revision and battery level, then
			// sets mConnected, which the handshake timer polls.
			case 2: // 已连接
				Log.i("LanvatecLib", "蓝牙服务连接上");
				mHandler.removeCallbacks(activity.connectErr);
				if (activity == null)
					return;
				if (mService == null)
					return;
				mService.requestCharacteristicIndication(REQUEST_DATA_FROM_SERVER_IND, UUID_GOOWI_BLELINK_SERVICE,
						UUID_GOOWI_BLELINK_INDICATE, activity.mBleLinkHandler);
				mService.requestCharacteristicNotification(REQUEST_DATA_FROM_SERVER, UUID_GOOWI_BLELINK_SERVICE,
						UUID_GOOWI_BLELINK_NOTIFY, activity.mBleLinkHandler);
				mService.requestCharacteristicValue(REQUEST_SW_REV, UUID_GOOWI_BLELINK_SERVICE,
						UUID_GOOWI_BLELINK_REVISION, activity.mBleLinkHandler);
				mService.requestCharacteristicValue(REQUEST_BATTERY_LEVEL,
						BtSmartService.BtSmartUuid.BATTERY_SERVICE.getUuid(),
						BtSmartService.BtSmartUuid.BATTERY_LEVEL.getUuid(),
						activity.mBleLinkHandler);
				if (activity.mRegisterForBatteryLevel == true) {
					mService.requestCharacteristicNotification(REQUEST_BATTERY_NOTIFY,
							BtSmartService.BtSmartUuid.BATTERY_SERVICE.getUuid(),
							BtSmartService.BtSmartUuid.BATTERY_LEVEL.getUuid(),
							activity.mBleLinkHandler);
				}
				activity.mConnected = true;
				break;
			// A failed connection clears the handshake and tears down fully, including the
			// service's own disconnect.
			case 4: // 连接失败
				Log.i("LanvatecLib", "蓝牙服务连接失败");
				activity.isshakeHands=false;
				activity.disconnectBluetooth(false);
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Always true, so battery-level notifications are requested on every connection.
	 */
	private final boolean mRegisterForBatteryLevel = true;

	/**
	 * Holds a built frame and sends it later on mHandler through transmitBlePacket, so it is
	 * dropped if the link is down when it runs.
	 */
	private class TransmitLater implements Runnable {

		byte[] data;

		public TransmitLater(byte[] data) {
			this.data = data;
		}

		@Override
		public void run()
		{
			transmitBlePacket(null, data);
		}

	}

}
