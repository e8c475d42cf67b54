/*
 * Stand-in for the laser speed camera (a device, not rebuilt here). It speaks the camera's side of
 * the UDP protocol as the app's code reads and writes it, from its own network namespace (see
 * stubs/netns.sh), and computes everything it sends from its arguments. Run it with
 *   ip netns exec trucam java stubs/camera/CameraStandIn.java key=value ...
 * Keys (defaults in brackets): app [10.77.0.1], port [32000], model [TC2], serial [1],
 * login [Laser], interval (ms between ID packets) [1000], rq (ms between keep-alive requests)
 * [3000], picture (JPEG file, for live frames and the measurement), and the measurement, sent once
 * logged in when speed is given: speed (a leading '-' for departing), distance, speedUnit [K],
 * distanceUnit [M], operator, operatorId, location, locationId, lat, lon [0], time (UTC,
 * 2026-12-17T10:20:30Z), limit [0], alignment (UTC time), drop (a packet index left unsent).
 * Each packet it receives is printed as one line, non-printable bytes as \xNN.
 */

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class CameraStandIn {
    static final int PACKET_PAYLOAD = 60000;
    static final int HEADER_SIZE = 1024;

    final Map<String, String> args = new HashMap<>();
    DatagramSocket socket;
    InetAddress app;
    int port;
    byte frameCode;

    public static void main(String[] argv) throws IOException {
        CameraStandIn camera = new CameraStandIn();
        for (String arg : argv) {
            int eq = arg.indexOf('=');
            camera.args.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        camera.run();
    }

    String arg(String key, String fallback) {
        return args.getOrDefault(key, fallback);
    }

    void run() throws IOException {
        app = InetAddress.getByName(arg("app", "10.77.0.1"));
        port = Integer.parseInt(arg("port", "32000"));
        long interval = Long.parseLong(arg("interval", "1000"));
        long rqInterval = Long.parseLong(arg("rq", "3000"));
        String login = arg("login", "Laser");
        String serial = arg("serial", "1");
        byte[] picture = args.containsKey("picture") ? Files.readAllBytes(Paths.get(args.get("picture"))) : null;

        socket = new DatagramSocket(port);
        socket.setSoTimeout(50);
        System.out.println("ready");
        System.out.flush();

        boolean loggedIn = false;
        boolean live = false;
        boolean measurementSent = false;
        long nextId = 0, nextRq = 0, nextLive = 0, measureAt = 0;
        byte[] buffer = new byte[2048];
        while (true) {
            long now = System.currentTimeMillis();
            if (!loggedIn && now >= nextId) {
                send(">>>ID," + arg("model", "TC2") + "," + serial + "," + login + "\r\n");
                nextId = now + interval;
            }
            if (loggedIn && now >= nextRq) {
                send(">>>~@RQ\r\n");
                nextRq = now + rqInterval;
            }
            if (live && picture != null && now >= nextLive) {
                sendFrame(liveFrame(picture), -1);
                nextLive = now + 1000;
            }
            if (loggedIn && !measurementSent && args.containsKey("speed") && now >= measureAt) {
                byte[] header = header();
                byte[] frame = new byte[header.length + (picture == null ? 0 : picture.length)];
                System.arraycopy(header, 0, frame, 0, header.length);
                if (picture != null) {
                    System.arraycopy(picture, 0, frame, header.length, picture.length);
                }
                sendFrame(frame, Integer.parseInt(arg("drop", "-1")));
                measurementSent = true;
            }

            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            String text = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
            System.out.println(printable(text));
            System.out.flush();
            if (text.startsWith(">>>~@ZZ,")) {
                String[] fields = text.trim().split(",");
                if (fields.length > 2 && fields[1].equals(login) && fields[2].equals(serial)) {
                    loggedIn = true;
                    live = text.trim().endsWith(",A");
                    nextRq = System.currentTimeMillis() + rqInterval;
                    measureAt = System.currentTimeMillis() + 1000;
                    send(">>>~@ZZ\r\n");
                }
            } else if (text.startsWith(">>>~@CO")) {
                if (text.startsWith(">>>~@CO,A")) {
                    live = true;
                } else if (text.startsWith(">>>~@CO,P")) {
                    live = false;
                }
                send(">>>~@CM\r\n");
            } else if (text.startsWith(">>>~@ZQ")) {
                loggedIn = false;
                live = false;
            }
        }
    }

    void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    void send(byte[] bytes) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, app, port));
    }

    /** Sends a frame in "#L" packets of at most 60000 bytes, leaving out the packet "drop". */
    void sendFrame(byte[] frame, int drop) throws IOException {
        frameCode = (byte) (frameCode % 100 + 1);
        int count = (frame.length + PACKET_PAYLOAD - 1) / PACKET_PAYLOAD;
        for (int index = 0; index < count; index++) {
            if (index == drop) {
                continue;
            }
            int length = Math.min(PACKET_PAYLOAD, frame.length - index * PACKET_PAYLOAD);
            byte[] packet = new byte[8 + length];
            packet[0] = '>';
            packet[1] = '>';
            packet[2] = '>';
            packet[3] = '#';
            packet[4] = 'L';
            packet[5] = frameCode;
            packet[6] = (byte) index;
            packet[7] = (byte) count;
            System.arraycopy(frame, index * PACKET_PAYLOAD, packet, 8, length);
            send(packet);
        }
    }

    /** The picture with a comment segment after its start marker that puts 5 (live) at byte 27. */
    static byte[] liveFrame(byte[] jpeg) {
        int commentLength = 2 + 26;
        byte[] frame = new byte[jpeg.length + 2 + commentLength];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xD8;
        frame[2] = (byte) 0xFF;
        frame[3] = (byte) 0xFE;
        frame[4] = 0;
        frame[5] = (byte) commentLength;
        frame[27] = 5;
        System.arraycopy(jpeg, 2, frame, 4 + commentLength, jpeg.length - 2);
        return frame;
    }

    /** The data frame's 1024-byte header, little-endian, from the measurement's arguments. */
    byte[] header() {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put(27, (byte) 'D');
        header.put(28, (byte) arg("speedUnit", "K").charAt(0));
        header.put(29, (byte) arg("distanceUnit", "M").charAt(0));
        text(header, 30, 8, arg("speed", ""));
        text(header, 38, 8, arg("distance", ""));
        long epoch = args.containsKey("time") ? Instant.parse(args.get("time")).getEpochSecond() : 0;
        header.putInt(92, (int) (epoch - epoch % 86400));
        header.putInt(96, (int) (epoch % 86400));
        coordinate(header, 104, arg("lat", "0"));
        coordinate(header, 112, arg("lon", "0"));
        header.putInt(152, Integer.parseInt(arg("serial", "1")));
        text(header, 176, 80, arg("operator", ""));
        text(header, 256, 32, arg("operatorId", ""));
        text(header, 288, 120, arg("location", ""));
        text(header, 408, 32, arg("locationId", ""));
        header.putInt(536, args.containsKey("alignment") ? (int) Instant.parse(args.get("alignment")).getEpochSecond() : 0);
        header.putInt(544, Integer.parseInt(arg("limit", "0")));
        return header.array();
    }

    static void text(ByteBuffer header, int offset, int size, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < Math.min(size, bytes.length); i++) {
            header.put(offset + i, bytes[i]);
        }
    }

    /**
     * A coordinate as an int and a short whose decimal texts, joined, give the millionths of a
     * degree: 45.123456 is 4512 and 3456 (the short part takes no leading zero); -45.123456 is
     * -4512 and -3456.
     */
    static void coordinate(ByteBuffer header, int offset, String degrees) {
        long micro = Math.round(Math.abs(Double.parseDouble(degrees)) * 1e6);
        String digits = Long.toString(micro);
        int split = Math.max(0, digits.length() - 4);
        while (split < digits.length() - 1 && digits.charAt(split) == '0') {
            split++;
        }
        int whole = split == 0 ? 0 : Integer.parseInt(digits.substring(0, split));
        int sign = degrees.startsWith("-") ? -1 : 1;
        header.putInt(offset, sign * whole);
        header.putShort(offset + 4, (short) (sign * Short.parseShort(digits.substring(split))));
    }

    static String printable(String text) {
        StringBuilder line = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= 0x20 && c < 0x7F && c != '\\') {
                line.append(c);
            } else {
                line.append(String.format("\\x%02X", (int) c));
            }
        }
        return line.toString();
    }
}
