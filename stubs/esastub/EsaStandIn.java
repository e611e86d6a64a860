/*
 * Serves the app's framed TCP protocol on three loopback ports. Each accepted server connection
 * gets its own daemon reader thread. readFrame reads frames that start with "$$", then a
 * little-endian length, then the command at bytes 4–5, the status at bytes 8–9, the data from byte
 * 10, and a checksum in the last two bytes. Handlers run while synchronized on the instance, as
 * does the once-a-second test-data push, so the shared user, device and session maps change one
 * request at a time. A second login of the same user takes over the session, and the earlier
 * connection gets a 53 reply with the replaced status.
 */
package esastub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN, not the real servers: a small working replacement, written from the app's callers, for
 * the two servers and the Wi-Fi device that the app talks to. Server 1 checks logins and
 * registrations and names server 2; server 2 serves the logged-in session (devices, their
 * settings and test data, users); the device takes one set-up frame a connection and prints it.
 * Users and devices live in memory, seeded from seed.txt beside this file. It listens on loopback
 * only.
 *
 * Run alone: java stubs/esastub/EsaStandIn.java [server1Port server2Port devicePort seedFile]
 * (defaults 8000 8001 9300 stubs/esastub/seed.txt); the app then logs in to 127.0.0.1:8000.
 */
public class EsaStandIn implements Closeable {
    static final int ERR_FAIL = 0xFF, ERR_NAME_EXISTS = 0x02, ERR_LOGIN_FAIL = 0x03, ERR_PASSWORD = 0x04,
            ERR_NO_NAME = 0x05, ERR_REPLACED = 0x10, ERR_OFFLINE = 0x11, ERR_NO_RESULT = 0x12;
    static final Charset GBK = Charset.forName("GBK");
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new TreeMap<>();
    final Map<String, Conn> sessions = new HashMap<>();
    final List<Conn> server1Conns = new CopyOnWriteArrayList<>();
    final List<Conn> server2Conns = new CopyOnWriteArrayList<>();
    /** The fields of the last set-up frame the device took, as it printed them. */
    public volatile String deviceReceived;

    private final ServerSocket server1, server2, device;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private int tick;

    public EsaStandIn(int port1, int port2, int devicePort, Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) {
                User u = new User(f[1], md5(f[2]), f[3], Integer.parseInt(f[4]));
                u.name = f[5];
                u.sex = Integer.parseInt(f[6]);
                u.phone = f[7];
                u.address = f[8];
                u.remark = f[9];
                users.put(u.login, u);
            } else if (f[0].equals("device")) {
                Device d = new Device(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                d.centreFreq = Integer.parseInt(f[5]);
                devices.put(d.name, d);
            }
        }
        server1 = new ServerSocket(port1, 50, LOOPBACK);
        server2 = new ServerSocket(port2, 50, LOOPBACK);
        device = new ServerSocket(devicePort, 50, LOOPBACK);
        accept(server1, false);
        accept(server2, true);
        Thread deviceThread = new Thread(this::deviceLoop, "device");
        deviceThread.setDaemon(true);
        deviceThread.start();
        ticker.scheduleAtFixedRate(this::sendTestData, 1, 1, TimeUnit.SECONDS);
    }

    public int server1Port() {
        return server1.getLocalPort();
    }

    public int server2Port() {
        return server2.getLocalPort();
    }

    public int devicePort() {
        return device.getLocalPort();
    }

    /** Closes every server 1 connection, as a server that hangs up after its answer would. */
    public void dropServer1Connections() {
        for (Conn c : server1Conns) {
            c.close();
        }
    }

    /** Drops every server 2 connection, as a restarted server would; the ports stay open. */
    public void dropServer2Connections() {
        for (Conn c : server2Conns) {
            c.close();
        }
    }

    @Override
    public void close() {
        ticker.shutdownNow();
        dropServer2Connections();
        for (ServerSocket s : new ServerSocket[]{server1, server2, device}) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void accept(ServerSocket server, boolean second) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    (second ? server2Conns : server1Conns).add(c);
                    Thread reader = new Thread(() -> serve(c, second));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, second ? "server2" : "server1");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Conn c, boolean second) {
        try (DataInputStream in = new DataInputStream(c.socket.getInputStream())) {
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                int cmd = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
                Req req = new Req(frame);
                synchronized (this) {
                    if (second) {
                        handle2(c, cmd, req);
                    } else {
                        handle1(c, cmd, req);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            c.close();
            (second ? server2Conns : server1Conns).remove(c);
            synchronized (this) {
                if (c.user != null && sessions.get(c.user.login) == c) {
                    sessions.remove(c.user.login);
                }
            }
        }
    }

    /** One frame with a good checksum, or null at the end of the stream; bad frames are skipped. */
    public static byte[] readFrame(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (b != '$' || in.read() != '$') {
                continue;
            }
            int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            byte[] frame = new byte[len + 4];
            frame[0] = frame[1] = '$';
            frame[2] = (byte) len;
            frame[3] = (byte) (len >> 8);
            in.readFully(frame, 4, len);
            int sent = (frame[len + 2] & 0xFF) | (frame[len + 3] & 0xFF) << 8;
            if (len >= 8 && sent == checksum(frame, 2, len)) {
                return frame;
            }
        }
    }

    /** Internet checksum (RFC 1071) over little-endian words; an odd last byte is a low byte. */
    static int checksum(byte[] b, int from, int len) {
        int sum = 0;
        for (int i = 0; i < len; i += 2) {
            sum += (b[from + i] & 0xFF) | (i + 1 < len ? (b[from + i + 1] & 0xFF) << 8 : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return ~sum & 0xFFFF;
    }

    static byte[] frame(int cmd, int status, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(data.length + 12).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) '$').put((byte) '$').putShort((short) (data.length + 8)).putShort((short) cmd)
                .putShort((short) 0).putShort((short) status).put(data);
        b.putShort((short) checksum(b.array(), 2, data.length + 8));
        return b.array();
    }

    private void handle1(Conn c, int cmd, Req req) {
        if (cmd == 50) {
            User u = users.get(req.str(32));
            int status = checkLogin(u, req.str(32));
            c.reply(cmd, status, status != 0 ? null : new Out().str("127.0.0.1", 16).i32(server2Port()));
        } else if (cmd == 0x30) {
            c.reply(cmd, addUser(req), null);
        } else {
            c.reply(cmd, ERR_FAIL, null);
        }
    }

    private int checkLogin(User u, String md5) {
        if (u == null) {
            return ERR_NO_NAME;
        }
        return u.md5.equals(md5) ? 0 : ERR_PASSWORD;
    }

    /** The add-user layout: login 32, MD5 32, group 32, priority, name 32, sex, phone 20, address 128, remark. */
    private int addUser(Req req) {
        String login = req.str(32);
        if (users.containsKey(login)) {
            return ERR_NAME_EXISTS;
        }
        User u = new User(login, req.str(32), req.str(32), req.i32());
        readDetails(u, req);
        u.remark = req.rest();
        users.put(login, u);
        return 0;
    }

    private static void readDetails(User u, Req req) {
        u.name = req.str(32);
        u.sex = req.u8();
        u.phone = req.str(20);
        u.address = req.str(128);
    }

    private void handle2(Conn c, int cmd, Req req) {
        if (cmd == 53) {
            User u = users.get(req.str(32));
            int status = checkLogin(u, req.str(32));
            if (status == 0) {
                Conn old = sessions.put(u.login, c);
                if (old != null && old != c) {
                    old.user = null;
                    old.reply(53, ERR_REPLACED, null);
                }
                c.user = u;
                c.reply(cmd, 0, new Out().str(u.group, 32).i32(u.priority));
            } else {
                c.reply(cmd, status, null);
            }
            return;
        }
        if (cmd == 0x90) {
            c.reply(cmd, 0, null);
            return;
        }
        User me = c.user;
        if (me == null) {
            c.reply(cmd, ERR_LOGIN_FAIL, null);
            return;
        }
        switch (cmd) {
            case 20: {
                Out out = new Out();
                for (Device d : devices.values()) {
                    if (d.online && d.group.equals(me.group)) {
                        out.str(d.name, 16);
                    }
                }
                c.reply(cmd, out.size() == 0 ? ERR_NO_RESULT : 0, out);
                break;
            }
            case 18:
            case 19:
            case 22:
            case 23:
            case 33:
                handleDevice(c, cmd, req, me);
                break;
            case 99: {
                Out out = new Out();
                for (User u : users.values()) {
                    if (u != me && u.group.equals(me.group)) {
                        out.str(u.login, 32).i32(u.priority);
                    }
                }
                c.reply(cmd, 0, out);
                break;
            }
            case 100: {
                User u = users.get(req.str(32));
                c.reply(cmd, u == null ? ERR_NO_NAME : 0, u == null ? null : new Out().str(u.login, 32)
                        .str(u.group, 32).i32(u.priority).str(u.name, 32).u8(u.sex).str(u.phone, 20)
                        .str(u.address, 128).str(u.remark, u.remark.getBytes(GBK).length));
                break;
            }
            case 96:
                c.reply(cmd, addUser(req), null);
                break;
            case 97: {
                User u = users.get(req.str(32));
                if (u != null) {
                    u.group = req.str(32);
                    u.priority = req.i32();
                    readDetails(u, req);
                    u.remark = req.rest();
                }
                c.reply(cmd, u == null ? ERR_NO_NAME : 0, null);
                break;
            }
            case 49:
                me.group = req.str(32);
                readDetails(me, req);
                c.reply(cmd, 0, null);
                break;
            case 51: {
                boolean right = me.md5.equals(req.str(32));
                if (right) {
                    me.md5 = req.str(32);
                }
                c.reply(cmd, right ? 0 : ERR_PASSWORD, null);
                break;
            }
            case 52: {
                User u = users.get(req.str(32));
                if (u != null) {
                    u.md5 = req.str(32);
                }
                c.reply(cmd, u == null ? ERR_NO_NAME : 0, null);
                break;
            }
            case 98: {
                User u = users.remove(req.str(32));
                c.reply(cmd, u == null ? ERR_NO_NAME : 0, null);
                break;
            }
            default:
                c.reply(cmd, ERR_FAIL, null);
        }
    }

    private void handleDevice(Conn c, int cmd, Req req, User me) {
        Device d = devices.get(req.str(16));
        if (d == null || !d.online || !d.group.equals(me.group)) {
            c.reply(cmd, ERR_OFFLINE, null);
            return;
        }
        Out name = new Out().str(d.name, 16);
        switch (cmd) {
            case 18:
                c.reply(cmd, 0, d.settings());
                return;
            case 19:
                if (req.length() != d.configLength()) {
                    c.reply(cmd, ERR_FAIL, null);
                    return;
                }
                d.configure(req);
                break;
            case 22:
                d.netOn = 0;
                break;
            case 23:
                if (req.u8() == 1) {
                    c.streaming.add(d.name);
                } else {
                    c.streaming.remove(d.name);
                }
                break;
            default:
                d.online = false;
        }
        c.reply(cmd, 0, name);
    }

    /** About once a second: a 21 frame of test data for each device a connection switched on. */
    private synchronized void sendTestData() {
        tick++;
        for (Conn c : server2Conns) {
            for (String name : c.streaming) {
                Device d = devices.get(name);
                if (d == null || !d.online) {
                    continue;
                }
                Out out = new Out().str(d.name, 16);
                for (int i = 0; i < (d.dataLength - 20) / 4; i++) {
                    out.i32(d.centreFreq / 100 + tick * (i + 1));
                }
                out.u8(tick % 10).u8(20 + tick % 5).u8(tick % 3).u8(tick % 4 == 0 ? 1 : 0);
                c.reply(21, 0, out);
            }
        }
    }

    private void deviceLoop() {
        while (!device.isClosed()) {
            try (Socket s = device.accept()) {
                byte[] frame = readFrame(s.getInputStream());
                int cmd = frame == null ? -1 : (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
                if (cmd != 0x8010) {
                    continue;
                }
                Req req = new Req(frame);
                String ip = req.str(16);
                int port = req.i32();
                String login = req.str(32);
                String password = req.str(32);
                byte[] ssid = req.bytes(32);
                String text = "server=" + ip + ":" + port + " login=" + login + " password=" + password
                        + " ssid=" + new String(ssid, StandardCharsets.UTF_8).trim() + " wifiPassword=" + req.str(32);
                System.out.println("device got " + text);
                deviceReceived = text;
            } catch (IOException e) {
                if (!device.isClosed()) {
                    System.out.println("device: " + e);
                }
            }
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static class User {
        final String login;
        String md5, group, name = "", phone = "", address = "", remark = "";
        int priority, sex;

        User(String login, String md5, String group, int priority) {
            this.login = login;
            this.md5 = md5;
            this.group = group;
            this.priority = priority;
        }
    }

    static class Device {
        final String name, group;
        final int version, dataLength;
        boolean online = true;
        int sensorMode = 1, snrMode = 2, workMode = 1, sendOn = 1, autoStudy, row = 3, col = 4, netOn;
        int cutOff = 5, offset50 = 7, autoOffset = 12, wirelessSync = 1, master = 1, sendParam = 2;
        int extraNoise = 30, centreFreq, signalRange = 9, interference = 1, focus = 6;

        Device(String name, String group, int version, int dataLength) {
            this.name = name;
            this.group = group;
            this.version = version;
            this.dataLength = dataLength;
        }

        /** How much of the 19 layout this software version takes. */
        int configLength() {
            return version >= 741 ? 72 : version >= 739 ? 64 : version >= 737 ? 32 : 27;
        }

        void configure(Req req) {
            int[] b = new int[7];
            for (int i = 0; i < b.length; i++) {
                b[i] = req.u8();
            }
            sensorMode = b[0];
            snrMode = b[1];
            workMode = b[2];
            sendOn = b[3];
            autoStudy = b[4];
            row = b[5];
            col = b[6];
            cutOff = req.i16();
            offset50 = req.i16();
            if (req.length() >= 32) {
                sendParam = req.u8();
                extraNoise = req.i32();
            }
            if (req.length() >= 64) {
                centreFreq = req.i32();
                req.bytes(24);
                signalRange = req.i32();
            }
            if (req.length() >= 72) {
                interference = req.i32();
                focus = req.i32();
            }
            netOn = 1;
        }

        Out settings() {
            return new Out().str(name, 16).u8(sensorMode).u8(snrMode).u8(workMode).u8(sendOn).u8(autoStudy)
                    .u8(row).u8(col).u8(netOn).raw(new byte[12]).i32(version).i16(cutOff).i16(offset50)
                    .i32(autoOffset).u8(wirelessSync).u8(master).u8(sendParam).i32(extraNoise).i32(centreFreq)
                    .raw(new byte[24]).i32(signalRange).i32(interference).i32(focus);
        }
    }

    /** The data of a request frame, read in order. */
    static class Req {
        private final ByteBuffer b;

        Req(byte[] frame) {
            b = ByteBuffer.wrap(frame, 10, frame.length - 12).slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        int length() {
            return b.limit();
        }

        byte[] bytes(int n) {
            byte[] out = new byte[Math.min(n, b.remaining())];
            b.get(out);
            return out;
        }

        String str(int n) {
            return new String(bytes(n), GBK).trim();
        }

        String rest() {
            return str(b.remaining());
        }

        int i32() {
            return b.getInt();
        }

        int i16() {
            return b.getShort();
        }

        int u8() {
            return b.get() & 0xFF;
        }
    }

    /** The data of a reply frame, written in order; strings are zero-padded GBK fields. */
    static class Out {
        private final ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

        Out str(String s, int n) {
            byte[] text = s.getBytes(GBK);
            b.put(text, 0, Math.min(n, text.length)).position(b.position() + Math.max(0, n - text.length));
            return this;
        }

        Out raw(byte[] data) {
            b.put(data);
            return this;
        }

        Out i32(int v) {
            b.putInt(v);
            return this;
        }

        Out i16(int v) {
            b.putShort((short) v);
            return this;
        }

        Out u8(int v) {
            b.put((byte) v);
            return this;
        }

        int size() {
            return b.position();
        }

        byte[] toBytes() {
            byte[] out = new byte[b.position()];
            System.arraycopy(b.array(), 0, out, 0, out.length);
            return out;
        }
    }

    static class Conn {
        final Socket socket;
        final Set<String> streaming = ConcurrentHashMap.newKeySet();
        User user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
        }

        /** Each frame is written whole, so frames of different threads don't interleave. */
        synchronized void reply(int cmd, int status, Out data) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame(cmd, status, data == null ? new byte[0] : data.toBytes()));
                out.flush();
            } catch (IOException ignored) {
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port1 = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        int port2 = args.length > 1 ? Integer.parseInt(args[1]) : 8001;
        int devicePort = args.length > 2 ? Integer.parseInt(args[2]) : 9300;
        Path seed = Paths.get(args.length > 3 ? args[3] : "stubs/esastub/seed.txt");
        EsaStandIn standIn = new EsaStandIn(port1, port2, devicePort, seed);
        System.out.println("stand-in: server 1 on 127.0.0.1:" + standIn.server1Port() + ", server 2 on "
                + standIn.server2Port() + ", device on " + standIn.devicePort());
        Thread.currentThread().join();
    }
}
