package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockState2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Enabled notifications mask settings response
 *
 */
public class SetEnabledNotificationsMaskResponse extends CmdResponse {

	/**
	 * Type of this response
	 */
	private static final PacketType responseType = PacketType.SET_ENABLED_NOTIFICATIONS_MASK_RSP;

	/**
	 * Enabled notifications mask bits
	 */
	private LockState2 notificationsMask;

	/**
	 * Constructor for byte-list
	 *
	 * @param data byte list decrypted data
	 */
	public SetEnabledNotificationsMaskResponse(List<Byte> data) {
		// The whole payload list goes to LockState2, which does all the decoding of the mask.
		super(responseType);

		// Lock state
		notificationsMask = new LockState2(data);
	}

	/**
	 * Getter for notification mask
	 *
	 * @return setting
	 */
	public LockState2 getNotificationsMask() {
		return notificationsMask;
	}


	// The name the procedures use for getNotificationsMask.
	public LockState2 getNotifications() {
		return getNotificationsMask();
	}
}
