package com.lanvatec.psharelib;

import java.util.Locale;

public class AppUtil {

	/**
	 * 把 mac 地址统一成 BluetoothDevice.getAddress() 的格式: 大写, 冒号分隔 (AA:BB:CC:DD:EE:FF)。
	 */
	public static String markMac(String mac) {
		String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
		return hex.replaceAll("(..)(?!$)", "$1:");
	}

	/**
	 * 十六进制文本转字节数组, "0A1B" -> {0x0A, 0x1B}。
	 */
	public static byte[] toHexByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
