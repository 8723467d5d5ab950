/*
 * Synchronises SC403 attendance devices over telnet and TFTP for every door returned by JsonIf.
 * run_attendance checks the TFTP directory and the PC address, then loads doors and enrollments.
 * It calls una_porta_alla_volta for each door and reports a per-door status back through JsonIf.
 * For each door the settings bits choose the steps: build and push user.dat from the enrollments,
 * pull extlog.dat and forward its access records, or pull user.dat only to dump it to the log.
 * UserData and OplogData convert the fixed-size little-endian records of those files, and
 * zk_decode_time turns device timestamps into Date values.
 */
package mm.elettroserver.biz;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.net.JsonIf;
import mm.elettroserver.net.Sc403Telnet;
import mm.elettroserver.uty.Cfg;

import org.json.JSONArray;
import org.json.JSONObject;

/** sincronizza le macchine presenze SC403 via telnet/tftp
  *   bit0= carica il file user.dat sulla macchina
  *   bit1= scarica il file log accessi extlog.dat
  *   bit2= scarica il file user.dat dalla macchina
  * JsonIf attraverso il json riceve i dati di configurazione e restituisce stato e accessi
  *
  */
public final class AttendanceProc 
{

  private static Logger log = Logger.getLogger(AttendanceProc.class.getName());


  /**
   * Does nothing when no bit is set, when the TFTP directory is missing or not a directory, or
   * when the local address is loopback, since the devices are given this PC's IP; each case only
   * logs and returns.
   */
  public static void run_attendance(int settings) 
      throws Exception
  {
    if( settings == 0x00 ) return;

    String tftp_dir = Cfg.singleton().getProperty("elettroserver.attendance.tftp_dir");
    if( tftp_dir == null ){
      log.info("NO elettroserver.attendance.tftp_dir");
      return;
    }
    File tdir = new File(tftp_dir);
    if( !tdir.isDirectory() ){
      log.info("NO elettroserver.attendance.tftp_dir as directory " + tftp_dir);
      return;
    }

    InetAddress mylocal = InetAddress.getLocalHost();
    String myip = mylocal.getHostAddress();
    if( myip == null || mylocal.isLoopbackAddress() ){
      log.info("Bad PC IP myip=" + myip);
      return;
    }
    JSONObject json_in = JsonIf.load_attendance_enrollment();

    JSONArray accporte_list = null;
    JSONArray accenroll_list = null;
    // Both lists must be present in the reply; if either is missing, no door is touched.
    if( (accporte_list = json_in.optJSONArray("accporte_list")) == null ){
      log.info("NO accporte_list");
      return;
    }

    if( (accenroll_list = json_in.optJSONArray("accenroll_list")) == null ){
      log.info("NO accenroll_list");
      return;
    }
    
    // Doors are processed one at a time and a failure on one does not stop the rest: each door
    // gets a status record with code 1 and Ok on success, or code 255 and the exception text on
    // failure.
    for(int iaccporte=0; iaccporte < accporte_list.length(); iaccporte++){
      JSONObject accporte_item = accporte_list.getJSONObject(iaccporte);
      try {

        una_porta_alla_volta(settings, accporte_item, accenroll_list, myip, tdir);

        JSONObject json_stus = new JSONObject();
        json_stus.put("stus_porta_id", accporte_item.getInt("accp_porta_id"));
        json_stus.put("stus_code", 1);
        json_stus.put("stus_msg", "Ok");
        JsonIf.store_attendance_stus(json_stus);
      }
      catch(Exception e){
        log.log(Level.SEVERE, "run_attendance failure", e);
        log.severe("run_attendance exc=" + e + " on accporte_item=" + accporte_item);

        JSONObject json_stus = new JSONObject();
        json_stus.put("stus_porta_id", accporte_item.getInt("accp_porta_id"));
        json_stus.put("stus_code", 255);
        json_stus.put("stus_msg", "ERR: " + e);
        JsonIf.store_attendance_stus(json_stus);
      }
    }
  }

  private static void una_porta_alla_volta(
      int settings, JSONObject accporte_item, JSONArray accenroll_list,
      String myip, File tdir
      ) 
      throws Exception
  {
    // The address may carry a port: a.b.c.d:2323 gives port 2323, while a bare a.b.c.d keeps the
    // default 23.
    String accp_addr = accporte_item.getString("accp_addr"); // indirizzo IP in formato xxx.xxx.xxx.xxx:porta
    String ip=""; int port=23;
    String[] sa = accp_addr.split(":");
    if( sa.length == 2 ){
      ip = sa[0];
      port = Integer.parseInt(sa[1]);
    } else {
      ip = sa[0];
    }
    log.info("una_porta_alla_volta telnet " + ip + ":" + port);
    Sc403Telnet telnet = new Sc403Telnet(ip, port);
    try {
      String telnet_login = accporte_item.getString("accp_login");
      String telnet_password = accporte_item.getString("accp_password");
      // Login must come before any file command, and this one session serves every step selected
      // below until it is closed at the end.
      telnet.telnet_login(telnet_login, telnet_password);

      // 1 = esegui "upload_user" - carica user.dat
      if( (settings & 0x01) > 0 ){
        // The local file is deleted and rebuilt in tdir before the device is told to fetch it from
        // this PC's address. When no record was written and the count is zero, the transfer is
        // skipped, so the device keeps its user list.
        File lfile = new File(tdir, "user.dat");
        lfile.delete();
        if( create_user_file(lfile.getPath(), accporte_item, accenroll_list) > 0 ){
          log.info("sc403 legge il file user.dat dal pc");
          telnet.telnet_tftp_get(myip,69,"user.dat", "/mnt/mtdblock/data/user.dat", 20);
        }
      }
      // 2 = esegui "download"
      if( (settings & 0x02) > 0 ){
        // Deleting the local copy first means a zero length after the transfer shows that nothing
        // arrived, and then nothing is sent. The device log is soft-deleted only when the server
        // confirms storing the accesses, so unsent records stay on the device for the next run.
        File lfile = new File(tdir, "extlog.dat");
        lfile.delete();
        log.info("sc403 invia il file extlog.dat al pc");
        telnet.telnet_tftp_put("/mnt/mtdblock/data/extlog.dat", myip,69, "extlog.dat", 20);
        if( lfile.length() > 0 ){
          JSONArray accessi_list = prepara_log_per_primo(lfile.getPath(), accporte_item);
          log.info("accessi_list=" + accessi_list);
          JSONObject json_in = new JSONObject();
          json_in.put("accessi_list", accessi_list);
          if( JsonIf.store_attendance_log(json_in) ){
            telnet.telnet_soft_delete("/mnt/mtdblock/data/extlog.dat");
          }
        }
      }
      // 4 = esegui "download_user" - SCARICA user.dat
      if( (settings & 0x04) > 0 ){
        // Only pulls the device's user list and writes it to the log; nothing is sent to the server.
        File lfile = new File(tdir, "user.dat");
        lfile.delete();
        log.info("sc403 invia il file user.dat al pc");
        telnet.telnet_tftp_put("/mnt/mtdblock/data/user.dat", myip,69, "user.dat", 20);
        dump_user_dat(lfile.getPath());
      }

    } finally {
      telnet.telnet_close();
    }
  }

  /**
   * Writes one 28-byte record per enrollment in list order, with pin set to position plus one, so
   * the first entry gets pin 1. An entry whose fields fail, such as a non-numeric card or a
   * missing acce_gruppo, is logged and not written, which leaves a gap in the pins, and is not
   * counted in the returned total. The finished file is then dumped to the log.
   */
  private static int create_user_file(String file_path, JSONObject accporte_item, JSONArray accenroll_list)
      throws Exception
  {
    log.info("create_user_file " + file_path);
    FileOutputStream fos = new FileOutputStream(file_path);

    int cou = 0;
    for(int ii=0; ii<accenroll_list.length(); ii++){
      JSONObject accenroll_item = accenroll_list.getJSONObject(ii);
      UserData userData = new UserData();
      try {
        userData.ud_pin = ii+1;
        userData.ud_privilege = accenroll_item.optInt("acce_privilege");
        String _passw5 = accenroll_item.optString("acce_password");
        if( _passw5 != null && !_passw5.equals("") ){
          userData.ud_password = _passw5;
        }
        String _name8 = accenroll_item.optString("acce_name");
        if( _name8 != null && !_name8.equals("") ){
          userData.ud_name = _name8;
        }
        String _card = accenroll_item.optString("acce_card_125hz");
        if( _card != null && !_card.equals("") ) {
          // The card is a decimal string but getBytes stores only 40 bits of it.
          userData.ud_card = Long.parseLong(_card);
        }
        userData.ud_group = accenroll_item.getInt("acce_gruppo");

        userData.ud_timezone = 0;
        userData.ud_pin2 = accenroll_item.getInt("acce_pin2");

        byte[] ba = userData.getBytes(); fos.write(ba);
        cou++;
      }
      catch(Exception e){
          log.severe("exc=" + e + " on accenroll_item=" + accenroll_item + " userData=" + userData);
      }
    }
    fos.close();
    dump_user_dat(file_path);

    return cou;
  }


  // SUPPORTO UTENTI APPARECCHIO SC403
  //
  static class UserData
  {
    /**
     * Fields of one 28-byte user record; the byte widths in the comments match getBytes and the
     * decoding constructor.
     */
    int ud_pin = 0x0000;          // inizia con 1
    int ud_privilege = 0x00;      // 0 user 14 admin
    String ud_password = "";      // 5 byte
    String ud_name = "";          // 8 byte
    long ud_card = 0L;            // 5 byte
    int ud_group = 0x00;
    int ud_timezone=0x0000;
    int ud_pin2 = 0x0000;         // inizia con 1

    public UserData() { }
    /**
     * Decodes the record at baoff: pin in bytes 0-1, privilege 2, password 3-7, name 8-15, card
     * 16-20, group 21, timezone 22-23 and pin2 24-27, all little-endian. The text fields keep any
     * zero padding as characters.
     */
    public UserData(byte[] ba, int baoff) {
      ud_pin =    shift_int(ba[baoff+0],  0) + shift_int(ba[baoff+1],  8);
      ud_privilege=   shift_int(ba[baoff+2],  0);
      ud_password =   new String(ba, baoff+3, 8-3);
      ud_name =       new String(ba, baoff+8, 16-8);
      ud_card =       (long)shift_int(ba[baoff+16],  0) + shift_int(ba[baoff+17],  8) + shift_int(ba[baoff+18],  16)+ shift_long(ba[baoff+19],  24) + shift_long(ba[baoff+20],  32);
      ud_group =      shift_int(ba[baoff+21],  0);
      ud_timezone =  shift_int(ba[baoff+22],  0) + shift_int(ba[baoff+23],  8);
      ud_pin2 =   shift_int(ba[baoff+24],  0) + shift_int(ba[baoff+25],  8) + shift_int(ba[baoff+26],  16) + shift_int(ba[baoff+27],  24);
    } 
    public byte[] getBytes()
    {
      // The zero fill pads text shorter than its field, because str8LE copies only the string's
      // own bytes; for example pin 258 is written as bytes 02 01.
      byte[] ba = new byte[28];
      Arrays.fill(ba, (byte)0x00);
      int16LE(ba, 0, ud_pin);
      int8LE(ba, 2, ud_privilege);
      str8LE(ba, 3, ud_password, 5);
      str8LE(ba, 8, ud_name, 8);
      long40LE(ba, 16, ud_card);
      int8LE(ba, 21, ud_group);
      int16LE(ba, 22, ud_timezone);
      int32LE(ba, 24, ud_pin2);
      return ba;
    }
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(String.format("%5d ", ud_pin));
      buf.append(String.format("%02x ", ud_privilege));
      buf.append(String.format("%-5s ", ud_password));
      buf.append(String.format("%-8s ", ud_name));
      buf.append(String.format("%010d ", ud_card));
      buf.append(String.format("%3d ", ud_group));
      buf.append(String.format("%2d ", ud_timezone));
      buf.append(String.format("%6d ", ud_pin2));
      return buf.toString();
    }
  }
  public static void dump_user_dat(String file_path) 
      throws Exception
  {
    // Reads the file in 28-byte records and logs one line per user under a column header; a read
    // shorter than a record is logged as a bad length and ends the dump.
    FileInputStream fis = new FileInputStream(file_path);
    byte[] buf = new byte[28]; 
    int buf_len;
    StringBuffer sb = new StringBuffer();
    sb.append("  pin ");
    sb.append("pr ");
    sb.append("passw ");
    sb.append("name     ");
    sb.append("card       ");
    sb.append("grp ");
    sb.append("tz ");
    sb.append("  pin2 "); 
    sb.append("\n");
    while(true){ 
      buf_len = fis.read(buf, 0, buf.length);
      if( buf_len == -1 ) break;
      if( buf_len != buf.length ){
        log.severe("bad file len " + file_path + " buf_len=" + buf_len);
        break;
      }
      UserData userData = new UserData(buf, 0);
      sb.append( "" + userData.toString() + "\n");
    }
    log.info("dump_user_dat\n" + sb);
    fis.close();
  }

  // SUPPORTO LETTURE LOG-OPERAZIONI APPARECCHIO
  //
  static class OplogData
  {
    /**
     * An access log record is 16 bytes, and only the first 8 are decoded: pin2 in bytes 0-3 and
     * the device time in bytes 4-7, both little-endian.
     */
    int od_pin2 = 0;
    int od_zk_time = 0;
    public OplogData(byte[] ba, int baoff) { 
      od_pin2 =   shift_int(ba[baoff+0],  0) + shift_int(ba[baoff+1],  8) + shift_int(ba[baoff+2],  16) + shift_int(ba[baoff+3],  24);
      od_zk_time =   shift_int(ba[baoff+4],  0) + shift_int(ba[baoff+5],  8) + shift_int(ba[baoff+6],  16) + shift_int(ba[baoff+7],  24);
    } 
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(String.format("%6d ", od_pin2));
      buf.append("" + sdf.format(zk_decode_time(od_zk_time)) );
      return buf.toString();
    }
    public Date od_date() { 
      return zk_decode_time(od_zk_time);
    }
  }
  /**
   * Logs the whole file first, then reads it again in 16-byte records. Each record becomes an
   * access entry holding the door id, pin2 and the access time in epoch seconds, and reading stops
   * at the first incomplete record.
   */
  private static JSONArray prepara_log_per_primo(String file_path, JSONObject accporte_item) 
      throws Exception
  {
    JSONArray accessi_list = new JSONArray();
    dump_extlog_dat(file_path);
    InputStream fis = new BufferedInputStream(new FileInputStream(file_path));
    byte[] buf = new byte[16]; 
    int buf_len;
    StringBuffer sb = new StringBuffer();
    while(true){
      buf_len = fis.read(buf, 0, buf.length);
      if( buf_len == -1 ) break;
      if( buf_len != buf.length ){
        log.severe("bad file len " + file_path + " buf_len=" + buf_len);
        break;
      }
      OplogData oplog = new OplogData(buf, 0);

      JSONObject json_item = new JSONObject();
      json_item.put("acca_porta_fk", accporte_item.getInt("accp_porta_id"));
      json_item.put("acca_pin2", oplog.od_pin2);
      // getTime is in milliseconds, so dividing by 1000 gives epoch seconds for the date as built
      // in the JVM's default time zone.
      json_item.put("acca_pas_epoch", oplog.od_date().getTime()/1000);
      accessi_list.put(json_item);
    }
    log.info("dump_extlog_dat\n" + sb);
    fis.close();
    return accessi_list;
  }
  /**
   * Walks the same 16-byte records as prepara_log_per_primo, but only to write them to the log.
   */
  public static void dump_extlog_dat(String file_path)
      throws Exception
  {
    InputStream fis = new BufferedInputStream(new FileInputStream(file_path));
    byte[] buf = new byte[16]; 
    int buf_len;
    StringBuffer sb = new StringBuffer();
    while(true){ 
      buf_len = fis.read(buf, 0, buf.length);
      if( buf_len == -1 ) break;
      if( buf_len != buf.length ){
        log.severe("bad file len " + file_path + " buf_len=" + buf_len);
        break;
      }
      OplogData oplog = new OplogData(buf, 0);
      sb.append( "" + oplog.toString() + "\n");
    }
    log.info("dump_extlog_dat\n" + sb);
    fis.close();
  }  

  // CONVERSIONI
  // 
  public static int shift_int(byte bv, int shift) { return (bv&0x00ff) << shift; }
  /**
   * The readers mask each byte with 0xff so it stays unsigned before shifting, and the writers
   * store the low byte first; for example int32LE of 0x01020304 writes 04 03 02 01.
   */
  public static long shift_long(byte bv, int shift) { return (long)(bv&0x00ff) << shift; }
  public static void int8LE(byte[] ba, int ba_off, int iv) { ba[ba_off] = (byte)(0x00ff & iv); }
  public static void int16LE(byte[] ba, int ba_off, int iv) { ba[ba_off] = (byte)(0x00ff & iv); ba[ba_off+1] = (byte)(0x00ff & (iv>>8)); }
  public static void int32LE(byte[] ba, int ba_off, int iv) { ba[ba_off] = (byte)(0x00ff & iv); ba[ba_off+1] = (byte)(0x00ff & (iv>>8)); ba[ba_off+2] = (byte)(0x00ff & (iv>>16)); ba[ba_off+3] = (byte)(0x00ff & (iv>>24)); }
  public static void long40LE(byte[] ba, int ba_off, long lv) { ba[ba_off] = (byte)(0x00ff & lv); ba[ba_off+1] = (byte)(0x00ff & (lv>>8)); ba[ba_off+2] = (byte)(0x00ff & (lv>>16)); ba[ba_off+3] = (byte)(0x00ff & (lv>>24)); ba[ba_off+4] = (byte)(0x00ff & (lv>>32)); }
  /**
   * Copies at most max_len bytes of the string in the platform default charset, so longer text is
   * cut, and leaves the rest of the field as the caller filled it.
   */
  public static void str8LE(byte[] ba, int ba_off, String sv, int max_len) {
    int i=0; byte[] sa = sv.getBytes(); 
    for(i=0; i<sa.length && i<max_len; i++) ba[ba_off+i] = sa[i];
  }

  // TEMPO OPERAZIONI
  //
  public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
  // tempo ZK: secondi dal 2000 contando mesi di 31 giorni
  public static Date zk_decode_time(int zk_time)
  {
    // Device time counts seconds from the start of 2000 with every month taken as 31 days, so it
    // is unpacked by repeated division. For example, 100000 gives 40 s, 46 min, 3 h and one whole
    // day, which is 2 January 2000 at 03:46:40. The month stays zero-based, as Calendar expects,
    // and the lenient Calendar rolls a date such as 31 February into the next month.
    int zk_sec = zk_time % 60;
    int zk_tot_min = (zk_time - zk_sec) / 60;
    int zk_min = zk_tot_min % 60;
    int zk_tot_hour = (zk_tot_min - zk_min) / 60;
    int zk_hour = zk_tot_hour % 24;
    int zk_tot_days = (zk_tot_hour - zk_hour) / 24;
    int zk_date = zk_tot_days % 31 + 1;
    int zk_tot_mesi = (zk_tot_days - (zk_date - 1)) / 31;
    int zk_mese = zk_tot_mesi % 12;
    int zk_anno = (zk_tot_mesi - zk_mese) / 12 + 2000;
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DATE, zk_date);
    cal.set(Calendar.MONTH, zk_mese);
    cal.set(Calendar.YEAR, zk_anno);
    cal.set(Calendar.HOUR_OF_DAY, zk_hour);
    cal.set(Calendar.MINUTE, zk_min);
    cal.set(Calendar.SECOND, zk_sec);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }
}
