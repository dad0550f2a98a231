/*
 * Reads fields from a key's payload string, whose fields are separated by a literal '|'. Field 1
 * names the vendor, field 2 the key group, field 3 holds Base64-encoded JSON, and field 4 is
 * compared with "expired". All methods are static, and each call splits the payload again.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkKey;

import android.util.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UsdkKeyParser {
	public UsdkKeyParser() {
	}

	/**
	 * Turns nested JSON objects into maps recursively and JSONObject.NULL into Java null; other
	 * values, including arrays, are stored exactly as get returns them.
	 */
	private static Map<String, Object> JSONObjectToMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if (value != null) {
				if (JSONObject.NULL.equals(value)) {
					value = null;
				} else if (value instanceof JSONObject) {
					value = JSONObjectToMap((JSONObject) value);
				}
			}
			map.put(key, value);
		}
		return map;
	}

	private static String _parsePayloadElement(UsdkKey key, int index) {
		String string = key.payload;
		String vendorStr = string.split(Pattern.quote("|"))[0];
		// Pattern.quote is needed because split takes a regex, where a bare '|' means alternation.
		// split also drops trailing empty fields, so an index past the last non-empty field throws
		// ArrayIndexOutOfBoundsException.
		return string.split(Pattern.quote("|"))[index];
	}

	public static Boolean parseHasExpired(UsdkKey key) {
		return _parsePayloadElement(key, 4).equals("expired");
	}

	public static String parseKeyGroup(UsdkKey key) {
		String keyGroup = _parsePayloadElement(key, 2);
		return keyGroup.isEmpty() ? null : keyGroup;
	}

	public static UsdkKey.Vendor parseVendorEnum(UsdkKey key) {
		String vendorName = _parsePayloadElement(key, 1);
		try {
			// valueOf throws for any name that is not a constant, and that case maps to unknown.
			return UsdkKey.Vendor.valueOf(vendorName);
		} catch (Exception e) {
			return UsdkKey.Vendor.unknown;
		}
	}

	public static Map parseVendorKeyData(UsdkKey key) {
		byte[] data = Base64.decode(_parsePayloadElement(key, 3), Base64.DEFAULT);
		String jsonStr = new String(data);

		Map map = new HashMap();

		try {
			// The JSONObject constructor throws on malformed text, and that case returns null
			// rather than an empty map.
			map = JSONObjectToMap(new JSONObject(jsonStr));
		} catch (JSONException e) {
			return null;
		}

		return map;
	}
}
