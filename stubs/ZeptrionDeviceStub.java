/*
 * Stand-in for a zeptrion device, for tests and manual runs on loopback. It is not a real device
 * and drives no loads: it keeps a 4-channel device's state in memory and changes it the way the
 * device's outputs would.
 *
 * - HTTP 127.0.0.1:<httpPort>: zrap/id, net, chdes, chdes/chN, chscan, chnotify (long poll), chctrl,
 *   sys, rssi, otau, scheduler, scheduler-packed, netscan, date; zapi/smartfront/id, smartfront/led,
 *   smartbt/prgm, prgn (long poll), prgs. Replies are compact XML or JSON, as the app parses them.
 * - mDNS: "zapp-<serial>._http._tcp.local." with address 127.0.0.1 (the app ignores the SRV port
 *   and always uses port 80).
 * - TFTP: after zrap/otau and the reboot that follows it, fetches the named file from the app's
 *   TFTP server and acknowledges every block.
 *
 * Run: java -cp <jmdns jar>:<slf4j-api jar> stubs/ZeptrionDeviceStub.java [httpPort] [serial]
 * (defaults 80 and 12345678). Tests: new ZeptrionDeviceStub(port, serial).start(), optionally
 * announce(), then stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

public class ZeptrionDeviceStub {

    public static final String ADDRESS = "127.0.0.1";
    public static final String HARDWARE_TYPE = "3340-4";
    public static final int CHANNELS = 4;
    public static final int JOBS = 24;

    /** chnotify is held this long, under the app's 40 s timeout; prgn under its 60 s timeout. */
    private static final long NOTIFY_HOLD_MS = 30000;
    private static final long BUTTON_HOLD_MS = 50000;
    private static final long REBOOT_MS = 1000;
    private static final int TFTP_BLOCK = 512;

    /** One output channel: its description and its value 0..100; scenes s1..s4 (-1 = not stored). */
    private static class Channel {
        String name;
        String group;
        int cat;
        String icon = "";
        int val;
        int[] scenes = {-1, -1, -1, -1};

        Channel(String name, String group, int cat) {
            this.name = name;
            this.group = group;
            this.cat = cat;
        }
    }

    private final InetAddress address;
    private final int httpPort;
    private final String serial;

    private String firmware = "01.08.16";
    private String bootloader = "01.00.00";
    private String ssid;
    private Channel[] channels;
    /** Channels changed since the last chnotify reply. */
    private final Set<Integer> changed = new TreeSet<>();
    /** Per job 1..24: time hhmm, days dd, actions aaaa, state o, scheduler key kk. */
    private String[][] jobs;
    private int schedulerMode;
    private String frontType = "4-button";
    private Map<Integer, String> leds;
    private long programmingUntil;
    private boolean buttonPressed;
    private String programme;
    private final Map<Integer, String> programmeParts = new TreeMap<>();
    private Map<String, String> otau;
    private byte[] firmwareImage;

    private boolean running;
    private HttpServer server;
    private ExecutorService executor;
    private JmDNS jmdns;

    public ZeptrionDeviceStub(int httpPort, String serial) throws IOException {
        this.address = InetAddress.getByName(ADDRESS);
        this.httpPort = httpPort;
        this.serial = serial;
        factoryDefault();
    }

    private void factoryDefault() {
        ssid = "Home";
        channels = new Channel[]{
                new Channel("Ceiling light", "Living room", 1),
                new Channel("Dimmer", "Living room", 3),
                new Channel("Blind", "Bedroom", 5),
                new Channel("Shutter", "Bedroom", 6)};
        jobs = new String[JOBS][];
        for (int i = 0; i < JOBS; i++) {
            jobs[i] = new String[]{"0000", "00", "0000", "0", "00"};
        }
        schedulerMode = 0;
        leds = new TreeMap<>();
        for (int id : new int[]{3, 4, 5, 7}) {
            leds.put(id, "#000000");
        }
        programme = null;
    }

    // ---------------------------------------------------------------------------------------------
    // life cycle and test access

    public ZeptrionDeviceStub start() throws IOException {
        running = true;
        server = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        server.createContext("/", this::handle);
        // long polls park their thread, so every request gets its own
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "zeptrion-stub-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /** Announces the device by mDNS and returns once it answers browse queries (about 3 s). */
    public ZeptrionDeviceStub announce() throws IOException, InterruptedException {
        jmdns = JmDNS.create(address, "zapp-" + serial);
        ServiceInfoImpl info = (ServiceInfoImpl) ServiceInfo.create("_http._tcp.local.", "zapp-" + serial, getHttpPort(), "");
        jmdns.registerService(info);
        for (int i = 0; i < 200 && !info.isAnnouncing() && !info.isAnnounced(); i++) {
            Thread.sleep(50);
        }
        return this;
    }

    public void stop() throws IOException {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        if (jmdns != null) {
            jmdns.close();
        }
        server.stop(0);
        executor.shutdown();
    }

    public int getHttpPort() {
        return server.getAddress().getPort();
    }

    /** The value 0..100 of channel 1..4. */
    public synchronized int getValue(int channel) {
        return channels[channel - 1].val;
    }

    /** Changes a channel on the device side, e.g. a press on its own button; chnotify reports it. */
    public synchronized void setValue(int channel, int value) {
        set(channel, value);
    }

    /** A press on the smart button: picks it while programming is on, else runs its programme. */
    public synchronized void pressSmartButton() {
        if (System.currentTimeMillis() < programmingUntil) {
            buttonPressed = true;
            notifyAll();
        } else if (programme != null) {
            Matcher step = Pattern.compile("\"sn\":\"([^\"]*)\"[^}]*\"bdy\":\"([^\"]*)\"").matcher(programme);
            while (step.find()) {
                if (step.group(1).equals(serial)) {
                    control(form(step.group(2)));
                }
            }
        }
    }

    /** The JSON array last stored by zapi/smartbt/prgs, or null. */
    public synchronized String getSmartButtonProgramme() {
        return programme;
    }

    /** The bytes of the last complete TFTP transfer (block padding included), or null. */
    public synchronized byte[] getFirmwareImage() {
        return firmwareImage;
    }

    /** Sets the firmware version zrap/id reports, e.g. an old one that makes the app offer an update. */
    public synchronized void setFirmware(String version) {
        firmware = version;
    }

    /** Sets the smart front type zapi/smartfront/id reports; null for no smart front (404). */
    public synchronized void setFrontType(String type) {
        frontType = type;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String reply;
        int status = 200;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                reply = path.equals("/zrap/chnotify") ? waitForChanges()
                        : path.equals("/zapi/smartbt/prgn") ? waitForButton() : get(path);
            } else {
                reply = post(path, body);
            }
            if (reply == null) {
                status = 404;
                reply = "";
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/xml" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** What a GET of path returns, or null for an unknown path (404). Long polls excluded. */
    public synchronized String get(String path) {
        switch (path) {
            case "/zrap/id":
                return "<zrap_id><sn>" + serial + "</sn><type>" + HARDWARE_TYPE + "</type><sw>" + firmware
                        + "</sw><boot>" + bootloader + "</boot></zrap_id>";
            case "/zrap/net":
                return "<zrap_net><ip>" + ADDRESS + "</ip><mac>02:00:" + serial.replaceAll("(..)(?!$)", "$1:")
                        + "</mac><gw>127.0.0.254</gw><ssid>" + xml(ssid) + "</ssid><mode>sta</mode></zrap_net>";
            case "/zrap/chdes":
                StringBuilder des = new StringBuilder("<zrap_chdes>");
                for (int n = 1; n <= CHANNELS; n++) {
                    Channel c = channels[n - 1];
                    des.append("<ch").append(n).append("><name>").append(xml(c.name)).append("</name><group>")
                            .append(xml(c.group)).append("</group><cat>").append(c.cat).append("</cat><icon>")
                            .append(xml(c.icon)).append("</icon></ch").append(n).append(">");
                }
                return des.append("</zrap_chdes>").toString();
            case "/zrap/chscan":
                return states("zrap_chscan", Arrays.asList(1, 2, 3, 4));
            case "/zrap/rssi":
                return "<zrap_rssi><rssi>-55</rssi></zrap_rssi>";
            case "/zrap/netscan":
                return "<zrap_netscan><net><ssid>Home</ssid><enc>WPA2-PSK</enc><rssi>-55</rssi></net></zrap_netscan>";
            case "/zrap/date":
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return "<zrap_date><rfc1123>" + format.format(new Date()) + "</rfc1123></zrap_date>";
            case "/zrap/scheduler-packed":
                StringBuilder packed = new StringBuilder("<zrap_scheduler_packed><on>" + schedulerMode + "</on>");
                for (int i = 0; i < JOBS; i++) {
                    char tag = (char) ('A' + i);
                    packed.append("<j").append(tag).append(">").append(String.join("", jobs[i]))
                            .append("</j").append(tag).append(">");
                }
                return packed.append("</zrap_scheduler_packed>").toString();
            case "/zapi/smartfront/id":
                return frontType == null ? null : "{\"type\":\"" + frontType + "\"}";
            case "/zapi/smartfront/led":
                if (frontType == null) {
                    return null;
                }
                StringBuilder json = new StringBuilder();
                for (Map.Entry<Integer, String> led : leds.entrySet()) {
                    json.append(json.length() == 0 ? "[" : ",").append("{\"id\":").append(led.getKey())
                            .append(",\"bg\":\"").append(led.getValue()).append("\"}");
                }
                return json.append("]").toString();
            default:
                return null;
        }
    }

    /** Applies a POST; returns "" when done or null for an unknown path (404). */
    private synchronized String post(String path, String body) {
        switch (path) {
            case "/zrap/chctrl":
                control(form(body));
                return "";
            case "/zrap/net":
                ssid = form(body).getOrDefault("ssid", ssid);
                return "";
            case "/zrap/sys":
                system(form(body).get("cmd"));
                return "";
            case "/zrap/otau":
                otau = form(body);
                return "";
            case "/zrap/scheduler":
                scheduler(form(body));
                return "";
            case "/zapi/smartfront/led":
                if (frontType == null) {
                    return null;
                }
                Matcher led = Pattern.compile("\"id\":(\\d+),\"bg\":\"(#[0-9a-fA-F]{6})\"").matcher(body.replace(" ", ""));
                while (led.find()) {
                    leds.put(Integer.valueOf(led.group(1)), led.group(2));
                }
                return "";
            case "/zapi/smartbt/prgm":
                Matcher time = Pattern.compile("\"ntm\":(\\d+)").matcher(body);
                boolean on = body.contains("\"on\":true");
                programmingUntil = on ? System.currentTimeMillis() + (time.find() ? Integer.parseInt(time.group(1)) : 60) * 1000L : 0;
                buttonPressed = false;
                notifyAll();
                return "";
            case "/zapi/smartbt/prgs":
                programme = body;
                return "";
            default:
                if (path.startsWith("/zrap/chdes/ch")) {
                    describe(channels[Integer.parseInt(path.substring(14)) - 1], form(body));
                    return "";
                }
                if (path.startsWith("/zapi/smartbt/prgs/")) {
                    // parts /0, /1, ... then an empty post to /N joins them
                    int part = Integer.parseInt(path.substring(19));
                    if (body.isEmpty()) {
                        programme = String.join("", programmeParts.values());
                        programmeParts.clear();
                    } else {
                        programmeParts.put(part, body);
                    }
                    return "";
                }
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // channels

    private void set(int channel, int value) {
        Channel c = channels[channel - 1];
        if (c.val != value) {
            c.val = value;
            changed.add(channel);
            notifyAll();
        }
    }

    /** cmdN=on|off|toggle|stop|dim_up|dim_down|dim|recall_sK|store_sK|delete_sK */
    private void control(Map<String, String> commands) {
        for (Map.Entry<String, String> command : commands.entrySet()) {
            if (!command.getKey().startsWith("cmd")) {
                throw new IllegalArgumentException(command.getKey());
            }
            int n = Integer.parseInt(command.getKey().substring(3));
            Channel c = channels[n - 1];
            String cmd = command.getValue();
            if (cmd.equals("on")) {
                set(n, 100);
            } else if (cmd.equals("off")) {
                set(n, 0);
            } else if (cmd.equals("toggle")) {
                set(n, c.val > 0 ? 0 : 100);
            } else if (cmd.equals("dim_up")) {
                // one step; a blind or shutter moves up a step
                set(n, Math.min(100, c.val + 10));
            } else if (cmd.equals("dim_down")) {
                set(n, Math.max(0, c.val - 10));
            } else if (cmd.matches("(recall|store|delete)_s[1-4]")) {
                int scene = cmd.charAt(cmd.length() - 1) - '1';
                if (cmd.startsWith("store")) {
                    c.scenes[scene] = c.val;
                } else if (cmd.startsWith("delete")) {
                    c.scenes[scene] = -1;
                } else if (c.scenes[scene] >= 0) {
                    set(n, c.scenes[scene]);
                }
            } else if (!cmd.equals("stop") && !cmd.equals("dim")) {
                // stop and dim end or start a movement, which this stand-in makes in one step
                throw new IllegalArgumentException(cmd);
            }
        }
    }

    private static void describe(Channel c, Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            switch (field.getKey()) {
                case "name":
                    c.name = field.getValue();
                    break;
                case "group":
                    c.group = field.getValue();
                    break;
                case "cat":
                    c.cat = Integer.parseInt(field.getValue());
                    break;
                case "icon":
                    c.icon = field.getValue();
                    break;
                default:
                    throw new IllegalArgumentException(field.getKey());
            }
        }
    }

    private String states(String root, Collection<Integer> which) {
        StringBuilder xml = new StringBuilder("<" + root + ">");
        for (int n : which) {
            xml.append("<ch").append(n).append("><val>").append(channels[n - 1].val).append("</val></ch").append(n).append(">");
        }
        return xml.append("</").append(root).append(">").toString();
    }

    /** Long poll: the channels changed since the last reply, at once or when one changes; all after 30 s. */
    private synchronized String waitForChanges() {
        long end = System.currentTimeMillis() + NOTIFY_HOLD_MS;
        for (long left = NOTIFY_HOLD_MS; changed.isEmpty() && running && left > 0; left = end - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        String xml = states("zrap_chnotify", changed.isEmpty() ? Arrays.asList(1, 2, 3, 4) : changed);
        changed.clear();
        return xml;
    }

    // ---------------------------------------------------------------------------------------------
    // system, scheduler, smart button

    private void system(String cmd) {
        if ("factory-default".equals(cmd)) {
            factoryDefault();
        } else if ("network-default".equals(cmd)) {
            ssid = "Home";
        } else if (!"reboot".equals(cmd)) {
            throw new IllegalArgumentException(cmd);
        } else if (otau != null) {
            // the device restarts into its boot loader, which fetches the new firmware
            final Map<String, String> request = otau;
            otau = null;
            Thread thread = new Thread(() -> fetchFirmware(request), "zeptrion-stub-tftp");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** on=mode, or per job J: tmJ=hhmm dayJ=dd actJ=aaaa onJ=o idJ=kk (any subset). */
    private void scheduler(Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            Matcher key = Pattern.compile("(tm|day|act|on|id)(\\d+)").matcher(field.getKey());
            if (field.getKey().equals("on")) {
                schedulerMode = Integer.parseInt(field.getValue());
            } else if (key.matches()) {
                int part = Arrays.asList("tm", "day", "act", "on", "id").indexOf(key.group(1));
                jobs[Integer.parseInt(key.group(2)) - 1][part] = field.getValue();
            } else {
                throw new IllegalArgumentException(field.getKey());
            }
        }
    }

    /** Long poll: {"prg":true} once the smart button is pressed while programming is on. */
    private synchronized String waitForButton() {
        long end = Math.min(System.currentTimeMillis() + BUTTON_HOLD_MS, programmingUntil);
        for (long left = end - System.currentTimeMillis(); !buttonPressed && running && left > 0; left = end - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            end = Math.min(end, programmingUntil);
        }
        boolean pressed = buttonPressed;
        buttonPressed = false;
        return "{\"prg\":" + pressed + "}";
    }

    // ---------------------------------------------------------------------------------------------
    // TFTP client

    /**
     * Reads fn from ip:port: RRQ, then an ACK for every DATA block, sent back to the block's sender.
     * The app sends full 512-byte blocks only (the last one zero padded) and stops after the last
     * ACK, so a short block or 3 s without a next block end the transfer.
     */
    private void fetchFirmware(Map<String, String> request) {
        try (DatagramSocket socket = new DatagramSocket(0, address)) {
            Thread.sleep(REBOOT_MS);
            String file = request.get("fn");
            byte[] rrq = ("\0\1" + file + "\0octet\0").getBytes(StandardCharsets.ISO_8859_1);
            socket.send(new DatagramPacket(rrq, rrq.length, InetAddress.getByName(request.get("ip")),
                    Integer.parseInt(request.get("port"))));
            socket.setSoTimeout(5000);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buffer = new byte[TFTP_BLOCK + 4];
            int next = 1;
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (packet.getLength() < 4 || buffer[1] != 3) {
                    break; // an ERROR packet
                }
                int block = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                if (block == next) {
                    image.write(buffer, 4, packet.getLength() - 4);
                    next++;
                }
                // a repeated block is acknowledged again
                byte[] ack = {0, 4, buffer[2], buffer[3]};
                socket.send(new DatagramPacket(ack, ack.length, packet.getAddress(), packet.getPort()));
                if (packet.getLength() < buffer.length) {
                    break;
                }
                socket.setSoTimeout(3000);
            }
            if (next > 1) {
                Matcher version = Pattern.compile("_(\\d+)-(\\d+)-(\\d+)\\.a43$").matcher(file);
                synchronized (this) {
                    firmwareImage = image.toByteArray();
                    if (version.find()) {
                        firmware = version.group(1) + "." + version.group(2) + "." + version.group(3);
                    }
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            System.err.println("zeptrion stub: firmware transfer failed: " + e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** a=1&b=x%20y, in order; values URL-decoded. */
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return fields;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String serial = args.length > 1 ? args[1] : "12345678";
        ZeptrionDeviceStub stub = new ZeptrionDeviceStub(port, serial).start().announce();
        System.out.println("zeptrion stub zapp-" + serial + ": HTTP http://" + ADDRESS + ":" + stub.getHttpPort()
                + "/, mDNS zapp-" + serial + "._http._tcp.local. -> " + ADDRESS);
    }
}
