package com.lanvatec.psharelib;

public class Utilities {

	/** 无符号字节转 int, (byte) 0xFF -> 255 */
	public static int oneByte2Int(byte b) {
		return b & 0xFF;
	}
}
