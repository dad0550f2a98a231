/*
 * Lets app code drive the NFC reader as if the reader were a tag, by carrying commands inside
 * response APDUs. After the AID is selected, a reverse-connection command with empty data creates
 * a ReverseConnection and hands it to the callback. App code on another thread then calls connect
 * and transceive, which sends its command as a response and blocks until the reader's next
 * reverse-connection command delivers the answer. connectionCount acts as a version shared by the
 * tag and its connection, so frames from a connection created before a later select or
 * deactivation fail instead of reaching the new session.
 */
package net.dalsalix.nfc.ce;

import java.io.IOException;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.DisconnectableIsoDepConnection;
import net.dalsalix.nfc.TapkeyApduContstants;

public class TapkeyReverseConnectionTag extends SelectableTag {
  private int connectionCount = 0;
  private final ConnectionCallback connectionCallback;
  private ReverseConnection currentConnection;

  public interface ConnectionCallback {
    void onNewConnection(DisconnectableIsoDepConnection connection);
  }
  
  public TapkeyReverseConnectionTag(byte[] aid, ConnectionCallback connectionCallback) {
    super(aid);
    this.connectionCallback = connectionCallback;
  }


  @Override
  protected void onAppSelected(APDU apdu) {
    super.onAppSelected(apdu);

    connectionCount++;
  }

  @Override
  protected boolean processAppCommand(APDU apdu, final ResponseConsumer responseConsumer) {
    if (apdu.getCla() != TapkeyApduContstants.CLA || apdu.getIns() != TapkeyApduContstants.ReverseConnection_INS) {
      return false;
    }
    
    // While a connection exists, the command's data is the reader's answer to the pending
    // transceive.
    if (currentConnection != null) {
      currentConnection.processCommandApdu(apdu.getData());
      return true;
    }
    
    // The empty command opens the connection and is left unanswered here, because
    // processCommandApdu returns null; the first transceive supplies its response.
    if (apdu.getData() == null || apdu.getData().length == 0) {
      currentConnection = new ReverseConnection(connectionCount, new ReverseConnection.VersionedResponseConsumer() {
        private void sendFrame(int version, byte[] data) throws IOException {
          // Example: the connection is created at count 3 and the tag is then deactivated (count
          // 4), so any later send throws Tag lost. instead of writing into the new session.
          if (connectionCount != version) {
            throw new IOException("Tag lost.");
          }

          responseConsumer.sendResponseApdu(data);
        }
        
        @Override
        public void forceDisconnection(int version) throws IOException {
          sendFrame(version, TapkeyApduContstants.Response_UnreverseConnection);
        }

        @Override
        public void sendResponseApdu(int version, byte[] data) throws IOException {
          byte[] statusBytes = ISO7816Constants.SW_NO_ERROR;

          // Appends status word 9000, so the reader sees a successful response whose body is the
          // command meant for it.
          byte[] apdu = new byte[data.length + statusBytes.length];
          System.arraycopy(data, 0, apdu, 0, data.length);
          System.arraycopy(statusBytes, 0, apdu, data.length, statusBytes.length);

          sendFrame(version, apdu);
        }
      });

      ConnectionCallback cb = connectionCallback;
      if (cb != null) {
        cb.onNewConnection(currentConnection);
      }
      
      return true;
    }
    
    return false;
  }

  public DisconnectableIsoDepConnection getIsoDepConnection() {
    return currentConnection;
  }

  @Override
  public void onDeactivated(int reason) {
    super.onDeactivated(reason);

    connectionCount++;

    // Wakes any blocked transceive with Tag lost. and drops the connection, so the next empty
    // command can open a new one.
    if (currentConnection != null) {
      currentConnection.onDeactivated();
      currentConnection = null;
    }
  }
  
  private static class ReverseConnection implements DisconnectableIsoDepConnection {
    /**
     * Lifecycle: connect moves NotConnected to Idle, transceive moves Idle to WaitingForData,
     * reader data moves it to DataAvailable and then back to Idle. Deactivated is terminal, and
     * close returns to NotConnected.
     */
    private enum State {
      NotConnected,
      Idle,
      WaitingForData,
      DataAvailable,
      Deactivated,
    }
    
    public interface VersionedResponseConsumer {
      void sendResponseApdu(int version, byte[] data) throws IOException;
      void forceDisconnection(int version) throws IOException;
    }

    private final int version;
    private final VersionedResponseConsumer responseConsumer;
    private final long mainThreadId;
    private final Object syncObject = new Object();
    private int timeout;
    private State state;
    private byte[] data;

    /**
     * Blocking calls are refused on the creating thread, which is the thread processing command
     * APDUs, because transceive waits for data that processCommandApdu delivers on that
     * command-processing path.
     */
    private void verifyThread() {
      if (Thread.currentThread().getId() == mainThreadId) {
        throw new IllegalStateException("Must not be called on main thread.");
      }
    }

    public ReverseConnection(int version, VersionedResponseConsumer responseConsumer) {
      this.version = version;
      this.responseConsumer = responseConsumer;
      this.state = State.NotConnected;
      this.mainThreadId = Thread.currentThread().getId();
      this.timeout = 5000;
    }
    
    @Override
    public void close() throws IOException {
      synchronized (syncObject) {
        if (state == State.Deactivated) {
          // No close() on deactivation.
          return;
        }
        
        // Drops any answer not yet consumed; setting NotConnected makes a waiting transceive throw
        // Connection closed.
        if (state != State.Idle) {
          data = null;
        }
        
        state = State.NotConnected;
        syncObject.notifyAll();
      }
    }

    @Override
    public void connect() throws IOException {
      verifyThread();

      synchronized (syncObject) {
        if (state == State.Deactivated) {
          throw new IOException("Tag lost.");
        }

        if (state != State.NotConnected) {
          throw new IllegalStateException("Already connected.");
        }

        state = State.Idle;
      }
    }

    @Override
    public String describe() {
      return "reverseCE(" + version + ")";
    }

    @Override
    public void forceDisconnection() throws IOException {
      synchronized (syncObject) {
        if (state == State.Deactivated) {
          return;
        }

        state = State.Deactivated;
        data = null;

        syncObject.notifyAll();
      }

      // Called outside the lock; it sends the Response_UnreverseConnection frame and throws Tag
      // lost. if the version is stale.
      responseConsumer.forceDisconnection(version);
    }

    @Override
    public int getTimeout() {
      return timeout;
    }

    public void onDeactivated() {
      synchronized (syncObject) {
        state = State.Deactivated;
        data = null;
        syncObject.notifyAll();
      }
    }

    public boolean processCommandApdu(byte[] apdu) {
      if (apdu == null) {
        return false;
      }

      synchronized (syncObject) {
        // Data is accepted only while a transceive is waiting and nothing is buffered.
        if (state != State.WaitingForData || data != null) {
          throw new IllegalStateException();
        }

        data = apdu;
        state = State.DataAvailable;

        syncObject.notifyAll();
      }

      return true;
    }

    @Override
    public void setTimeout(int timeout) {
      synchronized (syncObject) {
        this.timeout = timeout;
        syncObject.notifyAll();
      }
    }

    @Override
    public byte[] transceive(byte[] commandApdu) throws IOException {
      verifyThread();
      
      //
      // Send command APDU.
      //
      
      synchronized (syncObject) {
        if (state == State.Deactivated) {
          throw new IOException("Tag lost.");
        }
        
        if (state != State.Idle) {
          throw new IllegalStateException();
        }
        
        state = State.WaitingForData;
      }

      try {
        responseConsumer.sendResponseApdu(version, commandApdu);
      }
      catch (IOException e) {
        // A failed send marks the connection deactivated, so later calls fail at once with Tag
        // lost.
        onDeactivated();
        throw e;
      }
      
      //
      // Wait for response APDU.
      //
      
      synchronized (syncObject) {
        // Waits for the remaining time and recomputes it after each wakeup: with a timeout of
        // 5000, an early wakeup at 1200 ms waits 3800 ms more. The notify in setTimeout makes the
        // loop apply a new timeout, and the loop condition keeps the wait argument positive.
        long startTime = System.currentTimeMillis();
        long timeDelta = 0;
        while (state == State.WaitingForData && timeDelta < timeout) {
          try {
            syncObject.wait(timeout - timeDelta);
          }
          catch (InterruptedException e) {
            throw new IOException("Interrupted.");
          }

          timeDelta = System.currentTimeMillis() - startTime;
        }
        
        // The state after waiting picks the outcome; if WaitingForData is still set, the time ran
        // out.
        switch (state) {
          case DataAvailable:
            byte[] result = data;
            data = null;
            
            state = State.Idle;
            return result;
          case Deactivated:
            throw new IOException("Tag lost.");
          case NotConnected:
            throw new IOException("Connection closed.");
          case WaitingForData:
            throw new IOException("Timeout.");
          default:
            throw new IllegalStateException();
        }
      }
    }
  }
}
