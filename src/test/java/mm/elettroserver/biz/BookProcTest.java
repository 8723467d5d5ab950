/*
 * Checks the switching rules of one booking pass by calling BookProc.oneLoop in process against an
 * HttpServer that serves the JSON last put in served. After each pass it reads the output register
 * of the test's controller and the report, key/value status and next-loop time the pass left. One
 * BookProc serves all passes of a test, so fetch throttling, delayed starts and cooling times
 * carry from one pass to the next. Relays built with rel sit on the port equal to their id, so
 * bits(i) stands for relay i.
 */
package mm.elettroserver.biz;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import mm.elettroserver.drv.ModbusInterface;
import mm.elettroserver.uty.Cfg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of one pass of the booking loop, through BookProc.oneLoop against served bookings. */
class BookProcTest {

    @TempDir
    Path tmp;
    HttpServer server;
    String served;
    int fetches;
    BookProc proc = new BookProc();
    List<String> report;
    HashMap<String, String> kv;
    static int devCount = 0;
    /**
     * A static counter gives each test instance a new controller name, so registers read by name
     * in pass start clean and do not carry over from earlier tests.
     */
    String dev = "DEV-t" + (devCount++);

    @BeforeEach
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/api/elettroapi/", ex -> {
            fetches++;
            // Wraps served under prenotazioni_attive and counts each request in fetches.
            byte[] b = ("{\"prenotazioni_attive\":" + served + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        File conf = props(tmp.toFile(), "elettroserver.elettroapi.servername", "http://127.0.0.1:" + server.getAddress().getPort(),
                "elettroserver.elettroapi.password", "x");
        // Cfg is a singleton, so each test points it at this test's server again.
        Cfg.singleton().init(conf.getPath());
    }

    @AfterEach
    void stop() throws Exception {
        server.stop(0);
        // Closing the socket makes accept throw, which ends the controller thread.
        if (plc != null) plc.close();
    }

    ServerSocket plc;
    int plcConnections;

    /** A Modbus/TCP controller on loopback that answers output reads and writes, and refuses input reads. */
    String refusingInputs() throws Exception {
        plc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Serves one connection at a time and answers each request read on it; when the client
            // closes, it waits for the next connection.
            while (true) try (Socket s = plc.accept()) {
                plcConnections++;
                byte[] req = new byte[64];
                while (s.getInputStream().read(req) > 0) {
                    // A write-multiple request (0x10) gets 12 bytes: header, function, address and
                    // quantity echoed back. A request whose address low byte is 8 gets 11 bytes,
                    // with room for a two-byte value. Anything else gets 9 bytes.
                    byte[] r = Arrays.copyOf(req, req[7] == 0x10 ? 12 : req[9] == 8 ? 11 : 9);
                    // The Modbus/TCP length field counts the bytes after the first six.
                    r[5] = (byte) (r.length - 6);
                    if (req[7] == 3 && req[9] == 8) r[8] = 2;
                    // A register read at address 0 gets the exception reply 0x83 (function 3 with
                    // the high bit set), which is how this controller refuses input reads.
                    if (req[7] == 3 && req[9] == 0) r[7] = (byte) 0x83;
                    s.getOutputStream().write(r);
                }
            } catch (Exception e) {
                return;
            }
        });
        t.setDaemon(true);
        t.start();
        // Given in the host:port/unit form that the relay's controller field takes.
        return "127.0.0.1:" + plc.getLocalPort() + "/1";
    }

    /** One pass on the given data; returns the controller's output bitmap. */
    int pass(JSONObject data, boolean force) throws Exception {
        served = data.toString();
        report = new ArrayList<String>();
        kv = new HashMap<String, String>();
        proc.oneLoop(report, kv, force);
        // The register is read back by controller name with new_plc, after the pass has set it.
        return ModbusInterface.new_plc(dev, null).getOutputRegister();
    }

    int pass(JSONObject cfg, JSONArray campi, JSONArray prenota, JSONArray man, JSONArray relays) throws Exception {
        return pass(bookings(cfg, campi, prenota, man, relays), true);
    }

    long nextLoopSecs() {
        // Rounded to whole seconds, so tests compare with a small tolerance.
        return Math.round((proc.calNextLoop.getTimeInMillis() - System.currentTimeMillis()) / 1000.0);
    }

    static int bits(int... ports) {
        int b = 0;
        // For example, bits(1, 4, 5, 6) = 2 + 16 + 32 + 64 = 114.
        for (int p : ports) b |= 1 << p;
        return b;
    }

    static int secondsOfDay() {
        Calendar c = Calendar.getInstance();
        // Local seconds since midnight, the unit of availability and at_beg windows.
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    JSONObject rel(int id, int stus) {
        return relay(id, stus, dev, id);
    }

    @Test
    void onOffAnchorsWithDiffsAnticipaPosticipaAndImpulses() throws Exception {
        JSONArray campi = new JSONArray(), pren = new JSONArray(), rels = new JSONArray();
        for (int i = 1; i <= 7; i++) campi.put(campo(i, "" + i));
        // before begin: begin +630, diff 600, anticipa 60 -> on since -30
        rels.put(rel(1, 30).put("er_onwhen", 10).put("er_ondiff", 600).put("prelay_anticipa_secs", 60));
        pren.put(booking(101, 1, in(630), 60));
        // after begin: began -300, diff 600 -> on at +300
        rels.put(rel(2, 30).put("er_onwhen", 20).put("er_ondiff", 600));
        pren.put(booking(102, 2, in(-300), 60));
        // off after end: ended -1800, offdiff 1200 -> -600, posticipa 900 -> +300
        rels.put(rel(4, 30).put("er_onwhen", 20).put("er_offwhen", 60).put("er_offdiff", 1200).put("prelay_posticipa_secs", 900));
        pren.put(booking(104, 4, in(-3600), 30));
        // before end: ends +200, diff 300 -> on since -100; off at end +200
        rels.put(rel(5, 30).put("er_onwhen", 50).put("er_ondiff", 300));
        pren.put(booking(105, 5, in(-100), 5));
        // impulses from the on time (-10): 60 s still on until +50, 5 s already over
        rels.put(rel(6, 35).put("er_onwhen", 20).put("er_impulse_secs", 60));
        pren.put(booking(106, 6, in(-10), 60));
        rels.put(rel(7, 35).put("er_onwhen", 20).put("er_impulse_secs", 5));
        pren.put(booking(107, 7, in(-10), 60));

        // Relay 2 comes on only at +300, and relay 7's 5 s impulse ended 5 s ago. Of the coming
        // changes (+50, +200, +300), the nearest is relay 6 ending at +50, hence a 50 s next loop.
        assertEquals(bits(1, 4, 5, 6), pass(new JSONObject(), campi, pren, new JSONArray(), rels));
        assertEquals(50, nextLoopSecs(), 2);
        assertTrue(report.contains("- plc=" + dev + " #1 rele 1: On (p.101)"), "" + report);
        assertEquals("1", kv.get("esrv_stus.rele_id-1.01"));
        // Relay 2 is off, and the status map has no key for it.
        assertNull(kv.get("esrv_stus.rele_id-2.01"));
    }

    @Test
    void optionListsFollowTheirLuri() throws Exception {
        int sod = secondsOfDay();
        // Keeps every window inside today, so no at_beg value wraps past midnight.
        assumeTrue(sod > 1800 && sod < 86400 - 1800, "windows of the booking day");
        JSONArray campi = new JSONArray().put(new JSONObject().put("pcampo_id", 1).put("pcampo_name", "c")
                .put("pc_on_luce_csv", "1").put("pc_on_risc_csv", "2").put("pc_on_opz3_csv", "3").put("pc_on_opzrec_csv", "4"));
        JSONObject b = booking(101, 1, in(-60), 60).put("pren_luce_luri", 0).put("pren_risc_luri", 1)
                .put("pren_opz3_luri", 3).put("pren_opz3_atempo_json", "[{\"at_beg\":" + (sod - 60) + ",\"at_for\":3000}]")
                .put("pren_opzrec_luri", 3).put("pren_opzrec_atempo_json", "[{\"at_beg\":" + (sod + 1200) + ",\"at_for\":60}]");
        JSONArray rels = new JSONArray().put(rel(1, 30)).put(rel(2, 30)).put(rel(3, 30)).put(rel(4, 30).put("prelay_anticipa_secs", 100));

        // With luri 0 relay 1 stays off, and luri 1 turns relay 2 on. With luri 3, relays 3 and 4
        // follow their at_beg/at_for windows: relay 3's opened 60 s ago, while relay 4's opens at
        // +1200, less 100 s of anticipa.
        assertEquals(bits(2, 3), pass(new JSONObject(), campi, new JSONArray().put(b), new JSONArray(), rels));
        // 1200 − 100 = 1100, when relay 4 comes on.
        assertEquals(1100, nextLoopSecs(), 2);
    }

    @Test
    void genreFilterAndDayOfWeekMask() throws Exception {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7; adding 5 modulo 7 maps Monday (2) to 0 and Sunday
        // to 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // monday 0
        JSONArray campi = new JSONArray(), pren = new JSONArray();
        for (int i = 1; i <= 5; i++) campi.put(campo(i, "" + i));
        pren.put(booking(101, 1, in(-60), 60).put("pren_genere", "F"));
        pren.put(booking(102, 2, in(-60), 60).put("pren_genere", "M"));
        pren.put(booking(103, 3, in(-60), 60).put("pren_genere", "F"));
        pren.put(booking(104, 4, in(-60), 60));
        pren.put(booking(105, 5, in(-60), 60));
        JSONArray rels = new JSONArray().put(rel(1, 30).put("er_ongenere", "M")).put(rel(2, 30).put("er_ongenere", "M"))
                .put(rel(3, 30))
                .put(rel(4, 30).put("prelay_avail_dow", 127 & ~(1 << today)))
                .put(rel(5, 30).put("prelay_avail_dow", 1 << today))
                .put(rel(6, 50).put("prelay_avail_dow", 0));

        // Relay 1 wants M but booking 101 is F; relay 2 matches M; relay 3 has no filter; relay
        // 4's mask excludes today and relay 5's holds only today; relay 6 has status 50 and is on
        // despite mask 0.
        assertEquals(bits(2, 3, 5, 6), pass(new JSONObject(), campi, pren, new JSONArray(), rels));
    }

    @Test
    void availabilityWindowsAcrossMidnight() throws Exception {
        int sod = secondsOfDay();
        assumeTrue(sod > 1800 && sod < 86400 - 1800, "windows of today");
        JSONArray rels = new JSONArray()
                .put(rel(1, 40).put("er_availfrom", sod - 60).put("er_availto", sod - 120)) // till tomorrow
                .put(rel(2, 40).put("er_availfrom", sod + 600).put("er_availto", sod + 1200))
                .put(rel(3, 30).put("er_availfrom", sod + 600).put("er_availto", sod + 1200))
                .put(rel(4, 40).put("er_availfrom", 100).put("er_availto", 100))
                .put(rel(5, 30).put("er_availfrom", sod - 60).put("er_availto", sod + 1200))
                .put(rel(6, 40).put("er_availfrom", sod + 1200).put("er_availto", sod + 600)); // since yesterday
        JSONArray campi = new JSONArray().put(campo(1, "3,5"));
        JSONArray pren = new JSONArray().put(booking(101, 1, in(-60), 60));

        // Relay 1's window and relay 6's both cross midnight and cover now; relays 2 and 3 open
        // only at +600; relay 4's window from 100 to 100 leaves it off; booked relay 5 is inside
        // its window.
        assertEquals(bits(1, 5, 6), pass(new JSONObject(), campi, pren, new JSONArray(), rels));
        // At +600, relays 2 and 3 open and relay 6 closes, the nearest change.
        assertEquals(600, nextLoopSecs(), 2);
    }

    @Test
    void manualActivationBounds() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONArray man = new JSONArray()
                .put(new JSONObject().put("pem_man_id", 1).put("pem_ider_fk", 1).put("pem_epoch_from", now - 10))
                .put(new JSONObject().put("pem_man_id", 2).put("pem_ider_fk", 2).put("pem_epoch_from", now - 10).put("pem_epoch_to", now))
                .put(new JSONObject().put("pem_man_id", 3).put("pem_ider_fk", 3).put("pem_epoch_from", now + 100))
                .put(new JSONObject().put("pem_man_id", 4).put("pem_ider_fk", 4).put("pem_epoch_from", now - 100).put("pem_epoch_to", now + 50))
                .put(new JSONObject().put("pem_man_id", 5).put("pem_ider_fk", 99).put("pem_epoch_from", now - 100));
        JSONArray rels = new JSONArray().put(rel(1, 30)).put(rel(2, 30)).put(rel(3, 30)).put(rel(4, 30));

        // Relay 1 is open-ended, relay 2's end is now, relay 3 starts at +100 and relay 4 ends at
        // +50; activation 5 names relay 99, which is not in the list.
        assertEquals(bits(1, 4), pass(new JSONObject(), new JSONArray(), new JSONArray(), man, rels));
        // Relay 4 ending at +50 comes before relay 3 starting at +100.
        assertEquals(50, nextLoopSecs(), 2);
    }

    @Test
    void conditionalRelaysFollowTheRelaysTheyNameOnAnyController() throws Exception {
        String other = dev + "b";
        JSONArray rels = new JSONArray().put(rel(1, 50)).put(relay(9, 50, other, 0))
                .put(rel(2, 50).put("er_condiz_json", "[{\"erc_rele_fk\":1,\"erc_rele_01\":1},{\"erc_rele_fk\":9,\"erc_rele_01\":1}]"))
                .put(rel(3, 50).put("er_condiz_json", "[{\"erc_rele_fk\":1,\"erc_rele_01\":0}]"))
                .put(rel(4, 50).put("er_condiz_json", "[{\"erc_rele_fk\":8,\"erc_rele_01\":1}]"))
                .put(rel(5, 50).put("er_condiz_json", "[{\"erc_rele_fk\":8,\"erc_rele_01\":0}]"));

        // Relay 2 needs relays 1 and 9 on, and relay 9 sits on another controller; relay 3 needs 1
        // off; relay 8 is in no list, so relay 4 (needs 8 on) stays off while relay 5 (needs 8
        // off) turns on.
        assertEquals(bits(1, 2, 5), pass(new JSONObject(), new JSONArray(), new JSONArray(), new JSONArray(), rels));
        assertEquals("0", kv.get("esrv_stus.rele_id-3.01"));
    }

    @Test
    void delayedRelaysStartOneAtATime() throws Exception {
        JSONObject cfg = new JSONObject().put("cfg.loop.overload.secs", 1);
        // The overload interval is 1 s; relays 1 and 2 ask for a delayed start, relay 3 does not.
        JSONArray rels = new JSONArray().put(rel(1, 50).put("er_ondelay", 1)).put(rel(2, 50).put("er_ondelay", 1)).put(rel(3, 50));

        int first = pass(cfg, new JSONArray(), new JSONArray(), new JSONArray(), rels);
        // Only one delayed relay starts, and either may go first; the next loop comes after the 1
        // s interval.
        assertTrue(first == bits(1, 3) || first == bits(2, 3), "" + first);
        assertEquals(1, nextLoopSecs(), 1);
        assertEquals(first, pass(cfg, new JSONArray(), new JSONArray(), new JSONArray(), rels), "still within the interval");
        // Once the interval has passed, the other delayed relay joins.
        Thread.sleep(1100);
        assertEquals(bits(1, 2, 3), pass(cfg, new JSONArray(), new JSONArray(), new JSONArray(), rels));
    }

    @Test
    void lampsCoolBeforeSwitchingOnAgain() throws Exception {
        JSONObject cfg = new JSONObject().put("cfg.loop.overload.secs", 0).put("cfg.loop.frozen.secs", 600);
        long now = System.currentTimeMillis() / 1000;
        JSONArray man = new JSONArray()
                .put(new JSONObject().put("pem_man_id", 1).put("pem_ider_fk", 1).put("pem_epoch_from", now - 10))
                .put(new JSONObject().put("pem_man_id", 2).put("pem_ider_fk", 2).put("pem_epoch_from", now - 10));
        JSONArray rels = new JSONArray().put(rel(1, 30).put("er_ondelay", 2)).put(rel(2, 30));

        assertEquals(bits(1, 2), pass(cfg, new JSONArray(), new JSONArray(), man, rels));
        assertEquals(0, pass(cfg, new JSONArray(), new JSONArray(), new JSONArray(), rels));
        // Relay 1, with an on delay, went off one pass ago and is held off for the 600 s frozen
        // time; relay 2, without a delay, comes back at once.
        assertEquals(bits(2), pass(cfg, new JSONArray(), new JSONArray(), man, rels));
        assertEquals(600, nextLoopSecs(), 2);
    }

    @Test
    void aFailedInputReadGivesNoInputAndTheControllerIsConnectedAgain() throws Exception {
        JSONObject data = relaysOnly(new JSONObject(), relay(1, 50, refusingInputs(), 0).put("er_plc_input_01", 1));
        pass(data, true);
        // The refused input read leaves no plc_input key in the status.
        assertFalse(kv.containsKey("esrv_stus.rele_id-1.plc_input"), "" + kv);
        pass(data, true);
        // The second pass opens a new connection after the failed read, so the controller sees
        // two.
        assertEquals(2, plcConnections);
    }

    @Test
    void fetchIsThrottledUnlessForced() throws Exception {
        JSONObject on = relaysOnly(new JSONObject(), rel(1, 50));
        JSONObject off = relaysOnly(new JSONObject(), rel(1, 70));

        assertEquals(bits(1), pass(on, false));
        // Without force the second pass does not fetch, so the old data keeps relay 1 on.
        assertEquals(bits(1), pass(off, false));
        assertEquals(1, fetches);
        // A forced pass fetches the status 70 data and relay 1 goes off.
        assertEquals(0, pass(off, true));
        assertEquals(2, fetches);
    }

    @Test
    void loadersSkipABadEntryIntoTheReport() throws Exception {
        // Entry 100 lacks the fields the loader needs; booking 101 is complete.
        JSONArray pren = new JSONArray().put(new JSONObject().put("idprenota", 100)).put(booking(101, 1, in(-60), 60));
        JSONObject bad = rel(2, 50);
        bad.remove("prelay_desc");
        JSONArray rels = new JSONArray().put(rel(1, 30)).put(bad).put(rel(3, 50));

        assertEquals(bits(1, 3), pass(new JSONObject(), new JSONArray().put(campo(1, "1")), pren, new JSONArray(), rels));
        // Each bad entry produces one report line naming the exception and the entry, while the
        // good relays 1 and 3 still switch.
        assertTrue(report.get(0).startsWith("Errore org.json.JSONException") && report.get(0).contains("\"idprenota\":100"), "" + report);
        assertTrue(report.get(1).startsWith("Errore org.json.JSONException") && report.get(1).contains("prelay_desc"), "" + report);
    }

    @Test
    void unreachableServerKeepsTheDataAndRetries() throws Exception {
        JSONObject cfg = new JSONObject().put("cfg.loop.retry.secs", 30);
        assertEquals(bits(1), pass(relaysOnly(cfg, rel(1, 50)), true));
        // With the server stopped, the next pass cannot fetch, and served no longer matters.
        server.stop(0);
        assertEquals(bits(1), pass(new JSONObject(), true));
        // The pass keeps relay 1 from the last good data, reports the failure first and retries
        // after the configured 30 s.
        assertEquals("Impossibile contattare il server", report.get(0));
        assertEquals(30, nextLoopSecs(), 2);
    }
}
