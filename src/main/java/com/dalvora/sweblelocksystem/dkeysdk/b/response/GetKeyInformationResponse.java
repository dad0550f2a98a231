package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Key information, response message
 *
 */
public class GetKeyInformationResponse extends CmdResponse {

	/**
	 * Type of this response
	 */
	private static final PacketType responseType = PacketType.GET_KEY_INFORMATION_RSP;

	/**
	 * Log tag
	 */
	private static final String logTag = "i";

	/**
	 * Constructor, parsing byte-list
	 *
	 * @param data
	 *            byte list decrypted data
	 */
	public GetKeyInformationResponse(List<Byte> data) {
		super(responseType);
		// Fixed layout: key id, status, type flags, valid-to month and year, BT expiry in months,
		// server expiry in weeks, then a 12-byte name at offset 7. At least 19 bytes are needed or
		// subList throws.
		int index = 0;

		// KeyId
		byte keyId = data.get(index++);

		// Status
		KeyStatus status = KeyStatus.fromCode(data.get(index++));
		// Type of key
		KeyType keyType = KeyType.fromFlags(data.get(index++));

		// validity month
		byte validityToMonth = data.get(index++);

		// validity year
		byte validityToYear = data.get(index++);

		// BT expiration
		byte btExpirationMonths = data.get(index++);

		// Server expiration
		byte serverExpirationWeeks = data.get(index++);

		// Name
		String keyName = decodeText(data.subList(index, (index + 12)));
	}

	/**
	 * Decoding of parameters to text, zero bytes become spaces
	 *
	 * @param textBytes
	 *            list of bytes
	 * @return decoded text
	 */
	private String decodeText(List<Byte> textBytes) {
		// Zero bytes become spaces so that padding is removed by the trim. A name of only zeros
		// gives "".
		ByteArrayOutputStream oStream = new ByteArrayOutputStream(textBytes.size());

		for (byte oneByte : textBytes) {
			if (oneByte == 0x00) {
				oneByte = (byte) 0x20;
			}
			oStream.write(oneByte);
		}
		String returnVal = "";
		try {
			// Malformed UTF-8 sequences become replacement characters rather than errors. If the
			// catch runs, the empty default is returned.
			returnVal = oStream.toString("UTF-8");
		} catch (UnsupportedEncodingException uEx) {
			Logger2.logException(uEx, logTag, "");
		}

		// Trim and return
		return returnVal.trim();
	}
}
