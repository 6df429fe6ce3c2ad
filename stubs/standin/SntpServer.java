// Stand-in for the public SNTP time servers, for runs and tests only: answers on UDP 127.0.0.1:123.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Answers each 48-byte client request with this machine's clock plus offsetMillis, as receive and
 * transmit times in NTP format, so a calibrated client sees that offset.
 */
public class SntpServer {

    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    public volatile long offsetMillis;
    public volatile int answered;
    private final DatagramSocket socket;

    public SntpServer(long offsetMillis) throws SocketException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(123, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                byte[] reply = new byte[48];
                reply[0] = 0x24; // no leap warning, version 4, server mode
                reply[1] = 1;
                System.arraycopy(buf, 40, reply, 24, 8); // originate time = the client's transmit time
                long now = System.currentTimeMillis() + offsetMillis;
                writeTime(reply, 32, now);
                writeTime(reply, 40, now);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                answered++;
                System.out.println("[SntpServer] answered with offset " + offsetMillis + " ms");
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void writeTime(byte[] buf, int at, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (seconds >> (24 - 8 * i));
            buf[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    public void stop() {
        socket.close();
    }
}
