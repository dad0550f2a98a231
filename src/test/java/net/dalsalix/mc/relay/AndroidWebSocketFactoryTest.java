package net.dalsalix.mc.relay;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;

import com.zallevo.mobile.concurrent.CancellationTokens;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebSocketFactoryTest {

    private static void frame(OutputStream out, int opcode, byte[] payload) throws Exception {
        out.write(0x80 | opcode);
        out.write(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Reads one (masked, short) client frame; returns its text. */
    private static String read(DataInputStream in) throws Exception {
        in.readUnsignedByte();
        int length = in.readUnsignedByte() & 0x7f;
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] payload = new byte[length];
        in.readFully(payload);
        for (int i = 0; i < length; i++) payload[i] ^= mask[i % 4];
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** The relay over a real web socket: a data frame, the lock's answer, the result, a normal close. */
    @Test
    public void relayRunsOverARealSocketUntilTheServerClosesWithOk() throws Exception {
        List<String> answers = new ArrayList<>();
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serverThread = new Thread(() -> {
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                String key = null;
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                frame(out, 1, "{\"data\":[1,2]}".getBytes(StandardCharsets.UTF_8));
                answers.add(read(in));
                frame(out, 1, "{\"result\":\"done\"}".getBytes(StandardCharsets.UTF_8));
                frame(out, 8, new byte[]{0x03, (byte) 0xe8, 'o', 'k'});
                read(in);
            } catch (Exception e) {
                answers.add(e.toString());
            }
        });
        serverThread.start();
        try {
            Object result = await(new DataConnectionRelayImpl(new AndroidWebSocketFactory(null)).relayAsync(null,
                    new DataConnectionRelayTest.Lock(false), "ws://127.0.0.1:" + listener.getLocalPort() + "/relay", 5000, null,
                    CancellationTokens.None));
            assertEquals("done", result);
            assertEquals(List.of("{\"data\":[-112,0]}"), answers);
        } finally {
            serverThread.join(5000);
            listener.close();
        }
    }

    private static String readLine(DataInputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) if (c != '\r') line.append((char) c);
        return line.toString();
    }
}
