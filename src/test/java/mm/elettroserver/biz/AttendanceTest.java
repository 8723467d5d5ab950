package mm.elettroserver.biz;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import mm.elettroserver.net.Sc403Telnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J9: attendance sync with the terminal stand-in at 10.77.0.2 and tftpd in esrv-pc; the record layouts. */
class AttendanceTest {

    @TempDir
    Path tmp;
    /**
     * tftp is the folder tftpd serves, term is the terminal's storage, and book is what the
     * booking server script reads and writes.
     */
    File tftp, term, book, runLog, termLog;
    int web;

    @AfterEach
    void stop() {
        stopAll();
    }

    @AfterAll
    static void down() throws Exception {
        // Removes the namespaces once every test in the class has run.
        netnsDown();
    }

    /** Device time: seconds from 2000 with months of 31 days. */
    static int zk(int y, int mo, int d, int h, int mi, int s) {
        // Traced: zk(2000, 1, 2, 3, 46, 40) gives ((0 * 31 + 1) * 24 + 3) * 3600 + 2760 + 40 =
        // 97200 + 2800 = 100000, the value recordLayouts decodes as 02/01/2000 03:46:40.
        return ((((y - 2000) * 12 + (mo - 1)) * 31 + (d - 1)) * 24 + h) * 3600 + mi * 60 + s;
    }

    /** 16-byte records of pin2 and device time. */
    static byte[] extlog(int... pinAndTime) {
        // The array holds 8 bytes per int, which is 16 per pin/time pair: pin2 at the start of the
        // record, time 4 bytes later and the rest zero. For two pairs, i is 0 and 2, so the
        // records start at 0 and 16 of a 32-byte array.
        byte[] b = new byte[8 * pinAndTime.length];
        for (int i = 0; i < pinAndTime.length; i += 2) {
            AttendanceProc.int32LE(b, 8 * i, pinAndTime[i]);
            AttendanceProc.int32LE(b, 8 * i + 4, pinAndTime[i + 1]);
        }
        return b;
    }

    void hosts(JSONObject attendanceCfg) throws Exception {
        netnsUp();
        tftp = new File(tmp.toFile(), "tftp");
        term = new File(tmp.toFile(), "term");
        book = new File(tmp.toFile(), "book");
        tftp.mkdir(); term.mkdir(); book.mkdir();
        // Two log records on the terminal, for pin2 42 and pin2 43.
        Files.write(new File(term, "extlog.dat").toPath(), extlog(42, zk(2026, 12, 15, 8, 30, 0), 43, zk(2026, 12, 15, 9, 0, 5)));
        // Door 7 points at the terminal's telnet port; door 8 copies it with port 2399, where
        // nothing listens, so its sync fails with a connection error.
        JSONObject door = new JSONObject().put("accp_porta_id", 7).put("accp_addr", "10.77.0.2:2323").put("accp_login", "root").put("accp_password", "pw");
        JSONObject lost = new JSONObject(door.toString()).put("accp_porta_id", 8).put("accp_addr", "10.77.0.2:2399");
        // Three enrollments in this order: Rossi with group and card, Nogruppo without
        // acce_gruppo, and Bianchi with group and password.
        JSONArray enroll = new JSONArray()
                .put(new JSONObject().put("acce_name", "Rossi").put("acce_pin2", 42).put("acce_gruppo", 1).put("acce_card_125hz", "1234567890"))
                .put(new JSONObject().put("acce_name", "Nogruppo").put("acce_pin2", 44))
                .put(new JSONObject().put("acce_name", "Bianchi").put("acce_pin2", 43).put("acce_gruppo", 2).put("acce_password", "123"));
        write(new File(book, "enrollment.json"), new JSONObject().put("accporte_list", new JSONArray().put(door).put(lost)).put("accenroll_list", enroll).toString());
        JSONObject data = relaysOnly(new JSONObject().put("cfg.loop.lifetime.secs", 3600));
        // attendance_cfg_map is added only when a test passes one.
        if (attendanceCfg != null) data.put("attendance_cfg_map", attendanceCfg);
        write(new File(book, "bookings.json"), data.toString());

        start(new File(tmp.toFile(), "tftpd.log"), in("esrv-pc", cmd("in.tftpd", "--foreground", "--address", "10.77.0.1:69", "--create", "--secure", "--user", "root", tftp.getPath())));
        termLog = new File(tmp.toFile(), "term.log");
        start(termLog, in("esrv-dev", cmd(JAVA, "stubs/AttendanceTerminal.java", "2323", "root", "pw", term.getPath())));
        waitFor(() -> read(termLog).contains("on port 2323"), 30000, "terminal stand-in");
        int stubPort = freePort();
        web = freePort();
        bookingServer(book, stubPort, "pw", "esrv-pc");
        File conf = props(tmp.toFile(), "elettroserver.elettroapi.servername", "http://127.0.0.1:" + stubPort,
                "elettroserver.elettroapi.password", "pw", "elettroserver.httpd.port", "" + web,
                "elettroserver.attendance.tftp_dir", tftp.getPath());
        runLog = new File(tmp.toFile(), "run.log");
        // The program runs in esrv-pc, so it reaches the terminal over the namespace link and
        // tftpd on its own address.
        start(runLog, in("esrv-pc", runCmd("-conf", conf.getPath())));
        waitFor(() -> read(runLog).contains("Pronto"), 30000, "program up");
    }


    void assertSynced() throws Exception {
        // There are two 28-byte records although three enrollments are served, because the one
        // without acce_gruppo is left out; the record at offset 28 is Bianchi's and still has pin
        // 3, its position in the served list.
        byte[] users = Files.readAllBytes(new File(term, "user.dat").toPath());
        assertEquals(2 * 28, users.length);
        assertEquals("Rossi", new AttendanceProc.UserData(users, 0).ud_name.trim());
        assertEquals(3, new AttendanceProc.UserData(users, 28).ud_pin, "the bad enrollment keeps its pin");
        // The terminal's 32-byte log, which is two 16-byte records, ends up in the tftp folder,
        // and the terminal's copy is left empty.
        assertEquals(32, new File(tftp, "extlog.dat").length());
        assertEquals(0, new File(term, "extlog.dat").length(), "terminal log emptied");
        JSONArray acc = new JSONObject(read(new File(book, "attendance_log.txt")).trim()).getJSONArray("accessi_list");
        // The expected epoch is the second record's time (pin2 43) taken in the test JVM's time
        // zone, the same one the program runs in.
        long epoch = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-15 09:00:05").getTime() / 1000;
        assertEquals(new JSONObject().put("acca_porta_fk", 7).put("acca_pin2", 43).put("acca_pas_epoch", epoch).toString(), acc.getJSONObject(1).toString());
        String[] stus = read(new File(book, "attendance_stus.txt")).trim().split("\n");
        // There is one status line per door in list order: door 7 gets code 1 and "Ok", door 8
        // gets 255 and the connection error text.
        assertTrue(new JSONObject().put("stus_porta_id", 7).put("stus_code", 1).put("stus_msg", "Ok").similar(new JSONObject(stus[0])), stus[0]);
        JSONObject err = new JSONObject(stus[1]);
        assertEquals(8, err.getInt("stus_porta_id"));
        assertEquals(255, err.getInt("stus_code"));
        assertTrue(err.getString("stus_msg").startsWith("ERR: java.net.ConnectException"), stus[1]);
    }

    @Test
    void webConsoleSyncsAndDumpsTheTerminals() throws Exception {
        hosts(null);
        assertEquals("OK\nattendance SUCCESS\n", webIn("esrv-pc", web, "?op=attendance_wakeup"));
        assertSynced();

        // user.dat is deleted first, so the size check proves the dump copied it back from the
        // terminal.
        new File(tftp, "user.dat").delete();
        assertEquals("OK\nattendance SUCCESS\n", webIn("esrv-pc", web, "?op=attendance_dump"));
        assertEquals(56, new File(tftp, "user.dat").length());
        // The dump prints the users after a dump_user_dat line; the pattern allows one line in
        // between and expects Rossi as user 1.
        assertTrue(read(runLog).matches("(?s).*dump_user_dat\n.*\n    1 00 .{5} Rossi.*"), "users in the log");

        // no enrollment can be written: the terminal keeps its users
        JSONObject enrollment = new JSONObject(read(new File(book, "enrollment.json")));
        // Only Nogruppo (index 1) is kept, and it has no group, so there is no user that can be
        // written.
        enrollment.put("accenroll_list", new JSONArray().put(enrollment.getJSONArray("accenroll_list").get(1)));
        write(new File(book, "enrollment.json"), enrollment.toString());
        assertEquals("OK\nattendance SUCCESS\n", webIn("esrv-pc", web, "?op=attendance_wakeup"));
        assertEquals(56, new File(term, "user.dat").length());
    }

    @Test
    void terminalSessionUsesTheGivenTftpPortAndEndsWhenTheTerminalCloses() throws Exception {
        // Only tftpd needs root here; no namespaces are used, and everything runs on loopback with
        // free ports.
        assumeTrue("root".equals(System.getProperty("user.name")), "tftpd runs as root");
        tftp = new File(tmp.toFile(), "tftp");
        term = new File(tmp.toFile(), "term");
        tftp.mkdir(); term.mkdir();
        write(new File(tftp, "user.dat"), "users");
        int tftpPort = freePort(), telnetPort = freePort();
        start(new File(tmp.toFile(), "tftpd.log"), cmd("in.tftpd", "--foreground", "--address", "127.0.0.1:" + tftpPort, "--create", "--secure", "--user", "root", tftp.getPath()));
        termLog = new File(tmp.toFile(), "term.log");
        start(termLog, cmd(JAVA, "stubs/AttendanceTerminal.java", "" + telnetPort, "root", "pw", term.getPath()));
        waitFor(() -> read(termLog).contains("on port " + telnetPort), 30000, "terminal stand-in");

        Sc403Telnet telnet = new Sc403Telnet("127.0.0.1", telnetPort);
        telnet.telnet_login("root", "pw");
        // Over telnet the terminal fetches user.dat from the tftp server into its own path, and
        // the copy lands in term.
        telnet.telnet_tftp_get("127.0.0.1", tftpPort, "user.dat", "/mnt/mtdblock/data/user.dat", 20);
        assertEquals("users", read(new File(term, "user.dat")));
        // The reverse direction: the terminal uploads its file to the tftp folder as back.dat.
        telnet.telnet_tftp_put("/mnt/mtdblock/data/user.dat", "127.0.0.1", tftpPort, "back.dat", 20);
        assertEquals("users", read(new File(tftp, "back.dat")));
        telnet.telnet_close();

        Sc403Telnet refused = new Sc403Telnet("127.0.0.1", telnetPort);
        // With a wrong password the terminal closes the session, so login ends with EOFException
        // instead of waiting.
        assertThrows(EOFException.class, () -> refused.telnet_login("root", "wrong"));
        refused.telnet_close();
    }

    @Test
    void loopSyncsWhenTheNextPassIsFarAway() throws Exception {
        // attendance_wakeup 3 in the served config is the only trigger; the test waits for the two
        // per-door status lines the loop writes.
        hosts(new JSONObject().put("attendance_wakeup", 3));
        waitFor(() -> read(new File(book, "attendance_stus.txt")).split("\n").length >= 2, 60000, "sync from the loop");
        assertSynced();
    }

    @Test
    void nothingHappensWithoutTheFolderOrOnLoopback() throws Exception {
        // A one-element array lets the handler lambda count requests; each request is answered
        // with 500.
        int[] calls = { 0 };
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", ex -> { calls[0]++; ex.sendResponseHeaders(500, -1); ex.close(); });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            mm.elettroserver.uty.Cfg.singleton().init(props(tmp.toFile(), "elettroserver.elettroapi.servername", url,
                    "elettroserver.attendance.tftp_dir", tmp.resolve("none").toString()).getPath());
            // tftp_dir names a folder that does not exist, and no request may reach the server.
            AttendanceProc.run_attendance(3);
            assertEquals(0, calls[0], "no folder");
            assumeTrue("127.0.0.1".equals(java.net.InetAddress.getLocalHost().getHostAddress()), "this host is on loopback");
            mm.elettroserver.uty.Cfg.singleton().init(props(tmp.toFile(), "elettroserver.elettroapi.servername", url,
                    "elettroserver.attendance.tftp_dir", tmp.toString()).getPath());
            AttendanceProc.run_attendance(3);
            assertEquals(0, calls[0], "loopback address");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void recordLayouts() {
        AttendanceProc.UserData u = new AttendanceProc.UserData();
        // The expected 28 bytes are pin in 2 bytes little-endian, privilege 1, password 5
        // (12345678 cut to 12345), name 8 zero-padded, card 5 little-endian, group 1, timezone 2
        // little-endian and pin2 4 little-endian.
        u.ud_pin = 258; u.ud_privilege = 14; u.ud_password = "12345678"; u.ud_name = "Verdi";
        u.ud_card = 0x0102030405L; u.ud_group = 3; u.ud_timezone = 0x0a0b; u.ud_pin2 = 0x01020304;
        byte[] b = u.getBytes();
        assertArrayEquals(new byte[] { 2, 1, 14, '1', '2', '3', '4', '5', 'V', 'e', 'r', 'd', 'i', 0, 0, 0,
                5, 4, 3, 2, 1, 3, 0x0b, 0x0a, 4, 3, 2, 1 }, b);
        AttendanceProc.UserData back = new AttendanceProc.UserData(b, 0);
        // Reading back yields the cut password and the zero-padded name, so the expected text is
        // adjusted the same way.
        assertEquals(u.toString().replace("12345678", "12345").replace("Verdi   ", "Verdi\0\0\0"), back.toString());

        byte[] log = extlog(7, 100000, 0x01020304, zk(2026, 2, 31, 23, 59, 59));
        AttendanceProc.OplogData first = new AttendanceProc.OplogData(log, 0);
        assertEquals(7, first.od_pin2);
        assertEquals("02/01/2000 03:46:40", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(first.od_date()));
        AttendanceProc.OplogData second = new AttendanceProc.OplogData(log, 16);
        assertEquals(0x01020304, second.od_pin2);
        // Device time counts every month as 31 days, so day 31 of month 2 comes out as the third
        // day of the next month.
        assertEquals("03/03/2026 23:59:59", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(second.od_date()), "31 February rolls over");
    }
}
