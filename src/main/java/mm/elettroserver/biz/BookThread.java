/*
 * Runs the server's main scheduling loop on one thread. Each pass calls BookProc.oneLoop, turns
 * the status lines it returns into a timestamped status text and notifies listeners, then sleeps
 * until BookProc's next planned loop time. When the pause is long enough, the loop also starts or
 * stops the long-polling or SSH forwarding helper thread according to the configured run mode,
 * reports status through JsonIf, and runs attendance and daily camera cleanup. Other threads call
 * wakeup() to cut the sleep short, and wk_counter with is_sleeping under this object's lock keeps
 * a wakeup from being lost.
 */
package mm.elettroserver.biz;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.net.JsonIf;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MessageListener;

import org.json.JSONObject;

public final class BookThread extends Thread {
	
    private static Logger log = Logger.getLogger(BookThread.class.getName());
	
	///////////////////////////////////////////////////////
    //  SINGLETON
    public static BookThread theBookThread() {
        if (theBookThread == null) {
            theBookThread = new BookThread();
        }
        return theBookThread;
    }
    
    private BookThread() {
        
    }
    
    private static BookThread theBookThread = null;

	 // --------------- BOOK ------------------
	
    public void run() {
    	
    	BookProc bookProc = new BookProc();
    	
        List<String> esrv_stus_arr = new ArrayList<String>();
        
        // *** LOOP ***
        
        boolean is_under_interrupt = false; // in caso riparti subito
        // Snapshot of the wakeup counter. If it differs at sleep time, a wakeup arrived during
        // this pass and the thread loops again without sleeping.
        int last_wakeup = wk_counter;
        
        // -------- mode_additional ---------
        
        LongpollingThread theLongpollingThread = null;
    	SshForwarderThread theSshForwarderThread = null;
        
        while (true) {
        
        	// ---------- book ----------
	
        	esrv_stus_arr.clear();
        	// The map is a field that oneLoop fills and the status report later sends, so it is
        	// emptied here to drop the previous pass's entries.
        	esrv_stus_map.clear();
        	
	        try {
	        	
	        	bookProc.oneLoop(esrv_stus_arr, esrv_stus_map, is_under_interrupt);
	            
	        } catch (Exception e) {
	            log.log(Level.SEVERE, "failure", e);
	            esrv_stus_arr.add(e.toString());
	        }
	        
	        setLastStatus(esrv_stus_arr);
	        
	        log.info("status:\n" + getLastStatus());
		
        	// ------------ end book -------      
                    	
	        long k4sleep = bookProc.calNextLoop.getTimeInMillis() - System.currentTimeMillis(); 
        	
	        // With less than one second to the next planned loop, the pass repeats at once,
	        // skipping mode handling, reporting and the wakeup bookkeeping below.
	        if (k4sleep < 1000) {
	        	continue;
	        }
	        
	        // Helper threads and the status report are handled only when the pause exceeds the
	        // speed-up threshold, 15 seconds (15000 ms) by default; shorter pauses skip this
	        // block.
	        if (k4sleep > Cfg.singleton().intWebcfg("cfg.loop.speedup.secs", 15) * 1000) {
	        
		        // ---------------- additional-mode ---------
		        
		        boolean is_some_error_in_additional_mode = false;
	    		
    			// Run mode 3 needs the long-polling thread and mode 4 the SSH forwarder. Any other
    			// value, including the default 0, needs neither, so a running helper is stopped
    			// below.
    			int runMode = Cfg.singleton().intWebcfg("cfg.loop.runmode", 0);
    		
    			try {
    				
    				boolean is_longpolling_needed = false;
    				boolean is_sshforwarding_needed = false;
    				
    				if (runMode == 3) {
    					is_longpolling_needed = true;
    				}
    				
    				if (runMode == 4) {
    					is_sshforwarding_needed = true;
    				}
			        
			        if (is_longpolling_needed) {
			        
			        	if (theLongpollingThread == null) { // all'inizio
			        		// *** wakeup longpolling ***
			        		log.info("*** startup theLongpollingThread");
			        		theLongpollingThread = new LongpollingThread(this);
			        		theLongpollingThread.start();
			        	}
			        }
			        
			        if (is_sshforwarding_needed) {
			        
			        	if (theSshForwarderThread == null) { // all'inizio
			        		// *** wakeup SshForwarding ***
			        		log.info("*** startup theSshForwarderThread");
			        		// The forwarder is a singleton that kill_ssh clears, so after a stop
			        		// this call yields a fresh thread that can be started.
			        		theSshForwarderThread = SshForwarderThread.theSshForwarderThread();
			        		theSshForwarderThread.start();
			        	}
			        }
			        
			        if (!is_longpolling_needed && theLongpollingThread != null) {
			    		log.info("*** shutdown theLongpollingThread");
			        	theLongpollingThread.kill_loop();
			    		theLongpollingThread = null;
			    	}
			        
			        if (!is_sshforwarding_needed && theSshForwarderThread != null) {
			    		log.info("*** shutdown theSshForwarderThread");
			    		theSshForwarderThread.kill_ssh();
			    		theSshForwarderThread = null;
			    	}
			        
    			} catch (Exception e) {
    				
    				log.log(Level.SEVERE, "init runmode[" + runMode + "] failure", e);
    				if (lastStatus == null) {
    					lastStatus = "";
    				}
    				lastStatus += " - init runmode[" + runMode + "] failure " + e + "\n";
    				
    				is_some_error_in_additional_mode = true;
    			}
    			
    			// ============== Report ============
    	        
    	        try {
    	        	JsonIf.set_last_status(getLastStatus(), esrv_stus_map);
    	        } catch (Exception e) {
    	        	log.severe("set_last_status report exc=" + e);
    	        }
	        
	        	k4sleep = bookProc.calNextLoop.getTimeInMillis() - System.currentTimeMillis();
	        		
	        	if (is_some_error_in_additional_mode) {
		        	// After a mode error the sleep is capped at the retry interval. For example,
		        	// with the next loop 300000 ms away and a 60 s retry, the sleep is 60000 ms; a
		        	// 40000 ms wait stays 40000.
		        	long bsleep = Cfg.singleton().intWebcfg("cfg.loop.retry.secs", 60) * 1000;
		        	
		        	if (bsleep < k4sleep) {
			        	k4sleep = bsleep;
	                }
		        	
		        	log.info("retry " + bsleep + " secs");
	        	}
	        }
	        
	        // Attendance and camera cleanup run only when more than 123 seconds remain and
	        // BookProc has supplied an attendance configuration.
	        if (k4sleep > 123 * 1000 && bookProc.attendance_cfg_map != null) {
	        	
	        	fai_un_giro_come_attendance_ifn(bookProc.attendance_cfg_map);
	        	
	        	fai_pulizia_telecamere_ifn(bookProc.calNextLoop);
	        	
	        	// until now... (just in case)
	        	k4sleep = bookProc.calNextLoop.getTimeInMillis() - System.currentTimeMillis();
	        }
	        
	        // ================= SLEEP ==========
	        
	        synchronized (this) { // controllo e is_sleeping insieme a wakeup(): nessuna sveglia va persa
	        	// This is evaluated under the same lock as wakeup(). Either wakeup already bumped
	        	// wk_counter, so the thread does not sleep, or it sees is_sleeping true and
	        	// interrupts, and the pending interrupt flag makes sleep() throw at once.
	        	is_sleeping = k4sleep > 1000 && last_wakeup == wk_counter;
	        }
	        
	        if (is_sleeping) {
	        	
	        	is_under_interrupt = false;
                log.info("BookThread sleep seconds=" + k4sleep/1000);
                
	        	try {
	        		sleep(k4sleep);
	        		
	        	} catch (InterruptedException ex) {
	        		// The flag is passed to the next oneLoop call, marking a pass started by a
	        		// wakeup instead of by the timer.
	        		is_under_interrupt = true;
	        		log.fine("InterruptedException");
		        }
	        	
	        	is_sleeping = false;
	        	
	        } else {
	        	
	        	// Not sleeping means a wakeup arrived or the wait was within one second, so the
	        	// next pass is also flagged as interrupted.
	        	is_under_interrupt = true;
	        }
	        
	        // Marks every wakeup counted so far as served by the pass that follows.
	        last_wakeup = wk_counter;
  	    }
	}

	// ===================  WAKEUP =======================
	private volatile boolean is_sleeping = false;
	private volatile int wk_counter = 0;
	
	/**
	 * Called from other threads such as LongpollingThread. The increment alone covers a loop that
	 * is still working, and the interrupt ends a sleep already in progress.
	 */
	public synchronized void wakeup() {
		wk_counter++;
		if (is_sleeping) {
			theBookThread().interrupt(); // interruzione sleep: riparte un BookProc
		}
	}
	
	// ===========================================
	
	HashMap<String,String> esrv_stus_map = new HashMap<String,String>();

	/**
	 * Appends a newline to each line, so ["ok","relay 3 off"] becomes "ok\nrelay 3 off\n". It then
	 * stamps the current time and notifies the listeners.
	 */
	private void setLastStatus(List<String> esrv_stus_arr) {
		StringBuffer sb = new StringBuffer();
		for (String line : esrv_stus_arr) {
			sb.append(line);
			sb.append("\n");
		}
		lastStatus = sb.toString();
		
		lastDate  = new Date();
		
		alertListener();
	}
	
	/**
	 * Returns null until the first pass completes. After that it puts the time of the last
	 * setLastStatus, as day/month/year hours:minutes:seconds, on its own line before the status
	 * text.
	 */
	public String getLastStatus() {
		if (lastDate == null || lastStatus == null) {
			return null;
		} else {
			return "" + sdf.format(lastDate) + "\n" + lastStatus;
		}
	}
	
	private String lastStatus = null;
	private  Date lastDate = null;
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	///FOR ALERT///
	ArrayList<MessageListener> mlist= new ArrayList<MessageListener>();
	public void addListener(MessageListener listener){  
	    mlist.add(listener);  
	}  
	  
	public void alertListener(){  
	    for (MessageListener l : mlist) {
	    	l.manageMessage(1, "update");
		}
	}  
	
	
	// --------------- ATTENDANCE ------------------

	public void fai_un_giro_come_attendance_ifn(JSONObject attendance_cfg_map) {
		
		if (attendance_cfg_map == null) {
			return;
		}
		
		try {
			AttendanceProc.run_attendance(attendance_cfg_map.optInt("attendance_wakeup"));
		} catch(Exception e) {
			log.warning("fai_un_giro_come_attendance_ifn " + e);
		}
	}

	// --------------- PULIZIA TELECAMERE ------------------

	private int pulizia_last_day = -1;
	
	public void fai_pulizia_telecamere_ifn(Calendar calnow) {
		
		String cleanup_dir = Cfg.singleton().getProperty("elettroserver.cleanup.dir");
		if (cleanup_dir == null || cleanup_dir.equals("")) {
			return;
		}
		
		// Calendar.DATE is the day of month, so cleanup runs at most once per day. The day comes
		// from the next-loop calendar that the caller passes in.
		if (pulizia_last_day == calnow.get(Calendar.DATE)) {
			return;
		}
		// The day is recorded before the cleaner runs, so a failing cleanup is not retried until
		// the day changes.
		pulizia_last_day = calnow.get(Calendar.DATE);
		
		log.info("fai_pulizia_telecamere_ifn " + pulizia_last_day);
		
		try {
			int retention_days = Cfg.singleton().intProperty("elettroserver.cleanup.days", 10);
			DirectoryCleanerProc.run_cleaner(cleanup_dir, retention_days);
		} catch(Exception e) {
			log.warning("fai_pulizia_telecamere_ifn " + e);
		}
	}
}
