/*
 * Splits a payload into consecutive pieces of at most maxBytes bytes each, in their original
 * order, and returns them in a growable list.
 */
package ai.unloc.unloc.bluetooth.byteChopper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleByteChopperChunks extends BleByteChopper {
  private final int maxBytes;

  public BleByteChopperChunks(int maxBytes) {
    this.maxBytes = maxBytes;
  }

  @Override
  public List<byte[]> chopData(byte[] data) {
    List<byte[]> chunks = new ArrayList<>();
    // Example: 45 bytes with maxBytes 20 gives chunks of 20, 20 and 5. Null or empty input gives
    // an empty list.
    while (data != null && data.length > 0) {
      byte[] currentChunk = null;
      byte[] nextData = null;
      if (data.length > maxBytes) {
        currentChunk = Arrays.copyOfRange(
            data,
            0,
            maxBytes
        );
        nextData = Arrays.copyOfRange(
            data,
            maxBytes,
            data.length
        );
      } else {
        // The last piece is the remaining array itself, not a copy, and nextData stays null so the
        // loop ends.
        currentChunk = data;
      }
      chunks.add(currentChunk);
      data = nextData;
    }
    return chunks;
  }
}
