/*
 * Turns bytes into the uppercase hex text that Commands signs through CRC8.
 */
package com.lanvatec.psharelib;

public class MTextUntils {

	/** 字节数组转十六进制文本(大写, 无分隔), {0x0A, 0x1B} -> "0A1B" */
	public static String Bytes2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
