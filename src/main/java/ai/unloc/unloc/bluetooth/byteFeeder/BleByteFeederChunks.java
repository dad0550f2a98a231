/*
 * Queues payloads, chops each into chunks, and feeds the chunks one at a time to a device
 * callback, retrying a failed chunk after short delays. sendData enqueues under queueMutex and
 * starts procQueue only when no message is in flight. procQueue takes the head message and
 * sendNextChunk walks its chunks, then procQueue runs again after a success. A message that still
 * fails after its retries runs its failure callback and drops every queued message.
 */
package ai.unloc.unloc.bluetooth.byteFeeder;

import ai.unloc.unloc.bluetooth.byteChopper.BleByteChopper;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BleByteFeederChunks extends BleByteFeeder {
  private static final String TAG = "BleByteFeederChunks";

  private boolean verbose = true;

  private final BleByteChopper chopper;
  private List<ChoppedMessage> queue = new ArrayList<>();
  private Object queueMutex = new Object();
  /**
   * True from the first enqueue until procQueue finds the queue empty or a message fails. This
   * keeps two messages from being sent at once.
   */
  private boolean queueIsProcessing = false;

  public BleByteFeederChunks(BleByteChopper chopper, Looper threadOrNull) {
    super(threadOrNull);
    this.chopper = chopper;
  }

  private class ChoppedMessage {
    public final List<byte[]> chunks;
    public final DataCallback onDataCallback;
    public final Runnable onSuccessCallback;
    public final Runnable onFailureCallback;

    public ChoppedMessage(List<byte[]> chunks, DataCallback onDataCallback, Runnable onSuccessCallback, Runnable onFailureCallback) {
      this.chunks = chunks;
      this.onDataCallback = onDataCallback;
      this.onSuccessCallback = onSuccessCallback;
      this.onFailureCallback = onFailureCallback;
    }
  }

  private void procQueue() {
    ChoppedMessage message = null;
    synchronized (queueMutex) {
      if (queue.isEmpty()) {
        queueIsProcessing = false;
        return;
      }
      // The head is taken under the lock, so a concurrent sendData either sees the message still
      // queued or already removed.
      message = queue.remove(0);
    }
    ChoppedMessage finalMessage = message;
    runOnThread(() -> {
      sendNextChunk(
          finalMessage.chunks,
          finalMessage.onDataCallback,
          () -> {
            if (finalMessage.onSuccessCallback != null)
              finalMessage.onSuccessCallback.run();
            procQueue();
          },
          () -> {
            if (finalMessage.onFailureCallback != null)
              finalMessage.onFailureCallback.run();
            synchronized (queueMutex) {
              // Later messages are discarded without their callbacks running. The flag is reset so
              // the next sendData restarts processing.
              queue.clear();
              queueIsProcessing = false;
            }
          },
          1
      );
    });
  }

  private void sendNextChunk(
      List<byte[]> chunks,
      DataCallback onDataCallback,
      Runnable onSuccessCallback,
      Runnable onFailureCallback,
      int currentRetry
  ) {
    // Precondition: chunks is non-empty and mutable, because the sent head is removed in place.
    byte[] currentChunk = chunks.get(0);
    boolean success = onDataCallback.sendDataToDevice(currentChunk);
    if (success) {
      chunks.remove(0);
      if (chunks.isEmpty()) {
        if (verbose)
          String.format("sendNextChunk - DID %d -> DONE!", currentChunk.length);
        if (onSuccessCallback != null)
          onSuccessCallback.run();
      } else {
        // Each following chunk is posted as a separate step, and its retry counter starts again at
        // 1.
        runOnThread(() -> {
          if (verbose)
            String.format("sendNextChunk - DID %d -> NEXT!", currentChunk.length);
          sendNextChunk(
              chunks,
              onDataCallback,
              onSuccessCallback,
              onFailureCallback,
              1
          );
        });
      }
    } else {
      // The delay is 1 ms after failed attempts 1 and 2 and 50 ms after attempts 3 to 10. A chunk
      // is therefore tried at most 11 times before the failure callback runs.
      if (currentRetry <= 10) {
        if (verbose)
          String.format("sendNextChunk - FAILED! %d -> RETRY %d", currentChunk.length, currentRetry);
        runDelayed(
            currentRetry < 3 ? 1 : 50,
            () -> {
              sendNextChunk(
                  chunks,
                  onDataCallback,
                  onSuccessCallback,
                  onFailureCallback,
                  currentRetry + 1
              );
            }
        );
      } else {
        if (onFailureCallback != null)
          onFailureCallback.run();
      }
    }
  }

  @Override
  public void sendData(byte[] data, DataCallback onDataCallback, Runnable onSuccessCallback, Runnable onFailureCallback) {
    if (verbose)
      String.format("sendData - %d bytes", data.length);
    List<byte[]> chunks = chopper.chopData(data);
    synchronized (queueMutex) {
      queue.add(new ChoppedMessage(chunks, onDataCallback, onSuccessCallback, onFailureCallback));
      // A message already in flight picks this one up through procQueue, so only the caller that
      // finds the flag false starts processing.
      if (queueIsProcessing) {
        return;
      } else {
        queueIsProcessing = true;
      }
    }
    runOnThread(() -> {
      procQueue();
    });
  }

}
