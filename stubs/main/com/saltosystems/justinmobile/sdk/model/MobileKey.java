// Stand-in for Salto's Justin mobile SDK (served by no registry): a mobile key given as hex. In
// this stand-in the key bytes are tag-length-value entries; a key that is not hex or whose entries
// run past its end is refused with JustinException.
package com.saltosystems.justinmobile.sdk.model;

import com.saltosystems.justinmobile.sdk.exceptions.JustinErrorMessages;
import com.saltosystems.justinmobile.sdk.exceptions.JustinException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MobileKey {
    private final byte[] bytes;
    private final List<Integer> tags = new ArrayList<>();

    public MobileKey(String hex) throws JustinException {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            throw new JustinException(JustinErrorMessages.INVALID_KEY);
        }
        bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        for (int i = 0; i < bytes.length; i += 2 + (bytes[i + 1] & 0xff)) {
            if (i + 1 >= bytes.length || i + 2 + (bytes[i + 1] & 0xff) > bytes.length) {
                throw new JustinException(JustinErrorMessages.INVALID_KEY);
            }
            tags.add(bytes[i] & 0xff);
        }
    }

    public boolean isValid() {
        return !tags.isEmpty();
    }

    public List<Integer> getKeyTags() {
        return tags;
    }

    public Set<Integer> getTagSet() {
        return new LinkedHashSet<>(tags);
    }

    /** The key as sent to the lock. */
    public byte[] getBytes() {
        return bytes.clone();
    }
}
