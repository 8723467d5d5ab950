/*
 * Holds the server configuration. init loads a properties file into one Properties object, and
 * typed getters read it back as strings, ints or booleans; several getters fall back from a
 * "section.key" entry to the bare key and then to a caller default. All callers share one instance
 * from singleton(), and init must run on it before any property getter. Host name and IPv4 address
 * are looked up once and cached. A separate string map, set from outside, answers the Webcfg
 * getters.
 */
package mm.elettroserver.uty;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Cfg {

  private static Logger log = Logger.getLogger(Cfg.class.getName());

  public static String ELETTROSERVER_VERSION = "ElettroServer 7.7.0";
  public static String ELETTROSERVER_FULLVERSION = "xPrimo/"+ELETTROSERVER_VERSION;
  public static String ELETTROSERVER_COPYRIGHT = "Copyright (c) 2008-2018 Vendor.example" ;


  /**
   * Creates the shared instance lazily on first call. getHostIPport and the servername getters
   * also go through this object, so the file that init loads into it is the one they all read.
   */
  public static Cfg singleton() {
    if ( thesingleton == null)
       thesingleton = new Cfg();

    return thesingleton;
  }
  private static Cfg thesingleton = null;

  /**
   * Null until init runs; every property getter dereferences it without a check, so calling one
   * first throws NullPointerException.
   */
  private Properties properties;


  /**
    *  Inizializza il sistema per leggere il file di configurazione
    *
    *  @param elettroserver_cfg_filename percorso la file di configurazione
    *
    */



  public void init( String elettroserver_cfg_filename)
     throws Exception {

    // The field is replaced before loading, so if the file cannot be opened or read, the earlier
    // settings are gone and the object keeps an empty or partial set while the recorded file name
    // stays unchanged.
    properties = new Properties();
    try (BufferedInputStream cfg_in = new BufferedInputStream(new FileInputStream(elettroserver_cfg_filename))) {
      properties.load(cfg_in);
    }

    // Recorded only after a successful load, so it stays null if init never completed.
    this.elettroserver_cfg_filename = elettroserver_cfg_filename;
  }
  public String  elettroserver_cfg_filename=null;


  /**
   * Resolves the local host name on the first call and caches it in this instance; later calls
   * return the cached value.
   */
  public String getHostName()  throws Exception {
    if ( hostname == null) {
      hostname = InetAddress.getLocalHost().getHostName();
    }
    return hostname;
  }
  private String hostname = null;


  /**
   * Walks the network interfaces and their addresses in the order the platform reports them, and
   * keeps the first IPv4 address that is neither loopback nor link-local, as dotted text. The
   * result is cached statically; when no such address exists it returns null, and the search runs
   * again on the next call.
   */
  public static String getHostIPaddr() throws Exception {
    if ( ipaddr == null) {
      Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

      while ( enumNetworkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();

        Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();

        while ( enumInetAddress.hasMoreElements()) {
          InetAddress inetAddress = enumInetAddress.nextElement();
          if (  ! inetAddress.isLinkLocalAddress() &&
                ! inetAddress.isLoopbackAddress() &&
                inetAddress instanceof Inet4Address) {
            ipaddr=inetAddress.getHostAddress();
            break;
          }
        }
        // The inner break leaves only the address loop; this check stops the interface loop too,
        // so the first match wins.
        if( ipaddr != null)
          break;
      }
    }
    return ipaddr;
  }
  private static String ipaddr = null;

  public static int getHostIPport() throws Exception {
    // Reads elettroserver.httpd.port, using 7305 when the key is missing or empty; non-numeric
    // text throws NumberFormatException.
    return singleton().intProperty("elettroserver.httpd.port",7305);
  }

  /**
   * For each property key that the case-insensitive regex matches in full, returns the text of its
   * first capture group. For example, regex "vhost\\.(.*)\\.listen" on key "vhost.client.listen"
   * yields "client". The regex must contain at least one group or group(1) throws. Result order
   * follows the key-set iteration, so callers must not rely on it.
   */
  public String[] filterProperties( String regex) {

    Pattern pat = Pattern.compile( regex,  Pattern.CASE_INSENSITIVE);

    ArrayList<String> wresult = new ArrayList<String>();
    for ( String key : properties.stringPropertyNames()) {

      Matcher mat = pat.matcher(key);
      if ( !mat.matches())
        continue;
      wresult.add(mat.group(1));
    }

    return wresult.toArray(new String[0]);
  }
  /**
    *  Recupera il valore di una stringa dal file di inizializzazione.
    *
    *  Es. se nel file e' contenuto  key = valore
    *      getProperty("key") restituisce  valore
    *
    *  @param key il nome della chiave da recuperare
    *
    *  @return    il contenuto della chiave se esiste
    *             null altrimenti
    */

  public String getProperty( String key) {
    return properties.getProperty(key);
  }


  public String getProperty(String key,String defvalue)  {
    return properties.getProperty(key, defvalue);
  }


  /**
    *  Recupera il valore di un intero dal file di inizializzazione.
    *
    *  Es. se nel file è contenuto  key =  123
    *      intProperty("key") restituisce  123
    *
    *  @param key          nome della chiave da recuperare
    *
    *  @return             il contenuto della chiave (se esiste)
    *                      interrompe l'esecuzione altrimenti
    */

  public  int intProperty(String key) {

    // A missing key passes null to parseInt, so this throws NumberFormatException instead of
    // returning a value, exactly as non-numeric text does.
    return Integer.parseInt( properties.getProperty(key));
  }









  /**
    *  Recupera il numero intero contenuto in una chiave.
    *
    *  Se il numero non è stato specificato nel file di inizializzazione,
    *  utilizza il parametro defval al suo posto.
    *
    *  @param  key          il nome della chiave
    *  @param  defval       il valore predefinito da utilizzare se il parametro
    *                       key non è stato specificato
    *
    *  @return  Il valore della chiave se esiste
    */

  public int intProperty(String key, int defval) {
     // Missing and empty values both give defval; any other text must parse as an int.
     String ts = properties.getProperty(key);
     if ( ts == null || ts.equals(""))
        return defval;
     return Integer.parseInt(ts);
  }






 /**
    *  Recupera il valore di un intero all'interno di un gruppo.
    *  Se non lo trova, lo recupera tra quelli di carattere generale.
    *
    *  Es. se nel file è contenuto
    *
    *   listen   70
    *   vhost.client.listen  80
    *
    *   intProperty("vhost.client","listen"  ) restituisce 80
    *   intProperty("vhost.monitor","listen" ) restituisce 70
    *
    *   @param section il nome del gruppo
    *   @param key     La chiave che contiene il valore cercato
    *   @param defval  il valore di default da utilizzare, se non è stato
    *                  specificato dall'utente
    *
    *  @return   il valore contenuto nella chiave
    */

  public int intProperty( String section, String key, int defval) {
    // The dotted key wins over the bare key. Unlike the two-argument form, an empty value is not
    // treated as missing, so parseInt throws on it.
    String ts = properties.getProperty(section + "." + key);
    if ( ts == null) {
      ts = properties.getProperty( key);
      if ( ts == null)
        return defval;
    }

    return Integer.parseInt(ts);
  }


  /**
    *  Indica se il valore della chiave di file di configurazione e'true
    *
    *  @param   key   La chiave da controllare
    *
    *  @return  true     il valore del tag e' true
    */

  public boolean isProperty( String key) {

    String ty = getProperty( key);

    // Only true, on, y and 1 count as true, ignoring case; a missing key or any other text, such
    // as yes, gives false.
    if (ty == null)
       return false;

    if (ty.equalsIgnoreCase("true"))
      return true;
    if (ty.equalsIgnoreCase("on"))
      return true;
    if (ty.equalsIgnoreCase("y"))
      return true;
    if (ty.equalsIgnoreCase("1"))
      return true;

    return false;
  }









  /**
    *  Indica se il valore della chiave di file di configurazione e'true
    *  all'interno di un gruppo.
    *  Se non viene trovata, restituisce il valore prederminato
    *
    *   @param group   il gruppo nel quale cercare
    *   @param key     la chiave da controllare
    *   @param defval  valore di default da utilizzare se la chiave non esite
    *
    *
    *  @return  true     il valore del tag e' true
    */

  public boolean isProperty(String group, String key, boolean defval) {

    String ty = properties.getProperty(group + "." + key);
    // defval applies only when neither the group key nor the bare key exists; a present value
    // outside true, on, y and 1 gives false, not defval.
    if ( ty == null) {

      ty = properties.getProperty(key);
      if ( ty == null)
        return defval;
    }

    if (ty.equalsIgnoreCase("true"))
      return true;
    if (ty.equalsIgnoreCase("on"))
      return true;
    if (ty.equalsIgnoreCase("y"))
      return true;
    if (ty.equalsIgnoreCase("1"))
      return true;


    return false;
  }


 public String getUrlbase_servername() {

   String urlbase = Cfg.singleton().getProperty("elettroserver.elettroapi.servername");
   if ( urlbase.indexOf("http:") != 0  && urlbase.indexOf("https:") != 0)
      urlbase = "http://" + urlbase;

   return urlbase.replaceFirst("[\\s/]+$","");
 }

 public String getSimple_servername() {

   String urlbase = Cfg.singleton().getProperty("elettroserver.elettroapi.servername");

   return urlbase.replaceFirst("^https?:/*","").replaceFirst("[\\s/]+$","");
 }


  public void setWebcfg( HashMap<String,String> wset) {
     // Keeps the caller's map itself, so later changes to it are seen by intWebcfg and getWebcfg;
     // a null map makes both getters throw.
     wset_map = wset;
  }

  HashMap<String,String> wset_map = new HashMap<String,String>();

  public int intWebcfg(String key, int defval) {
     String ts = wset_map.get(key);
     // Empty or missing entries give defval; other text must parse as an int.
     if ( ts == null || ts.equals(""))
        return defval;
     return Integer.parseInt(ts);
  }
  public String getWebcfg(String key, String defvalue) {
    String value = wset_map.get(key);
    // Only a missing entry gives defvalue; an empty string is returned as it is.
    return  value== null ? defvalue : value;
  }





}
