/*
 * Wraps the whole payload as a single-element list; subclasses override chopData to split it.
 */
package ai.unloc.unloc.bluetooth.byteChopper;

import java.util.Arrays;
import java.util.List;

public class BleByteChopper {
  public List<byte[]> chopData(byte[] data) {
    return Arrays.asList(data);
  }
}
