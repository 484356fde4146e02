/*
 * Stand-in for a KNX IP gateway with BAOS web services, for tests and manual runs on loopback.
 * It is not a real device and talks to no KNX bus: it keeps the gateway's datapoints in memory and
 * changes them the way the actuators behind a gateway would.
 *
 * - UDP 127.0.0.1:3671: answers a KNXnet/IP SEARCH_REQUEST with an 84-byte SEARCH_RESPONSE, sent
 *   from 127.0.0.1 to the return port named in the request.
 * - HTTP 127.0.0.1:<httpPort>: GET /, baos/GetServerItem, GetParameterByte, GetDatapointValue,
 *   SetDatapointValue, StartIndicationSession, GetIndication (long poll), StopIndicationSession.
 *
 * Run: java stubs/KnxGatewayStub.java [httpPort]   (default 80, the port the app uses for a
 * gateway found by UDP discovery). Tests: new KnxGatewayStub(port).start(), then stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class KnxGatewayStub {

    public static final String NAME = "KNX Stub Gateway";
    public static final String USERNAME = "admin";
    public static final String PASSWORD = "knx1234";

    private static final int[] SERIAL = {0x00, 0xC5, 0x01, 0x02, 0x03, 0x04};
    private static final int[] MAC = {0x02, 0x00, 0x00, 0x00, 0x00, 0x01};
    private static final int[] HARDWARE_TYPE = {0, 0, 30, 5, 20, 24};
    private static final int FIRMWARE_VERSION = 18;
    private static final int PARAMETER_SIZE = 5488;

    /** Dimmers, blinds and shutters move their status value by this much every 100 ms. */
    private static final int MOVE_STEP = 32;

    /** One configured function: a block of 6 datapoints starting at base. */
    private static class Function {
        int type;
        int definition;
        int base;

        Function(int type, int definition, int base) {
            this.type = type;
            this.definition = definition;
            this.base = base;
        }
    }

    private static class Datapoint {
        String format;
        int length;
        Object value; // Boolean, Integer, Double, int[] or Map (DPT3)

        Datapoint(String format, int length, Object value) {
            this.format = format;
            this.length = length;
            this.value = value;
        }
    }

    /** Datapoints changed since the last GetIndication reply; poll marks the newest parked request. */
    private static class Session {
        Set<Integer> changed = new LinkedHashSet<>();
        int poll;
    }

    private final int httpPort;
    private final long startTime = System.currentTimeMillis();
    private final byte[] parameters = new byte[PARAMETER_SIZE];
    private final Map<Integer, Function> functions = new HashMap<>();
    private final TreeMap<Integer, Datapoint> datapoints = new TreeMap<>();
    private final Map<Integer, Integer> moving = new HashMap<>(); // status datapoint -> target
    private final Map<Integer, Session> sessions = new HashMap<>();
    private int lastSessionId;

    private HttpServer server;
    private DatagramSocket udpSocket;
    private Timer timer;

    public KnxGatewayStub(int httpPort) {
        this.httpPort = httpPort;

        room(0, "Living room");
        function(0, 0, 1, 0, "Ceiling light", "");
        function(0, 1, 2, 0, "Socket", "");
        function(0, 2, 3, 0, "Dimmer", "");
        function(0, 3, 4, 0x0100, "Colour light", "");
        function(0, 4, 4, 0x0000, "LED strip", "");
        room(1, "Bedroom");
        function(1, 0, 5, 0, "Blind", "");
        function(1, 1, 6, 0, "Shutter", "");
        function(1, 2, 10, 0x0101, "Thermostat", "\u00b0C");
        function(1, 3, 11, 0, "Window", "");

        // user 0 at 5328, both strings NUL padded to 10 bytes
        parameters[5328] = 1;
        put(5328 + 1, USERNAME, 10);
        put(5328 + 11, PASSWORD, 10);
    }

    // ---------------------------------------------------------------------------------------------
    // configuration

    private void room(int room, String name) {
        parameters[25 * room] = 1;
        put(25 * room + 1, name, 24);
        // the room is visible for user 0
        parameters[5120 + 16 * room] = 1;
    }

    private void function(int room, int slot, int type, int definition, String name, String unit) {
        int index = room * 12 + slot;
        int offset = 512 + 32 * index;
        parameters[offset] = (byte) type;
        put(offset + 1, name, 20);
        put(offset + 25, unit, 5);
        parameters[offset + 30] = (byte) (definition >> 8);
        parameters[offset + 31] = (byte) definition;

        int b = 1 + 6 * index;
        functions.put(b, new Function(type, definition, b));
        switch (type) {
            case 1:
            case 2:
                dp(b, "DPT1", 1, false);         // switch
                dp(b + 1, "DPT1", 1, false);     // status
                break;
            case 3:
                dp(b, "DPT1", 1, false);         // switch
                dp(b + 1, "DPT3", 1, step(false, 0)); // dim step
                dp(b + 2, "DPT5", 1, 0);         // brightness
                dp(b + 3, "DPT5", 1, 0);         // brightness status
                break;
            case 4:
                if (definition >> 8 != 0) {
                    dp(b, "RAW", 3, new int[]{0, 0, 0});     // colour r,g,b
                    dp(b + 1, "RAW", 3, new int[]{0, 0, 0}); // colour status
                } else {
                    for (int i = 0; i < 6; i++) {
                        dp(b + i, "DPT5", 1, 0); // r, g, b, then their status
                    }
                }
                break;
            case 5:
            case 6:
                dp(b, "DPT1", 1, false);         // up (false) / down (true)
                dp(b + 1, "DPT1", 1, false);     // step / stop
                dp(b + 2, "DPT5", 1, 0);         // position
                dp(b + 3, "DPT5", 1, 0);         // 5: slats, 6: position status
                if (type == 5) {
                    dp(b + 4, "DPT5", 1, 0);     // position status
                    dp(b + 5, "DPT5", 1, 0);     // slats status
                }
                break;
            case 10:
                dp(b, "DPT9", 2, 21.0);          // comfort setpoint
                dp(b + 1, "DPT9", 2, 21.0);      // setpoint in force for the mode
                dp(b + 2, "DPT9", 2, 20.5);      // measured temperature
                dp(b + 3, "RAW", 1, 1);          // mode 1..4
                dp(b + 4, "RAW", 1, 0x21);       // status: heating bit 0x20 | mode bit
                break;
            default:
                dp(b, "DPT1", 1, false);         // sensor state
                break;
        }
    }

    private void put(int offset, String text, int size) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, parameters, offset, Math.min(bytes.length, size));
    }

    private void dp(int id, String format, int length, Object value) {
        datapoints.put(id, new Datapoint(format, length, value));
    }

    private static Map<String, Object> step(boolean control, int stepCode) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("Control", control);
        value.put("StepCode", stepCode);
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    // life cycle and test access

    public KnxGatewayStub start() throws IOException {
        // HTTP first: a busy port then fails the start before anything else is open.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        server.createContext("/", this::handle);
        // long polls park their thread, so every request gets its own
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "knx-stub-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();

        udpSocket = new DatagramSocket(null);
        // The app binds 0.0.0.0:3671 with address reuse to send its search; that bind only
        // succeeds if this socket allows reuse too. A unicast to 127.0.0.1:3671 then reaches this
        // socket, which is bound to the more specific address.
        udpSocket.setReuseAddress(true);
        udpSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3671));
        Thread udpThread = new Thread(this::receiveSearchRequests, "knx-stub-udp");
        udpThread.setDaemon(true);
        udpThread.start();

        timer = new Timer("knx-stub-move", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                move();
            }
        }, 100, 100);
        return this;
    }

    public void stop() {
        synchronized (this) {
            sessions.clear();
            notifyAll();
        }
        timer.cancel();
        udpSocket.close();
        server.stop(0);
    }

    public int getHttpPort() {
        return server.getAddress().getPort();
    }

    /** Boolean, Integer, Double or int[] (Map for a DPT3 step); null for an unknown datapoint. */
    public synchronized Object getValue(int datapoint) {
        Datapoint dp = datapoints.get(datapoint);
        return dp == null ? null : dp.value;
    }

    /** Changes a datapoint on the device side, e.g. a sensor or a wall switch; open sessions get it. */
    public synchronized void setValue(int datapoint, Object value) {
        set(datapoint, value);
    }

    // ---------------------------------------------------------------------------------------------
    // state

    /** Sets a known datapoint and queues it for every open indication session. */
    private void set(int id, Object value) {
        Datapoint dp = datapoints.get(id);
        if (dp == null) {
            return;
        }
        dp.value = value;
        for (Session session : sessions.values()) {
            session.changed.add(id);
        }
        notifyAll();
    }

    private int intValue(int id) {
        return (Integer) datapoints.get(id).value;
    }

    /** A write from SetDatapointValue: the datapoint itself, then what the actuator reports. */
    private synchronized boolean write(int id, Map<String, String> query) {
        Datapoint dp = datapoints.get(id);
        if (dp == null) {
            return false;
        }
        // the written datapoint changes silently; indications carry what the actuator reports
        Object value = parseValue(dp, query);
        dp.value = value;

        int b = id - (id - 1) % 6;
        Function function = functions.get(b);
        int offset = id - b;
        switch (function.type) {
            case 1:
            case 2:
                set(b + 1, value);
                break;
            case 3:
                if (offset == 0) {
                    moving.remove(b + 3);
                    set(b + 3, (Boolean) value ? 255 : 0);
                } else if (offset == 1) {
                    Map<?, ?> step = (Map<?, ?>) value;
                    if ((Integer) step.get("StepCode") == 0) {
                        moving.remove(b + 3);
                    } else {
                        moving.put(b + 3, (Boolean) step.get("Control") ? 255 : 0);
                    }
                } else if (offset == 2) {
                    moving.remove(b + 3);
                    set(b + 3, value);
                }
                break;
            case 4:
                if (function.definition >> 8 != 0) {
                    set(b + 1, value);
                } else if (offset < 3) {
                    set(id + 3, value);
                }
                break;
            case 5:
            case 6:
                int position = function.type == 5 ? b + 4 : b + 3;
                if (offset == 0) {
                    moving.put(position, (Boolean) value ? 255 : 0);
                } else if (offset == 1) {
                    // a step stops a moving blind, otherwise it turns the slats
                    if (moving.remove(position) == null && function.type == 5) {
                        int slats = intValue(b + 5) + ((Boolean) value ? MOVE_STEP : -MOVE_STEP);
                        set(b + 5, Math.max(0, Math.min(255, slats)));
                    }
                } else if (offset == 2) {
                    moving.put(position, (Integer) value);
                } else if (offset == 3 && function.type == 5) {
                    set(b + 5, value);
                }
                break;
            case 10:
                if (offset == 3) {
                    int mode = Math.max(1, Math.min(4, (Integer) value));
                    set(b + 4, 0x20 | 1 << (mode - 1));
                }
                if (offset == 0 || offset == 3) {
                    set(b + 1, setpointInForce(b));
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Standby lowers the comfort setpoint by 2, night by 4; protection holds 7 degrees. */
    private double setpointInForce(int b) {
        double setpoint = (Double) datapoints.get(b).value;
        int mode = intValue(b + 4) & 0x0F;
        if (mode == 2) {
            setpoint -= 2;
        } else if (mode == 4) {
            setpoint -= 4;
        } else if (mode == 8) {
            setpoint = 7;
        }
        return Math.round(setpoint * 100) / 100.0;
    }

    private static Object parseValue(Datapoint dp, Map<String, String> query) {
        String value = query.getOrDefault("Value", "0");
        switch (dp.format) {
            case "DPT1":
                return Boolean.parseBoolean(value);
            case "DPT3":
                return step(Boolean.parseBoolean(query.get("Control")),
                        Integer.parseInt(query.getOrDefault("StepCode", "0")));
            case "DPT9":
                return Math.round(Double.parseDouble(value) * 100) / 100.0;
            case "RAW":
                int raw = value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
                if (dp.length == 1) {
                    return raw & 0xFF;
                }
                int[] bytes = new int[dp.length];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = raw >> (8 * (bytes.length - 1 - i)) & 0xFF;
                }
                return bytes;
            default:
                return Math.max(0, Math.min(255, Integer.parseInt(value)));
        }
    }

    /** Moves every running dimmer, blind and shutter one step towards its target. */
    private synchronized void move() {
        for (Iterator<Map.Entry<Integer, Integer>> it = moving.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = it.next();
            int current = intValue(entry.getKey());
            int target = entry.getValue();
            int next = current < target ? Math.min(target, current + MOVE_STEP) : Math.max(target, current - MOVE_STEP);
            if (next != current) {
                set(entry.getKey(), next);
            }
            if (next == target) {
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UDP discovery

    private void receiveSearchRequests() {
        byte[] buffer = new byte[256];
        while (!udpSocket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                udpSocket.receive(request);
                // 06 10 02 01: KNXnet/IP SEARCH_REQUEST; bytes 12-13 are the port to answer to
                if (request.getLength() >= 14 && buffer[2] == 0x02 && buffer[3] == 0x01) {
                    int port = (buffer[12] & 0xFF) << 8 | buffer[13] & 0xFF;
                    byte[] response = searchResponse();
                    // A device answers after a moment; the app starts its listener on that port at
                    // the same time as it sends the request.
                    Thread.sleep(300);
                    udpSocket.send(new DatagramPacket(response, response.length, request.getAddress(), port));
                }
            } catch (IOException e) {
                // closed by stop(), or a single failed send
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private byte[] searchResponse() {
        byte[] r = new byte[84];
        int[] header = {0x06, 0x10, 0x02, 0x02, 0x00, 84,       // SEARCH_RESPONSE, 84 bytes
                0x08, 0x01, 127, 0, 0, 1, 0x0E, 0x57,             // HPAI: UDP 127.0.0.1:3671
                0x36, 0x01, 0x02, 0x00, 0x11, 0xFA, 0x00, 0x00};  // DIB device info: TP1, 1.1.250
        for (int i = 0; i < header.length; i++) {
            r[i] = (byte) header[i];
        }
        for (int i = 0; i < 6; i++) {
            r[22 + i] = (byte) SERIAL[i];
            r[32 + i] = (byte) MAC[i];
        }
        int[] multicast = {224, 0, 23, 12};
        for (int i = 0; i < 4; i++) {
            r[28 + i] = (byte) multicast[i];
        }
        byte[] name = NAME.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, r, 38, Math.min(name.length, 30));
        // DIB supported service families (core, device management, tunnelling), then the
        // manufacturer DIB: manufacturer 0x00C5, object server protocol 0xF0, version 0x20
        int[] tail = {0x08, 0x02, 0x02, 0x01, 0x03, 0x01, 0x04, 0x01,
                0x08, 0xFE, 0x00, 0xC5, 0x01, 0x01, 0xF0, 0x20};
        for (int i = 0; i < tail.length; i++) {
            r[68 + i] = (byte) tail[i];
        }
        return r;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        try {
            switch (path) {
                case "/":
                    send(exchange, 200, "text/html; charset=ISO-8859-1", "<html><head><title>" + NAME
                            + "</title></head><body>" + NAME + "</body></html>");
                    return;
                case "/baos/GetServerItem":
                    body = "{\"HardwareType\":" + json(HARDWARE_TYPE) + ",\"FirmwareVersion\":" + FIRMWARE_VERSION
                            + ",\"SerialNumber\":" + json(SERIAL) + "}";
                    body = reply("GetServerItem", body);
                    break;
                case "/baos/GetParameterByte":
                    body = reply("GetParameterByte", parameterBytes(
                            intParam(query, "ByteStart", 1), intParam(query, "ByteCount", PARAMETER_SIZE)));
                    break;
                case "/baos/GetDatapointValue":
                    body = reply("GetDatapointValue", datapointValues(
                            intParam(query, "DatapointStart", 1), intParam(query, "DatapointCount", 1000)));
                    break;
                case "/baos/SetDatapointValue":
                    body = write(intParam(query, "Datapoint", 0), query)
                            ? reply("SetDatapointValue", null) : error("SetDatapointValue", "InvalidDatapoint");
                    break;
                case "/baos/StartIndicationSession":
                    body = reply("StartIndicationSession", "{\"SessionId\":" + startSession() + "}");
                    break;
                case "/baos/GetIndication":
                    body = getIndication(intParam(query, "SessionId", 0), intParam(query, "Timeout", 30));
                    break;
                case "/baos/StopIndicationSession":
                    body = stopSession(intParam(query, "SessionId", 0))
                            ? reply("StopIndicationSession", null) : error("StopIndicationSession", "IndStopped");
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found");
                    return;
            }
        } catch (RuntimeException e) {
            body = error(path.substring(path.lastIndexOf('/') + 1), "InvalidParameter");
        }
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(type.contains("ISO") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static int intParam(Map<String, String> query, String name, int defaultValue) {
        String value = query.get(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static String reply(String service, String data) {
        return "{\"Result\":true,\"Service\":\"" + service + "\"" + (data == null ? "" : ",\"Data\":" + data) + "}";
    }

    private static String error(String service, String error) {
        return "{\"Result\":false,\"Service\":\"" + service + "\",\"Error\":\"" + error + "\"}";
    }

    private String parameterBytes(int start, int count) {
        StringBuilder data = new StringBuilder("[");
        for (int i = Math.max(0, start - 1); i < Math.min(PARAMETER_SIZE, start - 1 + count); i++) {
            data.append(data.length() > 1 ? "," : "").append(parameters[i] & 0xFF);
        }
        return data.append("]").toString();
    }

    private synchronized String datapointValues(int start, int count) {
        return items(datapoints.subMap(start, start + count).keySet());
    }

    /** Items as the app reads them; 1-byte values stay scalars and no "]]" occurs. */
    private String items(Set<Integer> ids) {
        StringBuilder data = new StringBuilder("[");
        for (int id : ids) {
            Datapoint dp = datapoints.get(id);
            data.append(data.length() > 1 ? "," : "").append("{\"Datapoint\":").append(id)
                    .append(",\"Format\":\"").append(dp.format).append("\",\"Length\":").append(dp.length)
                    .append(",\"State\":0,\"Value\":").append(json(dp.value)).append("}");
        }
        return data.append("]").toString();
    }

    private static String json(Object value) {
        StringBuilder s = new StringBuilder();
        if (value instanceof int[]) {
            for (int v : (int[]) value) {
                s.append(s.length() == 0 ? "[" : ",").append(v);
            }
            return s.append("]").toString();
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                s.append(s.length() == 0 ? "{" : ",").append("\"").append(entry.getKey()).append("\":").append(entry.getValue());
            }
            return s.append("}").toString();
        }
        return String.valueOf(value);
    }

    // ---------------------------------------------------------------------------------------------
    // indication sessions

    private synchronized int startSession() {
        sessions.put(++lastSessionId, new Session());
        return lastSessionId;
    }

    private synchronized boolean stopSession(int id) {
        boolean stopped = sessions.remove(id) != null;
        notifyAll();
        return stopped;
    }

    /**
     * Long poll: answers at once with the datapoints changed since the last reply, else waits up
     * to timeout seconds for a change. A newer poll on the same session ends an older one.
     */
    private synchronized String getIndication(int id, int timeout) {
        Session session = sessions.get(id);
        if (session == null) {
            return error("GetIndication", "IndStopped");
        }
        int poll = ++session.poll;
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (session.changed.isEmpty() && sessions.get(id) == session && session.poll == poll) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (sessions.get(id) != session) {
            return error("GetIndication", "IndStopped");
        }
        if (session.changed.isEmpty() || session.poll != poll) {
            return error("GetIndication", "IndTimeout");
        }
        String data = items(session.changed);
        session.changed.clear();
        return reply("GetIndication", data);
    }

    public static void main(String[] args) throws IOException {
        KnxGatewayStub stub = new KnxGatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 80).start();
        System.out.println(NAME + ": HTTP http://127.0.0.1:" + stub.getHttpPort() + "/, UDP search 127.0.0.1:3671, user "
                + USERNAME + " / " + PASSWORD);
    }
}
