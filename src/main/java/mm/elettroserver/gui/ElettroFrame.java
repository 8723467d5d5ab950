/*
 * Builds the Swing main window: a button bar, a tabbed area with a scrolling log and an HTML
 * console, and an info footer, plus a system-tray icon when the platform supports one. Log lines
 * reach manageMessage, which keeps the most recent ones in a ring buffer and redraws the log tab.
 * The console tab loads pages from the local HTTP port and follows clicked links inside the same
 * pane. Buttons wake the BookThread, open the configured server URL in the desktop browser, or
 * exit after confirmation. Closing the window never ends the process; it hides to the tray or
 * minimizes instead.
 */
package mm.elettroserver.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import mm.elettroserver.Run;
import mm.elettroserver.biz.BookThread;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MessageListener;

public final class ElettroFrame extends JFrame implements ActionListener, MessageListener, HyperlinkListener {

	private static Logger log = Logger.getLogger(ElettroFrame.class.getName());
	/**
	 * Assigned by the constructor only after build() returns, so the Wakeup handler relies on
	 * construction having finished.
	 */
	BookThread bookThread;

	//-----------------------------------------------------------------------------------
	public ElettroFrame(BookThread bookThread_) throws Exception {
		build();
		setLocationRelativeTo(null);
		this.bookThread = bookThread_;
	}

	/**
	 * True once a tray icon was added; it decides both what closing does and whether displayFrame
	 * shows the frame.
	 */
	private boolean hasTray = false;
	JButton jButtonEsci;
	JButton jButtonWakeup;
	JButton jButtonPrimo;
	JTextArea jTextLog;
	JEditorPane htmlPane;

	private void build() throws Exception {
		this.setTitle(Cfg.ELETTROSERVER_FULLVERSION);
		// With DO_NOTHING_ON_CLOSE the window listener below is the only close behaviour; the
		// process exits only through the Esci confirmation.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setIconImage(new ImageIcon(getClass().getClassLoader().getResource("res/elettroserver.png")).getImage());
		add(buildFrame());
		this.pack();
		// Runs after pack(); when a tray is available it hides the frame, which then stays hidden
		// until the tray icon is clicked.
		hasTray = addTray_ifn();
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if(hasTray) ElettroFrame.this.setVisible(false); // Tray
				else ElettroFrame.this.setExtendedState(JFrame.ICONIFIED); // minimizza
		    }
		});
	}

	private boolean addTray_ifn() throws Exception {
		if (!SystemTray.isSupported()) return false;
		final SystemTray systemTray = SystemTray.getSystemTray();
		TrayIcon trayIcon = new TrayIcon(new ImageIcon(getClass().getClassLoader().getResource("res/elettroserver.png")).getImage(), Cfg.ELETTROSERVER_FULLVERSION);
		trayIcon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// isVisible() is the frame's own method because MouseAdapter has none; each click
				// toggles the frame.
				if(isVisible()) ElettroFrame.this.setVisible(false);
				else ElettroFrame.this.setVisible(true);
			}
		});
		systemTray.add(trayIcon);
		this.setVisible(false);
		return true;
	}

	private JPanel buildFrame() {
		JPanel frame = new JPanel();
        frame.setLayout(new BorderLayout());
        frame.add(buildButtonBar(), BorderLayout.NORTH);

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.addTab("Log", buildLogs());
        tabbedPane.addTab("Console", buildConsole());
        frame.add(tabbedPane, BorderLayout.CENTER);

        frame.add(buildInfos(), BorderLayout.SOUTH);

        tabbedPane.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent evt) {

      		try {
      			int localport = Cfg.singleton().intProperty("elettroserver.httpd.port", 7305);
      			String localurl = "http://localhost:"+localport+"/";
      			log.info("localurl=" +localurl);
      			htmlPane.setPage(localurl);
  			} catch (Exception e) {
  				log.log(Level.SEVERE, "exception", e);
  			}

          }
        });

        return frame;
	}

	private JPanel buildButtonBar() {
		JPanel bbar = new JPanel();
		jButtonWakeup = new JButton("Wakeup");
		jButtonWakeup.addActionListener(this);
		bbar.add(jButtonWakeup);

		jButtonPrimo = new JButton(Cfg.singleton().getUrlbase_servername());
		jButtonPrimo.addActionListener(this);
		bbar.add(jButtonPrimo);

		jButtonEsci = new JButton("Esci");
		jButtonEsci.addActionListener(this);
		bbar.add(jButtonEsci);
		return bbar;
	}

	private JPanel buildLogs() {
		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		jTextLog = new JTextArea(11, 40);
		jTextLog.setEditable(false);
		jTextLog.setText("Ready");
		JScrollPane textScrollPane = new JScrollPane(jTextLog);
		jp.add(textScrollPane, BorderLayout.CENTER);
		return jp;
	}

	private JPanel buildConsole() {
		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		// The placeholder stays until the first tab change or link click loads a real page.
		htmlPane = new JEditorPane("text/html", "(Loading...)");
        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);
		JScrollPane browserView = new JScrollPane(htmlPane);
		jp.add(browserView, BorderLayout.CENTER);
		return jp;
	}

	private JPanel buildInfos() {
		JPanel bbar = new JPanel();
		bbar.add(new JLabel("<html>Si collega al server web xPrimo e attiva gli interruttori elettrici in base alle prenotazioni<br/>"
				+Cfg.ELETTROSERVER_FULLVERSION+" "+Cfg.ELETTROSERVER_COPYRIGHT+" <u>"+"www.vendor-site.example"+"</u>"));
		return bbar;
	}

	private JPanel buildUsage() {
		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		JTextArea textHelp = new JTextArea(11, 40);
		textHelp.setEditable(false);
		textHelp.setText(Run.RUN_USAGE);
		JScrollPane textScrollPane = new JScrollPane(textHelp);
		jp.add(textScrollPane, BorderLayout.CENTER);
		return jp;
	}

	private JPanel buildBottomBar() throws Exception {
		JPanel bbar = new JPanel();
		bbar.add(new JLabel(Cfg.ELETTROSERVER_FULLVERSION));
		bbar.add(new JLabel(" | web console: "));
		String urlw = "http://localhost:"+Cfg.singleton().getHostIPport() + "/help";
		bbar.add(new JLabel(urlw));
		bbar.add(new JLabel(" | configurazione: "));
		bbar.add(new JLabel(Cfg.singleton().elettroserver_cfg_filename));
		return bbar;
	}

	//-----------------------------------------------------------------------------------
	public void displayFrame() {
		// With a tray icon the frame is left hidden and is opened from the tray instead.
		if (!hasTray) setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// The source is compared with the stored button instances; any failure, such as a bad
			// URI or no browser support on the desktop, is shown in a dialog.
			if (e.getSource().equals(jButtonEsci)) ask_quit_esrv();
			else if (e.getSource().equals(jButtonPrimo)) {
				String urls = Cfg.singleton().getUrlbase_servername();
				Desktop.getDesktop().browse(new URI(urls));
			}
			else if (e.getSource().equals(jButtonWakeup)) bookThread.wakeup();
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		try {
			// Only ACTIVATED events navigate, and the target loads in this pane rather than in an
			// external browser.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	        	String localurl = e.getURL().toString();
	        	log.info("localurl=" +localurl);
	        	htmlPane.setPage(localurl);
	        }
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	//-----------------------------------------------------------------------------------
	public synchronized void manageMessage(int level, String message) {
		try {
			// mend is the next write slot and mfirst the oldest kept entry; when writing catches
			// up with mfirst the oldest is dropped, so at most 38 of the 39 slots are shown.
			// Example: after 38 messages mfirst=0 and mend=38; the 39th goes to slot 38, mend
			// wraps to 0 and equals mfirst, so mfirst moves to 1 and slots 1..38 are shown.
			mbuf[mend] = message; // save message
			mend = (mend + 1)  % mbuf.length;
			if (mfirst == mend) mfirst = (mfirst + 1)  % mbuf.length; // riempito tutto il giro, rincomincio dal top

			StringBuffer sb = new StringBuffer();
			// Walks from oldest to newest, wrapping at the array end; the whole text is rebuilt on
			// every message.
			for (int i = mfirst; i != mend;) {
				sb.append(mbuf[i]+"\n");
				i = (i + 1)  % mbuf.length;
			}
			jTextLog.setText(sb.toString());
		} catch (Exception ex) {
			// Reporting through the logger would feed back into this method when this frame is a
			// GuiLogHandler listener.
			System.err.println("ElettroFrame failure "+ex);
		}
	}
	private String[] mbuf = new String[39];
	private int mfirst = 0;
	private int mend = 0;

	//-----------------------------------------------------------------------------------
	private void ask_quit_esrv() {
		String msg = "<html>Sei sicuro di chiudere l'applicazione?<br/><br/>I circuiti elettrici non verrano piu' aggiornati...";
		int choice = JOptionPane.showConfirmDialog(this, msg, "Esci", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// Any answer other than Yes, including closing the dialog, leaves the application running.
		if (choice == JOptionPane.YES_OPTION) System.exit(0);
	}

}
