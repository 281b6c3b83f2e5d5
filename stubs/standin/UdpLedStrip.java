// Stand-in: the LED strip's controller on WiFi, a device that can't be had here. A small UDP peer on
// 127.0.0.1 that announces itself with "Ada_" to the app's port 8888 from its frame port + 1 and
// prints each frame it receives on its frame port.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class UdpLedStrip {
    public final DatagramSocket frameSocket;
    public final DatagramSocket announceSocket;
    public volatile byte[] lastFrame;
    public volatile int frameCount;
    public volatile boolean quiet;

    public UdpLedStrip(int framePort) throws SocketException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        frameSocket = new DatagramSocket(framePort, loopback);
        announceSocket = new DatagramSocket(framePort + 1, loopback);
    }

    public void start() {
        Thread announcer = new Thread(() -> {
            byte[] hello = "Ada_".getBytes(StandardCharsets.US_ASCII);
            while (!announceSocket.isClosed()) {
                try {
                    announceSocket.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), 8888));
                    Thread.sleep(1000);
                } catch (Exception e) {
                    return;
                }
            }
        }, "strip-announcer");
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[6 + 3 * 65536];
            while (!frameSocket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    frameSocket.receive(packet);
                    byte[] frame = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, frame, 0, frame.length);
                    lastFrame = frame;
                    frameCount++;
                    if (!quiet) {
                        System.out.println("strip: " + describe(frame));
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }, "strip-receiver");
        announcer.setDaemon(true);
        receiver.setDaemon(true);
        announcer.start();
        receiver.start();
    }

    public void stop() {
        announceSocket.close();
        frameSocket.close();
    }

    /** The LED count from the header, whether its checksum holds, and the first LEDs' colours. */
    public static String describe(byte[] frame) {
        if (frame.length < 6 || frame[0] != 'A' || frame[1] != 'd' || frame[2] != 'a') {
            return "not an Ada frame (" + frame.length + " bytes)";
        }
        int count = ((frame[3] & 0xff) << 8 | (frame[4] & 0xff)) + 1;
        boolean checksum = (byte) (frame[3] ^ frame[4] ^ 0x55) == frame[5];
        int lit = 0;
        for (int i = 6; i + 2 < frame.length; i += 3) {
            lit += frame[i] != 0 || frame[i + 1] != 0 || frame[i + 2] != 0 ? 1 : 0;
        }
        StringBuilder text = new StringBuilder(count + " LEDs, checksum " + (checksum ? "ok" : "WRONG")
                + ", " + (frame.length - 6) / 3 + " colours, " + lit + " lit, first:");
        for (int led = 0; led < 4 && 6 + 3 * led + 2 < frame.length; led++) {
            text.append(String.format(" #%02x%02x%02x", frame[6 + 3 * led], frame[7 + 3 * led], frame[8 + 3 * led]));
        }
        return text.toString();
    }
}
