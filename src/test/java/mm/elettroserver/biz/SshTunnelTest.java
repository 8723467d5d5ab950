package mm.elettroserver.biz;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: the SSH tunnel of runmode 4, against an SSH server on the booking server's host. */
class SshTunnelTest {

    @TempDir
    Path tmp;
    SshServer sshd;
    File dir, data, log;
    int stubPort, webPort;

    @BeforeEach
    void sshServer() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // Port 0 lets the OS pick a free port, which getPort later passes on as cfg.ssh.port; only
        // user primox with password pw is accepted, and every port forwarding is allowed.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey")));
        sshd.setPasswordAuthenticator((user, password, session) -> "primox".equals(user) && "pw".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        webPort = freePort();
    }

    @AfterEach
    void stop() throws Exception {
        stopAll();
        sshd.stop(true);
    }

    void bookings(int runmode, JSONObject ssh) throws Exception {
        // Parses a fresh copy of the SSH settings so the caller's object stays unchanged, and sets
        // a one-second retry so that failed connects repeat quickly.
        JSONObject cfg = new JSONObject(ssh.toString()).put("cfg.loop.runmode", runmode).put("cfg.loop.retry.secs", 1)
                .put("cfg.ssh.port", sshd.getPort());
        write(data, relaysOnly(cfg).toString());
    }

    void program(JSONObject ssh) throws Exception {
        dir = tmp.toFile();
        data = new File(dir, "bookings.json");
        bookings(4, ssh);
        // the SSH host is the booking server's host name (Cfg.getSimple_servername), port and all:
        // so the booking server here is on the default port
        assumeTrue("root".equals(System.getProperty("user.name")), "port 80 needs root");
        stubPort = 80;
        bookingServer(dir, stubPort, "secret");
        log = new File(dir, "run.log");
        start(log, runCmd("-conf", props(dir, "elettroserver.elettroapi.servername", "http://127.0.0.1",
                "elettroserver.elettroapi.password", "secret", "elettroserver.httpd.port", "" + webPort).getPath()));
    }

    /**
     * True only if a GET returns a body containing expect; any connection or HTTP failure counts
     * as false, so waitFor keeps polling.
     */
    static boolean answers(int port, String query, String expect) {
        try {
            return http("GET", "http://127.0.0.1:" + port + query).contains(expect);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True if a TCP connect succeeds; it is used to see that a forwarded port has closed again.
     */
    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void tunnelForwardsTheConsoleAndStopsWithTheRunMode() throws Exception {
        // forward is the -R port back to the web console, remote is a second -R to the console,
        // and local is a -L port on this side that reaches forward, so the console is reached
        // through the tunnel in three ways.
        int forward = freePort(), remote = freePort(), local = freePort();
        JSONObject ssh = new JSONObject().put("cfg.ssh.password", "pw").put("cfg.ssh.esrv_forward_port", forward)
                .put("cfg.ssh.srvport_link_pcaddr.1", remote + ":127.0.0.1:" + webPort)
                .put("cfg.ssh.pcport_link_srvaddr.1", local + ":127.0.0.1:" + forward);
        program(ssh);

        waitFor(() -> answers(forward, "/?op=version", "OK\nElettroServer"), 30000, "console through -R");
        waitFor(() -> answers(remote, "/?op=version", "OK\nElettroServer"), 10000, "second -R");
        waitFor(() -> answers(local, "/?op=version", "OK\nElettroServer"), 10000, "-L to the server side");

        // Run mode 0 must close the SSH session and release the forward port, and going back to 4
        // must open the tunnel again.
        bookings(0, ssh);
        http("GET", "http://127.0.0.1:" + webPort + "/?op=wakeup");
        waitFor(() -> sshd.getActiveSessions().isEmpty() && !listening(forward), 30000, "session closed");

        bookings(4, ssh);
        http("GET", "http://127.0.0.1:" + webPort + "/?op=wakeup");
        waitFor(() -> answers(forward, "/?op=version", "OK\nElettroServer"), 30000, "tunnel again");
    }

    @Test
    void wrongPasswordIsRetried() throws Exception {
        program(new JSONObject().put("cfg.ssh.password", "nope").put("cfg.ssh.esrv_forward_port", freePort()));
        // Splitting on the connect message yields more than two pieces only after it has been
        // logged at least twice, that is, after the failed login was tried again.
        waitFor(() -> read(log).split("ssh connecting to 127.0.0.1:" + sshd.getPort() + "...", -1).length > 2, 30000, "second try");
        assertTrue(read(log).contains("SshForwarderThread com.jcraft.jsch.JSchException: Auth fail"), read(log));
        assertTrue(read(log).contains("SshForwarderThread RETRY seconds=1"));
    }
}
