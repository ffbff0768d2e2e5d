/*
 * Builds request packets and checks reply packets, signing each with a CRC8 over every byte before
 * the last. Replies leave their result code as the return value and their payload in the shared
 * static data.
 */
package com.lanvatec.psharelib;

import java.util.Arrays;

/**
 * 锁的数据包。每个包: 0xAA | 命令 | 数据长度 | 数据 | CRC8(前面所有字节)。
 * 锁的回复用同一格式，回复命令与请求相同，数据第一字节为结果(1 成功, 2 失败)，其余为返回数据。
 */
public class Commands {
	public static final byte HEAD = (byte) 0xAA;
	public static final byte RESULT_SUCCESS = 1;
	public static final byte RESULT_FAIL = 2;

	/** 最近一次解析的回复所带的返回数据(不含结果字节)；不是完整包时为 null */
	public static byte[] data;

	public static byte[] buildPackage(byte cmd) {
		return buildPackage(cmd, new byte[0]);
	}

	public static byte[] buildPackage(byte cmd, byte[] body) {
		byte[] pack = new byte[body.length + 4];
		pack[0] = HEAD;
		pack[1] = cmd;
		pack[2] = (byte) body.length;
		System.arraycopy(body, 0, pack, 3, body.length);
		pack[pack.length - 1] = sign(pack);
		return pack;
	}

	/**
	 * 解析锁的回复：返回 1 成功、2 失败，返回数据放在 data；不是完整的包(包头、长度、校验不对)时返回 0。
	 */
	public static int parserPackage(byte[] rx) {
		data = null;
		// The length byte counts the result byte too: reply AA cmd 01 01 crc has 5 bytes, rx[2] =
		// 1, returns 1 and leaves data empty.
		if (rx == null || rx.length < 5 || rx[0] != HEAD || (rx[2] & 0xFF) != rx.length - 4
				|| rx[rx.length - 1] != sign(rx)) {
			return 0;
		}
		data = Arrays.copyOfRange(rx, 4, rx.length - 1);
		return rx[3];
	}

	/** 包最后一字节前的所有字节的 CRC8 */
	private static byte sign(byte[] pack) {
		// The bytes go through hex text because CRC8 reads hex, with initial value 0.
		String hex = MTextUntils.Bytes2HexString(Arrays.copyOf(pack, pack.length - 1));
		return AppUtil.toHexByte(CRC8.getSign(hex, 0))[0];
	}
}
