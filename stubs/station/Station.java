/*
 * Stand-in for the command station the app controls (not part of the app). It serves a data
 * folder over HTTP like the station's web server, takes the app's 13-byte frames on UDP, answers
 * them on every TCP connection from its own state, sends its model time and s88 changes, and
 * announces itself on UDP to the loopback address. Run: java station.Station [folder] [httpPort],
 * then type "s88 <contact> <0|1>" or "quit". Tests: new Station(folder), start(80, 15731, 15730),
 * the getters below, reportS88(...), stop().
 */
package station;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class Station {

    static class Loco { String name; int speed, direction = 1; int[] functions = new int[32]; List<Integer> members = new ArrayList<>(); }
    static class Route { int state; List<int[]> items = new ArrayList<>(); }

    /** Serial number served in /config/prefs.cs2; its digits also give the station uid. */
    public String serial = "4242";
    public InetAddress bindAddress = InetAddress.getLoopbackAddress();
    public InetAddress announceAddress = InetAddress.getLoopbackAddress();
    public long announceMillis = 3000;

    final File dir;
    final Map<Integer, Loco> locos = new LinkedHashMap<>();
    final Map<Integer, Integer> accessories = new LinkedHashMap<>();   // decoder id -> position, last switched last
    final Map<Integer, Integer> articleIds = new HashMap<>();           // article address -> decoder id
    final Map<Integer, Route> routes = new LinkedHashMap<>();
    final Map<Integer, Integer> contacts = new HashMap<>();             // s88 contact -> 0/1
    final Map<String, String> elements = new LinkedHashMap<>();         // gleisbild element id -> "s88:n" or "route:n"
    boolean stopped;
    int hour = 12, minute, factor = 1;
    long modelMillis;

    final List<Socket> clients = new ArrayList<>();
    final List<Thread> threads = new ArrayList<>();
    volatile boolean running;
    HttpServer http;
    DatagramSocket udp;
    ServerSocket tcp;
    int announcePort;

    public Station(File dataDir) throws IOException {
        dir = dataDir;
        Loco loco = null;
        for (String line : lines("lokomotive.cs2")) {
            if (line.startsWith(" .name=")) { loco = new Loco(); loco.name = line.substring(7); }
            else if (line.startsWith(" .uid=0x") && loco != null) locos.put(Integer.parseInt(line.substring(8), 16), loco);
            else if (line.startsWith(" ..lok=0x") && loco != null) loco.members.add(Integer.parseInt(line.substring(9), 16));
        }
        int id = 0;
        Map<Integer, Integer> positions = new LinkedHashMap<>();
        for (String line : lines("magnetartikel.cs2")) {
            if (line.startsWith(" .id=")) { id = Integer.parseInt(line.substring(5)); articleIds.put(id, 0x2fff + id); }
            else if (line.startsWith(" .dectyp=dcc")) articleIds.put(id, 0x37ff + id);
            else if (line.startsWith(" .stellung=")) positions.put(id, Integer.parseInt(line.substring(11)));
        }
        for (Map.Entry<Integer, Integer> e : positions.entrySet()) accessories.put(articleIds.get(e.getKey()), e.getValue());
        Route route = null;
        int[] item = null;
        for (String line : lines("fahrstrassen.cs2")) {
            if (line.startsWith(" .id=")) routes.put(Integer.parseInt(line.substring(5)), route = new Route());
            else if (line.startsWith(" ..magnetartikel=") && route != null) route.items.add(item = new int[] {Integer.parseInt(line.substring(17)), 0});
            else if (line.startsWith(" ..stellung=") && item != null) item[1] = Integer.parseInt(line.substring(12));
        }
        for (String page : lines("gleisbild.cs2")) {
            if (!page.startsWith(" .name=")) continue;
            String elId = "", typ = "";
            for (String line : lines("gleisbilder/" + page.substring(7) + ".cs2")) {
                if (line.startsWith(" .id=")) { elId = line.substring(5); typ = ""; }
                else if (line.startsWith(" .typ=")) typ = line.substring(6);
                else if (line.startsWith(" .artikel=") && typ.startsWith("s88")) elements.put(elId, "s88:" + line.substring(10));
                else if (line.startsWith(" .artikel=") && typ.equals("fahrstrasse")) elements.put(elId, "route:" + line.substring(10));
            }
        }
    }

    List<String> lines(String name) throws IOException {
        File f = new File(dir, name);
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
    }

    // ---- state for tests ----

    public synchronized boolean isStopped() { return stopped; }
    public synchronized int getSpeed(int uid) { return loco(uid).speed; }
    /** 1 forward, 2 backward. */
    public synchronized int getDirection(int uid) { return loco(uid).direction; }
    public synchronized int getFunction(int uid, int n) { return loco(uid).functions[n]; }
    /** Last position of an accessory decoder id (0x2fff + address for mm2, 0x37ff + address for dcc), -1 if never set. */
    public synchronized int getAccessory(int decoderId) { Integer p = accessories.get(decoderId); return p == null ? -1 : p; }
    /** 0 not set, 1 set. */
    public synchronized int getRoute(int id) { return routes.containsKey(id) ? routes.get(id).state : -1; }
    public synchronized int getS88(int contact) { Integer s = contacts.get(contact); return s == null ? 0 : s; }

    Loco loco(int uid) {
        Loco l = locos.get(uid);
        if (l == null) locos.put(uid, l = new Loco());
        return l;
    }

    // ---- frames ----

    /** The station uid, from the serial number's digits. */
    int uid() { return (int) Long.parseLong(serial.replaceAll("\\D", "0")); }

    int hash() {
        int uid = uid(), h = (uid >>> 16) ^ (uid & 0xffff);
        return ((h << 3) & 0xff00) | 0x0300 | (h & 0x7f);
    }

    byte[] frame(int command, int length, int uid, int... data) {
        ByteBuffer b = ByteBuffer.allocate(13).put((byte) 0).put((byte) command).putShort((short) hash()).put((byte) length).putInt(uid);
        for (int d : data) b.put((byte) d);
        return b.array();
    }

    synchronized void broadcast(byte[] frame) {
        for (Socket s : new ArrayList<>(clients)) {
            try {
                s.getOutputStream().write(frame);
            } catch (IOException e) {
                drop(s);
            }
        }
    }

    synchronized void drop(Socket s) {
        clients.remove(s);
        try { s.close(); } catch (IOException e) { }
    }

    /** Takes one frame as the app sends it; answers carry the response bit (command + 1). */
    synchronized void handle(byte[] f) {
        int command = f[1] & 0xff, length = f[4], uid = ByteBuffer.wrap(f, 5, 4).getInt(), sub = f[9] & 0xff;
        if ((command & 1) != 0) return;
        byte[] answer = f.clone();
        answer[1] = (byte) (command + 1);
        answer[2] = (byte) (hash() >> 8);
        answer[3] = (byte) hash();
        boolean locoSet = (command == 0x00 && sub == 3) || (command == 0x08 && length >= 6) || (command == 0x0a && length >= 5 && sub > 0) || (command == 0x0c && length >= 6);
        if (command == 0x00 && (sub == 0 || sub == 1)) stopped = sub == 0;
        else if (command == 0x00 && sub == 3) loco(uid).speed = 0;
        else if (command == 0x08 && length >= 6) loco(uid).speed = Math.min(1000, ((f[9] & 0xff) << 8) | (f[10] & 0xff));
        else if (command == 0x08) { answer[4] = 6; answer[9] = (byte) (loco(uid).speed >> 8); answer[10] = (byte) loco(uid).speed; }
        else if (command == 0x0a && length >= 5 && sub > 0) { loco(uid).direction = sub == 3 ? 3 - loco(uid).direction : sub; loco(uid).speed = 0; }
        else if (command == 0x0a) { answer[4] = 5; answer[9] = (byte) loco(uid).direction; }
        else if (command == 0x0c && length >= 6) loco(uid).functions[sub & 31] = f[10] & 0xff;
        else if (command == 0x0c) { answer[4] = 6; answer[10] = (byte) loco(uid).functions[sub & 31]; }
        else if (command == 0x16) { accessories.remove(uid); accessories.put(uid, sub); }
        else if (command == 0x40) { broadcast(answer); sendConfig(new String(f, 5, 8, StandardCharsets.ISO_8859_1).trim()); return; }
        else if (command == 0x60 && routes.containsKey(uid)) { setRoute(uid); answer[9] = (byte) routes.get(uid).state; }
        else return;
        broadcast(answer);
        if (command == 0x16) checkRoutes();
        // A multi-unit passes what it is told on to its member locos, each of which answers too.
        if (locoSet) for (int m : loco(uid).members) { byte[] g = f.clone(); ByteBuffer.wrap(g, 5, 4).putInt(m); handle(g); }
    }

    void setRoute(int id) {
        for (int[] item : routes.get(id).items) {
            Integer uid = articleIds.get(item[0]);
            if (uid == null) continue;
            accessories.remove(uid);
            accessories.put(uid, item[1]);
            broadcast(frame(0x17, 6, uid, item[1], 1));
        }
        routes.get(id).state = 1;
        checkRoutes();
    }

    /** A set route whose accessories no longer stand as it wants is no longer set. */
    void checkRoutes() {
        for (Map.Entry<Integer, Route> e : routes.entrySet()) {
            if (e.getValue().state == 0) continue;
            for (int[] item : e.getValue().items) {
                Integer uid = articleIds.get(item[0]);
                if (uid != null && getAccessory(uid) != item[1]) {
                    e.getValue().state = 0;
                    broadcast(frame(0x61, 6, e.getKey(), 0, 0));
                    break;
                }
            }
        }
    }

    /** The config-data stream: a length frame, then 8-byte frames of 4-byte text length + zlib data. */
    void sendConfig(String name) {
        StringBuilder t = new StringBuilder();
        if (name.startsWith("mag")) {
            t.append("[magnetartikel]\n");
            for (Map.Entry<Integer, Integer> e : accessories.entrySet())
                t.append("artikel\n .id=").append(e.getKey() - (e.getKey() > 0x37ff ? 0x37ff : 0x2fff)).append("\n .stellung=").append(e.getValue()).append('\n');
        } else if (name.startsWith("lok")) {
            t.append("[lokomotive]\n");
            for (Loco l : locos.values())
                if (l.name != null) t.append("lokomotive\n .name=").append(l.name).append("\n .velocity=").append(l.speed).append("\n .richtung=").append(l.direction - 1).append('\n');
        } else if (name.startsWith("gbs")) {
            t.append("[gleisbild]\n");
            for (Map.Entry<String, String> e : elements.entrySet()) {
                int n = Integer.parseInt(e.getValue().substring(e.getValue().indexOf(':') + 1));
                int state = e.getValue().startsWith("s88") ? getS88(n) : Math.max(0, getRoute(n));
                t.append("element\n .id=").append(e.getKey()).append("\n .zustand=").append(state).append('\n');
            }
        } else return;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] text = t.toString().getBytes(StandardCharsets.ISO_8859_1);
        data.write(text.length >> 24); data.write(text.length >> 16); data.write(text.length >> 8); data.write(text.length);
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) { z.write(text); } catch (IOException e) { }
        byte[] all = data.toByteArray();
        // The length frame always sends two zero bytes after the stream length, where the
        // station's own config-data stream carries a CRC of the compressed data, so nothing
        // checked against that CRC matches here.
        broadcast(frame(0x42, 6, all.length, 0, 0));
        for (int i = 0; i < all.length; i += 8) {
            byte[] fr = frame(0x42, 8, 0);
            System.arraycopy(all, i, fr, 5, Math.min(8, all.length - i));
            broadcast(fr);
        }
    }

    /** Reports an s88 contact change as the feedback frame: contact in bytes 7-8, old state in byte 9, new state in byte 10. */
    public synchronized void reportS88(int contact, int state) {
        int old = getS88(contact);
        contacts.put(contact, state);
        // Bytes 5-6 stay zero unless the contact is above 65535, and the last two data bytes are
        // always zero, where the station's own feedback frame reports a time value.
        broadcast(frame(0x23, 8, contact, old, state, 0, 0));
    }

    public synchronized void setModelTime(int h, int m, int f) {
        hour = h; minute = m; factor = f; modelMillis = 0;
        broadcast(timeFrame());
    }

    byte[] timeFrame() { return frame(0x00, 8, 0, 0x20, hour, minute, factor); }

    /** Model time runs as the app reads the factor: 60 / factor model seconds a second (integer division), 0 halts. */
    synchronized void tick(long millis) {
        if (factor > 0) modelMillis += millis * (60 / factor);
        if (modelMillis < 60000) return;
        minute += (int) (modelMillis / 60000);
        modelMillis %= 60000;
        hour = (hour + minute / 60) % 24;
        minute %= 60;
        broadcast(timeFrame());
    }

    // ---- network ----

    public synchronized void start(int httpPort, int canPort, int announcePort) throws IOException {
        this.announcePort = announcePort;
        running = true;
        http = HttpServer.create(new InetSocketAddress(bindAddress, httpPort), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/config/prefs.cs2"))
                body = ("[Preferences]\nversion\n .major=1\npage\n .entry\n ..key=SerNum\n ..value=" + serial + "\n").getBytes(StandardCharsets.ISO_8859_1);
            else if (!path.contains("..")) {
                File f = path.startsWith("/config/") ? new File(dir, path.substring(8))
                        : path.startsWith("/icons/") ? new File(dir, path.substring(7))
                        : path.startsWith("/fcticons/") ? new File(dir, path.substring(10)) : null;
                if (f != null && f.isFile()) body = Files.readAllBytes(f.toPath());
            }
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(bindAddress, canPort));
        tcp = new ServerSocket(canPort, 50, bindAddress);
        thread(() -> {
            byte[] buf = new byte[1300];
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { udp.receive(p); } catch (IOException e) { return; }
                for (int i = 0; i + 13 <= p.getLength(); i += 13) handle(java.util.Arrays.copyOfRange(buf, i, i + 13));
            }
        });
        thread(() -> {
            while (running) {
                final Socket s;
                try { s = tcp.accept(); s.setTcpNoDelay(true); } catch (IOException e) { return; }
                synchronized (this) {
                    clients.add(s);
                    try { s.getOutputStream().write(timeFrame()); } catch (IOException e) { drop(s); }
                }
                thread(() -> {
                    byte[] f = new byte[13];
                    try {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        while (running) { in.readFully(f); handle(f.clone()); }
                    } catch (IOException e) { drop(s); }
                });
            }
        });
        thread(() -> {
            long last = System.currentTimeMillis(), announced = 0;
            while (running) {
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
                long now = System.currentTimeMillis();
                tick(now - last);
                last = now;
                if (now - announced >= announceMillis) {
                    announced = now;
                    byte[] ping = frame(0x31, 8, uid(), 1, 0, 0xff, 0xff);
                    try { udp.send(new DatagramPacket(ping, 13, announceAddress, announcePort)); } catch (IOException e) { }
                }
            }
        });
    }

    synchronized void thread(Runnable r) {
        Thread t = new Thread(r, "station");
        threads.add(t);
        t.start();
    }

    public void stop() {
        List<Thread> all;
        synchronized (this) {
            running = false;
            if (http != null) http.stop(0);
            if (udp != null) udp.close();
            try { if (tcp != null) tcp.close(); } catch (IOException e) { }
            for (Socket s : new ArrayList<>(clients)) drop(s);
            all = new ArrayList<>(threads);
            threads.clear();
        }
        for (Thread t : all) {
            t.interrupt();
            try { t.join(2000); } catch (InterruptedException e) { }
        }
    }

    public static void main(String[] args) throws IOException {
        Station station = new Station(new File(args.length > 0 ? args[0] : "src/main/assets/demo"));
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        station.start(httpPort, 15731, 15730);
        System.out.println("station: http " + httpPort + ", frames 15731, announcing to 15730; type \"s88 <contact> <0|1>\" or \"quit\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("quit")) break;
            if (w[0].equals("s88") && w.length == 3) station.reportS88(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        }
        if (line != null) station.stop();
    }
}
