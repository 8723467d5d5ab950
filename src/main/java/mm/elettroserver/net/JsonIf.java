/*
 * Wraps every call this server makes to the remote elettroapi HTTP endpoint. Each request builds a
 * parameter map that starts with a time-based secret pair from map_put_secret_password and the
 * host identity fields. It sends the map through MWGet.mwget_json_str and treats an error_exc
 * object in the reply as a failure. prenotazioni_attive alone keeps the last good reply in a cache
 * file and falls back to it when a call fails. long_polling keeps the last seen update counter in
 * static state between calls. The convert_pg* helpers turn digit-grouped date and time text into
 * Calendar values.
 */
package mm.elettroserver.net;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Logger;

import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MWGet;

import org.json.JSONObject;

public final class JsonIf {

  private static Logger log = Logger.getLogger(JsonIf.class.getName());

  /**
   * Any failure inside the try is logged, appended to xerr_msg as "ERR: ..." and then answered
   * from the cache. This covers a null reply, an error_exc reply or a missing key. A caller can
   * therefore get data and an error message together, and only throws when no cached text exists.
   */
  public static JSONObject prenotazioni_attive( StringBuffer xerr_msg ) throws Exception {
    String api_call = String.format("%s/api/elettroapi/?op=prenotazioni_attive", Cfg.singleton().getUrlbase_servername() );
    log.info("Scarica prenotazioni da " + Cfg.singleton().getUrlbase_servername() );

    HashMap<String,String> hparams = new HashMap<String,String>();
    map_put_secret_password( hparams );
    hparams.put("esrv_ver", Cfg.ELETTROSERVER_VERSION );
    hparams.put("lan_ip", Cfg.singleton().getHostIPaddr() );
    hparams.put("lan_port", ""+Cfg.singleton().getHostIPport() );
    hparams.put("lan_hostname", Cfg.singleton().getHostName() );

    try {
      String api_resp = MWGet.mwget_json_str( api_call, hparams, MWGet.MWGET_TIMEOUT_MSEC );
      if (api_resp == null) throw new Exception("Invalid server response");
      JSONObject jo = new JSONObject( api_resp );
      JSONObject je = jo.optJSONObject("error_exc");
      if (je != null) {
        throw new Exception("Failure on server response " + je.optString("error_msg") );
      }
      JSONObject jresp = jo.getJSONObject("prenotazioni_attive");
      // Runs after getJSONObject, so a reply without prenotazioni_attive is never cached. The
      // whole envelope is stored, which is why the fallback below extracts the key again.
      save_to_cache_file_ifn( api_resp );

      return jresp;
    } catch ( Exception xexc ) {
      log.severe("exc="+xexc);
      xerr_msg.append("ERR: "+xexc.getMessage());

      // server non raggiungibile: usa l'ultima risposta salvata in cache
      String alter_resp = load_from_cache_file();
      if (alter_resp == null) throw new Exception("Invalid response on " + api_call );

      // Cached text that is not valid JSON, or that lacks the key, throws from inside the catch
      // straight to the caller.
      JSONObject jresp = new JSONObject( alter_resp ).getJSONObject("prenotazioni_attive");
      return jresp;
    }
  }

  /**
   * The reply is only logged, so an error_exc from the server raises nothing here, while
   * exceptions from mwget_json_str propagate. esrv_stus_map, when given, travels as one JSON
   * string.
   */
  public static void set_last_status( String last_status, HashMap<String,String> esrv_stus_map ) throws Exception {
    String api_call = String.format("%s/api/elettroapi/?op=set_last_status", Cfg.singleton().getUrlbase_servername() );
    log.info("comunica status a " + Cfg.singleton().getUrlbase_servername() );

    HashMap<String,String> hparams = new HashMap<String,String>();
    map_put_secret_password( hparams );
    hparams.put("esrv_ver", Cfg.ELETTROSERVER_VERSION );
    hparams.put("java_version", System.getProperty("java.version") );
    hparams.put("lan_ip", Cfg.singleton().getHostIPaddr() );
    hparams.put("lan_port", ""+Cfg.singleton().getHostIPport() );
    hparams.put("lan_hostname", Cfg.singleton().getHostName() );
    hparams.put("lan_time_epoch", ""+(System.currentTimeMillis()/1000L) );
    hparams.put("last_status", last_status );
    if (esrv_stus_map != null) hparams.put("esrv_stus_json", new JSONObject( esrv_stus_map ).toString() );

    String api_resp = MWGet.mwget_json_str( api_call, hparams, MWGet.MWGET_TIMEOUT_MSEC );

    log.fine("api_resp="+api_resp);
  }

  /**
   * Update counter from the last long_polling reply. It is sent back on the next call, starts at 0
   * and is shared by all callers.
   */
  private static int last_upcnt = 0;

  /**
   * Returns the whole reply, not only long_polling. A socket timeout is not an error: it becomes a
   * synthetic reply with hurry_up 0 and the current counter, so last_upcnt stays the same and the
   * caller can simply poll again.
   */
  public static JSONObject long_polling() throws Exception {
    String api_call = String.format("%s/api/elettroapi/?op=long_polling", Cfg.singleton().getUrlbase_servername() );
    log.info("ascolta eventi su " + Cfg.singleton().getUrlbase_servername() );

    HashMap<String,String> hparams = new HashMap<String,String>();
    map_put_secret_password( hparams );
    hparams.put("esrv_ver", Cfg.ELETTROSERVER_VERSION );
    hparams.put("lan_ip", Cfg.singleton().getHostIPaddr() );
    hparams.put("lan_port", ""+Cfg.singleton().getHostIPport() );
    hparams.put("lan_hostname", Cfg.singleton().getHostName() );
    hparams.put("last_upcnt", ""+last_upcnt );

    // The config value is in seconds: 25 gives 25000 ms. The default -1 gives -1000, which selects
    // MWGET_TIMEOUT_APACHE below.
    int polling_timeout_msec = Cfg.singleton().intWebcfg("cfg.loop.longpolling.secs", -1) * 1000;
    if (polling_timeout_msec < 0) polling_timeout_msec = MWGet.MWGET_TIMEOUT_APACHE;

    String api_resp = null;
    try {
      api_resp = MWGet.mwget_json_str( api_call, hparams, polling_timeout_msec );
      if (api_resp == null) throw new Exception("Invalid server response");
    } catch ( SocketTimeoutException xstx ) {
      api_resp = "{"
        + "\"long_polling\":{"
          + "\"hurry_up\":0,"
          + "\"last_upcnt\":"+last_upcnt
        + "}"
      + "}";
    }

    JSONObject jo = new JSONObject( api_resp );
    JSONObject jresp = jo.optJSONObject("long_polling");
    // A reply without long_polling leaves the counter unchanged, while one lacking last_upcnt
    // throws from getInt.
    if (jresp != null) {
      last_upcnt = jresp.getInt("last_upcnt");
    }

    return jo;
  }

  /**
   * Same checks as prenotazioni_attive but with no cache fallback: a null reply, an error_exc
   * object or a missing key all throw.
   */
  public static JSONObject load_attendance_enrollment() throws Exception {
    String api_call = String.format("%s/api/elettroapi/?op=load_attendance_enrollment", Cfg.singleton().getUrlbase_servername() );
    log.info("Scarica load_attendance_enrollment da " + Cfg.singleton().getUrlbase_servername() );

    HashMap<String,String> hparams = new HashMap<String,String>();
    map_put_secret_password( hparams );
    hparams.put("esrv_ver", Cfg.ELETTROSERVER_VERSION );
    hparams.put("lan_ip", Cfg.singleton().getHostIPaddr() );
    hparams.put("lan_port", ""+Cfg.singleton().getHostIPport() );
    hparams.put("lan_hostname", Cfg.singleton().getHostName() );

    String api_resp = MWGet.mwget_json_str( api_call, hparams, MWGet.MWGET_TIMEOUT_MSEC );
    if (api_resp == null) throw new Exception("Invalid server response");
    JSONObject jo = new JSONObject( api_resp );
    JSONObject je = jo.optJSONObject("error_exc");
    if (je != null) {
      throw new Exception("Failure on server response " + je.optString("error_msg") );
    }
    JSONObject jresp = jo.getJSONObject("load_attendance_enrollment");

    return jresp;
  }

  /**
   * The result is true only when the reply has no error_exc and contains store_attendance_log;
   * every other outcome throws, so false is never returned.
   */
  public static boolean store_attendance_log( JSONObject accessi_map ) throws Exception {
    String api_call = String.format("%s/api/elettroapi/?op=store_attendance_log", Cfg.singleton().getUrlbase_servername() );
    log.info("Carica store_attendance_log su " + Cfg.singleton().getUrlbase_servername() );

    HashMap<String,String> hparams = new HashMap<String,String>();
    map_put_secret_password( hparams );
    hparams.put("esrv_ver", Cfg.ELETTROSERVER_VERSION );
    hparams.put("lan_ip", Cfg.singleton().getHostIPaddr() );
    hparams.put("lan_port", ""+Cfg.singleton().getHostIPport() );
    hparams.put("lan_hostname", Cfg.singleton().getHostName() );
    hparams.put("accessi_map", ""+accessi_map );

    String api_resp = MWGet.mwget_json_str( api_call, hparams, MWGet.MWGET_TIMEOUT_MSEC );
    if (api_resp == null) throw new Exception("Invalid server response");
    JSONObject jo = new JSONObject( api_resp );
    JSONObject je = jo.optJSONObject("error_exc");
    if (je != null) {
      throw new Exception("Failure on server response " + je.optString("error_msg") );
    }
    JSONObject jresp = jo.getJSONObject("store_attendance_log");

    return true;
  }

  public static boolean store_attendance_stus( JSONObject stus_map ) throws Exception {
    String api_call = String.format("%s/api/elettroapi/?op=store_attendance_stus", Cfg.singleton().getUrlbase_servername() );
    log.info("Carica store_attendance_stus su " + Cfg.singleton().getUrlbase_servername() );

    HashMap<String,String> hparams = new HashMap<String,String>();
    map_put_secret_password( hparams );
    hparams.put("esrv_ver", Cfg.ELETTROSERVER_VERSION );
    hparams.put("java_version", System.getProperty("java.version") );
    hparams.put("lan_time_epoch", ""+(System.currentTimeMillis()/1000L) );
    hparams.put("lan_ip", Cfg.singleton().getHostIPaddr() );
    hparams.put("lan_port", ""+Cfg.singleton().getHostIPport() );
    hparams.put("lan_hostname", Cfg.singleton().getHostName() );
    hparams.put("stus_map", ""+stus_map );

    String api_resp = MWGet.mwget_json_str( api_call, hparams, MWGet.MWGET_TIMEOUT_MSEC );
    if (api_resp == null) throw new Exception("Invalid server response");
    JSONObject jo = new JSONObject( api_resp );
    JSONObject je = jo.optJSONObject("error_exc");
    if (je != null) {
      throw new Exception("Failure on server response " + je.optString("error_msg") );
    }
    JSONObject jresp = jo.getJSONObject("store_attendance_stus");

    return true;
  }

  // secret_one = epoch corrente, secret_two = md5 esadecimale di "password:epoch"
  private static void map_put_secret_password( HashMap<String,String> hparams ) throws Exception {
    String elettroapi_password = Cfg.singleton().getProperty("elettroserver.elettroapi.password");
    long now_epoch = System.currentTimeMillis()/1000L;

    // secret_one and secret_two both come from this single now_epoch read, so the pair matches. A
    // missing password property becomes the text "null".
    String plain_str = ""+elettroapi_password+":"+now_epoch;
    byte[] secret_two_bb = MessageDigest.getInstance("MD5").digest( plain_str.getBytes() );
    StringBuffer secret_two_hex = new StringBuffer();
    // Each byte becomes two lowercase hex digits, high nibble first, and & 0x0f drops sign
    // extension. For example byte -91 (0xA5) gives 'a' then '5', and the 16-byte digest yields 32
    // characters.
    for (int ix = 0; ix < secret_two_bb.length; ix++) {
      secret_two_hex.append( BIN_HEX_ALFA[(secret_two_bb[ix] >> 4) & 0x0f] );
      secret_two_hex.append( BIN_HEX_ALFA[(secret_two_bb[ix]) & 0x0f] );
    }
    String secret_two = new String(secret_two_hex);

    log.fine("mk_secret now_epoch=" + now_epoch );
    hparams.put("secret_one", ""+now_epoch );
    hparams.put("secret_two", ""+secret_two );
  }
  private static final char BIN_HEX_ALFA[] = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  /**
   * Any run of non-digits separates the parts, and the month is stored minus one because Calendar
   * months start at 0, so "05" sets 4. clear() leaves missing parts and the time of day at
   * Calendar defaults instead of the current time. A leading non-digit makes the first part empty,
   * and parseInt then throws.
   */
  public static Calendar convert_pgdate( String pgdate ) {
    if (pgdate == null || pgdate.equals("")) return null;

    String[] parts = pgdate.split("\\D+");
    Calendar retval = Calendar.getInstance();
    retval.clear();

    if (parts.length > 0) retval.set(Calendar.YEAR, Integer.parseInt( parts[0] ));
    if (parts.length > 1) retval.set(Calendar.MONTH, Integer.parseInt( parts[1] ) - 1);
    if (parts.length > 2) retval.set(Calendar.DAY_OF_MONTH, Integer.parseInt( parts[2] ));

    return retval;
  }

  /**
   * "08:30:15" sets hour 8, minute 30 and second 15. The date fields keep their cleared defaults,
   * and any parts after the third are ignored.
   */
  public static Calendar convert_pgtime( String pgtime ) {
    if (pgtime == null || pgtime.equals("")) return null;

    String[] parts = pgtime.split("\\D+");
    Calendar retval = Calendar.getInstance();
    retval.clear();

    if (parts.length > 0) retval.set(Calendar.HOUR_OF_DAY, Integer.parseInt( parts[0] )); // su hh e' HOUR_OF_DAY, non HOUR
    if (parts.length > 1) retval.set(Calendar.MINUTE, Integer.parseInt( parts[1] ));  // mm
    if (parts.length > 2) retval.set(Calendar.SECOND, Integer.parseInt( parts[2] ));  // ss

    return retval;
  }

  /**
   * Parts 0-2 follow convert_pgdate and parts 3-5 follow convert_pgtime. Fractional seconds or a
   * zone offset after them are ignored, and the fields are read in the default time zone.
   */
  public static Calendar convert_pgts( String pgts ) {
    if (pgts == null || pgts.equals("")) return null;

    String[] parts = pgts.split("\\D+");// yyyy mm dd hh mm ss
    Calendar retval = Calendar.getInstance();
    retval.clear();

    if (parts.length > 0) retval.set(Calendar.YEAR, Integer.parseInt( parts[0] ));
    if (parts.length > 1) retval.set(Calendar.MONTH, Integer.parseInt( parts[1] ) - 1);
    if (parts.length > 2) retval.set(Calendar.DAY_OF_MONTH, Integer.parseInt( parts[2] ));
    if (parts.length > 3) retval.set(Calendar.HOUR_OF_DAY, Integer.parseInt( parts[3] )); // su hh e' HOUR_OF_DAY, non HOUR
    if (parts.length > 4) retval.set(Calendar.MINUTE, Integer.parseInt( parts[4] ));  // mm
    if (parts.length > 5) retval.set(Calendar.SECOND, Integer.parseInt( parts[5] ));  // ss

    return retval;
  }

  /**
   * The whole file is read and decoded as UTF-8, as save_to_cache_file_ifn writes it. An unset
   * property or any failure gives null, and a failure is only logged.
   */
  private static String load_from_cache_file() {
    try {
      String cache_file = Cfg.singleton().getProperty("elettroserver.cache.file");
      if (cache_file == null) return null;
      log.info("load_from_cache_file " + cache_file);
      File fin = new File( cache_file );
      byte[] fbuf = java.nio.file.Files.readAllBytes( fin.toPath() );
      log.fine("Reading " + fin.getName() + " of " + fbuf.length);
      return new String( fbuf, "UTF-8" );
    } catch ( Exception xexc ) {
      log.severe("load_from_cache_file failure ** " + xexc);
    }
    return null;
  }

  /**
   * Kept only in memory, so an identical reply skips the disk write and the first reply after
   * startup is always written.
   */
  private static String prev_save_buffer = null;
  /**
   * Failures are logged and swallowed so they never change the caller's result. prev_save_buffer
   * is updated only after a successful close.
   */
  private static void save_to_cache_file_ifn( String json_buffer ) {
    try {
      String cache_file = Cfg.singleton().getProperty("elettroserver.cache.file");
      if (cache_file == null) return ;
      String json_str = json_buffer.toString();

      if (prev_save_buffer != null && prev_save_buffer.equals( json_str )) return ;

      log.fine("save_to_cache_file_ifn " + cache_file);
      BufferedWriter out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( cache_file ), "UTF-8" ) );
      out.write( json_str );
      out.close();

      prev_save_buffer = json_str;
    } catch ( Exception xexc ) {
      log.severe("save_to_cache_file_ifn failure ** " + xexc);
    }
  }

}
