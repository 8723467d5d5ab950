/*
 * Runs the whole program as a child process against stubs/BookingServer.java, which serves
 * bookings.json from the temporary folder. The checks read what comes back: the relay status
 * object in esrv_stus.json, last_status.txt, the web console status page and the run log. Tests
 * rewrite bookings.json while the program runs to change what the next pass fetches. One test
 * instead drives the PC_CMD.EXE controllers in process through ModbusInterface, launching shell
 * commands and watching their pids.
 */
package mm.elettroserver.biz;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.drv.ModbusInterface;
import mm.elettroserver.uty.Cfg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5, J5a (DEV, PC_CMD.EXE), J6 and J7: the program against the booking server stand-in. */
class BookLoopTest {

    @TempDir
    Path tmp;
    File dir, log;
    int stubPort, webPort;

    @AfterEach
    void stop() {
        stopAll();
    }

    /**
     * The booking server always expects "secret", while password is what the program sends;
     * moreProps are appended after the fixed pairs, so callers can add keys such as command
     * templates.
     */
    void startProgram(String password, String... moreProps) throws Exception {
        dir = tmp.toFile();
        stubPort = freePort();
        webPort = freePort();
        bookingServer(dir, stubPort, "secret");
        String[] kv = { "elettroserver.elettroapi.servername", "http://127.0.0.1:" + stubPort,
                "elettroserver.elettroapi.password", password, "elettroserver.httpd.port", "" + webPort,
                "elettroserver.cache.file", new File(dir, "cache.json").getPath() };
        String[] all = java.util.Arrays.copyOf(kv, kv.length + moreProps.length);
        System.arraycopy(moreProps, 0, all, kv.length, moreProps.length);
        log = new File(dir, "run.log");
        start(log, runCmd("-conf", props(dir, all).getPath()));
    }

    JSONObject stus() {
        String s = read(new File(dir, "esrv_stus.json"));
        // Gives an empty object until the file appears, so waitFor conditions can call it early.
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    String status() throws Exception {
        return http("GET", "http://127.0.0.1:" + webPort + "/?op=status");
    }

    @Test
    void bookingsSwitchTheRelaysOfADevController() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Campo 1 turns on relay 1 when booked and relay 2 for its luce option; campo 2 turns on
        // relay 6.
        JSONArray campi = new JSONArray().put(campo(1, "1").put("pc_on_luce_csv", "2")).put(campo(2, "6"));
        // Booking 101 began a minute ago, lasts an hour and has luce chosen; booking 102 began two
        // hours ago and ended an hour ago.
        JSONArray pren = new JSONArray().put(booking(101, 1, in(-60), 60).put("pren_luce_luri", 1))
                .put(booking(102, 2, in(-7200), 60));
        // A manual activation of relay 5 that started ten seconds ago and has no end.
        JSONArray man = new JSONArray().put(new JSONObject().put("pem_man_id", 1).put("pem_ider_fk", 5).put("pem_epoch_from", now - 10));
        // No campo names relays 3 and 4: relay 3 has status 50, and relay 4 has status 40 with an
        // availability window from 0 to 86399, the whole day; the assertions expect both on.
        JSONArray rels = new JSONArray().put(relay(1, 30, "DEV1", 0)).put(relay(2, 30, "DEV1", 1)).put(relay(3, 50, "DEV1", 2))
                .put(relay(4, 40, "DEV1", 3).put("er_availfrom", 0).put("er_availto", 86399))
                .put(relay(5, 30, "DEV1", 4)).put(relay(6, 30, "DEV1", 5));
        write(new File(tmp.toFile(), "bookings.json"), bookings(new JSONObject(), campi, pren, man, rels).toString());
        startProgram("secret");

        waitFor(() -> stus().length() > 0, 30000, "set_last_status");
        JSONObject st = stus();
        for (int id = 1; id <= 5; id++) assertEquals("1", st.getString("esrv_stus.rele_id-" + id + ".01"), "relay " + id);
        // Relay 6's only booking is over, and no status key appears for it.
        assertFalse(st.has("esrv_stus.rele_id-6.01"));
        String last = read(new File(dir, "last_status.txt"));
        assertTrue(last.contains("- plc=DEV1 #1 rele 1: On (p.101)"), last);
        assertTrue(last.contains("- plc=DEV1 #3 rele 3: On ()"), last);
    }

    @Test
    void pcCommandControllerLaunchesAndDestroysTheCommand() throws Exception {
        File out = new File(tmp.toFile(), "cmd.txt");
        JSONObject rel = relay(7, 50, "PC_CMD.EXE1", 0);
        File data = new File(tmp.toFile(), "bookings.json");
        write(data, relaysOnly(new JSONObject(), rel).toString());
        startProgram("secret", "elettroserver.opzrec.execute.Do0.cmd",
                "sh -c \"echo {cmd.relayid} {cmd.prenotaid} {cmd.tstamp} $$ > " + out + "; exec sleep 300\"");

        waitFor(() -> read(out).endsWith("\n"), 30000, "command launched");
        String[] words = read(out).trim().split(" ");
        assertEquals("7", words[0]);
        // With no booking, the command receives "man" in place of a booking id.
        assertEquals("man", words[1]);
        assertTrue(words[2].matches(new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + "_\\d{6}"), words[2]);
        ProcessHandle cmd = ProcessHandle.of(Long.parseLong(words[3])).get();
        assertTrue(cmd.isAlive());

        // Status 70 on the same relay plus a wakeup make the next pass drop the bit, which must
        // end the command.
        write(data, relaysOnly(new JSONObject(), rel.put("prelay_stus", 70)).toString());
        http("GET", "http://127.0.0.1:" + webPort + "/?op=wakeup");
        waitFor(() -> !cmd.isAlive(), 30000, "command destroyed");
    }

    @Test
    void pcCommandControllersKeepTheirOwnRegisterAndTheBitsAlreadyHandled() throws Exception {
        File out = new File(tmp.toFile(), "pids.txt");
        // Runs in process: Do0 appends the shell's pid once per launch, Do1 names a command that
        // cannot start, and no Do2 is set.
        Cfg.singleton().init(props(tmp.toFile(), "elettroserver.opzrec.execute.Do0.cmd", "sh -c \"echo $$ >> " + out + "; exec sleep 300\"",
                "elettroserver.opzrec.execute.Do1.cmd", "/nonexistent/command").getPath());
        HashMap<Integer, ElettroRelay> relays = ElettroRelay.loadRele_by_json(new JSONArray().put(relay(1, 50, "PC_CMD.EXE1", 0))
                .put(relay(2, 50, "PC_CMD.EXE1", 1)).put(relay(3, 50, "PC_CMD.EXE2", 0)).put(relay(4, 50, "PC_CMD.EXE1", 2)), new ArrayList<String>());
        ModbusInterface one = ModbusInterface.new_plc("PC_CMD.EXE1", relays), two = ModbusInterface.new_plc("PC_CMD.EXE2", relays);

        HashMap<Integer, Integer> prenota = new HashMap<Integer, Integer>();

        // 5 sets bits 0 and 2: port 0 launches its command.
        one.setOutputRegister(5, prenota); // port 2 has no command: skipped
        assertEquals(0, two.getOutputRegister(), "each controller has its own register");
        waitFor(() -> read(out).lines().count() == 1, 30000, "command launched");
        // Clearing bit 0 destroys the first command.
        one.setOutputRegister(0, prenota);
        // two bits rise and the second port's command cannot start: the first counts as launched
        assertThrows(Exception.class, () -> one.setOutputRegister(3, prenota));
        // Register 1 shows that bit 0 was kept and bit 1 was not.
        assertEquals(1, one.getOutputRegister());
        waitFor(() -> read(out).lines().count() == 2, 30000, "command launched again");
        // close must end the command still running; the wait requires that no pid in the file is
        // alive.
        one.close();
        waitFor(() -> read(out).lines().noneMatch(pid -> ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false)),
                30000, "both commands destroyed");
    }

    @Test
    void passRunsOnTheCacheWhenTheServerFailsAndRetries() throws Exception {
        // The retry interval is 40 s; the first run fetches good data and writes the cache.
        JSONObject cfg = new JSONObject().put("cfg.loop.retry.secs", 40);
        write(new File(tmp.toFile(), "bookings.json"), relaysOnly(cfg, relay(1, 50, "DEV1", 0)).toString());
        startProgram("secret");
        waitFor(() -> stus().length() > 0 && new File(dir, "cache.json").exists(), 30000, "first good pass");
        // Stops both the program and the booking server; the later runs reuse the same properties
        // file and cache.
        stopAll();

        // wrong password: error_exc
        bookingServer(dir, stubPort, "other");
        start(new File(dir, "run2.log"), runCmd("-conf", new File(dir, "elettroserver.properties").getPath()));
        waitFor(() -> read(new File(dir, "run2.log")).contains("INFO: status"), 30000, "pass with error");
        String st = status();
        assertTrue(st.contains("ERR: Failure on server response secret non valido"), st);
        // The relay from the cached data is still shown on.
        assertTrue(st.contains("#1 rele 1: On"), st);
        assertRetryIn(st, 40);

        // server gone
        stopAll();
        // No booking server runs this time.
        start(new File(dir, "run3.log"), runCmd("-conf", new File(dir, "elettroserver.properties").getPath()));
        waitFor(() -> read(new File(dir, "run3.log")).contains("INFO: status"), 30000, "pass without server");
        st = status();
        assertTrue(st.contains("ERR: Connection refused"), st);
        assertTrue(st.contains("#1 rele 1: On"), st);
        assertRetryIn(st, 40);
    }

    void assertRetryIn(String status, int secs) throws Exception {
        // Parses the time shown after "Attesa fino a" and requires it to be secs seconds from now,
        // within 5 s either way.
        Matcher m = Pattern.compile("Attesa fino a (\\S+ \\S+)").matcher(status);
        assertTrue(m.find(), status);
        long at = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(m.group(1)).getTime();
        assertEquals(secs, (at - System.currentTimeMillis()) / 1000.0, 5);
    }

    @Test
    void longPollingWakesTheLoopWhenTheBookingsChange() throws Exception {
        // With cfg.loop.runmode 3, the log shows listen_on_primo_server, which is what the test
        // waits for before changing the data.
        JSONObject cfg = new JSONObject().put("cfg.loop.runmode", 3);
        File data = new File(tmp.toFile(), "bookings.json");
        write(data, relaysOnly(cfg, relay(1, 50, "DEV1", 0)).toString());
        startProgram("secret");
        waitFor(() -> read(log).contains("listen_on_primo_server"), 30000, "long polling");
        assertFalse(stus().has("esrv_stus.rele_id-2.01"));

        // Rewriting the served file adds relay 2; within 20 s the status must show it, and the log
        // must contain hurry_up=1.
        write(data, relaysOnly(cfg, relay(1, 50, "DEV1", 0), relay(2, 50, "DEV1", 1)).toString());
        waitFor(() -> stus().has("esrv_stus.rele_id-2.01"), 20000, "the new relay on");
        assertTrue(read(log).contains("hurry_up=1"));
    }
}
