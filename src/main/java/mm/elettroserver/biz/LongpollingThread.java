/*
 * Repeatedly asks the server through JsonIf.long_polling whether an immediate loop is wanted, and
 * calls BookThread.wakeup() when the reply's hurry_up is positive. Any failure makes it wait the
 * configured retry time, 60 seconds by default, before asking again. kill_loop ends the loop once
 * the current request finishes.
 */
package mm.elettroserver.biz;

import java.util.logging.Logger;

import mm.elettroserver.net.JsonIf;
import mm.elettroserver.uty.Cfg;

import org.json.JSONObject;

public final class LongpollingThread extends Thread {

    private static Logger log = Logger.getLogger(LongpollingThread.class.getName());
    
    BookThread bookThread;
    
    public LongpollingThread(BookThread bookThread) {
    	this.bookThread = bookThread;
    }

	// --------------- wait for wakeup ------------------
	
    public void run() {

    	log.info("*** LongpollingThread ***");

        is_running = true;
        while (is_running) {

            boolean exc_raised = false;
	        try {
	        
	        	boolean is_wakeup = listen_on_primo_server();
	        	if (is_wakeup) {
	            	bookThread.wakeup();
	        	}
	        	
	        } catch (Exception ex) {
	        	log.severe("LongpollingThread " + ex);
	        	exc_raised = true;
	        }
	        
	        if (exc_raised) {
	        	long bsleep = Cfg.singleton().intWebcfg("cfg.loop.retry.secs", 60) * 1000;
	        	
	        	log.info("LongpollingThread sleep seconds=" + bsleep/1000);
		        try {
		            
		            sleep(bsleep);
		            
		        } catch (InterruptedException ex) {
		        	log.severe("wakeup iex=" + ex);
		        }
	        }
        } // while
	}

	// ===========================================
	
	private volatile boolean is_running = false;
	
	/**
	 * The flag is cleared before the interrupt, so the loop sees it when woken from a retry sleep
	 * and exits.
	 */
	public void kill_loop() {
		is_running = false;
		interrupt(); // interrompe l'attesa di retry
	}
	
	/**
	 * An error_exc object in the reply becomes an exception. A missing long_polling object or
	 * hurry_up field throws a JSONException, and a zero or negative hurry_up returns false.
	 */
	private boolean listen_on_primo_server() throws Exception {

        JSONObject resp_obj = JsonIf.long_polling();
        
        JSONObject j4wakeup = resp_obj.optJSONObject("error_exc");
		if (j4wakeup != null) {
			throw new Exception("Failure on server response " + j4wakeup.optString("error_msg"));
        }
		
		j4wakeup = resp_obj.getJSONObject("long_polling");
		int hurry_up = j4wakeup.getInt("hurry_up");
		
		log.info("listen_on_primo_server hurry_up=" + hurry_up);
		if (hurry_up > 0) {
			return true;
		} else {
			return false;
		}
	}
}
