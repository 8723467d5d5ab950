/*
 * Turns java.util.logging records into short text lines and forwards them to static
 * MessageListener subscribers, such as the GUI log.
 */
package mm.elettroserver.gui;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import mm.elettroserver.uty.MessageListener;

public final class GuiLogHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		// Lines read "HH:mm [WAR] text"; only WARNING and SEVERE get a prefix, and the level
		// passed on is always 1.
		if (!isLoggable(record)) return;
		String prefix = "";
		if (Level.WARNING.equals(record.getLevel())) prefix = "[WAR] ";
		else if (Level.SEVERE.equals(record.getLevel())) prefix = "[ERR] ";
		String hhmm;
		synchronized (sdf) { // SimpleDateFormat non e' thread-safe: loggano piu' thread
			hhmm = sdf.format(new Date(record.getMillis()));
		}
		alertListener(hhmm+" "+prefix+record.getMessage());
	}
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
		// Drops every registered listener; later records reach nobody until addListener is called
		// again.
		GuiLogHandler.mlist = new ArrayList<MessageListener>();
	}

	public static void init_by_logging_properties() {
		try {
			// Reads the configuration from /logging.properties on the classpath; any failure is
			// only printed.
			InputStream libLoggin = GuiLogHandler.class.getResourceAsStream("/logging.properties");
			LogManager.getLogManager().readConfiguration(libLoggin);
			libLoggin.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shared by all handler instances; listeners are called in registration order on whichever
	 * thread publishes.
	 */
	private static ArrayList<MessageListener> mlist = new ArrayList<MessageListener>();
	public static void addListener(MessageListener listener) {
		GuiLogHandler.mlist.add(listener);
	}
	public static void alertListener(String message) {
		for (MessageListener mlist_ : GuiLogHandler.mlist) {
			mlist_.manageMessage(MessageListener.ML_LOGS, message);
		}
	}

}
