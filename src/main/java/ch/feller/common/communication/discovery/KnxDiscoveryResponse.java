/*
 * Decodes a fixed-layout discovery reply into fields once, in the constructor, and the getters
 * only return what was stored. It reads a 16-bit manufacturer id, two single-byte protocol and
 * version values, a six-byte serial, a six-byte MAC and a 30-byte text description.
 */
package ch.feller.common.communication.discovery;

import ch.feller.common.utils.data.StringUtils;

import java.io.UnsupportedEncodingException;

public class KnxDiscoveryResponse {
	int manufacturerId;
	int objectServerProtocol;
	int objectServerVersion;
	String serialString;
	String macString;
	String descString;

	public KnxDiscoveryResponse(byte[] data) {
		// Big-endian value from bytes 78 and 79. The 0xff masks stop sign extension, so 0x01 and
		// 0x2C give 300. The array must hold at least 84 bytes, or an index exception is thrown.
		manufacturerId = ((0xff & data[78]) << 8) + (0xff & data[79]);
		objectServerProtocol = 0xff & data[82];
		objectServerVersion = 0xff & data[83];
		byte[] tmp = new byte[6];
		System.arraycopy(data, 22, tmp, 0, 6);
		serialString = StringUtils.getHexString(tmp, " ");
		tmp = new byte[6];
		System.arraycopy(data, 32, tmp, 0, 6);
		macString = StringUtils.getHexString(tmp, "-");
		tmp = new byte[30];
		System.arraycopy(data, 38, tmp, 0, 30);
		try {
			// Trailing zero or space padding in the 30-byte field is removed by trim.
			descString = new String(tmp, "ISO-8859-1").trim();
		} catch (UnsupportedEncodingException e) {
			descString = "";
		}
	}

	public int getManufacturerId() {
		return manufacturerId;
	}

	public int getObjectServerProtocol() {
		return objectServerProtocol;
	}

	public int getObjectServerVersion() {
		return objectServerVersion;
	}

	public String getDescString() {
		return descString;
	}

	public String getMacString() {
		return macString;
	}

	public String getSerialString() {
		return serialString;
	}
}
