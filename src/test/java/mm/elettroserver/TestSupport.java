/*
 * Shared helpers for the tests: they start child processes whose output goes to a log file, poll
 * those logs and HTTP endpoints until a condition holds, write the properties file the program
 * reads and build the JSON booking data the booking server serves. Every process launched through
 * start is kept in one static list that stopAll empties, so tests call stopAll after each run. The
 * network-namespace helpers wrap commands in "ip netns exec" and skip the test unless it runs as
 * root.
 */
package mm.elettroserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Assumptions;
import org.json.JSONArray;
import org.json.JSONObject;

/** Processes, files and booking data shared by the tests. */
public final class TestSupport {

    /**
     * The runtime that runs the tests, so child JVMs and source-launched scripts use the same
     * Java.
     */
    public static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Static and shared by every test in the JVM; only stopAll clears it.
     */
    private static final List<Process> started = new ArrayList<Process>();
    /**
     * Grows by one on each relay() call for the whole test JVM, so a relay built later always
     * carries a larger prelay_mepoch than any built before.
     */
    private static int mepoch = 1;

    public static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed before returning
        // so the caller or a child process can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a command with its output in log; stopAll ends it. */
    public static Process start(File log, List<String> cmd) throws Exception {
        // stderr is merged into stdout and both replace the contents of log, which is the file
        // read and waitFor poll.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
        Process p = pb.start();
        started.add(p);
        return p;
    }

    public static List<String> cmd(String... parts) {
        return new ArrayList<String>(List.of(parts));
    }

    /** The program as the jar starts it: Run.main with the build's classpath. */
    public static List<String> runCmd(String... args) {
        // Reuses the test JVM's classpath, so the child sees the program classes and libraries
        // built for the tests.
        List<String> c = cmd(JAVA, "-cp", System.getProperty("java.class.path"), "mm.elettroserver.Run");
        c.addAll(List.of(args));
        return c;
    }

    /** Makes the namespaces esrv-pc and esrv-dev anew (stubs/netns.sh); the test is skipped when not root. */
    public static void netnsUp() throws Exception {
        Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "network namespaces need root");
        // Tearing down first removes namespaces left by an earlier run, so "up" starts fresh; the
        // script must exit with 0.
        netnsDown();
        assertEquals(0, new ProcessBuilder("sh", "stubs/netns.sh", "up").inheritIO().start().waitFor());
    }

    public static void netnsDown() throws Exception {
        new ProcessBuilder("sh", "stubs/netns.sh", "down").start().waitFor();
    }

    /** The command inside namespace ns. */
    public static List<String> in(String ns, List<String> cmd) {
        List<String> c = cmd("ip", "netns", "exec", ns);
        c.addAll(cmd);
        return c;
    }

    /** A GET of the program's web console from inside namespace ns, by busybox wget. */
    public static String webIn(String ns, int port, String query) throws Exception {
        // The program listens on loopback inside the namespace, so the request has to be made from
        // inside it too.
        Process p = new ProcessBuilder(in(ns, cmd("busybox", "wget", "-qO-", "http://127.0.0.1:" + port + "/" + query))).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    public static Process bookingServer(File folder, int port, String password) throws Exception {
        return bookingServer(folder, port, password, null);
    }

    public static Process bookingServer(File folder, int port, String password, String ns) throws Exception {
        // The script runs through the single-file source launcher with the port, the password and
        // the folder holding bookings.json; its output goes to stub.log in that folder.
        List<String> c = cmd(JAVA, "stubs/BookingServer.java", "" + port, password, folder.getPath(), "3");
        Process p = start(new File(folder, "stub.log"), ns == null ? c : in(ns, c));
        waitFor(() -> read(new File(folder, "stub.log")).contains("BookingServer on"), 30000, "booking stand-in up");
        return p;
    }

    public static void stopAll() {
        for (Process p : started) {
            // Descendants go first: a shell launched by the program or a test would otherwise
            // leave its children running after the parent is gone.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
        // Waiting for every process means ports and open files are released before the next test
        // starts.
        for (Process p : started) {
            try { p.waitFor(); } catch (InterruptedException e) { }
        }
        started.clear();
    }

    public static String read(File f) {
        try {
            // A missing or unreadable file reads as "", so polls may start before the process has
            // created its log.
            return f.exists() ? Files.readString(f.toPath()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static void write(File f, String text) throws Exception {
        Files.writeString(f.toPath(), text);
    }

    /** The body of a GET, or "HTTP code" when the answer is not 200. */
    public static String http(String method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(30000);
        // Any status other than 200 comes back as text such as "HTTP 405" instead of an exception,
        // so tests can compare it with assertEquals.
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    public static void waitFor(BooleanSupplier cond, long millis, String what) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any sleep, so one already true returns at once;
        // otherwise it is retried every 100 ms and the test fails once the deadline has passed.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    public static File props(File dir, String... keyValues) throws Exception {
        StringBuilder sb = new StringBuilder();
        // keyValues is read in pairs, each becoming one "key=value" line; the file is always
        // elettroserver.properties in dir, so a later call in the same folder replaces it.
        for (int i = 0; i < keyValues.length; i += 2) sb.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
        File f = new File(dir, "elettroserver.properties");
        write(f, sb.toString());
        return f;
    }

    // ---------------- booking data, as the dao classes read it ----------------

    public static JSONObject bookings(JSONObject cfg, JSONArray campi, JSONArray prenota, JSONArray man, JSONArray relays) {
        // The five keys are the sections the program's loaders read from one served response.
        return new JSONObject().put("elettrocfg_map", cfg).put("campi_list", campi).put("prenota_list", prenota)
                .put("elettroman_list", man).put("elettrorelays_list", relays);
    }

    /** Bookings that hold relays alone: no fields, bookings or manual activations. */
    public static JSONObject relaysOnly(JSONObject cfg, JSONObject... relays) {
        return bookings(cfg, new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray(List.of(relays)));
    }

    /** A relay on controller addr, with the loader's required fields; each call gets a newer prelay_mepoch. */
    public static JSONObject relay(int id, int stus, String addr, int port) {
        // prelay_avail_dow 127 sets all seven day bits, and addr serves both as the controller
        // name and as its IP address.
        return new JSONObject().put("prelay_id", id).put("prelay_desc", "rele " + id).put("prelay_stus", stus)
                .put("prelay_avail_dow", 127).put("er_ondelay", 0).put("er_onwhen", 10).put("er_ondiff", 0)
                .put("er_offwhen", 60).put("er_offdiff", 0).put("prelay_mepoch", mepoch++)
                .put("pe_plc_nome", addr).put("pe_plc_ipaddr", addr).put("prelay_relay_port", port);
    }

    public static JSONObject campo(int id, String onCsv) {
        return new JSONObject().put("pcampo_id", id).put("pcampo_name", "campo " + id).put("pc_on_pren_csv", onCsv);
    }

    /** A booking on campo that begins at begin and lasts minutes. */
    public static JSONObject booking(int id, int campo, Calendar begin, int minutes) {
        return new JSONObject().put("idprenota", id).put("pren_campo_fk", campo)
                .put("pren_data_inizio", new SimpleDateFormat("yyyy-MM-dd").format(begin.getTime()))
                .put("pren_ora_inizio", new SimpleDateFormat("HH:mm:ss").format(begin.getTime()))
                .put("pren_minuti", minutes);
    }

    /** Now plus the given seconds, to the whole second. */
    public static Calendar in(int secs) {
        // Milliseconds are zeroed, so begin times format to whole seconds as booking() writes
        // them.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.SECOND, secs);
        return c;
    }
}
