package ai.unloc.unloc.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.unloc.unloc.bluetooth.byteChopper.BleByteChopperChunks;
import ai.unloc.unloc.bluetooth.byteFeeder.BleByteFeederChunks;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The byte chopper and the chunk feeder that every BLE vendor writes through. */
@RunWith(RobolectricTestRunner.class)
public class ByteChunksTest {
    @Test
    public void chopperSplitsIntoOrderedPiecesOfAtMostMaxBytes() {
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        List<byte[]> chunks = new BleByteChopperChunks(20).chopData(data);
        assertEquals(3, chunks.size());
        assertEquals(20, chunks.get(1).length);
        assertArrayEquals(new byte[]{40, 41, 42, 43, 44}, chunks.get(2));
        assertEquals(0, new BleByteChopperChunks(20).chopData(new byte[0]).size());
    }

    @Test
    public void feederRetriesAFailedChunkAndGivesUpAfterElevenTries() {
        BleByteFeederChunks feeder = new BleByteFeederChunks(new BleByteChopperChunks(2), null);
        List<String> log = new ArrayList<>();
        int[] refusals = {2};
        feeder.sendData(new byte[]{1, 2, 3}, bytes -> {
            if (refusals[0]-- > 0) return false;
            log.add("sent" + bytes.length);
            return true;
        }, () -> log.add("ok"), () -> log.add("failed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("sent2", "sent1", "ok"), log);

        log.clear();
        int[] tries = {0};
        feeder.sendData(new byte[]{1}, bytes -> ++tries[0] < 0, () -> log.add("ok"), () -> log.add("failed"));
        feeder.sendData(new byte[]{2}, bytes -> true, () -> log.add("second"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(11, tries[0]);
        assertEquals(List.of("failed"), log);
    }
}
