/*
 * Stand-in for the booking web server (a host program, not part of this project), for trying and
 * testing the server here. JDK only: java stubs/BookingServer.java PORT PASSWORD FOLDER [POLL_SECS]
 *
 * Serves POST /api/elettroapi/?op=NAME on 127.0.0.1:PORT as JsonIf calls it. Every call must carry
 * secret_one (epoch) and secret_two (md5 hex of "PASSWORD:secret_one"), or it gets error_exc.
 * - prenotazioni_attive: {"prenotazioni_attive": FOLDER/bookings.json}
 * - load_attendance_enrollment: {"load_attendance_enrollment": FOLDER/enrollment.json}
 * - set_last_status: writes last_status to FOLDER/last_status.txt and esrv_stus_json to
 *   FOLDER/esrv_stus.json, and prints them
 * - store_attendance_log, store_attendance_stus: append accessi_map / stus_map, one per line, to
 *   FOLDER/attendance_log.txt / FOLDER/attendance_stus.txt
 * - long_polling: every change of bookings.json adds one to a counter; a caller whose last_upcnt is
 *   behind gets hurry_up 1 at once, else the call waits for a change (hurry_up 1) or POLL_SECS
 *   (default 25) (hurry_up 0)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BookingServer {

    static String password;
    static Path folder;
    static long pollMillis;
    static int upcnt = 0;
    static final Object changed = new Object();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        password = args[1];
        folder = Path.of(args[2]);
        pollMillis = 1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 25);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/api/elettroapi/", BookingServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BookingServer on http://127.0.0.1:" + port + " folder " + folder);
        watchBookings();
    }

    // Counts the changes of bookings.json for long_polling.
    static void watchBookings() throws Exception {
        String last = read("bookings.json");
        while (true) {
            Thread.sleep(200);
            String now = read("bookings.json");
            if (!now.equals(last)) {
                last = now;
                synchronized (changed) {
                    upcnt++;
                    changed.notifyAll();
                }
                System.out.println("bookings.json changed, upcnt=" + upcnt);
            }
        }
    }

    static String read(String name) throws IOException {
        Path p = folder.resolve(name);
        return Files.exists(p) ? Files.readString(p) : "";
    }

    static void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String op = form(ex.getRequestURI().getRawQuery()).get("op");
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!md5hex(password + ":" + f.get("secret_one")).equals(f.get("secret_two"))) {
                System.out.println(op + ": wrong secret");
                reply = "{\"error_exc\":{\"error_msg\":\"secret non valido\"}}";
            } else {
                reply = "{\"" + op + "\":" + answer(op, f) + "}";
            }
        } catch (Exception e) {
            reply = "{\"error_exc\":{\"error_msg\":\"" + e.toString().replace("\"", "'") + "\"}}";
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    static String answer(String op, Map<String, String> f) throws Exception {
        switch (op) {
            case "prenotazioni_attive":
                return read("bookings.json");
            case "load_attendance_enrollment":
                return read("enrollment.json");
            case "set_last_status":
                Files.writeString(folder.resolve("last_status.txt"), f.get("last_status"));
                Files.writeString(folder.resolve("esrv_stus.json"), String.valueOf(f.get("esrv_stus_json")));
                System.out.println("set_last_status " + f.get("esrv_stus_json") + "\n" + f.get("last_status"));
                return "{}";
            case "store_attendance_log":
                return append("attendance_log.txt", f.get("accessi_map"));
            case "store_attendance_stus":
                return append("attendance_stus.txt", f.get("stus_map"));
            case "long_polling":
                int theirs = Integer.parseInt(f.getOrDefault("last_upcnt", "0"));
                synchronized (changed) {
                    long end = System.currentTimeMillis() + pollMillis;
                    while (upcnt <= theirs && System.currentTimeMillis() < end) {
                        changed.wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                    return "{\"hurry_up\":" + (upcnt > theirs ? 1 : 0) + ",\"last_upcnt\":" + upcnt + "}";
                }
            default:
                throw new Exception("op sconosciuta " + op);
        }
    }

    static String append(String name, String line) throws IOException {
        System.out.println(name + ": " + line);
        Files.writeString(folder.resolve(name), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{}";
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String md5hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
