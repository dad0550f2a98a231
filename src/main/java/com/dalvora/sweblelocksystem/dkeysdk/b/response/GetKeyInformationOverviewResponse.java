package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Key information overview, response message
 *
 */
public class GetKeyInformationOverviewResponse extends CmdResponse {

	/**
	 * Type of this response
	 */
	private static final PacketType responseType = PacketType.GET_KEY_INFORMATION_OVERVIEW_RSP;

	/**
	 * Overview
	 */
	private byte[] overviewBytes;

	/**
	 * Constructor for List<Byte>
	 *
	 * @param data
	 *            byte list decrypted data
	 */
	public GetKeyInformationOverviewResponse(List<Byte> data) {
		super(responseType);

		// The payload needs at least eight bytes: four key id bytes, then four overview bytes.
		overviewBytes = new byte[4];
		int index = 0;

		// KeyId
		byte keyId0 = data.get(index++);
		byte keyId1 = data.get(index++);
		byte keyId2 = data.get(index++);
		byte keyId3 = data.get(index++);

		// Bytes 4 to 7 are kept as received, in order, with no byte order applied.
		overviewBytes[0] = data.get(index++);
		overviewBytes[1] = data.get(index++);
		overviewBytes[2] = data.get(index++);
		overviewBytes[3] = data.get(index++);
	}
}
