/*
 * Runs Run.main in a child JVM the way the jar starts it, then checks its command-line handling
 * from the merged output log and its web console over HTTP. Every process a test starts is killed
 * by stopAll after that test, so a server left running cannot hold ports for the next test.
 */
package mm.elettroserver;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1, J2, J4 and J11: the program started as the jar starts it. */
class RunTest {

    @TempDir
    Path tmp;

    @AfterEach
    void stop() {
        stopAll();
    }

    /**
     * Each run here is expected to end by itself within 60 s with exit status 1, whether it
     * printed usage, sample properties or a missing-file error; the whole log is returned for
     * matching.
     */
    private String runToEnd(File log, String... args) throws Exception {
        Process p = start(log, runCmd(args));
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        return read(log);
    }

    @Test
    void helpAndUnknownArgumentPrintUsage() throws Exception {
        assertTrue(runToEnd(tmp.resolve("a").toFile(), "-help").contains("Sintassi: java"));
        assertTrue(runToEnd(tmp.resolve("b").toFile(), "-bogus").contains("-conf  \t indica il file"));
    }

    @Test
    void propPrintsSampleConfiguration() throws Exception {
        String out = runToEnd(tmp.resolve("a").toFile(), "-prop");
        assertTrue(out.contains("elettroserver.httpd.port=7305"));
        assertTrue(out.contains("elettroserver.elettroapi.servername="));
        assertFalse(out.contains("Sintassi"));
    }

    @Test
    void missingConfigurationEndsWithStatusOne() throws Exception {
        String out = runToEnd(tmp.resolve("a").toFile(), "-conf", tmp.resolve("none.properties").toString());
        assertTrue(out.contains("FileNotFoundException"));
        assertFalse(out.contains("Pronto"));
    }

    @Test
    void serverStartsAndWebConsoleAnswers() throws Exception {
        int port = freePort();
        // The booking server URL uses a second free port where nothing listens, so the first pass
        // cannot reach it; the cache file goes into the temporary folder.
        File conf = props(tmp.toFile(), "elettroserver.elettroapi.servername", "http://127.0.0.1:" + freePort(),
                "elettroserver.elettroapi.password", "x", "elettroserver.httpd.port", "" + port,
                "elettroserver.cache.file", tmp.resolve("cache.json").toString());
        File log = tmp.resolve("run.log").toFile();
        start(log, runCmd("-conf", conf.getPath()));
        waitFor(() -> read(log).contains("Pronto"), 30000, "Pronto");
        String base = "http://127.0.0.1:" + port + "/";

        assertEquals("OK\nElettroServer 7.7.0\n", http("GET", base + "?op=version"));
        // the booking server does not answer: the pass reports it in the status
        waitFor(() -> read(log).contains("INFO: status"), 30000, "first pass");
        String status = http("GET", base + "?op=status");
        assertTrue(status.startsWith("OK\n"), status);
        assertTrue(status.contains("Impossibile contattare il server"), status);

        assertEquals("OK\nwakeup SUCCESS\n", http("GET", base + "?op=wakeup"));
        assertEquals("cb({\"result\":\"OK\"});\n", http("GET", base + "?op=wakeup_json&callback=cb"));
        // A percent-escaped extra parameter is decoded and does not disturb the callback wrapper.
        assertEquals("cb({\"result\":\"OK\"});\n", http("GET", base + "?op=wakeup_json&callback=cb&note=100%25"));
        // A callback that is not a plain name gets the bare JSON, with no wrapper and no trailing
        // newline.
        assertEquals("{\"result\":\"OK\"}", http("GET", base + "?op=wakeup_json&callback=alert(1)//"));
        assertTrue(http("GET", base).contains("<a href=\"?op=status\">status</a>"));
        assertEquals("HTTP 405", http("POST", base));
        // "%zz" is not a valid percent escape; the console answers 400 instead of failing.
        assertEquals("HTTP 400", http("GET", base + "?op=%zz"));
    }
}
