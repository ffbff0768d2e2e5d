package com.lanvatec.psharelib;

/**
 * CRC-8 (多项式 x^8 + x^2 + x + 1, 即 0x07)。
 */
public class CRC8 {

	/**
	 * @param hex  十六进制文本表示的数据
	 * @param init 初始值
	 * @return 两位十六进制文本的校验值
	 */
	public static String getSign(String hex, int init) {
		int crc = init & 0xFF;
		for (byte b : AppUtil.toHexByte(hex)) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
			}
			crc &= 0xFF;
		}
		return String.format("%02X", crc);
	}
}
