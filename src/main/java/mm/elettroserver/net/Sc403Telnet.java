/*
 * Drives a remote shell over a plain TCP socket in telnet style. The constructor connects and
 * telnet_login answers the login prompts. Each command method then writes one shell line and waits
 * for the "# " prompt. Every read goes through read_until, which refills the one shared term_resp
 * buffer, so one instance handles one command at a time until telnet_close.
 */
package mm.elettroserver.net;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Logger;

public final class Sc403Telnet {

  private static Logger log = Logger.getLogger(Sc403Telnet.class.getName());

  /**
   * Serves as both the connect timeout and the per-read blocking timeout, so one read inside
   * read_until can wait up to 30 s.
   */
  private static final int SOCKET_TIMEOUT_SECS = 30;
  private static final int SOCKET_RISP_MSECS  = 300;

  public Sc403Telnet( String surfbox_host, int surfbox_port ) throws Exception {
    log.info("telnet_connect to  " + surfbox_host + ":" + surfbox_port);
    term_socket = new Socket();
    term_socket.connect( new InetSocketAddress( surfbox_host, surfbox_port ), SOCKET_TIMEOUT_SECS * 1000);
    term_socket.setSoTimeout( SOCKET_TIMEOUT_SECS * 1000 );
    term_out = term_socket.getOutputStream();
    term_inp = new BufferedInputStream( term_socket.getInputStream() );
    term_resp = new byte[ 35000 ];
    Arrays.fill( term_resp, (byte)(0x00) );
  }

  /**
   * Must run before any command. It waits up to 5 s for "login:", then 2 s for "Password:" and 2 s
   * for the prompt.
   */
  public void telnet_login( String telnet_user, String telnet_passwd ) throws Exception {
    log.info("telnet_login as  " + telnet_user);
    read_until("login:", 5, null);
    send_cmd(telnet_user);
    read_until("Password:", 2, null);
    send_cmd(telnet_passwd);
    read_until(prompt_str, 2, null);
  }



  public void telnet_tftp_get( String tftp_server, int tftp_port, String tftp_remote_file, String tftp_local_file, int timeout_secs ) throws Exception {
    log.info("telnet_tftp_get "+tftp_remote_file+" from "+tftp_server+":"+tftp_port);
    // shell_quote plus the surrounding single quotes pass each value literally. Only "timeout" in
    // the output, seen before the prompt, is treated as a failure.
    send_cmd( String.format("tftp -g -r '%s' -l '%s' '%s' %d", 
      shell_quote(tftp_remote_file),
      shell_quote(tftp_local_file),
      shell_quote(tftp_server),
      tftp_port
      ));
    read_until(prompt_str, timeout_secs, "timeout");
  }

  public void telnet_tftp_put( String tftp_local_file, String tftp_server, int tftp_port, String tftp_remote_file, int timeout_secs ) throws Exception {
    log.info("telnet_tftp_put "+tftp_local_file+" to "+tftp_server+":"+tftp_port);
    send_cmd( String.format("tftp -p -l '%s' -r '%s' '%s' %d", 
      shell_quote(tftp_local_file),
      shell_quote(tftp_remote_file),
      shell_quote(tftp_server),
      tftp_port
      ));
    read_until(prompt_str, timeout_secs, "timeout");
  }

  public void telnet_soft_delete( String soft_filename ) throws Exception {
    log.info("telnet_soft_delete "+soft_filename);
    // Redirecting nothing into the file truncates it to zero length without removing it. The wait
    // is 30 / 6 = 5 s, i.e. 16 attempts.
    send_cmd( String.format("> '%s'", shell_quote(soft_filename) ) );
    read_until(prompt_str, SOCKET_TIMEOUT_SECS / 6, null);
  }

  public void telnet_ftpput( String ftp_local_file, String ftp_server, String ftp_user, String ftp_passwd, String ftp_remote_file ) throws Exception {
    log.info("telnet_ftpput "+ftp_local_file+" to "+ftp_server);
    send_cmd( String.format("ftpput -u '%s' -p '%s' '%s' '%s' '%s'", 
      shell_quote(ftp_user),
      shell_quote(ftp_passwd),
      shell_quote(ftp_server),
      shell_quote(ftp_remote_file),
      shell_quote(ftp_local_file)
      ));
    read_until(prompt_str, 20, null);
  }

  public void telnet_ftpget( String ftp_remote_file, String ftp_server, String ftp_user, String ftp_passwd, String ftp_local_file ) throws Exception {
    log.info("telnet_ftpget "+ftp_remote_file+" from "+ftp_server);
    // ftpget -u user -p passwd host remote_path local_file
    send_cmd( String.format("ftpget -u '%s' -p '%s' '%s' '%s' '%s'", 
      shell_quote(ftp_user),
      shell_quote(ftp_passwd),
      shell_quote(ftp_server),
      shell_quote(ftp_remote_file),
      shell_quote(ftp_local_file)
      ));
    read_until(prompt_str, 20, null);
  }

  /**
   * Each field is nulled after closing, so a second call does nothing.
   */
  public void telnet_close() throws Exception {
    log.info("telnet_close");
    if (term_out != null) term_out.close();
    term_out = null;
    if (term_inp != null) term_inp.close();
    term_inp = null;
    if (term_socket != null) term_socket.close();
    term_socket = null;
  }

  //
  // internal methods
  //

  Socket term_socket = null;
  OutputStream term_out = null;
  InputStream term_inp = null;

  // rende sicuro un valore da inserire tra apici singoli nella shell remota
  private static String shell_quote( String value ) {
    if (value == null) return null;
    // Closes the quote, adds an escaped quote and reopens it: it's becomes it'\''s.
    return value.replace("'", "'\\''");
  }

  private void send_cmd( String br_cmd ) throws Exception {
    String x_cmd = br_cmd + "\n";
    term_out.write( x_cmd.getBytes("US-ASCII") );
  }
  /**
   * term_len marks how much of term_resp holds the current reply.
   */
  byte[] term_resp = null;
  int term_len = 0;
  int resp_cnt = 0;
  String prompt_str = "# ";

  /**
   * Appends reads from offset 0 and rescans the whole text each time, so a prompt split across two
   * reads is still found. Running out of attempts returns normally; timeout 2 gives 2000 / 300 = 6
   * attempts. A connection closed by the remote side before the expected text throws.
   */
  private byte[] read_until(String expect, int timeout_sec, String err_msg) throws Exception { // ritorna cmq term_resp, e' lunghezza fissa, e' overwritten, deve essere consumato
    term_len = 0;
    resp_cnt++;
    for (int att = ((timeout_sec * 1000) / SOCKET_RISP_MSECS); att > 0; att--) {
      int nread = term_inp.read( term_resp, term_len, term_resp.length - term_len );
      if (nread == -1) throw new EOFException("ERR connection closed");
      term_len += nread;
      if (term_len > 0) {
        String eq = new String( term_resp, 0, term_len );
        if (eq.indexOf( expect ) != -1) break;
        if (err_msg != null && eq.indexOf( err_msg ) != -1) 
          throw new Exception("ERR "+err_msg);
      }
      Thread.sleep(SOCKET_RISP_MSECS);
    }
    return term_resp;
  }

  /**
   * %02x uses the byte's 8-bit value, so -1 prints as "ff ".
   */
  public static String hex_str(byte[] xarr) {
    StringBuffer retval = new StringBuffer();
    for (int ix = 0; ix < xarr.length; ix++) {
      retval.append( String.format("%02x ", xarr[ix]) );
    }
    return retval.toString();
  }

}
