/*
 * Sends a whole payload through a caller-supplied device callback and reports success or failure
 * through optional completion callbacks. The protected helpers let subclasses schedule work. With
 * no Looper, runOnThread runs the work inline and runDelayed posts it to the main looper.
 * Otherwise both post to a Handler on the given Looper.
 */
package ai.unloc.unloc.bluetooth.byteFeeder;

import android.os.Handler;
import android.os.Looper;

public class BleByteFeeder {
  private final Looper threadOrNull;

  public BleByteFeeder(Looper threadOrNull) {
    this.threadOrNull = threadOrNull;
  }

  protected void runDelayed(int delayMs, Runnable runnable) {
    if (this.threadOrNull == null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          runnable.run();
        }
      }, delayMs);
    } else {
      Handler handler = new Handler(this.threadOrNull);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          runnable.run();
        }
      }, delayMs);
    }
  }

  protected void runOnThread(Runnable runnable) {
    if (this.threadOrNull == null) {
      runnable.run();
    } else {
      Handler handler = new Handler(this.threadOrNull);
      handler.post(new Runnable() {
        @Override
        public void run() {
          runnable.run();
        }
      });
    }
  }

  public interface DataCallback {
    boolean sendDataToDevice(byte[] bytes);
  }

  /**
   * The device callback's boolean result picks which completion callback runs. A null completion
   * callback is skipped.
   */
  public void sendData(byte[] data, DataCallback onDataCallback, Runnable onSuccessCallback, Runnable onFailureCallback) {
    runOnThread(() -> {
      boolean success = onDataCallback.sendDataToDevice(data);
      if (success) {
        if (onSuccessCallback != null) {
          onSuccessCallback.run();
        }
      } else {
        if (onFailureCallback != null) {
          onFailureCallback.run();
        }
      }
    });
  }

}
