/*
 * Keeps an SSH session open to the configured server and sets up the configured port forwards
 * after each connect. Every pass either connects or sends a keep-alive, then sleeps a minimum plus
 * a random part. After a failure it tears the session down and sleeps the retry time instead. The
 * same object is the JSch logger, so a logged session-loop failure interrupts the sleep and the
 * next pass reconnects.
 */
package mm.elettroserver.biz;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import java.util.Random;

import mm.elettroserver.uty.Cfg;

public final class SshForwarderThread extends Thread implements com.jcraft.jsch.Logger {
	
    private static java.util.logging.Logger log = java.util.logging.Logger.getLogger(SshForwarderThread.class.getName());
    
    
    private static final String SSH_SRV_USERNAME = "primox";
    
    
    ///////////////////////////////////////////////////////
	//  SINGLETON
	public static SshForwarderThread theSshForwarderThread() {
		// Created on first call; returns the same thread until kill_ssh clears it.
		if (theSshForwarderThread == null) {
			theSshForwarderThread = new SshForwarderThread();
		}
		return theSshForwarderThread;
	}
	
	private SshForwarderThread() {
		
	}
	
	private static SshForwarderThread theSshForwarderThread = null;

    // --------------- LoopForward ------------------
	 
    public void run() {

    	log.info("*** SshForwarderThread ***");

        is_running = true;
        Random rnd = new Random(System.currentTimeMillis());
        while (is_running) {

            boolean exc_raised = false;
            
            // --- attiva / test ---
	        
            try {
	        
	        	if (!is_ssh_connected()) {
	        	
		        	// ==== setup ssh ====
		        	try_ssh_connection();		    		
		    		start_forwarding();
		    		
		    		log.info("*** SSH up & running");
	        	} else {
	        		log.fine("sendKeepAliveMsg");
	        		// The keep-alive doubles as a connection test: if it throws, the session is
	        		// torn down and retried.
	        		ssh_session.sendKeepAliveMsg();
	        	}
	        		
	        } catch (Exception ex) {
	        	
	        	// Drops a session that failed during setup or keep-alive, so the pass after the
	        	// retry sleep connects afresh.
	        	ssh_disconnect_ifn();
	        	
	        	log.severe("SshForwarderThread " + ex);
	        	exc_raised = true;
	        }
	        
	        // --- attesa ---
	        
	        try {
		        if (exc_raised) {
		        	long bsleep = Cfg.singleton().intWebcfg("cfg.loop.retry.secs", 60) * 1000;
		        	
		        	log.info("SshForwarderThread RETRY seconds=" + bsleep/1000);
			        
		            sleep(bsleep);
		            
		        } else {
		        	// attesa minima piu' una parte casuale
		        	long bsleep_sec = Cfg.singleton().intWebcfg("cfg.ssh.loop.min.secs", 27);
		        	bsleep_sec *= 1000;
		        	// From here the value is in milliseconds. With the default 27 seconds the
		        	// sleep is 27000 plus 0 to 31999 ms, so between 27 and just under 59 seconds.
		        	bsleep_sec += rnd.nextInt(32000);
		        	
		        	log.fine("SshForwarderThread sleep seconds=" + bsleep_sec/1000);
		        	
		            sleep(bsleep_sec);
		        }
	        	
	        } catch (InterruptedException ex) {
	        	// An interrupt from kill_ssh or from the logger only ends the sleep early; the
	        	// while test then decides whether another pass runs.
	        	log.fine("wakeup iex=" + ex);
	        }
        } // while
        
        ssh_disconnect_ifn(); // quando si fa il KILL
        
        log.info("*** SshForwarderThread END ***");
	}

	// ===========================================
	
	private volatile boolean is_running = false;
	
	public void kill_ssh() {
		if (is_running) {
			is_running = false; // prima dell'interrupt: il loop risvegliato deve gia' vederlo
			interrupt();
		}
		theSshForwarderThread = null; // un thread non riparte: il prossimo runmode 4 ne crea uno nuovo
	}
	
	
	private Session ssh_session = null;
	
	
	private boolean is_ssh_connected() {
		
		try {
			return (ssh_session != null && ssh_session.isConnected());
			
		} catch (Exception e) {
			log.warning("is_ssh_connected 1 exc=" + e);
			return false;
		}
	}
	
	/**
	 * Only a connected session is disconnected and released, followed by a one-second pause.
	 * Errors are logged and swallowed, so this never throws from the catch block or at shutdown.
	 */
	private void ssh_disconnect_ifn() {
		
		try {
			if (ssh_session != null && ssh_session.isConnected()) {
				log.info("ssh_session.disconnect");
			
				ssh_session.disconnect();
				ssh_session = null;
				
				Thread.sleep(1 * 1000); // 1 secondo
			} else {
				log.info("down ssh not running");
			}
			
		} catch (Exception e) {
			log.warning("ssh_disconnect_ifn 1 exc=" + e);
		}
	}
	
	private void try_ssh_connection() throws Exception {

		Cfg g_cfg = Cfg.singleton();
		
		// JSch.setLogger is static, so this thread becomes the logger for every JSch session in
		// the process.
		JSch.setLogger(this);
		
		JSch jsch = new JSch();
		 
		// The host is the configured server name. The port defaults to 22, the user to the class
		// constant and the connect timeout to 14000 ms.
		String remote_host = g_cfg.getSimple_servername();
		int remote_port = g_cfg.intWebcfg("cfg.ssh.port", 22);
		String remote_user = g_cfg.getWebcfg("cfg.ssh.user", SSH_SRV_USERNAME);
		String ssh_pass = g_cfg.getWebcfg("cfg.ssh.password", null);
		
		// millisecondi
		int connection_timeout = g_cfg.intWebcfg("cfg.ssh.ctimeout", 14000);
		
		String ssh_privkey = "";
		
		if (!ssh_privkey.equals("")) {
			jsch.addIdentity(ssh_privkey);
		}
		
		ssh_session = jsch.getSession(remote_user, remote_host, remote_port);

		if (ssh_privkey.equals("")) {
			ssh_session.setPassword(ssh_pass);
		}
		
		ssh_session.setConfig("StrictHostKeyChecking", "no");
		 
		log.info("ssh connecting to " + remote_host + ":" + remote_port + "...");
		
		try {
			ssh_session.connect(connection_timeout);
	
		} catch (JSchException e) {

			String msgfull = e.getMessage();
			// Only messages matching this text add a log hint. The exception is rethrown in every
			// case, so run() tears the session down and retries.
			if (msgfull.matches("(?i).*End of IO Stream Read.*")) {
				
				// suggerisce all'utente di usare Java 8
				log.warning("*********** Prova ad usare Java 8 ***************\n" +
						"	" + msgfull);
			}
			
			throw e;
		}

		log.fine("ssh isConnected=" + ssh_session.isConnected());
	}
	
	private void start_forwarding() throws Exception {
		
		log.info("start_forwarding" );
		
		int esrv_forward_port = Cfg.singleton().intWebcfg("cfg.ssh.esrv_forward_port", 0);
		// A remote forward is set only for a positive port. For example, port 8022 with
		// getHostIPport() returning 8080 gives the spec "8022:localhost:8080".
		if (esrv_forward_port > 0) {
			
			// es. -R<porta>:localhost:<porta locale>
			String forw_cmd = String.format("%d:%s:%d", 
						esrv_forward_port, 
						"localhost", 
						Cfg.singleton().getHostIPport());
			
			log.info("start_forwarding setPortForwardingR "  + forw_cmd);
			
			ssh_session.setPortForwardingR(forw_cmd);
		}
		
		// -----------------
		
		String s4loc = Cfg.singleton().getWebcfg("cfg.ssh.srvport_link_pcaddr." + 1, null);
		// Only index 1 of the srvport_link_pcaddr and pcport_link_srvaddr settings is read. Each
		// value is handed to JSch as a complete forward spec string.
		if (s4loc != null) {
			log.info("start_forwarding setPortForwardingR " + s4loc);
			ssh_session.setPortForwardingR(s4loc);
		}
		
		// -----------------
		
		s4loc = Cfg.singleton().getWebcfg("cfg.ssh.pcport_link_srvaddr." + 1, null);
		if (s4loc != null) {
			log.info("start_forwarding setPortForwardingL " + s4loc);
			ssh_session.setPortForwardingL(s4loc);
		}
	}
	
	/**
	 * Returning true for every level sends all JSch messages to log(), which filters them.
	 */
	public boolean isEnabled(int level) {
		return true;
	}
	
	@Override
	public void log(int level, String str) {
		
		if (str != null) {
			// Only this JSch message is acted on; every other message is dropped.
			if (str.indexOf("Caught an exception, leaving main loop due to") != -1) {
				log.warning("JSCH: " + str);
				
				// la sessione e' caduta: risveglia il loop per riconnettere
				if (is_running) {
					theSshForwarderThread.interrupt();
				}
			}
		}
	}

}
