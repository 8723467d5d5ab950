package mm.elettroserver.net;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3 and J5a over the network: the program in esrv-pc, the controller stand-in at 10.77.0.2. */
class ControllerNetTest {

    static final String MAC = "02:00:00:00:00:01";

    @TempDir
    Path tmp;
    File dir, plcLog;

    @BeforeAll
    static void up() throws Exception {
        netnsUp();
    }

    @AfterAll
    static void down() throws Exception {
        netnsDown();
    }

    @BeforeEach
    void controller() throws Exception {
        dir = tmp.toFile();
        plcLog = new File(dir, "plc.log");
        start(plcLog, in("esrv-dev", cmd(JAVA, "stubs/ModbusController.java", MAC, "502", "5")));
        waitFor(() -> read(plcLog).contains("on port 502"), 30000, "controller stand-in");
    }

    @AfterEach
    void stop() {
        stopAll();
    }

    /** Starts the booking stand-in and the program in esrv-pc; returns the web console port. */
    int program(JSONArray relays) throws Exception {
        write(new File(dir, "bookings.json"), bookings(new JSONObject().put("cfg.loop.retry.secs", 30),
                new JSONArray(), new JSONArray(), new JSONArray(), relays).toString());
        int stubPort = freePort(), webPort = freePort();
        bookingServer(dir, stubPort, "pw", "esrv-pc");
        File conf = props(dir, "elettroserver.elettroapi.servername", "http://127.0.0.1:" + stubPort,
                "elettroserver.elettroapi.password", "pw", "elettroserver.httpd.port", "" + webPort);
        start(new File(dir, "run.log"), in("esrv-pc", runCmd("-conf", conf.getPath())));
        return webPort;
    }


    @Test
    void scanListsTheController() throws Exception {
        File log = new File(dir, "scan.log");
        Process scan = start(log, in("esrv-pc", runCmd("-scan")));
        assertTrue(scan.waitFor(60, TimeUnit.SECONDS));
        // The -scan run ends on its own with exit code 1, after printing each controller it found
        // as MAC -> address.
        assertEquals(1, scan.exitValue());
        assertTrue(read(log).contains(MAC + " -> 10.77.0.2"), read(log));

        int web = program(new JSONArray().put(relay(1, 50, "DEV1", 0)));
        // Waits for a first pass to write esrv_stus.json; after that, the web console's scan must
        // list the same controller.
        waitFor(() -> read(new File(dir, "esrv_stus.json")).contains("rele_id-1"), 30000, "first pass");
        assertTrue(webIn("esrv-pc", web, "?op=scan").contains("<li>" + MAC + " - 10.77.0.2</li>"));
    }

    @Test
    void aScanThatCannotBroadcastLeavesTheDiscoveryPortFree() throws Exception {
        // loopback alone: the broadcast is unreachable
        new ProcessBuilder("sh", "-c", "ip netns del esrv-lo; ip netns add esrv-lo && ip -n esrv-lo link set lo up").start().waitFor();
        try {
            int web = freePort();
            File conf = props(dir, "elettroserver.elettroapi.servername", "http://127.0.0.1:" + freePort(),
                    "elettroserver.elettroapi.password", "pw", "elettroserver.httpd.port", "" + web);
            File log = new File(dir, "run.log");
            start(log, in("esrv-lo", runCmd("-conf", conf.getPath())));
            waitFor(() -> read(log).contains("Pronto"), 30000, "program up");
            webIn("esrv-lo", web, "?op=scan");
            webIn("esrv-lo", web, "?op=scan");
            // Two scans must give exactly two unreachable errors, showing that the second scan
            // also got as far as its broadcast.
            assertEquals(2, read(log).split("ex=java.net.SocketException: Network is unreachable", -1).length - 1, read(log));
        } finally {
            new ProcessBuilder("ip", "netns", "del", "esrv-lo").start().waitFor();
        }
    }

    @Test
    void relaysAreSwitchedThroughModbusAndByMac() throws Exception {
        // The relays reach the controller by address with unit, by a MAC resolved through
        // discovery, by an unknown MAC, by an address on a port nothing listens on, and through a
        // DEV-prefixed device name.
        JSONObject byIp = relay(1, 50, "10.77.0.2:502/1", 0).put("er_plc_input_01", 1);
        JSONObject byMac = relay(2, 50, "", 2).put("pe_plc_macaddr", MAC);
        JSONObject lostMac = relay(3, 50, "", 0).put("pe_plc_macaddr", "02:00:00:00:00:99");
        JSONObject deadPlc = relay(4, 50, "10.77.0.2:1503/1", 0);
        JSONObject dev = relay(5, 50, "DEV-net", 0);
        int web = program(new JSONArray().put(byIp).put(byMac).put(lostMac).put(deadPlc).put(dev));

        // Register 8 holds one bit per output: relay 1 on output 0 and relay 2 on output 2 set
        // bits 0 and 2, giving 1 + 4 = 5.
        waitFor(() -> read(plcLog).contains("write register 8 = 5 relays on: [0 2]"), 30000, "outputs written");
        waitFor(() -> read(new File(dir, "esrv_stus.json")).contains("plc_input"), 30000, "status");
        JSONObject st = new JSONObject(read(new File(dir, "esrv_stus.json")));
        assertEquals("5", st.getString("esrv_stus.rele_id-1.plc_input"));
        assertEquals("1", st.getString("esrv_stus.rele_id-2.01"));
        assertEquals("1", st.getString("esrv_stus.rele_id-5.01"));
        String last = read(new File(dir, "last_status.txt"));
        // Unreachable controllers do not stop the pass: their errors are gathered in
        // last_status.txt while the other relays are still written.
        assertTrue(last.contains("Errore: il controller #3 mac 02:00:00:00:00:99 e' scollegato dalla rete"), last);
        assertTrue(last.contains("Impossibile contattare il controller 10.77.0.2:1503/1"), last);

        // Only relays 1 and 2 remain, with relay 1 given prelay_stus 70; after the wakeup,
        // register 8 keeps only bit 2, value 4.
        write(new File(dir, "bookings.json"), relaysOnly(new JSONObject(), byIp.put("prelay_stus", 70), byMac).toString());
        webIn("esrv-pc", web, "?op=wakeup");
        waitFor(() -> read(plcLog).contains("write register 8 = 4 relays on: [2]"), 30000, "relay 1 off");
    }
}
