/*
 * Splits a payload into packets of at most 19 bytes: each packet holds up to 17 payload bytes
 * behind a header made of the packet index and a last-packet flag.
 */
package ai.unloc.unloc.vendors.postlogi;

import ai.unloc.unloc.bluetooth.byteChopper.BleByteChopper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PostlogiBleByteChopper extends BleByteChopper {

    @Override
    public List<byte[]> chopData(byte[] data) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        int chunkSize = 17;
        // Takes 17 bytes at a time from the front, so 40 bytes give chunks of 17, 17 and 6. Null
        // or empty data gives an empty list.
        while (data != null && data.length > 0) {
            byte[] next = null;
            if (data.length > chunkSize) {
                next = Arrays.copyOfRange(data, chunkSize, data.length);
                data = Arrays.copyOfRange(data, 0, chunkSize);
            }
            chunks.add(data);
            data = next;
        }

        // each packet: [index, isLast, payload...]
        List<byte[]> packets = new ArrayList<>();
        int i = 0;
        for (byte[] chunk : chunks) {
            // Only the final chunk gets flag 1; for 40 bytes the headers are [0,0], [1,0] and
            // [2,1].
            boolean isLast = i == chunks.size() - 1;
            byte[] packet = new byte[chunk.length + 2];
            // Only the low 8 bits of the index are kept.
            packet[0] = (byte) i;
            packet[1] = (byte) (isLast ? 1 : 0);
            for (int j = 0; j < chunk.length; j++) {
                packet[j + 2] = chunk[j];
            }
            packets.add(packet);
            i++;
        }
        return packets;
    }
}
