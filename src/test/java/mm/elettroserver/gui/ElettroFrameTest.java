package mm.elettroserver.gui;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import mm.elettroserver.biz.BookThread;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.web.IOWebApp;
import mm.elettroserver.web.WebApp;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: the window as Run builds it (needs a display: xvfb-run). */
class ElettroFrameTest {

    @TempDir
    Path tmp;

    @AfterEach
    void stop() {
        stopAll();
    }

    /** Passes reported to the booking stand-in. */
    int reports() {
        return read(tmp.resolve("stub.log").toFile()).split("\nset_last_status ").length - 1;
    }

    @Test
    void logTabWakeupAndConsole() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        int stubPort = freePort(), web = freePort();
        write(tmp.resolve("bookings.json").toFile(), relaysOnly(new JSONObject(), relay(1, 50, "DEV1", 0)).toString());
        bookingServer(tmp.toFile(), stubPort, "pw");
        Cfg.singleton().init(props(tmp.toFile(), "elettroserver.elettroapi.servername", "http://127.0.0.1:" + stubPort,
                "elettroserver.elettroapi.password", "pw", "elettroserver.httpd.port", "" + web, "elettroserver.gui.onoff", "on").getPath());
        BookThread book = BookThread.theBookThread();
        book.start();
        WebApp.startWebApp(web, new IOWebApp(book));
        // as Run does
        GuiLogHandler.init_by_logging_properties();
        GuiUtils.setNativeLookAndFeel();
        ElettroFrame fr = new ElettroFrame(book);
        fr.displayFrame();
        // The frame is registered with both BookThread and GuiLogHandler; the warning below is
        // expected to reach the Log tab through the second registration.
        book.addListener(fr);
        GuiLogHandler.addListener(fr);
        assertTrue(fr.isVisible());

        Logger.getLogger("test").warning("riga di prova");
        // Warnings appear in the log with a [WAR] tag in front of the message.
        waitFor(() -> fr.jTextLog.getText().contains("[WAR] riga di prova"), 10000, "log line in the Log tab");

        waitFor(() -> reports() == 1, 30000, "first pass");
        // doClick runs on the event thread, and a second report within 30 seconds shows that
        // Wakeup started a pass.
        SwingUtilities.invokeAndWait(() -> fr.jButtonWakeup.doClick());
        waitFor(() -> reports() == 2, 30000, "a pass after Wakeup");

        JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, fr.htmlPane);
        // Index 1 is the tab holding htmlPane, and the help page is recognised by its
        // attendance_dump entry.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        waitFor(() -> fr.htmlPane.getText().contains("attendance_dump"), 10000, "help page in the Console tab");
        URL link = new URL("http://localhost:" + web + "/?op=version");
        // Fires an ACTIVATED event directly, as a click would; the pane must then show the version
        // answer and no longer the help text.
        fr.hyperlinkUpdate(new HyperlinkEvent(fr.htmlPane, HyperlinkEvent.EventType.ACTIVATED, link));
        waitFor(() -> fr.htmlPane.getText().contains("ElettroServer 7.7.0") && !fr.htmlPane.getText().contains("attendance_dump"), 10000, "link followed");
    }

    @Test
    void logKeepsTheLast38Lines() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Cfg.singleton().init(props(tmp.toFile(), "elettroserver.elettroapi.servername", "http://127.0.0.1:1").getPath());
        // Only manageMessage is exercised here, and the BookThread is never started.
        ElettroFrame fr = new ElettroFrame(BookThread.theBookThread());
        for (int i = 1; i <= 38; i++) fr.manageMessage(1, "m" + i);
        assertTrue(fr.jTextLog.getText().startsWith("m1\nm2\n") && fr.jTextLog.getText().endsWith("m38\n"));
        // Two more lines push out m1 and m2, leaving the 38 lines m3 through m40.
        fr.manageMessage(1, "m39");
        fr.manageMessage(1, "m40");
        String[] lines = fr.jTextLog.getText().split("\n");
        assertEquals(38, lines.length);
        assertEquals("m3", lines[0]);
        assertEquals("m40", lines[37]);
    }
}
